package app.engine;

/**
 * An RGB sprite drawn into Rasterizer.pixels. The stored block is width by height pixels placed
 * at offsetX, offsetY inside a maxWidth by maxHeight frame; a pixel of 0 is transparent.
 */
public final class Pixmap extends Rasterizer {

   public int[] pixels;
   public int width;
   public int height;
   public int offsetX;
   public int offsetY;
   public int maxWidth;
   public int maxHeight;

   public Pixmap() {
   }

   public Pixmap(int width, int height) {
      this(width, height, new int[width * height]);
   }

   /** Keeps the given array itself as the pixels. */
   public Pixmap(int width, int height, int[] pixels) {
      this.pixels = pixels;
      this.width = this.maxWidth = width;
      this.height = this.maxHeight = height;
      this.offsetX = 0;
      this.offsetY = 0;
   }

   public final void draw(int x, int y) {
      this.drawAlpha(x, y, 256);
   }

   /** Draws the opaque pixels blended over the target; alpha 256 replaces them outright. */
   public final void drawAlpha(int x, int y, int alpha) {
      x += this.offsetX;
      y += this.offsetY;
      int src = 0;
      int rows = this.height;
      int cols = this.width;
      int srcStep = 0;
      if(y < Rasterizer.clipTop) {
         int skip = Rasterizer.clipTop - y;
         rows -= skip;
         y = Rasterizer.clipTop;
         src += skip * cols;
      }

      if(y + rows > Rasterizer.clipBottom) {
         rows = Rasterizer.clipBottom - y;
      }

      int drawn = cols;
      if(x < Rasterizer.clipLeft) {
         int skip = Rasterizer.clipLeft - x;
         drawn -= skip;
         x = Rasterizer.clipLeft;
         src += skip;
         srcStep += skip;
      }

      if(x + drawn > Rasterizer.clipRight) {
         int skip = x + drawn - Rasterizer.clipRight;
         drawn -= skip;
         srcStep += skip;
      }

      if(drawn > 0 && rows > 0) {
         int[] target = Rasterizer.pixels;
         int dest = x + y * Rasterizer.width;
         int destStep = Rasterizer.width - drawn;
         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < drawn; ++col) {
               int colour = this.pixels[src++];
               if(colour != 0) {
                  target[dest] = alpha >= 256 ? colour : Rasterizer.blend(target[dest], colour, alpha);
               }

               ++dest;
            }

            src += srcStep;
            dest += destStep;
         }
      }
   }

   public final void drawScaled(int x, int y, int drawWidth, int drawHeight) {
      this.drawScaledAlpha(x, y, drawWidth, drawHeight, 256);
   }

   /**
    * Scales the whole maxWidth by maxHeight frame to drawWidth by drawHeight at x, y, taking the
    * nearest source pixel for each destination pixel.
    */
   public final void drawScaledAlpha(int x, int y, int drawWidth, int drawHeight, int alpha) {
      if(drawWidth <= 0 || drawHeight <= 0) {
         return;
      }

      // 16.16 source steps per destination pixel
      int stepX = (this.maxWidth << 16) / drawWidth;
      int stepY = (this.maxHeight << 16) / drawHeight;
      int left = Math.max(x, Rasterizer.clipLeft);
      int top = Math.max(y, Rasterizer.clipTop);
      int right = Math.min(x + drawWidth, Rasterizer.clipRight);
      int bottom = Math.min(y + drawHeight, Rasterizer.clipBottom);
      int[] target = Rasterizer.pixels;
      for(int py = top; py < bottom; ++py) {
         int sy = ((py - y) * stepY >> 16) - this.offsetY;
         if(sy >= 0 && sy < this.height) {
            int dest = left + py * Rasterizer.width;
            for(int px = left; px < right; ++px) {
               int sx = ((px - x) * stepX >> 16) - this.offsetX;
               if(sx >= 0 && sx < this.width) {
                  int colour = this.pixels[sx + sy * this.width];
                  if(colour != 0) {
                     target[dest] = alpha >= 256 ? colour : Rasterizer.blend(target[dest], colour, alpha);
                  }
               }

               ++dest;
            }
         }
      }
   }

   /**
    * Draws the frame turned by angle (2048 units a turn) around its middle, which lands on
    * centerX, centerY. zoom 4096 keeps the size.
    */
   public final void drawRotated(int centerX, int centerY, int angle, int zoom) {
      if(zoom <= 0) {
         return;
      }

      angle &= 2047;
      int sin = RenderUtil.sinTable[angle];
      int cos = RenderUtil.cosTable[angle];
      // Half the diagonal of the scaled frame bounds every pixel it can reach.
      int radius = (int)Math.ceil(Math.sqrt((double)(this.maxWidth * this.maxWidth + this.maxHeight * this.maxHeight)) * zoom / 8192.0D) + 1;
      int left = Math.max(centerX - radius, Rasterizer.clipLeft);
      int top = Math.max(centerY - radius, Rasterizer.clipTop);
      int right = Math.min(centerX + radius, Rasterizer.clipRight);
      int bottom = Math.min(centerY + radius, Rasterizer.clipBottom);
      int[] target = Rasterizer.pixels;
      for(int py = top; py < bottom; ++py) {
         int dy = py - centerY;
         int dest = left + py * Rasterizer.width;
         for(int px = left; px < right; ++px) {
            int dx = px - centerX;
            // Turn the destination point back by the angle and undo the zoom to find its source.
            long ux = ((long)dx * cos + (long)dy * sin >> 4) / zoom;
            long uy = ((long)dy * cos - (long)dx * sin >> 4) / zoom;
            int sx = (int)ux + this.maxWidth / 2 - this.offsetX;
            int sy = (int)uy + this.maxHeight / 2 - this.offsetY;
            if(sx >= 0 && sx < this.width && sy >= 0 && sy < this.height) {
               int colour = this.pixels[sx + sy * this.width];
               if(colour != 0) {
                  target[dest] = colour;
               }
            }

            ++dest;
         }
      }
   }

   /**
    * Fills a mask placed at x, y (row r covers widths[r] pixels from starts[r]) with the frame
    * turned by angle (2048 units a turn) around the frame point anchorX, anchorY, which lands on
    * the middle of the width by height box. Mask pixels outside the frame are left alone.
    */
   public final void drawRotatedMasked(int x, int y, int width, int height, int anchorX, int anchorY, int angle, int[] starts, int[] widths) {
      angle &= 2047;
      int sin = RenderUtil.sinTable[angle];
      int cos = RenderUtil.cosTable[angle];
      int[] target = Rasterizer.pixels;
      int rows = Math.min(height, starts.length);
      for(int row = 0; row < rows; ++row) {
         int py = y + row;
         if(py < Rasterizer.clipTop || py >= Rasterizer.clipBottom) {
            continue;
         }

         int dy = row - height / 2;
         for(int col = starts[row]; col < starts[row] + widths[row]; ++col) {
            int px = x + col;
            if(px < Rasterizer.clipLeft || px >= Rasterizer.clipRight) {
               continue;
            }

            int dx = col - width / 2;
            int sx = (dx * cos + dy * sin >> 16) + anchorX - this.offsetX;
            int sy = (dy * cos - dx * sin >> 16) + anchorY - this.offsetY;
            if(sx >= 0 && sx < this.width && sy >= 0 && sy < this.height) {
               target[px + py * Rasterizer.width] = this.pixels[sx + sy * this.width];
            }
         }
      }
   }

   /**
    * Gives every transparent pixel that touches an opaque one on a side the colour. The block
    * grows by one pixel each way first (the offsets move back to match), so nothing is cut off.
    */
   public final void drawOutline(int colour) {
      this.pad();
      int[] result = new int[this.width * this.height];
      int index = 0;
      for(int y = 0; y < this.height; ++y) {
         for(int x = 0; x < this.width; ++x) {
            int pixel = this.pixels[index];
            if(pixel == 0) {
               if(x > 0 && this.pixels[index - 1] != 0
                     || x < this.width - 1 && this.pixels[index + 1] != 0
                     || y > 0 && this.pixels[index - this.width] != 0
                     || y < this.height - 1 && this.pixels[index + this.width] != 0) {
                  pixel = colour;
               }
            }

            result[index++] = pixel;
         }
      }

      this.pixels = result;
   }

   /**
    * A drop shadow: each transparent pixel whose up-left neighbour is opaque takes the colour.
    * Rows and columns run backwards so a new shadow pixel never casts another.
    */
   public final void drawShadow(int colour) {
      for(int y = this.height - 1; y > 0; --y) {
         int row = y * this.width;
         for(int x = this.width - 1; x > 0; --x) {
            if(this.pixels[x + row] == 0 && this.pixels[x + row - 1 - this.width] != 0) {
               this.pixels[x + row] = colour;
            }
         }
      }
   }

   /** Adds one transparent pixel on each side of the block where the frame leaves room. */
   private void pad() {
      int left = this.offsetX > 0 ? 1 : 0;
      int top = this.offsetY > 0 ? 1 : 0;
      int right = this.offsetX + this.width < this.maxWidth ? 1 : 0;
      int bottom = this.offsetY + this.height < this.maxHeight ? 1 : 0;
      if(left + top + right + bottom == 0) {
         return;
      }

      int newWidth = this.width + left + right;
      int newHeight = this.height + top + bottom;
      int[] result = new int[newWidth * newHeight];
      for(int y = 0; y < this.height; ++y) {
         System.arraycopy(this.pixels, y * this.width, result, (y + top) * newWidth + left, this.width);
      }

      this.pixels = result;
      this.width = newWidth;
      this.height = newHeight;
      this.offsetX -= left;
      this.offsetY -= top;
   }
}
