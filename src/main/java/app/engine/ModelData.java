package app.engine;

import app.engine.Cache.LruCache;
import runtime.ops.OpcodeTask;

public final class ModelData extends BaseWidget {

    /**
     * The field is static, so all instances share this 64-entry cache.
     */
    public static final LruCache cache = new LruCache(64, 2);
    public static FileLoader defaultLoader;
    public static ArchiveStore fallbackLoader;
    public static int[] lookupTable;

    /** The body part this kit fills, -1 for none. */
    public int vertexCount;
    /** The body models. */
    public int[] modelIds;
    public short[] recolorFrom;
    public short[] recolorTo;
    public short[] retextureFrom;
    /** Kits that cannot be picked in the appearance designer. */
    public boolean hasAlpha;
    /** The five chat-head models, -1 where unused. */
    public int[] headModels;
    public short[] retextureTo;
}
