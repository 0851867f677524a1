package app.engine;

/**
 * The string stack pointer of the script interpreter: the index of the next free slot in
 * RegionLoader.nameBuffer. Rect2.runScript resets it at the start of every run.
 */
public final class StringCounters {

    public static int stackSp;

    private StringCounters() {
    }
}
