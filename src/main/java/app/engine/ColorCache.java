/*
 * Holds two static helpers and a load-progress check. addCacheEntry keeps, per type, a
 * most-recent-first list of up to 100 TrackEntry records in RenderCache.entries; hslToRgb turns
 * hue and lightness into a packed RGB int; an instance counts how many of a FileLoader's files are
 * ready.
 */
package app.engine;

import java.util.HashMap;

public final class ColorCache {
   public final FileLoader model;
   public final int length;
   public int readyCount = 0;

   /**
    * length is fixed at construction from loader.fileData.length.
    */
   public ColorCache(FileLoader loader) {
      this.model = loader;
      this.length = loader.fileData.length;
   }

   /**
    * The new entry goes to slot 0 and older ones move down one; once 100 are held, the entry from
    * slot 99 is unlinked and reused. Example: with 3 held, slots 2, 1, 0 move to 3, 2, 1. The
    * entry is then put in the pool by id, linked first in nodes, and chatVersion set to
    * currentVersion.
    */
   public static void addCacheEntry(int type, String name, String text, String extra) {
      HashMap entries = RenderCache.entries;
      RegionData data = (RegionData)entries.get(type);
      if (data == null) {
         data = new RegionData();
         data.regions = new TrackEntry[100];
         entries.put(type, data);
      }

      TrackEntry[] regions = data.regions;
      TrackEntry entry = regions[99];

      // shift entries down by one; the last slot is recycled
      for(int i = data.regionCount; i > 0; --i) {
         // With 100 held there is no slot 100; the entry in slot 99 was already saved in entry.
         if (i != 100) {
            regions[i] = regions[i - 1];
         }
      }

      if (entry == null) {
         entry = new TrackEntry();
         entry.cacheState = entry.downloadState = ValueType.UNKNOWN;
         entry.setTrack(type, name, extra, text);
      } else {
         entry.unlink();
         entry.unlinkQueue();
         entry.setTrack(type, name, extra, text);
      }

      regions[0] = entry;
      int count = data.regionCount;
      if (count < 100) {
         data.regionCount = count + 1;
      }

      RenderCache.pool.put(entry, entry.id);
      RenderCache.nodes.linkFirst(entry);
      GameState.chatVersion = GameState.currentVersion;
   }

   /**
    * Each channel is piecewise linear in hue between low and high values set by lightness, with
    * red offset by +1/3 and blue by -1/3, each wrapped into 0..1. Example: hue 0.25 and lightness
    * 0.5 put green at high (255), blue at low (0) and red near 0.5 on its falling slope.
    */
   public static final int hslToRgb(double hue, double lightness) {
      double high;
      if (lightness < 0.5) {
         high = lightness * 1.999899983406067D;
      } else {
         high = lightness + 0.9998999834060669D - lightness * 0.9998999834060669D;
      }

      double low = lightness * 2.0D - high;
      double redHue = hue + 0.3333333333333333D;
      if (redHue > 1.0D) {
         --redHue;
      }

      double blueHue = hue - 0.3333333333333333D;
      if (blueHue < 0.0D) {
         ++blueHue;
      }

      double red;
      if (redHue * 6.0D < 1.0D) {
         red = (high - low) * 6.0D * redHue + low;
      } else if (redHue * 2.0D < 1.0D) {
         red = high;
      } else if (redHue * 3.0D < 2.0D) {
         red = (0.6666666666666666D - redHue) * 6.0D * (high - low) + low;
      } else {
         red = low;
      }

      double green;
      if (hue * 6.0D < 1.0D) {
         green = (high - low) * 6.0D * hue + low;
      } else if (hue * 2.0D < 1.0D) {
         green = high;
      } else if (hue * 3.0D < 2.0D) {
         green = (0.6666666666666666D - hue) * (high - low) * 6.0D + low;
      } else {
         green = low;
      }

      double blue;
      if (blueHue * 6.0D < 1.0D) {
         blue = (high - low) * (blueHue * 6.0D) + low;
      } else if (blueHue * 2.0D < 1.0D) {
         blue = high;
      } else if (blueHue * 3.0D < 2.0D) {
         blue = (high - low) * ((0.6666666666666666D - blueHue) * 6.0D) + low;
      } else {
         blue = low;
      }

      // Channels are scaled by 256 and packed red, green, blue from high byte to low.
      return (int)(blue * 256.0D) + ((int)(green * 256.0D) << 8) + ((int)(red * 256.0D) << 16);
   }

   /**
    * readyCount is left as the number of files with no ids or already loaded; with length 0 the
    * result is true.
    */
   public final boolean isAllLoaded() {
      this.readyCount = 0;

      for(int i = 0; i < this.length; ++i) {
         boolean ready = false;
         if (this.model.getFileIds(i) == null || this.model.loaded[i]) {
            ready = true;
         }

         if (ready) {
            ++this.readyCount;
         }
      }

      return this.readyCount >= this.length;
   }
}
