package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * In the game against the stand-in, the 3D view (a root-interface component of content 1337)
 * with the stand-in's NPC in it: a long press on the NPC gathers the view's options
 * (ClickHandler.handleClick: Walk here, and the NPC's own from Opcode.drawExamineMenu) and opens
 * the menu; a tap on the NPC's option (ActionKind.dispatchAction, menu opcode 9) sends the NPC's
 * index to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NpcMenuTest {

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
   public void aLongPressOnAnNpcOffersItsOption() throws Exception {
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

      long time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
      session.cycle();
      ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
      session.activity.onTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
      session.cycle();

      List<String> labels = Arrays.asList(Arrays.copyOf(GameState.entryLabels, GameState.entryCount));
      assertTrue("the menu is open", GameState.dialogOpen);
      assertTrue(labels.contains("Walk here"));
      int row = labels.indexOf("Talk-to");
      assertTrue("the NPC's option", row >= 0);

      // The rows are drawn from the last entry down, 25 pixels each under the title.
      x = DecodeTables.menuX + DecodeTables.menuWidth / 2;
      y = DecodeTables.menuY + (GameState.entryCount - 1 - row) * 25 + 35;
      time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
      session.cycles(2);
      // The NPC's first option (Opcode.OPCODE_34): the NPC's index, then whether control is held.
      byte[] sent = session.clientPacket(Opcode.OPCODE_34.opcodeId);
      assertTrue("the stand-in got the NPC's option", sent != null);
      assertEquals(GameState.activeIds[0], (sent[1] & 0xff) << 8 | sent[2] & 0xff);
   }
}
