package app.engine;

public final class StyledElement extends BaseWidget {
    public Animator owner;

    /**
     * Static fields, so every StyledElement shares these fonts and the size cache.
     */
    public static ArchiveStore regularFont, boldFont;

    public static final Cache.LruCache sizeCache = new Cache.LruCache(64, 2);
}
