package app.engine;

public final class StyledElement extends BaseWidget {
    public Animator owner;

    /**
     * Static fields, so every StyledElement shares these fonts and the size cache.
     */
    public static ArchiveStore regularFont, boldFont;

    public static final M3.LruCache sizeCache = new M3.LruCache(64, 2);
}
