package app.engine;

/**
 * The int stack pointer of the script interpreter: the index of the next free slot in
 * RegionLoader.idBuffer. Rect2.runScript resets it at the start of every run.
 */
public final class ScriptCounters {

    public static int intStackPointer;

    private ScriptCounters() {
    }
}
