/*
 * Holds one shared static Cache.LruCache built with the arguments 64 and 2.
 */
package app.engine;

import app.engine.Cache;

public abstract class TileConstants extends BaseWidget {

    public static final Cache.LruCache defaultSize = new Cache.LruCache(64, 2);
}
