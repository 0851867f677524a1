/*
 * Stores a rectangle's corner and size as four public, mutable ints, with no checks.
 */
package app.engine;

/**
 * A rectangle: position and size.
 */
public final class Rect {

	public int x;

	public int y;

	public int width;

	public int height;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
