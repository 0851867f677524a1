package render;

/**
 * Where a scene's surface sits in the window: its offset from the window's corner.
 */
public final class ObjectTable {

	public int offsetX;

	public int offsetY;
}
