package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.tls.TlsTransport;
import com.vallafen.mobile.VallafenActivity;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import render.ClientState;
import server.StandInServer;

/**
 * A login with the stand-in's account against the stand-in on a free port, the client's cycle
 * (GameState.processLogic) doing the work: the loading state fetches the game data from the
 * codebase, the world list comes from jav_config param 17, the login form is submitted, state 20
 * logs in, the map rebuild that follows loads the region (state 25) and the game runs (state 30).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSuccessTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private StandInServer server;

   @Before
   public void setUp() throws Exception {
      server = StandInServer.start(0);
   }

   @After
   public void tearDown() {
      server.stop();
   }

   @Test
   public void goodCredentialsReachState30() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      GameState game = startClient(server, folder.getRoot(), end);

      submitLogin(server, end);
      // The login moves to 30 and the map rebuild that follows it to the region load.
      cycle(game, 25, end);
      assertEquals(25, GameState.state);
      cycle(game, 30, end);

      assertEquals(30, GameState.state);
      assertTrue(GameState.session.scene != null);
      assertEquals(1, GameState.localPlayerIndex);
   }

   /**
    * Starts the client as the activity does, against the stand-in, and runs its cycles until the
    * loading state ends on the login screen.
    */
   static GameState startClient(StandInServer server, File cache, long end) throws Exception {
      // What the activity takes from jav_config and the cache setup: the game's rules, the
      // version, the codebase, and the cache files (here in a temporary folder).
      RenderCache.renderer = GameVersion.oldscape;
      Tier.handler = ActionKind.moveKind;
      DecodeTables.language = Language.ENGLISH;
      GameState.versionMajor = 1;
      GameState.revision = 218;
      PriorityEntry.codeBase = server.javConfig.codebase;
      Gait.encodedTypes = server.javConfig.params.get("17");
      openCacheFiles(cache);

      GameState game = new GameState();
      Zone.gameInstance = game;
      // The activity the login screen asks for the soft keyboard (not started: the game's
      // cycles run on this thread).
      VallafenActivity activity = Robolectric.buildActivity(VallafenActivity.class).get();
      game.activity = activity;
      // The frame as the activity's onStart sizes it, and the game thread's start (GameLoop.run).
      activity.canvasWidth = 1090;
      activity.canvasHeight = 500;
      VallafenActivity.rasterSurface = new ClientState(1090, 500);
      game.updateCanvas();
      game.initialize();
      Timing.timer = UiController.createClock();
      cycle(game, 10, end);
      assertEquals("the loading state ends on the login screen", 10, GameState.state);

      return game;
   }

   /** Picks the stand-in's world once the list is in and submits its account on the login form. */
   static void submitLogin(StandInServer server, long end) throws InterruptedException {
      while (!CharsetTable.canSubmit() && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      CharsetTable.selectNode(ItemTable.commands[0]);
      DataDirectory.email = server.game.login.username;
      DataDirectory.password = server.game.login.password;
      ColorTables.submitLogin();
      assertEquals(20, GameState.state);
   }

   /** Runs the client's cycles, 50 a second, until the state is reached or the time is up. */
   static void cycle(GameState game, int state, long end) throws InterruptedException {
      while (GameState.state != state && System.currentTimeMillis() < end) {
         game.processLogic();
         Thread.sleep(20);
      }
   }

   /** The cache files as CacheServiceFactory.setupCacheDirectories opens them. */
   private static void openCacheFiles(File cache) throws Exception {
      ItemComparator.entityCount = 23;
      FeatureFlags.baseDirectory = cache;
      FeatureFlags.initialized = true;
      DecodeTables.cacheDirectory = cache;
      DecodeTables.mainDataFile = new RandomAccessBuffer(new CappedFile(TlsTransport.openCacheFile("main_file_cache.dat2"), 1048576000), 5200);
      DecodeTables.masterIndexFile = new RandomAccessBuffer(new CappedFile(TlsTransport.openCacheFile("main_file_cache.idx255"), 1048576), 6000);
      DecodeTables.indexFiles = new RandomAccessBuffer[ItemComparator.entityCount];
      for (int i = 0; i < ItemComparator.entityCount; i++) {
         DecodeTables.indexFiles[i] = new RandomAccessBuffer(new CappedFile(TlsTransport.openCacheFile("main_file_cache.idx" + i), 1048576), 6000);
      }
      WorldMapSectionType.typeRegistry = new RangeStreamEncoder();
   }
}
