package app.engine;

import java.util.HashMap;

/**
 * Statics read by several parts of the client: the game the client runs as (its label names the
 * cache folder's preference files), the launcher's access token, the chat history and the scene's
 * colour packing.
 */
public final class RenderCache {

   /** The game version jav_config param "3" picks (VallafenActivity). */
   public static GameVersion renderer;

   /** The launcher's access token (environment JX_ACCESS_TOKEN), or null. */
   public static String accessToken;

   /** The launcher's refresh token (environment JX_REFRESH_TOKEN), or null. */
   public static String refreshToken;

   /**
    * The chat history: per message type a RegionData channel holding up to 100 TrackEntry
    * messages, newest first (ColorCache.addCacheEntry).
    */
   public static final HashMap entries = new HashMap();

   /** Every chat message by its id (TrackEntry.id). */
   public static final LongHashMap pool = new LongHashMap(1024);

   /** Every chat message in the order they were added, newest at the front. */
   public static final NodeList nodes = new NodeList();

   /** The id the next chat message takes; counts up from 0 and starts again on a reset. */
   public static int cacheCount;

   /** A count Animation.resetGlobals clears with the other counts; nothing here reads it. */
   public static int cacheSize;

   /** A sprite set loaded with the game's sprites and dropped when the client resets. */
   public static Pixmap[] cached;

   /**
    * Packs a hue, saturation and lightness (each 0..255) into the 16-bit HSL index of the palette:
    * hue in 6 bits, saturation in 3, lightness in 7. Light colours lose saturation, halved past
    * each of the lightness steps 179, 192, 217 and 243, as the tile colours do (ValueType).
    */
   public static final int packIndex(int hue, int saturation, int lightness) {
      if (lightness > 179) {
         saturation /= 2;
      }

      if (lightness > 192) {
         saturation /= 2;
      }

      if (lightness > 217) {
         saturation /= 2;
      }

      if (lightness > 243) {
         saturation /= 2;
      }

      return (hue / 4 << 10) + (saturation / 32 << 7) + lightness / 2;
   }
}
