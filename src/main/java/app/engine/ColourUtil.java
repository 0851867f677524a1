package app.engine;

/**
 * Colour tags for formatted text: the fonts draw what follows a "<col=rrggbb>" tag in that colour
 * until a "</col>" or the next tag.
 */
public final class ColourUtil {

    private ColourUtil() {
    }

    /** The tag that switches the text colour to rgb, for example "<col=ffff00>" for 0xffff00. */
    public static String colourTag(int rgb) {
        return "<col=" + Integer.toHexString(rgb) + ">";
    }
}
