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
import server.InterfaceData;

/**
 * After the stand-in's account logs in, the root interface the server opens (GameConnection's
 * root-interface packet) is loaded from the interface archive, and the frames of state 30 draw its
 * 3D view (PlayerAppearance.renderScene) of the region's terrain into the frame's raster.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldViewTest {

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
   public void theRootInterfaceDrawsTheWorldView() throws Exception {
      assertEquals(InterfaceData.ROOT, GameState.loadingGroup);
      // The game's cycles and frames until the root's group has come from the update service.
      long end = System.currentTimeMillis() + 30000;
      while (!SoundSystem.sceneManager.ensureLoaded(InterfaceData.ROOT) && System.currentTimeMillis() < end) {
         session.cycle();
         Thread.sleep(20);
      }
      session.cycle();

      // The 3D view fills the frame and the minimap takes its top right corner; left of the
      // minimap most pixels show the ground, not the black the view is cleared to.
      GameFrame frame = ViewState.fontLoader;
      int drawn = 0;
      for (int y = 0; y < frame.height; y++) {
         for (int x = 0; x < frame.width - 200; x++) {
            if ((frame.pixels[x + y * frame.width] & 0xffffff) != 0) {
               drawn++;
            }
         }
      }
      assertTrue("pixels drawn: " + drawn, drawn > (frame.width - 200) * frame.height / 2);
   }
}
