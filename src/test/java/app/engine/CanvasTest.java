package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import render.GameFrame;

/** The 3D triangle rasterizer as models reach it (RenderUtil.drawSprite), with the depth buffer on. */
public class CanvasTest {

   @Test
   public void triangleFillsInsideItsEdgesAndKeepsTheNearerFace() {
      RenderUtil.buildPalette(1.0D);
      GameFrame frame = new GameFrame(12, 12, null, true);
      RenderUtil.updateClip();
      RenderUtil.activeCanvas = RenderUtil.secondCanvas;
      int near = 127;
      int far = 21 << 10 | 7 << 7 | 64;
      // The near triangle first, then a far one behind it covering the whole frame.
      RenderUtil.drawSprite(0, 0, 8, 0, 0, 8, 200.0F, 200.0F, 200.0F, near, 0, -1);
      RenderUtil.drawSprite(-20, -20, 60, -20, -20, 60, 1000.0F, 1000.0F, 1000.0F, far, 0, -1);
      RenderUtil.activeCanvas = RenderUtil.mainCanvas;
      for (int y = 0; y < 12; ++y) {
         for (int x = 0; x < 12; ++x) {
            // Pixels on the slanted edge are the far face's: it is neither a top nor a left edge.
            int expected = RenderUtil.palette[x + y < 8 ? near : far];
            assertEquals("pixel " + x + "," + y, expected, frame.pixels[x + y * 12]);
         }
      }
   }
}
