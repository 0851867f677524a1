package app.engine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the game against the stand-in, a loc's random clips (RequestQueue.addEntity from the loc's
 * clip list and delay range): each frame (GameLoop.processFrame) counts the delay down by the
 * cycles run since the last frame (GameState.frameStep), and a clip plays once it has run
 * out.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaSoundClipTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private InGame session;

   @Before
   public void setUp() throws Exception {
      session = InGame.start(folder.getRoot());
   }

   @After
   public void tearDown() {
      ScriptOpcodes.stopAll();
      session.stop();
   }

   @Test
   public void aLocsRandomClipPlaysWhenItsDelayHasRunOut() {
      Player player = SharedState.lastEvent;
      // A loc under the player with one random clip (effect 0) every 10 cycles, as opcode 79
      // leaves it.
      ObjectDefinition loc = new ObjectDefinition();
      loc.sizeXZ = 1;
      loc.heightOffset = 1;
      loc.transformVarbitId = -1;
      loc.transformDefault = 4;
      loc.renderPriority = 10;
      loc.shadowLevel = 10;
      loc.transformIds = new int[] {0};
      RequestQueue.addEntity(SceneNode.currentPlane, player.x >> 7, player.y >> 7, loc, 0);
      ScriptOpcodes sound = (ScriptOpcodes) ScriptOpcodes.lock.popLast();

      session.cycle();
      assertNull("not before its delay", sound.parentWidget);
      // Each frame counts the delay down by the cycles run since the last one. The clip is looked
      // for after each frame: a short one has ended by the time a few frames of the world view
      // have been drawn.
      for (int i = 0; i < 12 && sound.parentWidget == null; i++) {
         session.cycle();
      }
      assertNotNull("the clip plays", sound.parentWidget);
   }
}
