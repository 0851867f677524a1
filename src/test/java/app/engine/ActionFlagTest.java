package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import render.GameFrame;

/**
 * In the game against the stand-in, the loc's option chosen from its menu in the 3D view
 * (ActionKind.dispatchAction with the loc's tile) puts the minimap's destination flag
 * (GameState.selectedX/Y, the red marker) on the loc's tile, as a walk does.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionFlagTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private InGame session;

   @Before
   public void setUp() throws Exception {
      session = InGame.start(folder.getRoot());
   }

   @After
   public void tearDown() {
      session.stop();
   }

   @Test
   public void aLocsOptionPutsTheFlagOnItsTile() throws Exception {
      // The minimap, 152 pixels square, lies 8 pixels in from the frame's top right corner; north
      // up, the local player at its centre, 4 pixels a tile.
      GameState.cameraYaw = 0;
      session.activity.scaleX = 1;
      session.activity.scaleY = 1;
      session.cycles(3);
      GameFrame frame = ViewState.fontLoader;
      assertNull("no flag yet", centre(frame, 0xff2020));
      // The stand-in's loc, a crate, stands three tiles west of the player.
      Player self = SharedState.lastEvent;
      int tileX = (self.x >> 7) - 3;
      int tileY = self.y >> 7;
      ValueType.projectToScreen((tileX << 7) + 64, (tileY << 7) + 64, 40);
      int x = GameState.screenX;
      int y = GameState.screenY;

      // A long press opens the menu, and Search is chosen.
      long time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
      session.cycle();
      ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
      session.activity.onTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
      session.cycle();
      // The touch going down ran the top entry, Walk here, which put the flag on the tile; it is
      // taken off so that only the option's flag shows.
      GameState.selectedX = 0;
      session.cycle();
      assertNull(centre(frame, 0xff2020));
      int row = Arrays.asList(Arrays.copyOf(GameState.entryLabels, GameState.entryCount)).indexOf("Search");
      assertTrue("the loc's option", row >= 0);
      x = DecodeTables.menuX + DecodeTables.menuWidth / 2;
      y = DecodeTables.menuY + (GameState.entryCount - 1 - row) * 25 + 35;
      time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
      session.cycles(2);

      int[] flag = centre(frame, 0xff2020);
      assertTrue("the flag on the minimap", flag != null);
      assertEquals(76 + tileX * 4 + 2 - self.x / 32, flag[0], 8);
      assertEquals(76 - (tileY * 4 + 2 - self.y / 32), flag[1], 8);
   }

   /** The mean place of the colour's pixels in the minimap's square, or null. */
   private static int[] centre(GameFrame frame, int colour) {
      int sumX = 0;
      int sumY = 0;
      int count = 0;
      for (int row = 0; row < 152; row++) {
         for (int col = 0; col < 152; col++) {
            if ((frame.pixels[frame.width - 160 + col + (8 + row) * frame.width] & 0xffffff) == colour) {
               sumX += col;
               sumY += row;
               count++;
            }
         }
      }
      return count == 0 ? null : new int[] {sumX / count, sumY / count};
   }
}
