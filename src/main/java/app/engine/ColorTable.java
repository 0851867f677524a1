package app.engine;

/**
 * The ground colours of one world map square, from its ground image: tile x, y (map y growing
 * upward) takes the image pixel at the top left of its cell, the image having pixelsPerTile
 * pixels a tile. A square without an image has an empty table, and its tiles take their
 * underlay definition's colour instead (MapSquare.drawUnderlay).
 */
public final class ColorTable {

	public final int[] pixels;
	public final int pixelsPerTile;

	public ColorTable() {
		this(null, 1);
	}

	public ColorTable(int[] pixels, int pixelsPerTile) {
		this.pixels = pixels;
		this.pixelsPerTile = pixelsPerTile;
	}

	/**
	 * The colour of tile x, y (0 to 63), or -1 when the table has none for it.
	 */
	public final int colorAt(int x, int y) {
		if (pixels == null) {
			return -1;
		}
		int stride = 64 * pixelsPerTile;
		int index = (63 - y) * pixelsPerTile * stride + x * pixelsPerTile;
		return index >= 0 && index < pixels.length ? pixels[index] & 0xffffff : -1;
	}
}
