package app.engine;

/**
 * A world-map section of type 3 (MapRegion's section list): a range of 8-tile chunks inside one
 * 64-tile map square of the game, shown at a range of chunks inside one square of the world map.
 * Like the other sections, the game side carries the planes (plane up to plane + span) and the
 * map side is what widens the map's bounds.
 *
 * The static planeLink is the maps archive (cache index 5), whose "m" (terrain) and "l" (locs)
 * groups the scene is built from (SortComparator.loadMapRegions, RegionType.loadScene).
 *
 * The section's bytes are read as the single-chunk section's (MapZone type 2) with a chunk range
 * per axis; nothing in the client pins the order down further.
 */
public final class MapRegion3 implements MapSource {

   public static FileLoader planeLink;

   public int plane;
   public int span;
   public int squareX;
   public int minChunkX;
   public int maxChunkX;
   public int squareY;
   public int minChunkY;
   public int maxChunkY;
   public int mapSquareX;
   public int mapMinChunkX;
   public int mapMaxChunkX;
   public int mapSquareY;
   public int mapMinChunkY;
   public int mapMaxChunkY;

   @Override
   public void readFrom(Reader buffer) {
      plane = buffer.readUnsignedByte();
      span = buffer.readUnsignedByte();
      squareX = buffer.readUnsignedShort();
      minChunkX = buffer.readUnsignedByte();
      maxChunkX = buffer.readUnsignedByte();
      squareY = buffer.readUnsignedShort();
      minChunkY = buffer.readUnsignedByte();
      maxChunkY = buffer.readUnsignedByte();
      mapSquareX = buffer.readUnsignedShort();
      mapMinChunkX = buffer.readUnsignedByte();
      mapMaxChunkX = buffer.readUnsignedByte();
      mapSquareY = buffer.readUnsignedShort();
      mapMinChunkY = buffer.readUnsignedByte();
      mapMaxChunkY = buffer.readUnsignedByte();
   }

   /** Whether the game tile x, y on the given plane lies in this section. */
   @Override
   public boolean isWalkable(int level, int x, int y) {
      return level >= plane && level < plane + span
            && x >= (squareX << 6) + (minChunkX << 3) && x <= (squareX << 6) + (maxChunkX << 3) + 7
            && y >= (squareY << 6) + (minChunkY << 3) && y <= (squareY << 6) + (maxChunkY << 3) + 7;
   }

   /** Whether the world-map tile x, y lies in this section. */
   @Override
   public boolean isBlocked(int x, int y) {
      return x >= (mapSquareX << 6) + (mapMinChunkX << 3) && x <= (mapSquareX << 6) + (mapMaxChunkX << 3) + 7
            && y >= (mapSquareY << 6) + (mapMinChunkY << 3) && y <= (mapSquareY << 6) + (mapMaxChunkY << 3) + 7;
   }

   /** The world-map tile a game tile is shown at, or null outside this section. */
   @Override
   public int[] getColors(int level, int x, int y) {
      if (!isWalkable(level, x, y)) {
         return null;
      }
      int[] mapped = new int[2];
      mapped[0] = x - ((squareX << 6) + (minChunkX << 3)) + (mapSquareX << 6) + (mapMinChunkX << 3);
      mapped[1] = y - ((squareY << 6) + (minChunkY << 3)) + (mapSquareY << 6) + (mapMinChunkY << 3);
      return mapped;
   }

   /** The game tile (on this section's first plane) a world-map tile shows, or null outside it. */
   @Override
   public TilePosition getTile(int x, int y) {
      if (!isBlocked(x, y)) {
         return null;
      }
      int gameX = x - ((mapSquareX << 6) + (mapMinChunkX << 3)) + (squareX << 6) + (minChunkX << 3);
      int gameY = y - ((mapSquareY << 6) + (mapMinChunkY << 3)) + (squareY << 6) + (minChunkY << 3);
      return new TilePosition(plane, gameX, gameY);
   }

   /** Widens the map's bounds (in map squares) to this section's map square. */
   @Override
   public void setCallback(MapRegion region) {
      if (region.minX > mapSquareX) {
         region.minX = mapSquareX;
      }
      if (region.maxX < mapSquareX) {
         region.maxX = mapSquareX;
      }
      if (region.minY > mapSquareY) {
         region.minY = mapSquareY;
      }
      if (region.maxY < mapSquareY) {
         region.maxY = mapSquareY;
      }
   }
}
