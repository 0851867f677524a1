package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A spot animation on an NPC in game: the stand-in's NPC info starts graphic 0 on its NPC in an
 * update block (MoveMode.readActorUpdates, Actor.setSpotAnim); each cycle moves it on by its
 * sequence's frame lengths (Gait.updateMovement), the NPC's model carries its model above the
 * NPC's own box while it plays (Actor.combineModel, GraphicDefinition.buildModel), and after its
 * last frame it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotAnimationTest {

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
   public void aSpotAnimationOnAnNpcPlaysItsFramesAndEnds() throws Exception {
      long end = System.currentTimeMillis() + 30000;
      QueryState npc = null;
      while ((npc == null || npc.spotAnimCount == 0) && System.currentTimeMillis() < end) {
         session.cycle();
         npc = GameState.states[1];
         Thread.sleep(5);
      }
      assertEquals("started", 1, npc.spotAnimCount);
      DelayedNode spot = (DelayedNode) npc.spotAnimCache.get(0L);
      assertEquals(server.DataSet.GRAPHIC, spot.spotAnimId);
      // The NPC's box and the graphic's box, 8 corners each; the graphic's top (its bottom 190
      // up, 32 tall) lifted by the walk frames.
      assertEquals(16, npc.getChild().vertexCount);
      Set<Integer> frames = new TreeSet<>();
      while (npc.spotAnimCount == 1 && System.currentTimeMillis() < end) {
         frames.add(spot.frame);
         session.cycle();
      }
      assertEquals("[0, 1, 2, 3]", frames.toString());
      assertEquals("ended", 0, npc.spotAnimCount);
      assertEquals(8, npc.getChild().vertexCount);
   }
}
