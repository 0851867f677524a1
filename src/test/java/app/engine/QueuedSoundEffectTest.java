package app.engine;

import static org.junit.Assert.assertEquals;

import app.layout.TextRun;
import app.layout.TextRunSoundTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import server.GameData;

/**
 * The sound effects an animation queues (SequenceNode.queueAction) as the cycle plays them
 * (AudioMixer.playSoundEffects): one at a tile at the area sound volume, falling off linearly
 * from a tile away to nothing at its range; the player's own at the sound effect volume; one
 * whose group has not come yet waits for it.
 */
public class QueuedSoundEffectTest {

   private final GameData data = new GameData();
   private final SoundSink root = NodeQueue.mixer;
   private Player player;
   private PathState animation;

   @Before
   public void setUp() {
      TimedBuffer.rate = 22050;
      Rect2.stereo = false;
      DecodeTables.mixRate = new TextRun(22050, 22050);
      NodeQueue.mixer = new SoundSink();
      GameState.actionCount = 0;
      AudioSettings.settings = new AudioSettings();
      AudioSettings.settings.volume = 127;
      AudioSettings.settings.areaVolume = 100;
      data.add(4, 0, "", TextRunSoundTest.soundFile(440, 100, 0, new int[] {0, 65535, 65535, 65535}, 0, 0));
      data.build();
      player = new Player();
      player.x = 10 * 128 + 64;
      player.y = 20 * 128 + 64;
      SharedState.lastEvent = player;
      // Frame 0 sounds effect 0 once within 4 tiles of where it is; frame 1 is the player's own.
      animation = new PathState();
      animation.auxCodes = new int[] {0 << 8 | 1 << 4 | 4, 0 << 8 | 1 << 4};
   }

   @After
   public void tearDown() {
      NodeQueue.mixer = root;
      AudioSettings.settings = new AudioSettings();
      GameState.actionCount = 0;
   }

   @Test
   public void aSoundAtATileFallsOffWithDistanceAtTheAreaVolume() {
      Language.defaultLocale = SoundArchives.archive(data, 4, 0);
      Player other = new Player();
      // Two tiles away: 192 units past the first 64 of the 512 in range.
      SequenceNode.queueAction(animation, 0, 12 * 128 + 64, 20 * 128 + 64, other);
      // Five tiles away: out of range.
      SequenceNode.queueAction(animation, 0, 20 * 128 + 64, 15 * 128 + 64, other);
      SequenceNode.queueAction(animation, 1, 0, 0, player);
      assertEquals(3, GameState.actionCount);

      AudioMixer.playSoundEffects();

      assertEquals(0, GameState.actionCount);
      List<Integer> gains = new ArrayList<>();
      for (QueueNode node = (QueueNode) NodeQueue.mixer.nodes.popLast(); node != null; node = (QueueNode) NodeQueue.mixer.nodes.nextNode()) {
         gains.add(((SampleVoice) node).frequency);
      }
      // 100 * (512 - 192) / 512, and the own sound at 127; gains are volumes times 64.
      assertEquals(List.of(62 << 6, 127 << 6), gains);
   }

   @Test
   public void aSoundWaitsForItsGroup() {
      FileLoader effects = SoundArchives.archive(data, 4);
      Language.defaultLocale = effects;
      SequenceNode.queueAction(animation, 1, 0, 0, player);

      AudioMixer.playSoundEffects();
      assertEquals(1, GameState.actionCount);
      assertEquals(null, NodeQueue.mixer.nodes.popLast());

      byte[] container = data.container(4, 0);
      effects.writeBlock(0, java.util.Arrays.copyOf(container, container.length + 2), false, true);
      AudioMixer.playSoundEffects();
      assertEquals(0, GameState.actionCount);
      assertEquals(127 << 6, ((SampleVoice) NodeQueue.mixer.nodes.popLast()).frequency);
   }
}
