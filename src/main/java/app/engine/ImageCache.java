package app.engine;

import app.engine.Cache.LruCache;

public final class ImageCache extends BaseWidget {
   public static final LruCache pool;
   public static FileLoader primaryCache;
   public static FileLoader secondaryCache;
   /** Sprites that the full client reset (ClientReset) lets go of. */
   public static Pixmap[] images;
   public int tileCount;
   public Object[][] tileData;
   public int[][] tileIndexes;

   /*
    * A database-table row (TlsTransport ops 7502-7505): the table it belongs to (tileCount), per
    * column id its values, tuple after tuple (tileData), and the column's slot types
    * (tileIndexes). Rows load through ImageCacheLookup and are kept in pool.
    */

   /**
    * Reads a row: opcode bytes until 0. Opcode 3: the column count (byte), then columns until the
    * id byte 255: the column id (byte), its slot count (byte) and slot types (smarts), then the
    * tuples as ScriptCountersLookup.readValues reads them. Opcode 4: the table id (var int).
    */
   public final void decode(Reader buffer) {
      for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
         if (opcode == 3) {
            int columns = buffer.readUnsignedByte();
            this.tileData = new Object[columns][];
            this.tileIndexes = new int[columns][];
            for (int column = buffer.readUnsignedByte(); column != 255; column = buffer.readUnsignedByte()) {
               int[] types = new int[buffer.readUnsignedByte()];
               for (int n = 0; n < types.length; ++n) {
                  types[n] = buffer.readSmart();
               }
               this.tileIndexes[column] = types;
               this.tileData[column] = ScriptCountersLookup.readValues(buffer, types);
            }
         } else if (opcode == 4) {
            this.tileCount = buffer.readVarInt();
         } else {
            throw new IllegalStateException("row opcode " + opcode);
         }
      }
   }

   static {
      // Created once at class load and shared by all instances.
      pool = new LruCache(64, 2);
   }
}
