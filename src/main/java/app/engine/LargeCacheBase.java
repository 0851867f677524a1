package app.engine;

import client.cache.LruCache;

public abstract class LargeCacheBase extends BaseWidget {

    /**
     * The field is static, so every subclass shares this one cache.
     */
    public static final LruCache cache = new LruCache(64, 2);

}
