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

/**
 * A loc of the map in game: the region load (RegionType.loadScene) reads the location file the
 * map rebuild's keys open, decodes the loc's definition from the config archive
 * (MapZone.loadDefinition) and places it in the scene as its definition says (RegionLoader.placeObject).
 */
@RunWith(RobolectricTestRunner.class)
public class MapLocTest {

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
   public void theRegionLoadPlacesTheMapsLocFromItsDefinition() throws Exception {
      assertEquals(30, GameState.state);

      // Three tiles west of the player's start tile: the stand-in's loc 0.
      int x = SharedState.lastEvent.slotIds[0] - 3;
      int y = SharedState.lastEvent.slotTimes[0];
      long tag = MapRenderer.mapSprite.getSceneSpriteC(0, x, y);
      assertTrue("a loc on the tile", tag != 0L);
      assertEquals(0, CharsetTable.decodeIndex(tag));
      ObjectDefinition loc = MapZone.loadDefinition(0);
      assertEquals("Crate", loc.name);
      assertEquals("Search", loc.actions[0]);
      // A solid object: its tile is blocked in the plane's collision map.
      assertTrue(((int[][]) GameState.collisionMaps[0].data)[x][y] != 0);
   }
}
