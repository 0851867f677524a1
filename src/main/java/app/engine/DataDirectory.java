package app.engine;

/**
 * Static state of the loading and title screens: the loading progress that the activity's bar
 * shows, the title-screen assets and the names of the files they come from, and the login
 * screen's fields, messages and layout.
 */
public final class DataDirectory {

	// Loading and the native progress bar.
	public static int loadProgress;
	public static boolean loading;
	public static long loadedTime;
	public static long loadingDeadline;
	public static int stage;
	public static int defaultValue;
	public static int value;

	// Title screen assets. The name lists are the files ViewUtils.loadTitleScreen reads (the title
	// image, then the sprites, then the optional logos); CacheEntry2.countMatches counts the ready
	// ones and TileSizeBase.countFiles all of them.
	public static String[] primaryNames = {"titlewide.jpg"};
	public static String[] secondaryNames = {"logo", "titlebox", "titlebutton", "titlebutton_large",
			"play_now_text", "titlebutton_wide42", "runes", "title_mute", "options_radio_buttons"};
	public static String[] tertiaryNames = {"logo_deadman_mode", "logo_seasonal_mode", "logo_speedrunning"};
	public static SpriteRasteriser titleBox;
	public static SpriteRasteriser titleButton;
	public static SpriteRasteriser titleButtonLarge;
	public static SpriteRasteriser[] titleMute;
	public static SpriteRasteriser radioButtonsAlt;
	public static boolean titleVisible;
	public static String path;

	// Login screen, world selector and layout state.
	public static int baseX;
	public static int centerX;
	public static int digitIndex;
	public static String[] digits;
	public static String displayName = "";
	public static String email = "";
	public static int focusedField;
	public static boolean highDetail;
	public static boolean hoverEmail;
	public static boolean hoverPassword;
	public static int hoveredIndex;
	public static String inputHint = "";
	public static String inputText = "";
	public static String line1 = "";
	public static String line2 = "";
	public static String line3 = "";
	public static int loginIndex;
	public static int messageType;
	public static String[] options;
	public static int panOffset;
	public static String password = "";
	public static Rect2 popup;
	public static int rememberMode;
	public static String savedUsername;
	public static int selectedOption;
	public static int sequence;
	public static boolean showPassword;
	public static String text = "";
	public static String title;
	public static int topY;
	public static int variant;
	public static int worldPage;
	public static int worldPageCount;
	public static boolean worldSelectOpen;

	/**
	 * Sets the volume of the area sounds (GameLoop), clamped to 0..127, and saves the settings.
	 */
	public static final void setVolume(int volume) {
		volume = Math.min(Math.max(volume, 0), 127);
		AudioSettings.settings.areaVolume = volume;
		Animation.saveState();
	}
}
