package app.engine;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sound effect the stand-in sends on entering the game (Opcode.SECONDARY_OPCODE_15) is
 * queued by the packet dispatcher and played by the client's cycle in state 30
 * (AudioMixer.playSoundEffects): a voice joins the output's mixer root.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSoundEffectTest {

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
   public void theServersSoundEffectPlaysInGame() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      GameState game = session.game;

      boolean played = false;
      while (!played && System.currentTimeMillis() < end) {
         game.processLogic();
         played = mixerHoldsSampleVoice();
         Thread.sleep(20);
      }
      assertTrue("a sound effect voice in the mixer", played);
   }

   private static boolean mixerHoldsSampleVoice() {
      SoundSink root = NodeQueue.mixer;
      synchronized (root) {
         for (QueueNode node = (QueueNode) root.nodes.popLast(); node != null; node = (QueueNode) root.nodes.nextNode()) {
            if (node instanceof SampleVoice) {
               return true;
            }
         }
      }
      return false;
   }
}
