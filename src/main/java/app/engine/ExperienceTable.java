package app.engine;

/**
 * Static tables: the palette sprite groups of the title and world list screens.
 */
public final class ExperienceTable {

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
