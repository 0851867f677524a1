package app.engine;

/**
 * A decoration on a tile's wall (Tile.wallDecoration): its one or two models, where it stands
 * in fine units (128 a tile) and at what height, the wall sides it is on and its turn, and the
 * tag and config it was placed with.
 */
public final class SpriteSet {

	public TransformNode head;
	public TransformNode tail;
	public int x;
	public int z;
	public int height;
	public int sides;
	public int rotation;
	public long tag;
	public int config;
}
