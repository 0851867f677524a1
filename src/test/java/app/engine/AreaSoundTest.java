package app.engine;

import static org.junit.Assert.assertEquals;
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
 * In the game against the stand-in, an area sound as a loc places it (RequestQueue.addEntity,
 * from the loc's sound and distance) and each frame plays it (GameLoop.processFrame): a looping
 * voice in the mixer root at the area volume, falling off with the player's distance from the
 * loc, gone once the player is out of range.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaSoundTest {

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
   public void anAreaSoundFallsOffWithDistanceAndStopsOutOfRange() {
      Player player = SharedState.lastEvent;
      int tileX = player.x >> 7;
      int tileY = player.y >> 7;
      // A one-tile loc two tiles east sounding effect 0 (the data set's) within 4 tiles, as the
      // loc decoder's opcode 78 leaves it.
      ObjectDefinition loc = new ObjectDefinition();
      loc.sizeXZ = 1;
      loc.heightOffset = 1;
      loc.transformVarbitId = 0;
      loc.transformDefault = 4;
      RequestQueue.addEntity(SceneNode.currentPlane, tileX + 2, tileY, loc, 0);
      ScriptOpcodes sound = (ScriptOpcodes) ScriptOpcodes.lock.popLast();
      AudioSettings.settings.areaVolume = 100;

      session.cycle();
      SampleVoice voice = sound.currentWidget;
      assertNotNull("the loc's sound plays", voice);
      // From the player's tile centre to the loc's west edge: 192 units, the first 64 at full
      // volume, then 128 of the 512 in range: 100 * 384 / 512 = 75, as a gain times 64.
      assertEquals(75 << 6, voice.frequency);
      assertNotNull("in the mixer root", voice.prev);

      // Eight tiles further east: 704 units from the loc's east edge, past 64 + 512.
      player.x += 8 * 128;
      session.cycle();
      assertNull(sound.currentWidget);
      assertNull("out of the mixer root", voice.prev);
   }
}
