package app.engine;

import app.layout.TextRun;

/**
 * A bitmap font of 256 glyphs drawn into Rasterizer.pixels. Each glyph is a block of coverage
 * bytes (non-zero draws) placed at its offsets inside a cell lineHeight rows tall; the y given to
 * the draw calls is the baseline, lineHeight rows below the cell top.
 *
 * Text may hold tags: <col=rrggbb> and </col> change the colour, <shad=rrggbb>, <shad> and
 * </shad> the shadow, <lt> and <gt> stand for the brackets, and <br> breaks the line where lines
 * are wrapped. Other tags take no room and draw nothing.
 */
public final class Font extends Rasterizer {

   /** Lines of the last wrapLines call made with this array. */
   public static String[] lineBreaks = new String[100];

   /** The colour, shadow (-1 for none) and opacity out of 256 the next draw starts with. */
   public static int color = 0;
   public static int shadow = -1;
   public static int alpha = 256;

   private static int drawColor;
   private static int drawShadow;

   public int[] advances = new int[256];
   public int lineHeight = 0;
   public int maxAscent;
   public int maxDescent;
   public byte[][] glyphPixels;
   public int[] glyphOffsetsX;
   public int[] glyphOffsetsY;
   public int[] glyphWidths;
   public int[] glyphHeights;

   /**
    * Reads the 256 glyph advances, one unsigned byte each, and the cell height after them when the
    * data holds it.
    */
   public final void readMetrics(byte[] data) {
      for(int i = 0; i < 256 && i < data.length; ++i) {
         this.advances[i] = data[i] & 255;
      }

      if(data.length > 256) {
         this.lineHeight = data[256] & 255;
      }
   }

   /** Escapes the brackets so text from outside shows as typed instead of acting as tags. */
   public static String decode(String text) {
      int length = text.length();
      StringBuilder builder = new StringBuilder(length + 8);
      for(int i = 0; i < length; ++i) {
         char c = text.charAt(i);
         if(c == '<') {
            builder.append("<lt>");
         } else if(c == '>') {
            builder.append("<gt>");
         } else {
            builder.append(c);
         }
      }

      return builder.toString();
   }

   /** Sets the colour and shadow for the next draw and makes it opaque again. */
   public static void setColors(int colour, int shadowColour) {
      color = colour;
      shadow = shadowColour;
      alpha = 256;
   }

   /** A copy of the per-character colours, length entries long. */
   public static int[] copyColors(int[] colors, int length) {
      int[] copy = new int[length];
      System.arraycopy(colors, 0, copy, 0, Math.min(length, colors.length));
      return copy;
   }

   private static int glyphIndex(char c) {
      return c < 256 ? c : '?';
   }

   public final int charWidth(char c) {
      return this.advances[glyphIndex(c)];
   }

   /** The tag's text between the brackets, from the character after '<' to the one before '>'. */
   private static int tagEnd(String text, int start) {
      return text.indexOf('>', start);
   }

   /** The width of the text as drawn, tags left out. */
   public final int stringWidth(String text) {
      if(text == null) {
         return 0;
      }

      int width = 0;
      int length = text.length();
      for(int i = 0; i < length; ++i) {
         char c = text.charAt(i);
         if(c == '<') {
            int end = tagEnd(text, i + 1);
            if(end != -1) {
               String tag = text.substring(i + 1, end);
               if(tag.equals("lt")) {
                  width += this.advances['<'];
               } else if(tag.equals("gt")) {
                  width += this.advances['>'];
               }

               i = end;
               continue;
            }
         }

         width += this.charWidth(c);
      }

      return width;
   }

   /**
    * Splits the text into lines no wider than widths[i] for line i (the last width serves every
    * later line), breaking after spaces and at <br>. Returns the number of lines.
    */
   public final int wrapLines(String text, int[] widths, String[] lines) {
      if(text == null) {
         return 0;
      }

      int count = 0;
      int lineStart = 0;
      int lineWidth = 0;
      int lastSpace = -1;
      int widthAtSpace = 0;
      int length = text.length();
      for(int i = 0; i < length; ++i) {
         char c = text.charAt(i);
         int advance;
         if(c == '<') {
            int end = tagEnd(text, i + 1);
            if(end != -1) {
               String tag = text.substring(i + 1, end);
               if(tag.equals("br")) {
                  lines[count++] = text.substring(lineStart, i);
                  lineStart = end + 1;
                  lineWidth = 0;
                  lastSpace = -1;
                  i = end;
                  continue;
               }

               advance = tag.equals("lt") ? this.advances['<'] : (tag.equals("gt") ? this.advances['>'] : 0);
               i = end;
               lineWidth += advance;
               continue;
            }
         }

         advance = this.charWidth(c);
         if(c == ' ') {
            lastSpace = i;
            widthAtSpace = lineWidth + advance;
         }

         lineWidth += advance;
         int limit = widths[Math.min(count, widths.length - 1)];
         if(lineWidth > limit && lastSpace >= lineStart) {
            lines[count++] = text.substring(lineStart, lastSpace);
            lineStart = lastSpace + 1;
            lineWidth -= widthAtSpace;
            lastSpace = -1;
         }
      }

      if(lineStart < length || count == 0) {
         lines[count++] = text.substring(lineStart);
      }

      return count;
   }

