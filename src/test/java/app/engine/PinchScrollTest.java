package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ui.ZoomGestureListener;

/**
 * A two-finger pinch, as the activity hands its touches to the pinch detector, turns into the
 * wheel's steps (ZoomGestureListener, one per tenth of scale), which the next cycle takes as its
 * wheel (GameState.scrollDelta) and a scroll bar under the pointer scrolls by, 45 a step
 * (GameSession.handleInput): spreading the fingers is steps up.
 */
@RunWith(RobolectricTestRunner.class)
public class PinchScrollTest {

   @Test
   public void aPinchScrollsThePaneUnderThePointer() {
      ScaleGestureDetector detector = new ScaleGestureDetector(RuntimeEnvironment.getApplication(), new ZoomGestureListener(null));
      long start = SystemClock.uptimeMillis();
      detector.onTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 300, 200, 0));
      detector.onTouchEvent(pinch(start, start + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200));
      for (int step = 1; step <= 10; ++step) {
         detector.onTouchEvent(pinch(start, start + 10 + step * 20, MotionEvent.ACTION_MOVE, 200 + step * 40));
      }
      detector.onTouchEvent(pinch(start, start + 240, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 600));

      GameState.keyboard = new KeyboardBuffer();
      GameState.state = 1000;
      new GameState().processLogic();
      Element pane = new Element();
      pane.anchorY = 600;
      GameSession.handleInput(pane, 100, 0, 200, 800, 105, 100);

      assertTrue(GameState.scrollDelta < -5);
      assertEquals(600 + GameState.scrollDelta * 45, pane.anchorY);
   }

   /** Two fingers on a row, span apart around x 300. */
   private static MotionEvent pinch(long down, long time, int action, int span) {
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
      for (int i = 0; i < 2; ++i) {
         properties[i] = new MotionEvent.PointerProperties();
         properties[i].id = i;
         coords[i] = new MotionEvent.PointerCoords();
         coords[i].x = 300 + (i == 0 ? -span : span) / 2f;
         coords[i].y = 200;
      }
      return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
   }
}
