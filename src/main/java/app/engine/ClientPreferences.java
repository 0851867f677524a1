package app.engine;

/**
 * The settings cookie's value as last set by TextRun.setSettingsCookie.
 */
public final class ClientPreferences {
	public static String settings;
}
