package app.engine;

/**
 * Static tables: the experience of each skill level, and the palette sprite groups of the title
 * and world list screens.
 */
public final class ExperienceTable {

   /**
    * XP_TABLE[level - 1] is the experience at which the level after level begins (83 for level 2),
    * for levels 1 to 99: the points added per level grow by a seventh of a doubling each level.
    */
   public static final int[] XP_TABLE = new int[99];

   /**
    * The skills whose levels the interface total (client script op 9) adds up, by skill slot. The
    * program sets no slot apart, so every slot counts; unused slots hold level 0.
    */
   public static final boolean[] ENABLED_FLAGS = new boolean[25];

   static {
      int points = 0;
      for(int level = 1; level <= 99; ++level) {
         points += (int)((double)level + 300.0D * Math.pow(2.0D, (double)level / 7.0D));
         XP_TABLE[level - 1] = points / 4;
      }

      java.util.Arrays.fill(ENABLED_FLAGS, true);
   }

   /**
    * Loads every palette sprite of the group named name (file "") of archive, as CharsetTable
    * loads one; they share the group's palette. Null while the file is not there.
    */
   public static SpriteRasteriser[] loadModelArray(ArchiveStore archive, String name) {
      byte[] data = archive.getFileByName(name, "");
      if(data == null) {
         return null;
      }

      TileDecoder.loadTiles(data);
      SpriteRasteriser[] sprites = new SpriteRasteriser[DecodeTables.groupCount];
      for(int i = 0; i < DecodeTables.groupCount; ++i) {
         SpriteRasteriser sprite = sprites[i] = new SpriteRasteriser();
         sprite.sourceWidth = DecodeTables.originWidth;
         sprite.sourceHeight = TileSettings.baseSize;
         sprite.offsetX = DecodeTables.offsetsX[i];
         sprite.offsetY = DecodeTables.offsetsY[i];
         sprite.width = DecodeTables.widths[i];
         sprite.height = Tables.heights[i];
         sprite.palette = DecodeTables.palette;
         sprite.pixels = CharsetTable.pixelData[i];
      }

      // The sprites keep the decoder's arrays, so its statics are let go.
      DecodeTables.offsetsX = null;
      DecodeTables.offsetsY = null;
      DecodeTables.widths = null;
      Tables.heights = null;
      DecodeTables.palette = null;
      CharsetTable.pixelData = null;
      return sprites;
   }
}
