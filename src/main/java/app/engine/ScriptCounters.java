package app.engine;

/**
 * The int stack pointer of the script interpreter: the index of the next free slot in
 * RegionLoader.idBuffer. Rect2.runScript resets it at the start of every run.
 */
public final class ScriptCounters extends BaseWidget {

    public static int intStackPointer;

    ScriptCounters() {
    }

    /*
     * The class is also the database-table definition (TlsTransport ops 7502 and 7503): per column
     * its value types and, when the table gives them, the default values of a row that has none.
     */

    /** Decoded table definitions by table id (ScriptCountersLookup reads them; ScriptOpcodes.resetCaches). */
    public static final Cache.LruCache counters = new Cache.LruCache(64, 2);

    /** Per column id the type of each tuple slot (TypeLookup ids), or null for no such column. */
    public int[][] columnTypes;

    /** Per column id the default tuples, slot after slot, or null. */
    public Object[][] defaultValues;
}
