package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import server.GameData;

/**
 * In the game against the stand-in, a button of the root interface with two options: a long
 * press on it (the activity's gesture detector) gathers its options (DecodeTables.handleCollision)
 * and opens the menu (ActionKind.processMenu), and a tap on an option runs it
 * (ActionKind.dispatchAction, menu opcode 57), which queues the interface-action packet on
 * GameState.session: the option's number, the button's id, no child and no item.
 */
@RunWith(RobolectricTestRunner.class)
public class LongPressMenuTest {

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
   public void aLongPressOpensTheMenuAndATapOnAnOptionSendsIt() throws Exception {
      GameData data = new GameData();
      data.addFiles(3, 0, "", new InGame.Component(0, 0, 0, 1090, 500, -1).bytes(),
            new InGame.Component(3, 100, 120, 80, 40, 0).actions("Lever", 6, "Press", "Pull").bytes());
      session.openRoot(data);
      session.cycles(2);

      long time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 130, 150, 0));
      ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
      session.activity.onTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 130, 150, 0));
      session.cycle();

      assertTrue("the menu is open", GameState.dialogOpen);
      String[] labels = Arrays.copyOf(GameState.entryLabels, GameState.entryCount);
      assertArrayEquals(new String[] {"Cancel", "Pull", "Press"}, labels);

      // The rows are drawn from the last entry down, 25 pixels each under the title.
      int row = 1;
      int x = DecodeTables.menuX + DecodeTables.menuWidth / 2;
      int y = DecodeTables.menuY + (GameState.entryCount - 1 - row) * 25 + 35;
      time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
      session.cycle();

      assertFalse("the menu is closed", GameState.dialogOpen);
      ClickHandler sent = null;
      for (Object queued : GameState.session.queue) {
         if (((ClickHandler) queued).opcode == HslColor.ACTION_PACKETS[1]) {
            sent = (ClickHandler) queued;
         }
      }
      assertTrue("option 2's packet is queued", sent != null);
      Reader packet = new Reader(Arrays.copyOf(sent.packet.data, sent.size));
      packet.position = 1;
      assertEquals(1, packet.readInt());
      assertEquals(65535, packet.readUnsignedShort());
      assertEquals(65535, packet.readUnsignedShort());
   }
}
