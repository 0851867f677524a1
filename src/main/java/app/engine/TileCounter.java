package app.engine;

/**
 * A count of tiles that the logout reset (AudioResetter.resetState) sets back to 0. Nothing else
 * in this program reads or writes it.
 */
public final class TileCounter {

	public static int tileCount;

	private TileCounter() {
	}
}