   public final void drawLeft(int x, int y, int colour, int shadowColour, String text) {
      if(text != null) {
         setColors(colour, shadowColour);
         this.drawString(x, y, text);
      }
   }

   public final void drawCentered(int x, int y, int colour, int shadowColour, String text) {
      if(text != null) {
         setColors(colour, shadowColour);
         this.drawString(x - this.stringWidth(text) / 2, y, text);
      }
   }

   /** Centred, with a black shadow, each character in its own colour when colors is given. */
   public final void drawCentered(String text, int x, int y, int colour, int[] colors) {
      if(text != null) {
         setColors(colour, 0);
         this.drawText(text, x - this.stringWidth(text) / 2, y, colors, null, null);
      }
   }

   /** Centred, each character bobbing up and down on a wave that moves with tick. */
   public final void drawWave(String text, int x, int y, int colour, int tick, int[] colors) {
      if(text != null) {
         setColors(colour, 0);
         int[] offsetsY = new int[text.length()];
         for(int i = 0; i < offsetsY.length; ++i) {
            offsetsY[i] = (int)(Math.sin((double)i / 2.0D + (double)tick / 5.0D) * 5.0D);
         }

         this.drawText(text, x - this.stringWidth(text) / 2, y, colors, null, offsetsY);
      }
   }

   /**
    * Centred, each character shaken up and down; the shake dies down as elapsed grows and is gone
    * after 150 cycles.
    */
   public final void drawShake(String text, int x, int y, int colour, int tick, int elapsed, int[] colors) {
      if(text != null) {
         setColors(colour, 0);
         double strength = 7.0D - (double)elapsed / 8.0D;
         if(strength < 0.0D) {
            strength = 0.0D;
         }

         int[] offsetsY = new int[text.length()];
         for(int i = 0; i < offsetsY.length; ++i) {
            offsetsY[i] = (int)(Math.sin((double)i / 1.5D + (double)tick) * strength);
         }

         this.drawText(text, x - this.stringWidth(text) / 2, y, colors, null, offsetsY);
      }
   }

   /** Draws with the colour, shadow and alpha set before. */
   public final void drawString(int x, int y, String text) {
      this.drawText(text, x, y, null, null, null);
   }

   /**
    * Draws with the colour, shadow and alpha set before, left-aligned at x on baseline y. Each
    * optional array holds one entry per character of the text (tags included): its colour, and
    * how far it moves right and down.
    */
   public final void drawText(String text, int x, int y, int[] colors, int[] offsetsX, int[] offsetsY) {
      if(text == null) {
         return;
      }

      drawColor = color;
      drawShadow = shadow;
      int top = y - this.lineHeight;
      int length = text.length();
      for(int i = 0; i < length; ++i) {
         char c = text.charAt(i);
         if(c == '<') {
            int end = tagEnd(text, i + 1);
            if(end != -1) {
               String tag = text.substring(i + 1, end);
               if(tag.equals("lt")) {
                  c = '<';
               } else if(tag.equals("gt")) {
                  c = '>';
               } else {
                  this.applyTag(tag);
                  i = end;
                  continue;
               }

               i = end;
            }
         }

         int glyphColor = colors != null && i < colors.length ? colors[i] : drawColor;
         int dx = offsetsX != null && i < offsetsX.length ? offsetsX[i] : 0;
         int dy = offsetsY != null && i < offsetsY.length ? offsetsY[i] : 0;
         this.drawChar(c, x + dx, top + dy, glyphColor);
         x += this.charWidth(c);
      }
   }

   private void applyTag(String tag) {
      try {
         if(tag.startsWith("col=")) {
            drawColor = Integer.parseInt(tag.substring(4), 16);
         } else if(tag.equals("/col")) {
            drawColor = color;
         } else if(tag.startsWith("shad=")) {
            drawShadow = Integer.parseInt(tag.substring(5), 16);
         } else if(tag.equals("shad")) {
            drawShadow = 0;
         } else if(tag.equals("/shad")) {
            drawShadow = shadow;
         }
      } catch(NumberFormatException e) {
         // A tag with a bad number changes nothing.
      }
   }

