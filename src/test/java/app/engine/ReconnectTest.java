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
 * In the game, the stand-in drops the session's connection: the client loses it (state 40,
 * HttpMethod.resetState), logs back in with the reconnect login (packet 18, GameConnection.processLogin)
 * and is in the game again without the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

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
   public void aDroppedConnectionLogsBackIn() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      session.server.game.login.dropSession(false);
      LoginSuccessTest.cycle(session.game, 40, end);
      assertEquals(40, GameState.state);

      // From the login screen (10) only the form would log in again.
      LoginSuccessTest.cycle(session.game, 30, end);
      assertEquals(30, GameState.state);
      assertNull("the lost connection is released", DecodeTables.savedScene);
      // Two ticks of the new session's player and NPC info.
      LoginSuccessTest.cycle(session.game, -1, System.currentTimeMillis() + 1500);
      assertEquals(30, GameState.state);
      assertNotNull("the local player is back", SharedState.lastEvent);
   }
}
