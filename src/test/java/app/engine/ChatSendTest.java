package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the game against the stand-in, the chat box of its root interface: the root's load script
 * made the input field (the root's child 0) with the keyboard's focus and brought up the soft
 * keyboard. A message typed on the activity's keys goes through the text input into the field's
 * editor; Enter runs the field's submit script, which sends it as public chat (op 5008), empties
 * the field and puts the keyboard away; the stand-in gets the public-chat packet and shows the
 * message, which the root's timer script writes into the box's first line under the player's
 * name, over the older lines, and the box is drawn over the 3D view every frame; a tap on the
 * field brings the keyboard up again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

   private static final int PUBLIC_CHAT = 11;
   /** The chat box's first line: the root's file after the five panes, the box and its layer. */
   private static final int FIRST_LINE = 7;
   /** The lines' layer in the frame: x 8 to 392 from y 368. */
   private static final int LINES_X = 8;
   private static final int LINES_Y = 368;
   private static final int LINES_WIDTH = 384;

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
   public void aMessageTypedInTheChatBoxIsSentAndShownInItsLines() throws Exception {
      session.cycles(2);
      InputMethodManager keyboard = (InputMethodManager) session.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      assertTrue(shadowOf(keyboard).isSoftInputVisible());

      for (int key : new int[] {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_L}) {
         type(key);
      }
      session.cycle();
      Element field = SoundSystem.sceneManager.getElement(0).subElements[0];
      assertEquals("hi all", field.getDataState().document.toText());
      type(KeyEvent.KEYCODE_ENTER);
      session.cycles(2);
      assertFalse("the message sent, the keyboard is put away", shadowOf(keyboard).isSoftInputVisible());
      assertEquals("", field.getDataState().document.toText());

      byte[] chat = session.clientPacket(PUBLIC_CHAT);
      assertTrue("the stand-in got the public chat", chat != null);
      // The chat type 0, no colour, no effect, then the text packed with the chat text code.
      assertEquals(0, chat[1]);
      assertEquals(0, chat[2]);
      assertEquals(0, chat[3]);
      Reader text = new Reader(chat);
      text.position = 4;
      assertEquals("hi all", Skeleton.readString(text));

      Element line = SoundSystem.sceneManager.getElement(FIRST_LINE);
      String shown = GameState.players[GameState.localPlayerIndex].position.rawName + ": Hi all";
      for (long end = System.currentTimeMillis() + 5000; !shown.equals(line.richText) && System.currentTimeMillis() < end; Thread.sleep(20)) {
         session.cycle();
      }
      assertEquals(shown, line.richText);
      // The line below is the older message: the friend's notice the stand-in sent at the login.
      assertEquals("Stand-in Pal has logged out.", SoundSystem.sceneManager.getElement(FIRST_LINE + 1).richText);
      // Drawn over the 3D view frame after frame: the line's white text.
      session.cycles(3);
      boolean white = false;
      for (int y = LINES_Y + line.paddingLeft; y < LINES_Y + line.paddingLeft + line.paddingRight; y++) {
         for (int x = LINES_X; x < LINES_X + LINES_WIDTH; x++) {
            white |= (ViewState.fontLoader.pixels[x + y * ViewState.fontLoader.width] & 0xffffff) == 0xffffff;
         }
      }
      assertTrue("the line is drawn", white);

      // A tap on the field brings the keyboard up again (its click script).
      session.activity.scaleX = 1;
      session.activity.scaleY = 1;
      long time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 477, 0));
      session.cycle();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 200, 477, 0));
      session.cycles(2);
      assertTrue("a tap on the field brings the keyboard up", shadowOf(keyboard).isSoftInputVisible());
   }

   private void type(int keyCode) {
      session.activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
      session.activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
   }
}
