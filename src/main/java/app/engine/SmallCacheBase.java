package app.engine;

import app.engine.Cache.LruCache;

public abstract class SmallCacheBase extends BaseWidget {

    /**
     * The field is static, so every subclass shares this one cache.
     */
    public static final LruCache cache = new LruCache(64, 2);

}
