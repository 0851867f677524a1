package app.engine;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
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
 * In the game against the stand-in, a component whose key-press handler a script set (op 2429):
 * a key pressed on the activity is one of the cycle's pressed keys (KeyboardBuffer.getPressedKeys,
 * read by the interface pass), so the handler runs with the key's code; the next cycle it is no
 * longer new.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyPressScriptTest {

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
   public void aPressedKeyRunsTheKeyPressHandlerOnce() throws Exception {
      // Script 30 gives component 0 the key-press handler script 31 (key code); script 31 adds
      // an "x" to client string 1 and keeps the code in client variable 0.
      Script setup = new Script(0, 0, 0, 0);
      setup.op(0, 31).op(0, -2147483640).string("i").op(0, 0).op(2429, 0).op(21, 0);
      Script pressed = new Script(1, 0, 1, 0);
      pressed.op(33, 0).op(43, 0).op(49, 1).string("x").op(37, 2).op(50, 1).op(21, 0);
      GameData data = new GameData();
      data.add(3, 0, "", new InGame.Component(0, 0, 0, 1090, 500, -1).bytes());
      data.add(12, 30, "", setup.bytes());
      data.add(12, 31, "", pressed.bytes());
      session.openRoot(data);
      session.cycle();
      ScriptEvent event = new ScriptEvent();
      event.args = new Object[] {30};
      GameState.events.addLast(event);
      session.cycle();
      PersistentStore.current.putString("", 1);

      session.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
      session.cycles(3);

      assertEquals("the left arrow's code", 96, PersistentStore.current.getInt(0));
      assertEquals("run once", "x", PersistentStore.current.getString(1));
   }
}