   /** Draws one glyph with its shadow one pixel down and right; top is the cell top. */
   private void drawChar(char c, int x, int top, int colour) {
      int glyph = glyphIndex(c);
      if(this.glyphPixels == null || this.glyphPixels[glyph] == null) {
         return;
      }

      int gx = x + this.glyphOffsetsX[glyph];
      int gy = top + this.glyphOffsetsY[glyph];
      int w = this.glyphWidths[glyph];
      int h = this.glyphHeights[glyph];
      if(drawShadow != -1) {
         drawGlyph(this.glyphPixels[glyph], gx + 1, gy + 1, w, h, drawShadow);
      }

      drawGlyph(this.glyphPixels[glyph], gx, gy, w, h, colour);
   }

   private static void drawGlyph(byte[] coverage, int x, int y, int w, int h, int colour) {
      for(int row = 0; row < h; ++row) {
         int py = y + row;
         if(py < Rasterizer.clipTop || py >= Rasterizer.clipBottom) {
            continue;
         }

         int dest = py * Rasterizer.width;
         for(int col = 0; col < w; ++col) {
            int px = x + col;
            if(px >= Rasterizer.clipLeft && px < Rasterizer.clipRight && coverage[row * w + col] != 0) {
               Rasterizer.pixels[dest + px] = alpha >= 255 ? colour : Rasterizer.blend(Rasterizer.pixels[dest + px], colour, alpha);
            }
         }
      }
   }

   /**
    * Draws text inside the w by h box at x, y, wrapped to the box width. xAlign and yAlign are 0
    * for left/top, 1 for centre and 2 for right/bottom; lineHeight 0 means the font's own.
    * alpha is the opacity out of 255 (255 and up are opaque). Returns the number of lines.
    */
   public final int drawFormatted(String text, int x, int y, int w, int h, int colour, int shadowColour, int alpha, int xAlign, int yAlign, int lineHeight) {
      if(text == null) {
         return 0;
      }

      setColors(colour, shadowColour);
      Font.alpha = alpha;
      if(lineHeight == 0) {
         lineHeight = this.lineHeight;
      }

      int count = this.wrapLines(text, new int[]{w}, lineBreaks);
      int baseline;
      if(yAlign == 1) {
         baseline = y + (h - lineHeight * count) / 2 + this.lineHeight;
      } else if(yAlign == 2) {
         baseline = y + h - lineHeight * (count - 1) - this.maxDescent;
      } else {
         baseline = y + this.lineHeight;
      }

      for(int i = 0; i < count; ++i) {
         String line = lineBreaks[i];
         int lineX;
         if(xAlign == 1) {
            lineX = x + (w - this.stringWidth(line)) / 2;
         } else if(xAlign == 2) {
            lineX = x + w - this.stringWidth(line);
         } else {
            lineX = x;
         }

         int savedAlpha = Font.alpha;
         this.drawText(line, lineX, baseline, null, null, null);
         Font.alpha = savedAlpha;
         baseline += lineHeight;
      }

      return count;
   }

   /**
    * Draws the characters start to end of a laid-out document: each one at its own place (advance
    * across, offset down) from the origin, whose y is the first baseline.
    */
   public final void drawRun(TextRun run, int originX, int originY, int colour, int shadowColour) {
      TextDocument document = (TextDocument)run.data;
      setColors(colour, shadowColour);
      drawColor = colour;
      drawShadow = shadowColour;
      for(int i = run.start; i < run.end; ++i) {
         char c = document.glyphAt(i).character;
         int glyphX = document.glyphAt(i).advance + originX;
         int glyphY = document.glyphAt(i).offset + originY;
         this.drawChar(c, glyphX, glyphY - this.lineHeight, colour);
      }
   }

   /**
    * The box that the length characters from start cover when the whole text is drawn centred on
    * centerX with baseline y. Tags count as characters of the text here, so start and length
    * index the text as written.
    */
   public final Rect2 measure(int start, int length, int centerX, int y, String text) {
      int left = centerX - this.stringWidth(text) / 2 + this.stringWidth(text.substring(0, start));
      int width = this.stringWidth(text.substring(start, Math.min(text.length(), start + length)));
      return new Rect2(left, y - this.lineHeight, width, this.lineHeight + this.maxDescent);
   }
}
