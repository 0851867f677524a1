package app.engine;

/**
 * Screen layout values that GameLoop.init sets for the first frame.
 */
public final class ScreenConfig {

	// 218 at start.
	public static int margin;
}
