package input;

/**
 * A touch point in game pixels, as VallafenActivity.toGameCoords computes it from a screen touch.
 */
public final class Position {

	public final int x;

	public final int y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
