package app.engine;

import app.engine.Cache.LruCache;

public final class ImageCache extends BaseWidget {
   public static final LruCache pool;
   public static FileLoader primaryCache;
   public static FileLoader secondaryCache;
   public int tileCount;
   public Object[][] tileData;
   public int[][] tileIndexes;

   static {
      // Created once at class load and shared by all instances.
      pool = new LruCache(64, 2);
   }
}
