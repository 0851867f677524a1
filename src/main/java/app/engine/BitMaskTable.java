package app.engine;

public final class BitMaskTable extends BaseWidget {

   public static FileLoader cacheA;
   public static FileLoader cacheB;
   public static final Cache.LruCache FIXED_TABLE = new Cache.LruCache(64, 2);
   public static final int[] POWERS_OF_TWO = new int[32];
   /** A varbit: bits y to z (inclusive) of varp x. */
   public int x;
   public int y;
   public int z;

   /**
    * Returns the cached varbit definition, or decodes it from entry id of config group 14: opcode
    * 1 gives the varp (two bytes), then the low and the high bit (one byte each); 0 ends the
    * record.
    */
   public static BitMaskTable lookup(int id) {
      BitMaskTable definition = (BitMaskTable)FIXED_TABLE.get((long)id);
      if(definition != null) {
         return definition;
      }

      byte[] data = cacheA.loadFile(14, id, (int[])null);
      definition = new BitMaskTable();
      if(data != null) {
         Reader buffer = new Reader(data);

         while(true) {
            int opcode = buffer.readUnsignedByte();
            if(opcode == 0) {
               break;
            }

            if(opcode == 1) {
               definition.x = buffer.readUnsignedShort();
               definition.y = buffer.readUnsignedByte();
               definition.z = buffer.readUnsignedByte();
            }
         }
      }

      FIXED_TABLE.put(definition, (long)id);
      return definition;
   }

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
