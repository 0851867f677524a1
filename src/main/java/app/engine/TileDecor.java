package app.engine;

/**
 * The ground of one tile: the heights and colours at its corners (south-west, south-east,
 * north-east, north-west), the overlay over it and the colours the minimap draws.
 */
public final class TileDecor {

	public int shape;
	public int rotation;
	public int texture;
	public final int[] heights = new int[4];
	/** Underlay colours (HSL) at the corners. */
	public final int[] colours = new int[4];
	/** Overlay colours (HSL) at the corners; all 0 when there is no overlay. */
	public final int[] overlay = new int[4];
	public int minimapUnderlay;
	public int minimapOverlay;

	public final boolean hasOverlay() {
		return texture != -1 || overlay[0] != 0 || overlay[1] != 0 || overlay[2] != 0 || overlay[3] != 0;
	}
}
