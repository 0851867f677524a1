/*
 * Shared sprite arrays, a file loader, a level and a cache, plus per-instance flags.
 */
package app.engine;

public final class MinimapRegion extends BaseWidget {

   public static Pixmap[] objects;
   public static SpriteRasteriser[] tiles;
   public static FileLoader region;
   public static final Cache.LruCache CACHE = new Cache.LruCache(64, 2);
   public static int level;
   public int flags;
}
