package app.engine;

/**
 * Palette-indexed sprite drawn into Rasterizer.pixels. Pixel index 0 is transparent and
 * leaves the target untouched.
 */
public final class SpriteRasteriser extends Rasterizer {

   public int width;
   public int height;
   public byte[] pixels;
   public int[] palette;
   public int offsetX;
   public int offsetY;
   public int sourceWidth;
   public int sourceHeight;

   /**
    * Draws the sprite at its offset without scaling. Clipping trims rows and columns against the
    * raster's clip bounds, with clipBottom and clipRight exclusive. srcStep and destStep are the
    * extra amounts added at each row end to skip the trimmed and unused columns.
    */
   public final void drawClipped(int x, int y) {
      x += this.offsetX;
      y += this.offsetY;
      int dest = x + y * Rasterizer.width;
      int src = 0;
      int rows = this.height;
      int cols = this.width;
      int destStep = Rasterizer.width - cols;
      int srcStep = 0;
      // For example, y = -3 with clipTop 0 and height 10 leaves 7 rows, and the source starts 3
      // rows in.
      if(y < Rasterizer.clipTop) {
         int skip = Rasterizer.clipTop - y;
         rows -= skip;
         y = Rasterizer.clipTop;
         src += skip * cols;
         dest += skip * Rasterizer.width;
      }

      if(y + rows > Rasterizer.clipBottom) {
         rows -= y + rows - Rasterizer.clipBottom;
      }

      // A left trim moves the start by skip and also adds skip to both row steps, so every later
      // row skips the same columns again.
      if(x < Rasterizer.clipLeft) {
         int skip = Rasterizer.clipLeft - x;
         cols -= skip;
         x = Rasterizer.clipLeft;
         src += skip;
         dest += skip;
         srcStep += skip;
         destStep += skip;
      }

      if(x + cols > Rasterizer.clipRight) {
         int skip = x + cols - Rasterizer.clipRight;
         cols -= skip;
         srcStep += skip;
         destStep += skip;
      }

      // A sprite that is wholly clipped away leaves cols or rows at or below 0 and draws nothing.
      if(cols > 0 && rows > 0) {
         int[] target = Rasterizer.pixels;
         byte[] pixels = this.pixels;
         int[] palette = this.palette;
         // The counters run from negative values up to 0. A width of 10 gives two passes of four
         // pixels and then a remainder of 2.
         int blocks = -(cols >> 2);
         int remainder = -(cols & 3);

         for(int row = -rows; row < 0; ++row) {
            // four pixels per pass, index 0 is transparent
            for(int col = blocks; col < 0; ++col) {
               byte index = pixels[src++];
               int colour;
               if(index != 0) {
                  colour = palette[index & 255];
                  target[dest++] = colour;
               } else {
                  ++dest;
               }

               index = pixels[src++];
               if(index != 0) {
                  colour = palette[index & 255];
                  target[dest++] = colour;
               } else {
                  ++dest;
               }

               index = pixels[src++];
               if(index != 0) {
                  colour = palette[index & 255];
                  target[dest++] = colour;
               } else {
                  ++dest;
               }

               index = pixels[src++];
               if(index != 0) {
                  colour = palette[index & 255];
                  target[dest++] = colour;
               } else {
                  ++dest;
               }
            }

            for(int col = remainder; col < 0; ++col) {
               byte index = pixels[src++];
               if(index != 0) {
                  int colour = palette[index & 255];
                  target[dest++] = colour;
               } else {
                  ++dest;
               }
            }

            dest += destStep;
            src += srcStep;
         }

      }
   }

