package app.engine;

import java.util.HashMap;

/**
 * Fills the shared ColorPalette.colors table with 2000 colors when constructed; the instance's own
 * fields start empty and are not touched here.
 */
public final class PaletteBuilder {
   public final HashMap entries = new HashMap();
   public final Rect2 baseColor = new Rect2( 0, 0, 0, 0 );
   public final int[] hueTable = new int[2048];
   public final int[] saturationTable = new int[2048];
   public int size = 0;

   public PaletteBuilder() {
      ColorPalette.colors = new int[2000];
      int index = 0;

      int hue;
      // The first 16 entries step the hue down while raising the lightness
      for(hue = 240; index < 16; hue -= 12) {
         float hueFraction = (float)hue / 360.0F;
         double lightness = (double)((float)index * 0.425F / 16.0F + 0.075F);
         int color = ColorCache.hslToRgb(hueFraction, lightness);
         ColorPalette.colors[index] = color;
         ++index;
      }

      hue = 48;

      // Each following band repeats one color until the index doubles
      for(; index < ColorPalette.colors.length; hue -= 8) {
         // Bands cover 16–31 at hue 48, then 32–63 at hue 40, doubling each time, until 1024–1999
         // at hue 0, cut at the table end.
         int bandEnd = index * 2;
         double lightness = 0.5D;
         int color = ColorCache.hslToRgb((float)hue / 360.0F, lightness);

         for(; index < bandEnd && index < ColorPalette.colors.length; ++index) {
            ColorPalette.colors[index] = color;
         }
      }

   }
}
