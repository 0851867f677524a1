/*
 * Holds one static LRU model cache, built with arguments 64 and 2.
 */
package app.engine;

public abstract class ModelCacheBase extends BaseWidget {
    public static final Cache.LruCache MODEL_CACHE = new Cache.LruCache(64, 2);
}
