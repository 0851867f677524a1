package app.engine;

/**
 * The world map's tile shape masks for one tile size: masks[shape][rotation] marks, one byte per
 * pixel of a size by size tile (row by row), the pixels an overlay of that shape covers (-1) and
 * leaves to the underlay (0). MapView builds them the first time a size is drawn.
 */
public final class MaskSet {

	public int size;
	public byte[][][] masks;
}
