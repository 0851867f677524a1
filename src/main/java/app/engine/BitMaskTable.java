package app.engine;

public final class BitMaskTable extends BaseWidget {

   public static FileLoader cacheA;
   public static FileLoader cacheB;
   public static final Cache.LruCache FIXED_TABLE = new Cache.LruCache(64, 2);
   public static final int[] POWERS_OF_TWO = new int[32];
   public int x;
   public int y;
   public int z;

   static {
      int power = 2;

      for(int bit = 0; bit < 32; bit++) {
         // Entry n has the low n+1 bits set: 1, 3, 7, and so on. At entry 31 power wraps to 0,
         // giving -1 (all bits set).
         POWERS_OF_TWO[bit] = power - 1;
         power += power;
      }

   }

}
