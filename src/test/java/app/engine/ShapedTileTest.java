package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import render.GameFrame;

/**
 * A tile with a shaped overlay draws, in Region.draw, the overlay on the part of the tile its
 * shape covers and the underlay on the rest; turning it by its rotation moves the covered part.
 */
public class ShapedTileTest {

   private static final int UNDERLAY = 21 << 10 | 7 << 7 | 64;
   private static final int OVERLAY = 42 << 10 | 7 << 7 | 64;

   /** The frame of tile 1, 1 seen from straight above (north up), with overlay shape 1 turned so. */
   private static int[] draw(int rotation) {
      RenderUtil.buildPalette(1.0D);
      Region region = new Region(1, 3, 3, new int[1][4][4]);
      // As the map builder passes it: the shape plus one.
      region.placeTile(0, 1, 1, 2, rotation, -1, 0, 0, 0, 0, UNDERLAY, UNDERLAY, UNDERLAY, UNDERLAY, OVERLAY, OVERLAY, OVERLAY,
            OVERLAY, 0, 0);
      GameFrame frame = new GameFrame(64, 64, null, false);
      RenderUtil.updateClip();
      RenderUtil.setCenter(32, 32);
      region.draw(192, -1024, 192, 512, 0, 0);
      return frame.pixels;
   }

   @Test
   public void theOverlayCoversItsShapeAndTurnsWithTheRotation() {
      // The camera is 1024 over the tile's middle, so the tile fills the frame; sample inside its
      // south-west and north-east quarters.
      int southWest = 22 + 42 * 64;
      int northEast = 42 + 22 * 64;
      int[] pixels = draw(0);
      assertEquals(RenderUtil.palette[OVERLAY], pixels[southWest]);
      assertEquals(RenderUtil.palette[UNDERLAY], pixels[northEast]);
      pixels = draw(2);
      assertEquals(RenderUtil.palette[UNDERLAY], pixels[southWest]);
      assertEquals(RenderUtil.palette[OVERLAY], pixels[northEast]);
   }
}
