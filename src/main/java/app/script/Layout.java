package app.script;

/**
 * The string locals of the script that is running; Rect2.runScript sizes them from the script's
 * count and swaps them on every call and return. The int locals are RegionLoader.sizes.
 */
public final class Layout {

    public static String[] strings;

    private Layout() {
    }
}
