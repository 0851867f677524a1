package app.engine;

/**
 * One texture of the texture loader (Animation): the sprites it is built from, how it scrolls,
 * and its decoded pixels while it is in the loader's cache.
 */
public final class Frame extends LinkedNode {

	/** Shared spare array that a scrolling texture swaps with its pixels. */
	public static int[] scratch;

	/** The texture's average colour (HSL), used where it is drawn without its pixels. */
	public int delay;
	public boolean flag;
	public int[] frameIndices;
	public int[] offsets1;
	public int[] offsets2;
	public int[] colors;

	/** Scroll direction (0 still, 1 and 3 vertical, 2 and 4 horizontal) and speed. */
	public int type;
	public int amount;

	/** Decoded pixels, size by size; null until decoded and after eviction. */
	public int[] pixels;

	/** Set when the pixels were used since the last scroll step. */
	public boolean dirty;
}
