package app.engine;

/**
 * A struct definition (config group 34, decoded by EntryCache.lookup): a set of params.
 */
public final class StyledElement extends BaseWidget {
    public LongHashMap params;

    /**
     * Static fields, so every StyledElement shares these fonts and the size cache.
     */
    public static ArchiveStore regularFont, boldFont;

    public static final Cache.LruCache sizeCache = new Cache.LruCache(64, 2);
}
