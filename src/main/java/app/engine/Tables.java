package app.engine;

/**
 * Shared tables: the heights of a decoded palette sprite group, and the bit fields of a packed
 * database column reference (table id << 12 | column id << 4 | tuple index + 1, as the table ops
 * in TlsTransport unpack it).
 */
public final class Tables {

   /**
    * The heights of the sprites TileDecoder.loadTiles decoded last, index for index with
    * DecodeTables.widths; dropped again once the sprites are built.
    */
   public static int[] heights;

   /** The column id's bits, after shifting the reference right by 4. */
   public static final int columnMask = 255;

   /** The low 4 bits: the tuple index plus 1, 0 for the whole column. */
   public static final int tupleMask = 15;

   /**
    * Closes the modal interfaces: every open sub-interface of type 0 (IdSequence.height, the type
    * that takes the clicks over it in SceneNode2) is released and unloaded. Menu action 26 closes
    * them at once; script op 3103 asks for it, and the interpreter closes them when the script
    * ends.
    */
   public static void reset() {
      for (IdSequence group = (IdSequence) GameState.openInterfaces.first(); group != null; group = (IdSequence) GameState.openInterfaces.next()) {
         if (group.height == 0) {
            CharsetTable.release(group, true);
         }
      }
   }
}
