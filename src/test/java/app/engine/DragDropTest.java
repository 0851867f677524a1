package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import render.GameFrame;
import server.GameData;
import server.Script;

/**
 * In the game against the stand-in, a component that drags inside its parent (click mask bits
 * 17 to 19: one parent up) and another that takes drops (bit 20): a touch pressed on the first
 * and moved (the gesture's scroll) draws it at the finger (UiController, the dragged component's
 * own pass); lifted over the second, the first's drag-complete script runs with the second as the
 * drop target (SceneNode2.processDrag), and the drag is over.
 */
@RunWith(RobolectricTestRunner.class)
public class DragDropTest {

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
   public void aComponentDraggedOntoAnotherRunsItsDropScript() throws Exception {
      // Script 9 (the drop target's id): sets client variable 1 to it (op 43).
      Script drop = new Script(1, 0, 1, 0);
      drop.op(33, 0).op(43, 1).op(21, 0);
      GameData data = new GameData();
      data.addFiles(3, 0, "", new InGame.Component(0, 0, 0, 1090, 500, -1).bytes(),
            new InGame.Component(0, 100, 100, 400, 200, 0).bytes(),
            new InGame.Component(3, 10, 10, 40, 40, 1).actions("", 0x20000).onDragComplete(9, -2147483642).bytes(),
            new InGame.Component(3, 300, 100, 40, 40, 1).actions("", 0x100000).bytes());
      data.add(12, 9, "", drop.bytes());
      session.openRoot(data);
      session.cycles(2);
      int before = ViewState.fontLoader.pixels[255 + 155 * ViewState.fontLoader.width];

      long time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 125, 125, 0));
      session.cycle();
      for (int step = 1; step <= 5; step++) {
         session.activity.onTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, 125 + step * 29, 125 + step * 6, 0));
      }
      session.cycle();
      // Pressed 15, 15 into it, it is drawn with that point at the finger (270, 155).
      GameFrame frame = ViewState.fontLoader;
      assertNotEquals(before, frame.pixels[255 + 155 * frame.width]);

      for (int step = 1; step <= 5; step++) {
         session.activity.onTouchEvent(MotionEvent.obtain(time, time + 100 + step * 20, MotionEvent.ACTION_MOVE, 270 + step * 30, 155 + step * 13, 0));
      }
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, 420, 220, 0));
      session.cycles(2);

      assertEquals(3, PersistentStore.current.getInt(1));
      assertNull(GameState.dragTarget);
   }
}
