package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the game against the stand-in, whose root's load script lets a drag turn the camera (script
 * op 3110 with 1, RequestTask.initialized): a touch moved across the 3D view (the gesture's
 * scroll) turns the camera by the pointer's moves each cycle (ClientState.updateCamera): its move
 * to the side the yaw, which the compass follows, and its move up the pitch.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDragTest {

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
   public void aDragOnTheSceneTurnsTheCamera() throws Exception {
      session.activity.scaleX = 1;
      session.activity.scaleY = 1;
      session.cycles(2);
      assertTrue("the root's load script lets a drag turn the camera", RequestTask.initialized);
      int yaw = GameState.cameraYaw;
      int pitch = GameState.pitch;

      drag(SystemClock.uptimeMillis(), 0);
      assertNotEquals("a level drag turns the camera round", yaw, GameState.cameraYaw);
      assertEquals("and leaves its tilt", pitch, GameState.pitch);

      yaw = GameState.cameraYaw;
      drag(SystemClock.uptimeMillis() + 1000, -12);

      assertNotEquals("the camera turns", yaw, GameState.cameraYaw);
      assertNotEquals("and tilts", pitch, GameState.pitch);
   }

   /** A touch at 500, 150 moved eight steps of 15 to the right and stepY down, a cycle a step. */
   private void drag(long time, int stepY) {
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 150, 0));
      session.cycle();
      for (int step = 1; step <= 8; step++) {
         session.activity.onTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, 500 + step * 15, 150 + step * stepY, 0));
         session.cycle();
      }
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 620, 150 + 8 * stepY, 0));
      session.cycle();
   }
}
