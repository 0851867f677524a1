package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The minimap image (MapRenderer.buildMinimap) draws a shaped overlay tile as the 3D view does:
 * the overlay's minimap colour on the part its shape covers, the underlay's on the rest, the part
 * turning with the tile's rotation.
 */
public class MinimapShapeTest {

   private static final int UNDERLAY = 0x30a030;
   private static final int OVERLAY = 0x808080;

   /** The minimap's 4 by 4 pixels of tile 1, 1 (north up), with overlay shape 1 turned so. */
   private static int[] tile(int rotation) {
      MapRenderer.mapSprite = new Region(1, 104, 104, new int[1][105][105]);
      // As the map builder passes it: the shape plus one; the overlay's corner colours non-zero.
      MapRenderer.mapSprite.placeTile(0, 1, 1, 2, rotation, -1, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, UNDERLAY, OVERLAY);
      MapRenderer.buildMinimap(0);
      int[] pixels = new int[16];
      for (int dy = 0; dy < 4; dy++) {
         for (int dx = 0; dx < 4; dx++) {
            pixels[dx + dy * 4] = MapRenderer.minimap.pixels[48 + 4 + dx + (48 + 4 * 102 + dy) * 512];
         }
      }
      return pixels;
   }

   @Test
   public void theOverlayCoversItsShapeAndTurnsWithTheRotation() {
      // The south-west and north-east corner pixels of the tile.
      int southWest = 0 + 3 * 4;
      int northEast = 3 + 0 * 4;
      int[] pixels = tile(0);
      assertEquals(OVERLAY, pixels[southWest]);
      assertEquals(UNDERLAY, pixels[northEast]);
      pixels = tile(2);
      assertEquals(UNDERLAY, pixels[southWest]);
      assertEquals(OVERLAY, pixels[northEast]);
   }
}
