package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import render.GameFrame;

/**
 * A tap on the stand-in's NPC in the 3D view runs its option (ActionKind.dispatchAction), which
 * sets the click cross; GameLoop draws the action's cross (the click crosses' frames 4 to 7) at
 * the tap, and after its four frames it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickCrossTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /** The stand-in's click crosses 4 to 7, the action cross's frames (DataSet). */
   private static final int[] ACTION_CROSS = {0xf00000, 0xd00000, 0xb00000, 0x900000};

   @Test
   public void aTapOnTheNpcShowsTheActionsCrossThere() throws Exception {
      InGame session = InGame.start(folder.getRoot());
      try {
         session.openSceneRoot();
         long end = System.currentTimeMillis() + 20000;
         while ((GameState.activeCount == 0 || GameState.states[GameState.activeIds[0]].getChild() == null) && System.currentTimeMillis() < end) {
            session.cycle();
            Thread.sleep(20);
         }
         QueryState npc = GameState.states[GameState.activeIds[0]];
         ValueType.projectToScreen(npc.x, npc.y, 40);
         int x = GameState.screenX;
         int y = GameState.screenY;

         // A tap acts on the options the last frame found under the pointer: the first, with
         // none yet, walks; the second runs the NPC's top option (Examine, menu opcode 1003).
         for (int tap = 0; tap < 2; tap++) {
            long time = SystemClock.uptimeMillis();
            session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            session.cycle();
            session.activity.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            session.cycle();
         }
         GameFrame frame = ViewState.fontLoader;
         assertTrue("the action's cross at the tap", count(frame, x - 8, y - 8, ACTION_CROSS[0]) > 0);
         session.cycles(20);
         assertEquals("the cross gone", 0, GameState.actionType);
         for (int colour : ACTION_CROSS) {
            assertEquals(0, count(frame, x - 8, y - 8, colour));
         }
      } finally {
         session.stop();
      }
   }

   /** The pixels of the colour in the 16 by 16 square at x, y of the frame. */
   private static int count(GameFrame frame, int x, int y, int colour) {
      int found = 0;
      for (int row = y; row < y + 16; row++) {
         for (int col = x; col < x + 16; col++) {
            if ((frame.pixels[col + row * frame.width] & 0xffffff) == colour) {
               found++;
            }
         }
      }
      return found;
   }
}
