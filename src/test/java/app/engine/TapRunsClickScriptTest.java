package app.engine;

import static org.junit.Assert.assertEquals;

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
 * In the game against the stand-in, an interface as root whose button has a click script: a tap
 * on the activity's view (down and up through its gesture detector) becomes the per-frame mouse
 * state, the interface pass (SceneNode2.processRoot) queues the button's click event on
 * GameState.events, and its script runs (QueueEntry.renderTile, Rect2.runScript) with the
 * component's id and the tap's position inside it.
 */
@RunWith(RobolectricTestRunner.class)
public class TapRunsClickScriptTest {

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
   public void aTapOnAButtonRunsItsClickScript() throws Exception {
      // Script 7 (component id, x in the component): sets the component's text (op 2112) and
      // client variable 1 to the x (op 43).
      Script click = new Script(2, 0, 2, 0);
      click.string("pressed").op(33, 0).op(2112, 0).op(33, 1).op(43, 1).op(21, 0);
      GameData data = new GameData();
      data.addFiles(3, 0, "", new InGame.Component(0, 0, 0, 1090, 500, -1).bytes(),
            new InGame.Component(3, 100, 120, 80, 40, 0).onClick(7, -2147483645, -2147483647).bytes());
      data.add(12, 7, "", click.bytes());
      session.openRoot(data);
      session.cycles(2);

      long time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 130, 150, 0));
      session.cycle();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 130, 150, 0));
      session.cycles(2);

      Element button = SoundSystem.sceneManager.getElement(1);
      assertEquals("pressed", button.richText);
      assertEquals(30, PersistentStore.current.getInt(1));
   }
}
