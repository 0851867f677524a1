package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import render.GameFrame;
import server.HitData;

/**
 * A hit on an NPC in game: the stand-in's NPC info now and then carries a hit with a health bar
 * in an update block (MoveMode.readActorUpdates: Actor.addHitsplat, Actor.addEffect), and the 3D
 * view's frame draws over the NPC (SceneRenderer.drawEntity) the hitsplat's disc a little below
 * its middle and, over its head, the health bar: the bar's back sprite with its front sprite
 * clipped to the health left.
 */
@RunWith(RobolectricTestRunner.class)
public class HitsplatTest {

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
   public void aHitOnAnNpcDrawsItsHitsplatAndHealthBar() throws Exception {
      session.openSceneRoot();
      long end = System.currentTimeMillis() + 30000;
      QueryState npc = null;
      int[] bar = null;
      int splat = 0;
      // Cycles until a frame shows both, once the hit has come and the sprites have loaded.
      while ((bar == null || splat == 0) && System.currentTimeMillis() < end) {
         session.cycle();
         Thread.sleep(5);
         npc = GameState.activeCount == 0 ? null : GameState.states[GameState.activeIds[0]];
         if (npc != null) {
            ValueType.projectToScreen(npc.x, npc.y, npc.animSpeed + 15);
            bar = widestRow(GameState.screenX, GameState.screenY, HitData.FRONT, HitData.BACK);
            ValueType.projectToScreen(npc.x, npc.y, npc.animSpeed / 2);
            splat = count(GameState.screenX, GameState.screenY, HitData.SPLAT);
         }
      }
      assertTrue("the health bar is drawn over the NPC", bar != null);
      assertTrue("the hitsplat is drawn over the NPC", splat > HitData.SPLAT_SIZE * HitData.SPLAT_SIZE / 3);

      // The bar shows the health the last change left, as the front's share of the back's width.
      HitSplat change = (HitSplat) ((EventQueue2) npc.effectQueue.sentinel.next).list.sentinel.next;
      assertTrue("health lost: " + change.value, change.value > 0 && change.value < HitData.SCALE);
      int filled = HitData.BAR_WIDTH * change.value / HitData.SCALE;
      assertEquals(filled, bar[0]);
      assertEquals(HitData.BAR_WIDTH - filled, bar[1]);
   }

   /**
    * The pixels of front and back in the row within 60 pixels of (x, y) that has the most of
    * front; null if none has any.
    */
   private static int[] widestRow(int x, int y, int front, int back) {
      GameFrame frame = ViewState.fontLoader;
      int[] widest = null;
      for (int row = Math.max(y - 60, 0); row < Math.min(y + 60, frame.height); row++) {
         int[] found = new int[2];
         for (int column = Math.max(x - 60, 0); column < Math.min(x + 60, frame.width); column++) {
            int rgb = frame.pixels[column + row * frame.width] & 0xffffff;
            found[0] += rgb == front ? 1 : 0;
            found[1] += rgb == back ? 1 : 0;
         }
         if (found[0] > 0 && (widest == null || found[0] > widest[0])) {
            widest = found;
         }
      }
      return widest;
   }

   /** The pixels of rgb within 30 pixels of (x, y). */
   private static int count(int x, int y, int rgb) {
      GameFrame frame = ViewState.fontLoader;
      int found = 0;
      for (int row = Math.max(y - 30, 0); row < Math.min(y + 30, frame.height); row++) {
         for (int column = Math.max(x - 30, 0); column < Math.min(x + 30, frame.width); column++) {
            found += (frame.pixels[column + row * frame.width] & 0xffffff) == rgb ? 1 : 0;
         }
      }
      return found;
   }
}
