package app.engine;

import static org.junit.Assert.assertEquals;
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
 * In the game against the stand-in, a tap on a ground tile of the 3D view ("Walk here", menu
 * opcode 23): the scene's draw finds the tile under it and the client sends the walk request for
 * it (GameState.walkTo), and the stand-in walks the local player toward it in its player info.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkHereTest {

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
   public void aTapOnTheGroundWalksThePlayerThere() throws Exception {
      session.openSceneRoot();
      Player self = SharedState.lastEvent;
      int startX = self.slotIds[0];
      int startY = self.slotTimes[0];
      // Three tiles east and one south of the player: away from the NPC (north-east) and the loc
      // (west).
      int tileX = startX + 3;
      int tileY = startY - 1;
      ValueType.projectToScreen((tileX << 7) + 64, (tileY << 7) + 64, 0);
      int x = GameState.screenX;
      int y = GameState.screenY;

      long time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
      session.cycle();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
      session.cycles(2);
      byte[] sent = session.clientPacket(Opcode.OPCODE_52.opcodeId);
      assertTrue("the stand-in got the walk request", sent != null);
      assertEquals(tileX + PersistentStore.count, (sent[1] & 0xff) << 8 | sent[2] & 0xff);
      assertEquals(tileY + CharsetTable.baseY, (sent[3] & 0xff) << 8 | sent[4] & 0xff);

      // The player info's walk steps move the player: first the diagonal step, then east.
      for (long end = System.currentTimeMillis() + 10000; self.slotIds[0] != tileX && System.currentTimeMillis() < end; Thread.sleep(20)) {
         session.cycle();
      }
      assertEquals(tileX, self.slotIds[0]);
      assertEquals(tileY, self.slotTimes[0]);
   }
}
