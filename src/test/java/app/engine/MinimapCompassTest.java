package app.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import render.GameFrame;
import server.DataSet;
import server.InterfaceData;

/**
 * The game's sprites the loading state loads (GameState.loadSprites) draw in game: the minimap
 * shows the stand-in's NPC as its dot, and the compass the root interface holds turns with the
 * camera's yaw.
 */
@RunWith(RobolectricTestRunner.class)
public class MinimapCompassTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void theMinimapShowsTheNpcDotAndTheCompassTurnsWithTheCamera() throws Exception {
      InGame session = InGame.start(folder.getRoot());
      try {
         // The minimap lies 8 pixels in from the frame's top right corner (InterfaceData), once
         // the root interface and the NPC have come.
         int npcDot = DataSet.MAP_DOT_COLOURS[1];
         long end = System.currentTimeMillis() + 30000;
         GameFrame frame;
         do {
            session.cycle();
            Thread.sleep(20);
            frame = ViewState.fontLoader;
         } while (count(frame, frame.width - 160, 8, 152, npcDot) == 0 && System.currentTimeMillis() < end);
         assertTrue("the NPC's dot on the minimap", count(frame, frame.width - 160, 8, 152, npcDot) > 0);

         // North up, the pointer lies in the compass's top half; a quarter turn puts it right.
         int compassX = frame.width - InterfaceData.COMPASS_X - DataSet.COMPASS_SIZE;
         int half = DataSet.COMPASS_SIZE / 2;
         GameState.cameraYaw = 0;
         session.cycle();
         int[] north = centre(frame, compassX, 8, DataSet.COMPASS_SIZE, DataSet.COMPASS_POINTER);
         assertTrue("pointer up: " + north[1], north[1] < half - 4);
         GameState.cameraYaw = 512;
         session.cycle();
         int[] turned = centre(frame, compassX, 8, DataSet.COMPASS_SIZE, DataSet.COMPASS_POINTER);
         assertTrue("pointer turned right: " + turned[0], turned[0] > half + 4);
      } finally {
         session.stop();
      }
   }

   /** The pixels of the colour in the square of size at x, y of the frame. */
   private static int count(GameFrame frame, int x, int y, int size, int colour) {
      int found = 0;
      for (int row = y; row < y + size; row++) {
         for (int col = x; col < x + size; col++) {
            if ((frame.pixels[col + row * frame.width] & 0xffffff) == colour) {
               found++;
            }
         }
      }
      return found;
   }

   /** The mean place, from x, y, of the colour's pixels in the square of size there. */
   private static int[] centre(GameFrame frame, int x, int y, int size, int colour) {
      int sumX = 0;
      int sumY = 0;
      int found = 0;
      for (int row = 0; row < size; row++) {
         for (int col = 0; col < size; col++) {
            if ((frame.pixels[x + col + (y + row) * frame.width] & 0xffffff) == colour) {
               sumX += col;
               sumY += row;
               found++;
            }
         }
      }
      assertTrue("the compass's pointer drawn", found > 0);
      return new int[] {sumX / found, sumY / found};
   }
}
