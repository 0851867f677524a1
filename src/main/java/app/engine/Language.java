/*
 * Defines seven languages, each with a code, an index and a region, and the static block files
 * them in BY_INDEX so a language is found by its index.
 */
package app.engine;

import java.util.Locale;

/**
 * Supported languages, looked up by their index.
 */
public final class Language implements Indexed {

    public static int current;
    public static int count;
    // The frame's height; count is its width (GameLoop sets both from the activity's canvas).
    public static int height;
    public static ArchiveStore defaultLocale;
    public static final Language ENGLISH;
    public static final Language FRENCH;
    public static final Language SPANISH;
    public static final Language[] BY_INDEX;

    static {
        String dataDir = RegionType.sceneName;

        ENGLISH = new Language("en", 0, "GB");
        Language[] values = new Language[]{
                ENGLISH,
                new Language("de", 1, "DE"), FRENCH = new Language("fr", 2, "FR"),
                new Language("pt", 3, "BR"), new Language("nl", 4, "NL"), SPANISH = new Language("es", 5, "ES"),
                new Language("es-mx", 6, "MX")
        };

        // BY_INDEX has one slot per defined language, so indexes must run from 0 to 6; a larger
        // index would throw ArrayIndexOutOfBoundsException.
        BY_INDEX = new Language[values.length];

        for (Language entry : values) {
            // Two languages with the same index fail class initialization instead of one silently
            // replacing the other.
            if (BY_INDEX[entry.index] != null) {
                throw new IllegalStateException();
            }

            BY_INDEX[entry.index] = entry;
        }
    }

    public final int index;
    public final String code;

    public Language(String code, int index, String region) {
        this.code = code;
        this.index = index;
        new Locale(code.substring(0, 2), region);
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // Lowercasing with a fixed locale gives the same result whatever the device's default
        // locale is.
        return this.code.toLowerCase(Locale.ENGLISH);
    }

}
