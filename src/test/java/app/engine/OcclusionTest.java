package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;

import org.junit.Test;

import render.GameFrame;

/**
 * A large wall face the map builder records (Region.addFace) hides, in Region.draw, an object
 * wholly behind it as the camera sees it, and not the same object seen from the wall's other side.
 */
public class OcclusionTest {

   @Test
   public void anObjectBehindAWallFaceIsNotDrawn() throws IOException {
      // A square 64 units across standing upright in the x-y plane, with faces both ways round.
      ArchiveStore models = MaskTest.modelArchive(new int[][] {{-32, -64, 0}, {32, -64, 0}, {32, 0, 0}, {-32, 0, 0}},
            new int[][] {{0, 1, 2}, {0, 2, 3}, {0, 2, 1}, {0, 3, 2}});
      RenderUtil.buildPalette(1.0D);
      AnimatedModel model = Mask.load(1, models).light(64, 768, -50, -10, -50);

      // The object stands on tile 4, 6; a wall face runs along x at z 512 (the north edge of
      // row 3), from the ground 1000 units up, over the whole 8 by 8 map.
      Region region = new Region(1, 8, 8, new int[1][9][9]);
      region.addObjectLoc(0, 4, 6, 0, 1, 1, model, 0, 1L, 0);
      Region.addFace(0, 2, 0, 1024, 512, 512, -1000, 0);

      // From the south, looking north (yaw 0) across the wall, nothing shows.
      GameFrame frame = new GameFrame(64, 64, null, false);
      RenderUtil.updateClip();
      RenderUtil.setCenter(32, 32);
      region.draw(576, -32, 100, 0, 0, 0);
      assertEquals(0, frame.pixels[32 + 32 * 64]);

      // From the north, looking south (yaw 1024) with the object before the wall, it shows.
      frame = new GameFrame(64, 64, null, false);
      RenderUtil.updateClip();
      RenderUtil.setCenter(32, 32);
      region.draw(576, -32, 1500, 0, 1024, 0);
      assertNotEquals(0, frame.pixels[32 + 32 * 64]);
   }
}
