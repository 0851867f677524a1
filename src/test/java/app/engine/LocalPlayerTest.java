package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local player in game: the stand-in's player info adds it with an appearance block
 * (RegionLoader.decodeLocs, Player.decode) naming three kits of the config archive and its body
 * colours, and the frames of state 30 put it in the scene with a model built from the kits' models
 * (Player.getChild, PlayerAppearance.getModel), recoloured from the body-colour palettes; standing,
 * it plays its idle sequence, whose frames lift its torso and head (Gait.updateMovement,
 * PathState.applyTo).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayerTest {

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
   public void theLocalPlayerHasItsAppearanceAModelAndItsIdleAnimation() throws Exception {
      long end = System.currentTimeMillis() + 30000;
      AnimatedModel model = null;
      while (System.currentTimeMillis() < end) {
         session.cycle();
         Player self = SharedState.lastEvent;
         if (self != null && self.appearance != null && (model = self.getChild()) != null) {
            break;
         }
         Thread.sleep(20);
      }
      Player self = SharedState.lastEvent;
      assertEquals("Player", self.position.rawName);
      // Head, torso and legs: kits 2, 1 and 0 in their slots.
      assertEquals(256 + 2, self.appearance.colorsB[8]);
      assertEquals(256 + 1, self.appearance.colorsB[4]);
      assertEquals(256 + 0, self.appearance.colorsB[7]);
      assertNotNull(model);
      // The three boxes, 8 corners and 24 faces each.
      assertEquals(24, model.vertexCount);
      assertEquals(72, model.faceCount);

      assertEquals(server.DataSet.IDLE, self.animId);
      // Standing, its top (the head's, 200 up) goes up 3 and 6 and back as the frames play.
      java.util.Set<Integer> tops = new java.util.TreeSet<>();
      while (tops.size() < 3 && System.currentTimeMillis() < end) {
         session.cycle();
         tops.add(top(self.getChild()));
      }
      assertEquals("[-206, -203, -200]", tops.toString());
   }

   /** The model's highest point (up is -y). */
   private static int top(AnimatedModel model) {
      int top = 0;
      for (int v = 0; v < model.vertexCount; v++) {
         top = Math.min(top, model.verticesY[v]);
      }
      return top;
   }
}
