package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import render.GameFrame;

/** A font decoded as the loading state decodes one: its glyph sprites, then its metrics. */
public class FontTest {

   private static final int W = 0xffffff;

   @Test
   public void textWidthAndPixelsFollowTheMetrics() throws IOException {
      // 256 glyphs; only 'A' has pixels: 2 wide, 3 tall, one row below the cell top, stored
      // column by column (the left column full, the right one only in the middle row).
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int c = 0; c < 256; ++c) {
         out.writeByte(c == 'A' ? 1 : 0);
         if (c == 'A') {
            out.write(new byte[] {1, 1, 1, 0, 1, 0});
         }
      }
      out.writeShort(4);
      out.writeShort(4);
      out.writeByte(0);
      for (int field = 0; field < 4; ++field) {
         for (int c = 0; c < 256; ++c) {
            int[] glyphA = {0, 1, 2, 3};
            out.writeShort(c == 'A' ? glyphA[field] : 0);
         }
      }
      out.writeShort(256);
      byte[] metrics = new byte[257];
      metrics['A'] = 3;
      metrics[' '] = 2;
      metrics[256] = 4;

      TileDecoder.loadTiles(bytes.toByteArray());
      Font font = MapRegion.decodeTexture(metrics);

      assertEquals(8, font.stringWidth("A <col=ff0000>A</col>"));
      GameFrame frame = new GameFrame(9, 5, null, false);
      font.drawLeft(1, 4, W, -1, "A A");
      assertArrayEquals(new int[] {
         0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, W, 0, 0, 0, 0, W, 0, 0,
         0, W, W, 0, 0, 0, W, W, 0,
         0, W, 0, 0, 0, 0, W, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0,
         0}, frame.pixels);
   }
}
