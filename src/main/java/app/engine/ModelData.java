package app.engine;

import app.engine.Cache.LruCache;

public final class ModelData extends BaseWidget {

    /**
     * The field is static, so all instances share this 64-entry cache.
     */
    public static final LruCache cache = new LruCache(64, 2);
    public static ArchiveStore defaultLoader;
    public static ArchiveStore fallbackLoader;
    public static int[] lookupTable;

    public int vertexCount;
    public int[] indices;
    public short[] xs;
    public short[] ys;
    public short[] zs;
    public boolean hasAlpha;
    public int[] colors;
    public short[] faces;

}
