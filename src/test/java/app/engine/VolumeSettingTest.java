package app.engine;

import static app.engine.ConfigFiles.file;
import static app.engine.ConfigFiles.u16;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import server.Script;

/**
 * The sound volumes as the scripts set them: a script stores a client variable (op 2), the
 * variable's definition (config group 16) names the client setting it controls, and
 * Projectile.applySetting sets the volume and saves the settings to the preference file, from
 * which the next start reads them (AudioSettings.load).
 */
public class VolumeSettingTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @After
   public void defaultSettings() {
      AudioSettings.settings = new AudioSettings();
   }

   @Test
   public void eachVolumeSettingSetsItsVolumeAndIsSaved() throws Exception {
      DecodeTables.cacheDirectory = folder.getRoot();
      RenderCache.renderer = GameVersion.oldscape;
      // Variables 0, 1 and 2 control the music (type 3), sound effect (4) and area sound (10)
      // volumes.
      MinimapRegion.region = new ConfigFiles()
            .group(16, file(5, u16(3), 0), file(5, u16(4), 0), file(5, u16(10), 0))
            .install();
      AudioSettings.settings = new AudioSettings();

      // Steps 1, 2 and 3 of 0 (loudest) to 4 (silent).
      run(setVariable(0, 1));
      run(setVariable(1, 2));
      run(setVariable(2, 3));
      assertEquals(192, AudioSettings.settings.level);
      assertEquals(64, AudioSettings.settings.volume);
      assertEquals(32, AudioSettings.settings.areaVolume);

      AudioSettings.settings = new AudioSettings();
      AudioSettings.load();
      assertEquals(192, AudioSettings.settings.level);
      assertEquals(64, AudioSettings.settings.volume);
      assertEquals(32, AudioSettings.settings.areaVolume);
   }

   /** A script that pushes value and stores it in the variable (op 2), then returns. */
   private static PlaylistEntry setVariable(int variable, int value) throws Exception {
      Script script = new Script(0, 0, 0, 0);
      script.op(0, value).op(2, variable).op(21, 0);
      return PersistentStore.parse(script.bytes());
   }

   private static void run(PlaylistEntry script) {
      ScriptEvent event = new ScriptEvent();
      event.args = new Object[] {1};
      Rect2.runScript(event, script, 500000, 475000);
   }
}
