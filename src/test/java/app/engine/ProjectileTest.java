package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.view.ViewUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A projectile in game, listed as its creator lists it (GameState.projectiles; the program holds
 * no packet that makes one): flying graphic 0 from the stand-in's NPC (source NPC index + 1) to
 * the local player (target -(player index + 1)), each frame (PlayerAppearance.renderScene) aims it
 * at the target to land at its end cycle (Projectile.setTarget), moves it by the cycles since the
 * last frame (GameState.frameStep) and puts it in the scene; past its end cycle it leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectileTest {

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
   public void aProjectileFliesFromItsSourceToItsTargetAndIsGoneAtItsEnd() throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (GameState.states[1] == null && System.currentTimeMillis() < end) {
         session.cycle();
         Thread.sleep(5);
      }
      QueryState npc = GameState.states[1];
      Player self = SharedState.lastEvent;
      int plane = SceneNode.currentPlane;
      int first = GameState.cycle + 1;
      int last = GameState.cycle + 20;
      Projectile projectile = new Projectile(server.DataSet.GRAPHIC, plane, npc.x, npc.y,
            ViewUtils.interpolateHeight(npc.x, npc.y, plane) - 100, first, last, 16, 0, 1 + 1,
            -(GameState.localPlayerIndex + 1), 50);
      GameState.projectiles.addLast(projectile);

      double distance = Double.MAX_VALUE;
      while (GameState.cycle < last) {
         session.cycle();
         double now = Math.hypot(self.x - projectile.currentX, self.y - projectile.currentY);
         assertTrue("nearer at cycle " + GameState.cycle, now < distance);
         distance = now;
      }
      // On its end cycle it is at the player, at the ground's height less 50.
      assertEquals(0, distance, 0.5);
      assertEquals(ViewUtils.interpolateHeight(self.x, self.y, plane) - 50, projectile.currentZ, 0.5);
      session.cycle();
      assertNull("unlisted", projectile.next);
   }
}