   /**
    * Scales the sprite so its full source size, untrimmed, maps onto drawWidth by drawHeight.
    * drawWidth and drawHeight must not be 0, since they are divisors.
    */
   public final void drawScaled(int x, int y, int drawWidth, int drawHeight) {
      int width = this.width;
      int height = this.height;
      int sourceWidth = this.sourceWidth;
      int sourceHeight = this.sourceHeight;
      // 16.16 fixed-point source steps per destination pixel
      int stepX = (sourceWidth << 16) / drawWidth;
      int stepY = (sourceHeight << 16) / drawHeight;
      int fracX = 0;
      int fracY = 0;
      if(this.offsetX > 0) {
         // This is the ceiling of offsetX / step in destination pixels, which skips the
         // transparent margin. fracX is how far that lands past the first stored column, so
         // offsetX 3 with step 32768 skips 6 pixels and leaves fracX at 0.
         int skip = ((this.offsetX << 16) + stepX - 1) / stepX;
         x += skip;
         fracX += skip * stepX - (this.offsetX << 16);
      }

      if(this.offsetY > 0) {
         int skip = ((this.offsetY << 16) + stepY - 1) / stepY;
         y += skip;
         fracY += skip * stepY - (this.offsetY << 16);
      }

      // A trimmed sprite narrower than its source size is only drawn as far as its stored width
      // reaches: the ceiling of ((width << 16) - fracX) / stepX.
      if(width < sourceWidth) {
         drawWidth = ((width << 16) - fracX + stepX - 1) / stepX;
      }

      if(height < sourceHeight) {
         drawHeight = ((height << 16) - fracY + stepY - 1) / stepY;
      }

      int dest = x + y * Rasterizer.width;
      int destStep = Rasterizer.width - drawWidth;
      // The bottom and right checks run before the top and left trims, and they use the untrimmed
      // y and x.
      if(y + drawHeight > Rasterizer.clipBottom) {
         drawHeight -= y + drawHeight - Rasterizer.clipBottom;
      }

      if(y < Rasterizer.clipTop) {
         int skip = Rasterizer.clipTop - y;
         drawHeight -= skip;
         y = Rasterizer.clipTop;
         dest += skip * Rasterizer.width;
         // Rows cut at the top still advance the source position, so the visible part keeps its
         // place in the image.
         fracY += skip * stepY;
      }

      if(x + drawWidth > Rasterizer.clipRight) {
         int skip = x + drawWidth - Rasterizer.clipRight;
         drawWidth -= skip;
         destStep += skip;
      }

      if(x < Rasterizer.clipLeft) {
         int skip = Rasterizer.clipLeft - x;
         drawWidth -= skip;
         x = Rasterizer.clipLeft;
         dest += skip;
         fracX += skip * stepX;
         destStep += skip;
      }

      int startX = fracX;
      int[] target = Rasterizer.pixels;
      byte[] pixels = this.pixels;
      int[] palette = this.palette;

      for(int row = -drawHeight; row < 0; ++row) {
         // The source row is the integer part of fracY, multiplied by the stored width because
         // pixels holds only the trimmed image.
         int rowOffset = (fracY >> 16) * width;
         int srcX = startX;

         for(int col = -drawWidth; col < 0; ++col) {
            byte index = pixels[(srcX >> 16) + rowOffset];
            int colour;
            if(index != 0) {
               colour = palette[index & 255];
               target[dest++] = colour;
            } else {
               ++dest;
            }

            srcX += stepX;
         }

         fracY += stepY;
         dest += destStep;
      }

   }

   /**
    * Adds a signed amount to each channel of every palette entry and clamps each channel to 0 to
    * 255. For example, red 128 plus 200 gives 255.
    */
   public final void adjustPalette(int red, int green, int blue) {
      for(int i = 0; i < this.palette.length; ++i) {
         int rgb = this.palette[i];
         int r = rgb >> 16 & 255;
         r += red;
         if(r < 0) {
            r = 0;
         }

         if(r > 255) {
            r = 255;
         }

         int g = rgb >> 8 & 255;
         g += green;
         if(g < 0) {
            g = 0;
         }

         if(g > 255) {
            g = 255;
         }

         int b = '\u00ff' & rgb;
         b += blue;
         if(b < 0) {
            b = 0;
         }

         if(b > 255) {
            b = 255;
         }

         this.palette[i] = b + (g << 8) + (r << 16);
      }

   }
}
