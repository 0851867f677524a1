package app.engine;

/**
 * Reads a scene entity tag as Player.packState packs it: tile x in bits 0-6, tile y in 7-13, the
 * entity kind in 14-15, the flag in bit 16 and the id from bit 17 (CharsetTable.decodeIndex).
 */
public final class NamedToken {

   /**
    * Whether the tag's flag (bit 16) is set; LocPlacer sets it for a loc whose definition's
    * lightIntensity is 0. The minimap draws the walls of such locs in its second colour.
    */
   public static boolean isFlagged(long tag) {
      return (tag >>> 16 & 1L) == 1L;
   }
}
