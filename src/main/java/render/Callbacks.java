package render;

/**
 * The clip of a scene: the part of the surface a draw may change.
 */
public final class Callbacks {

	public int x;

	public int y;

	public int width;

	public int height;

	public Callbacks(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Callbacks(Callbacks other) {
		this(other.x, other.y, other.width, other.height);
	}

	public final void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}
}
