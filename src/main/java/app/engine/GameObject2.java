package app.engine;

/**
 * A model standing in the scene on one or more tiles: a loc, or an entity added for one frame.
 * It is listed in the objects of every tile from startX, startZ to endX, endZ.
 */
public final class GameObject2 {

	public int plane;
	/** Ground height at the centre, and the centre in fine units (128 a tile). */
	public int height;
	public int centerX;
	public int centerZ;
	public int orientation;
	public TransformNode renderable;
	public int startX;
	public int startZ;
	public int endX;
	public int endZ;
	/** The tag: tile x in bits 0-6, tile y in 7-13, kind in 14-15, id above. */
	public long packed;
	/** Object flags given when added (256 for a diagonal loc). */
	public int flags;
	/** The loc's shape and rotation as placed. */
	public int config;
	/** The frame this object was last drawn in, so a multi-tile object is drawn once. */
	public int refCount;
}
