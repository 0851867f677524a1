package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The NPC info in game: after a login the session's NPC info (MoveMode.readActorUpdates) adds an
 * NPC with its definition from the config archive, the cycle walks it (Gait.updateActors) and its
 * model is built from the definition (QueryState.getChild).
 */
@RunWith(RobolectricTestRunner.class)
public class NpcInfoTest {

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
   public void anNpcSentByTheServerEntersTheListWalksAndHasAModel() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      GameState game = session.game;
      while (GameState.activeCount == 0 && System.currentTimeMillis() < end) {
         game.processLogic();
         Thread.sleep(20);
      }
      assertEquals(1, GameState.activeCount);
      QueryState npc = GameState.states[GameState.activeIds[0]];
      assertEquals("Guard", npc.target.name);
      assertEquals("Talk-to", npc.target.actions[0]);
      // Two tiles north of the player (its first steps go east).
      assertEquals(SharedState.lastEvent.slotTimes[0] + 2, npc.slotTimes[0]);
      int x = npc.x;
      while (npc.x == x && System.currentTimeMillis() < end) {
         game.processLogic();
         Thread.sleep(20);
      }
      assertTrue("walks east", npc.x > x);
      assertEquals(1536, npc.targetFacing);
      AnimatedModel model = null;
      while ((model = npc.getChild()) == null && System.currentTimeMillis() < end) {
         game.processLogic();
         Thread.sleep(20);
      }
      assertNotNull(model);
   }
}
