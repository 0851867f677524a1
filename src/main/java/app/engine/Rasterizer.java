package app.engine;

/**
 * The 2D raster: one static target (pixels, its width and height, and an optional depth buffer)
 * and a clip rectangle, with the plain drawing operations on them. Colours are 0xRRGGBB; the
 * alpha variants take an opacity out of 256. The clip is half-open: clipLeft and clipTop are the
 * first pixels drawn, clipRight and clipBottom the first ones left alone.
 */
public class Rasterizer extends BaseWidget {

   public static int[] pixels;
   public static int width;
   public static int height;
   public static float[] depth;
   public static int clipLeft = 0;
   public static int clipTop = 0;
   public static int clipRight = 0;
   public static int clipBottom = 0;

   /**
    * Sets the clip to the given edges, kept inside the target. Right and bottom are exclusive.
    */
   public static void setClip(int left, int top, int right, int bottom) {
      if(left < 0) {
         left = 0;
      }

      if(top < 0) {
         top = 0;
      }

      if(right > width) {
         right = width;
      }

      if(bottom > height) {
         bottom = height;
      }

      clipLeft = left;
      clipTop = top;
      clipRight = right;
      clipBottom = bottom;
   }

   /**
    * Narrows the current clip to the part that also lies inside the given edges; it never grows.
    */
   public static void clipTo(int left, int top, int right, int bottom) {
      if(clipLeft < left) {
         clipLeft = left;
      }

      if(clipTop < top) {
         clipTop = top;
      }

      if(clipRight > right) {
         clipRight = right;
      }

      if(clipBottom > bottom) {
         clipBottom = bottom;
      }
   }

   /** Makes the whole target drawable again. */
   public static void resetClip() {
      clipLeft = 0;
      clipTop = 0;
      clipRight = width;
      clipBottom = height;
   }

   /** Stores left, top, right and bottom in the first four slots. */
   public static void saveClip(int[] clip) {
      clip[0] = clipLeft;
      clip[1] = clipTop;
      clip[2] = clipRight;
      clip[3] = clipBottom;
   }

   public static void restoreClip(int[] clip) {
      clipLeft = clip[0];
      clipTop = clip[1];
      clipRight = clip[2];
      clipBottom = clip[3];
   }

   /** Clears the whole target to black, and the depth buffer to empty when there is one. */
   public static void clearState() {
      int count = width * height;
      for(int i = 0; i < count; ++i) {
         pixels[i] = 0;
      }

      if(depth != null) {
         for(int i = 0; i < count; ++i) {
            depth[i] = 0.0F;
         }
      }
   }

   public static void fillRect(int x, int y, int w, int h, int colour) {
      if(x < clipLeft) {
         w -= clipLeft - x;
         x = clipLeft;
      }

      if(y < clipTop) {
         h -= clipTop - y;
         y = clipTop;
      }

      if(x + w > clipRight) {
         w = clipRight - x;
      }

      if(y + h > clipBottom) {
         h = clipBottom - y;
      }

      int step = width - w;
      int index = x + y * width;
      for(int row = -h; row < 0; ++row) {
         for(int col = -w; col < 0; ++col) {
            pixels[index++] = colour;
         }

         index += step;
      }
   }

   /** Blends colour over the rectangle; alpha 256 covers it fully, 0 leaves it unchanged. */
   public static void fillRectAlpha(int x, int y, int w, int h, int colour, int alpha) {
      if(x < clipLeft) {
         w -= clipLeft - x;
         x = clipLeft;
      }

      if(y < clipTop) {
         h -= clipTop - y;
         y = clipTop;
      }

      if(x + w > clipRight) {
         w = clipRight - x;
      }

      if(y + h > clipBottom) {
         h = clipBottom - y;
      }

      int keep = 256 - alpha;
      // Red and blue are scaled together under 0xFF00FF, green under 0xFF00.
      int redBlue = (colour & 16711935) * alpha;
      int green = (colour & 65280) * alpha;
      int step = width - w;
      int index = x + y * width;
      for(int row = 0; row < h; ++row) {
         for(int col = -w; col < 0; ++col) {
            int old = pixels[index];
            pixels[index++] = ((old & 16711935) * keep + redBlue & -16711936) + ((old & 65280) * keep + green & 16711680) >>> 8;
         }

         index += step;
      }
   }

