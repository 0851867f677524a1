package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.GameData;
import server.PlaceholderArt;

/**
 * In the game against the stand-in, a chat box made by its load script: an input field (op 100
 * kind 12) with a font, Enter submitting (op 1145), a submit script (op 1438) and the keyboard's
 * focus (op 1140). A message typed on the activity's keys goes through the text input into the
 * field's editor; Enter runs the submit script, which reads the field's text (op 1602) and sends
 * it as public chat (op 5008); the public-chat packet reaches the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

   private static final int PUBLIC_CHAT = 11;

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
   public void aTypedMessageIsSentToTheServer() throws Exception {
      // Script 20, the chat box's load: the field as child 0 of component 0, at 10,450, 400 by
      // 30, in font 0, Enter submitting to script 21 with the field's parent and index, focused,
      // the soft keyboard brought up (op 6520).
      ScriptRunTest.Script load = new ScriptRunTest.Script(0, 0, 0, 0);
      load.op(0, 0).op(0, 12).op(0, 0).op(100, 1);
      load.op(0, 10).op(0, 450).op(0, 0).op(0, 0).op(1000, 1);
      load.op(0, 400).op(0, 30).op(0, 0).op(0, 0).op(1001, 1);
      load.op(0, 0).op(1113, 1).op(0, 1).op(1145, 1);
      load.op(0, 21).op(0, -2147483645).op(0, -2147483643).string("ii").op(1438, 1);
      load.op(0, 1).op(1140, 1).op(6520, 0).op(21, 0);
      // Script 21 (parent id, child index): finds the field, sends its text as public chat and
      // puts the keyboard away (op 6521).
      ScriptRunTest.Script submit = new ScriptRunTest.Script(2, 0, 2, 0);
      submit.op(33, 0).op(33, 1).op(200, 1).op(38, 0);
      submit.op(0, 0).op(1602, 1).op(5008, 0).op(6521, 0).op(21, 0);

      GameData data = new GameData();
      data.add(3, 0, "", new InGame.Component(0, 0, 0, 1090, 500, -1).bytes());
      PlaceholderArt.FontFiles font = PlaceholderArt.font(PlaceholderArt.DEFAULT_FONT, 12f);
      data.add(8, 0, "", font.glyphs);
      data.add(13, 0, "", font.metrics);
      data.add(12, 20, "", load.bytes());
      data.add(12, 21, "", submit.bytes());
      data.build();
      SoundSystem.sceneManager = new LevelLoader(InGame.archive(data, 3), RegionData2.archives[8], InGame.archive(data, 8), InGame.archive(data, 13), RegionData2.archives[5]);
      FileLoader.scripts = InGame.archive(data, 12);
      GameState.loadingGroup = 0;
      session.cycle();
      // The soft keyboard the login screen brought up is put away first.
      InputMethodManager keyboard = (InputMethodManager) session.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      keyboard.hideSoftInputFromWindow(session.activity.getWindow().getDecorView().getWindowToken(), 0);
      ScriptEvent loadEvent = new ScriptEvent();
      loadEvent.script = SoundSystem.sceneManager.getElement(0);
      loadEvent.args = new Object[] {20};
      GameState.events.addLast(loadEvent);
      session.cycles(2);
      assertTrue("the chat box brings up the soft keyboard", shadowOf(keyboard).isSoftInputVisible());

      for (int key : new int[] {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_L}) {
         type(key);
      }
      session.cycle();
      Element field = SoundSystem.sceneManager.getElement(0).subElements[0];
      assertEquals("hi all", field.getDataState().document.toText());
      type(KeyEvent.KEYCODE_ENTER);
      session.cycles(2);
      assertFalse("the message sent, the keyboard is put away", shadowOf(keyboard).isSoftInputVisible());

      byte[] chat = session.clientPacket(PUBLIC_CHAT);
      assertTrue("the stand-in got the public chat", chat != null);
      // The chat type 0, no colour, no effect, then the text packed with the chat text code.
      assertEquals(0, chat[1]);
      assertEquals(0, chat[2]);
      assertEquals(0, chat[3]);
      Reader text = new Reader(chat);
      text.position = 4;
      assertEquals("hi all", Skeleton.readString(text));
   }

   private void type(int keyCode) {
      session.activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
      session.activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
   }
}
