package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import render.GameFrame;
import server.MapElementData;

/**
 * A loc whose definition names a map element shows that element's sprite on the minimap at the
 * loc's tile: the stand-in's loc, three tiles west of the local player, carries the stand-in's
 * map element (its sprite a disc of its own colour).
 */
@RunWith(RobolectricTestRunner.class)
public class MinimapIconTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void theLocsMapElementShowsAtItsTile() throws Exception {
      InGame session = InGame.start(folder.getRoot());
      try {
         // The minimap, 152 pixels square, lies 8 pixels in from the frame's top right corner
         // (InterfaceData); north up, the local player at its centre, 4 pixels a tile.
         GameState.cameraYaw = 0;
         long end = System.currentTimeMillis() + 30000;
         GameFrame frame;
         int[] found;
         do {
            session.cycle();
            Thread.sleep(20);
            frame = ViewState.fontLoader;
            found = centre(frame, frame.width - 160, 8, 152, MapElementData.COLOUR);
         } while (found == null && System.currentTimeMillis() < end);
         assertTrue("the map element on the minimap", found != null);
         assertEquals("three tiles west", 76 - 12, found[0], 1);
         assertEquals("on the player's row", 76, found[1], 1);
      } finally {
         session.stop();
      }
   }

   /** The mean place, from x, y, of the colour's pixels in the square of size there, or null. */
   private static int[] centre(GameFrame frame, int x, int y, int size, int colour) {
      int sumX = 0;
      int sumY = 0;
      int count = 0;
      for (int row = 0; row < size; row++) {
         for (int col = 0; col < size; col++) {
            if ((frame.pixels[x + col + (y + row) * frame.width] & 0xffffff) == colour) {
               sumX += col;
               sumY += row;
               count++;
            }
         }
      }
      return count == 0 ? null : new int[] {sumX / count, sumY / count};
   }
}