   /** A one-pixel outline of the w by h rectangle at x, y. */
   public static void drawRect(int x, int y, int w, int h, int colour) {
      drawHorizontalLine(x, y, w, colour);
      drawHorizontalLine(x, y + h - 1, w, colour);
      drawVerticalLine(x, y, h, colour);
      drawVerticalLine(x + w - 1, y, h, colour);
   }

   public static void drawHorizontalLine(int x, int y, int length, int colour) {
      if(y >= clipTop && y < clipBottom) {
         if(x < clipLeft) {
            length -= clipLeft - x;
            x = clipLeft;
         }

         if(x + length > clipRight) {
            length = clipRight - x;
         }

         int index = x + y * width;
         for(int i = 0; i < length; ++i) {
            pixels[index + i] = colour;
         }
      }
   }

   public static void drawHorizontalLineAlpha(int x, int y, int length, int colour, int alpha) {
      if(y >= clipTop && y < clipBottom) {
         if(x < clipLeft) {
            length -= clipLeft - x;
            x = clipLeft;
         }

         if(x + length > clipRight) {
            length = clipRight - x;
         }

         int index = x + y * width;
         for(int i = 0; i < length; ++i) {
            pixels[index + i] = blend(pixels[index + i], colour, alpha);
         }
      }
   }

   public static void drawVerticalLine(int x, int y, int length, int colour) {
      if(x >= clipLeft && x < clipRight) {
         if(y < clipTop) {
            length -= clipTop - y;
            y = clipTop;
         }

         if(y + length > clipBottom) {
            length = clipBottom - y;
         }

         int index = x + y * width;
         for(int i = 0; i < length; ++i) {
            pixels[index + i * width] = colour;
         }
      }
   }

   public static void drawVerticalLineAlpha(int x, int y, int length, int colour, int alpha) {
      if(x >= clipLeft && x < clipRight) {
         if(y < clipTop) {
            length -= clipTop - y;
            y = clipTop;
         }

         if(y + length > clipBottom) {
            length = clipBottom - y;
         }

         int index = x + y * width;
         for(int i = 0; i < length; ++i) {
            pixels[index + i * width] = blend(pixels[index + i * width], colour, alpha);
         }
      }
   }

   /**
    * A line from x0, y0 to x1, y1, both ends included. Straight lines take the fast paths; others
    * step one pixel at a time along the longer axis with a 16.16 slope on the other.
    */
   public static void drawLine(int x0, int y0, int x1, int y1, int colour) {
      int dx = x1 - x0;
      int dy = y1 - y0;
      if(dy == 0) {
         if(dx >= 0) {
            drawHorizontalLine(x0, y0, dx + 1, colour);
         } else {
            drawHorizontalLine(x1, y0, 1 - dx, colour);
         }
      } else if(dx == 0) {
         if(dy >= 0) {
            drawVerticalLine(x0, y0, dy + 1, colour);
         } else {
            drawVerticalLine(x0, y1, 1 - dy, colour);
         }
      } else {
         int steps = Math.max(Math.abs(dx), Math.abs(dy));
         int stepX = (dx << 16) / steps;
         int stepY = (dy << 16) / steps;
         int fx = (x0 << 16) + 32768;
         int fy = (y0 << 16) + 32768;
         for(int i = 0; i <= steps; ++i) {
            int px = fx >> 16;
            int py = fy >> 16;
            if(px >= clipLeft && px < clipRight && py >= clipTop && py < clipBottom) {
               pixels[px + py * width] = colour;
            }

            fx += stepX;
            fy += stepY;
         }
      }
   }

