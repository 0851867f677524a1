package app.engine;

/**
 * The text label of a world map element: its lines, the size of the font it is drawn in (an
 * index into the label fonts the map was set up with) and the box it covers in pixels, which
 * Widget2.containsPoint hit-tests below the element's anchor.
 */
public final class Loader {

	public final String[] lines;
	public final int size;
	public final int width;
	public final int height;

	public Loader(String[] lines, int size, int width, int height) {
		this.lines = lines;
		this.size = size;
		this.width = width;
		this.height = height;
	}
}
