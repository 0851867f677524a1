package util;

/**
 * String joins shared by several files.
 */
public final class Concat {
    private Concat() {
    }

    /**
     * text followed by the decimal digits of value: join("", 2) gives "2".
     */
    public static String join(String text, int value) {
        return text + value;
    }
}
