package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.WorldMapData;

/**
 * The world map in game: the loading state sets it up (PersistentStore.store, MapView.setup) from
 * the stand-in's map archives, and drawn as content type 1400 draws it (MapView.drawMap) it loads
 * its area (MapRegion2.loadMap) and its squares, and draws them into the frame.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldMapTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void theWorldMapDrawsItsAreasSquaresIntoTheFrame() throws Exception {
      InGame session = InGame.start(folder.getRoot());
      try {
         MapView map = PersistentStore.store;
         assertNotNull("the map is set up", map);
         assertEquals(WorldMapData.NAME, map.currentLevel.name);
         // 400 by 200 pixels at a pixel a tile, centred on the start tile (3232, 3232), the area's
         // squares 49 to 51: x 104 to 295 and y 4 to 195 on the screen.
         int width = ViewState.fontLoader.width;
         long end = System.currentTimeMillis() + 30000;
         do {
            session.cycle();
            map.drawMap(0, 0, 400, 200, GameState.cycle);
            Thread.sleep(10);
         } while ((Rasterizer.pixels[100 * width + 200] & 0xffffff) != WorldMapData.GROUND_COLOUR && System.currentTimeMillis() < end);
         int[] frame = ViewState.fontLoader.pixels;
         assertSame("drawn into the frame", frame, Rasterizer.pixels);
         assertEquals(WorldMapData.GROUND_COLOUR, frame[100 * width + 200] & 0xffffff);
         assertEquals(WorldMapData.GROUND_COLOUR, frame[4 * width + 104] & 0xffffff);
         assertEquals(WorldMapData.GROUND_COLOUR, frame[195 * width + 295] & 0xffffff);
         // Beyond the squares, the area's background.
         assertNotEquals(WorldMapData.GROUND_COLOUR, frame[100 * width + 103] & 0xffffff);
         assertNotEquals(WorldMapData.GROUND_COLOUR, frame[100 * width + 296] & 0xffffff);
         assertNotEquals(WorldMapData.GROUND_COLOUR, frame[196 * width + 200] & 0xffffff);
      } finally {
         session.stop();
      }
   }
}
