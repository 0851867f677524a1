/*
 * Gives every subclass one shared static LRU cache, created once when the class loads.
 */
package app.engine;

public abstract class CacheBase extends BaseWidget {

	public static final Cache.LruCache cache = new Cache.LruCache(64, 2);

}