   /**
    * A line thickness pixels wide from x0, y0 to x1, y1: every pixel whose centre lies within
    * half the thickness of the segment.
    */
   public static void drawThickLine(int x0, int y0, int x1, int y1, int colour, int thickness) {
      double half = thickness / 2.0D;
      int left = Math.max((int)Math.floor(Math.min(x0, x1) - half), clipLeft);
      int right = Math.min((int)Math.ceil(Math.max(x0, x1) + half), clipRight - 1);
      int top = Math.max((int)Math.floor(Math.min(y0, y1) - half), clipTop);
      int bottom = Math.min((int)Math.ceil(Math.max(y0, y1) + half), clipBottom - 1);
      double dx = x1 - x0;
      double dy = y1 - y0;
      double lengthSq = dx * dx + dy * dy;
      for(int y = top; y <= bottom; ++y) {
         for(int x = left; x <= right; ++x) {
            // The nearest point of the segment, as a fraction of the way from the start.
            double t = lengthSq == 0.0D ? 0.0D : ((x - x0) * dx + (y - y0) * dy) / lengthSq;
            t = t < 0.0D ? 0.0D : (t > 1.0D ? 1.0D : t);
            double ex = x - (x0 + t * dx);
            double ey = y - (y0 + t * dy);
            if(ex * ex + ey * ey <= half * half) {
               pixels[x + y * width] = colour;
            }
         }
      }
   }

   /** Fills the rectangle with rows running from topColour at the top to bottomColour at the bottom. */
   public static void fillGradient(int x, int y, int w, int h, int topColour, int bottomColour) {
      if(h <= 0) {
         return;
      }

      // Position down the gradient in 16.16 fixed point, so skipped rows keep their shade.
      int stepShade = 65536 / h;
      int shade = 0;
      if(x < clipLeft) {
         w -= clipLeft - x;
         x = clipLeft;
      }

      if(y < clipTop) {
         shade += (clipTop - y) * stepShade;
         h -= clipTop - y;
         y = clipTop;
      }

      if(x + w > clipRight) {
         w = clipRight - x;
      }

      if(y + h > clipBottom) {
         h = clipBottom - y;
      }

      int step = width - w;
      int index = x + y * width;
      for(int row = 0; row < h; ++row) {
         int weight = shade >> 8;
         int keep = 256 - weight;
         int colour = ((topColour & 16711935) * keep + (bottomColour & 16711935) * weight & -16711936) + ((topColour & 65280) * keep + (bottomColour & 65280) * weight & 16711680) >>> 8;
         for(int col = -w; col < 0; ++col) {
            pixels[index++] = colour;
         }

         index += step;
         shade += stepShade;
      }
   }

   /** Blends a filled circle of the given radius centred on x, y. */
   public static void fillCircleAlpha(int x, int y, int radius, int colour, int alpha) {
      int top = y - radius;
      if(top < clipTop) {
         top = clipTop;
      }

      int bottom = y + radius + 1;
      if(bottom > clipBottom) {
         bottom = clipBottom;
      }

      int radiusSq = radius * radius;
      for(int row = top; row < bottom; ++row) {
         int dy = row - y;
         int half = (int)Math.sqrt((double)(radiusSq - dy * dy));
         int left = x - half;
         if(left < clipLeft) {
            left = clipLeft;
         }

         int right = x + half + 1;
         if(right > clipRight) {
            right = clipRight;
         }

         int index = left + row * width;
         for(int col = left; col < right; ++col) {
            pixels[index] = blend(pixels[index], colour, alpha);
            ++index;
         }
      }
   }

   /**
    * Fills black the rows of a mask placed at x, y: row r covers widths[r] pixels from
    * starts[r].
    */
   public static void fillMask(int x, int y, int[] starts, int[] widths) {
      int index = x + y * width;
      for(int row = 0; row < starts.length; ++row) {
         int py = y + row;
         if(py >= clipTop && py < clipBottom) {
            int left = x + starts[row];
            int right = left + widths[row];
            if(left < clipLeft) {
               left = clipLeft;
            }

            if(right > clipRight) {
               right = clipRight;
            }

            for(int px = left; px < right; ++px) {
               pixels[index + px - x] = 0;
            }
         }

         index += width;
      }
   }

   static int blend(int old, int colour, int alpha) {
      int keep = 256 - alpha;
      return ((old & 16711935) * keep + (colour & 16711935) * alpha & -16711936) + ((old & 65280) * keep + (colour & 65280) * alpha & 16711680) >>> 8;
   }
}
