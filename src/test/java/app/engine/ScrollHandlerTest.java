package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.GameData;
import server.Script;

/**
 * In the game against the stand-in, a component with a scroll handler under the pointer: the
 * wheel's steps of the cycle (ValueType.scrollAmount, as a pinch leaves them, taken as
 * GameState.scrollDelta) queue its scroll event, and its script runs with the steps in the
 * mouse-y placeholder.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollHandlerTest {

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
   public void theWheelRunsTheScrollHandlerUnderThePointer() throws Exception {
      // Script 8 (steps): sets client variable 1 to the steps (op 43).
      Script scroll = new Script(1, 0, 1, 0);
      scroll.op(33, 0).op(43, 1).op(21, 0);
      GameData data = new GameData();
      data.addFiles(3, 0, "", new InGame.Component(0, 0, 0, 1090, 500, -1).bytes(),
            new InGame.Component(3, 100, 120, 80, 40, 0).onScroll(8, -2147483646).bytes());
      data.add(12, 8, "", scroll.bytes());
      session.openRoot(data);
      long time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 130, 150, 0));
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 130, 150, 0));
      session.cycles(2);
      assertNotEquals(-3, PersistentStore.current.getInt(1));

      synchronized (ValueType.class) {
         ValueType.scrollAmount = -3;
      }
      session.cycles(2);

      assertEquals(-3, PersistentStore.current.getInt(1));
   }
}
