/*
 * Checks that Rasterizer fills rectangles straight into the pixel array of the GameFrame made just
 * before, without being passed the frame, and that its clip bounds each fill.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import render.GameFrame;

/** The 2D raster drawing into the frame that a GameFrame binds when it is made. */
public class RasterizerTest {

   private static final int R = 0xff0000;

   @Test
   public void filledRectangleCoversItsPixels() {
      GameFrame frame = new GameFrame(5, 4, null, false);
      // At x 1, y 1, width 3 and height 2, the fill covers columns 1 to 3 of rows 1 and 2.
      Rasterizer.fillRect(1, 1, 3, 2, R);
      assertArrayEquals(new int[] {
         0, 0, 0, 0, 0,
         0, R, R, R, 0,
         0, R, R, R, 0,
         0, 0, 0, 0, 0,
         0}, frame.pixels);
   }

   @Test
   public void clippedRectangleStopsAtTheClip() {
      GameFrame frame = new GameFrame(5, 4, null, false);
      // The clip keeps columns 2 to 3; its bottom of 9 is cut to the frame's 4 rows, so the
      // oversized fill lands only on rows 1 to 3.
      Rasterizer.setClip(2, 1, 4, 9);
      Rasterizer.fillRect(-3, -3, 20, 20, R);
      assertArrayEquals(new int[] {
         0, 0, 0, 0, 0,
         0, 0, R, R, 0,
         0, 0, R, R, 0,
         0, 0, R, R, 0,
         0}, frame.pixels);
   }
}
