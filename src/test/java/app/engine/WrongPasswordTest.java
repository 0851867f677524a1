package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import server.StandInServer;

/**
 * A login with a wrong password against the stand-in on a free port: the world list is fetched
 * from the address jav_config param 17 gives (CharsetTable.canSubmit), the first world is picked
 * (selectNode), the login form is submitted (ColorTables.submitLogin) and state 20 runs the
 * exchange (GameConnection.processLogin) until the server's code 3 sends the client back to the
 * login screen showing "Incorrect username or password." (login screen 3).
 */
public class WrongPasswordTest {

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
   public void aWrongPasswordShowsTheInvalidCredentialsScreen() throws Exception {
      GameState.activityStats = new ActivityStats();
      // The login screen, its title files loaded (ViewUtils.loadTitleScreen).
      GameState.state = 10;
      Cache.ready = true;
      Gait.encodedTypes = server.javConfig.params.get("17");
      Widgets.Layout.requestQueue = new RequestQueue(false);
      long end = System.currentTimeMillis() + 20000;
      while (!CharsetTable.canSubmit() && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      CharsetTable.selectNode(ItemTable.commands[0]);
      assertEquals("127.0.0.1:" + server.game.port.port(), GameState.worldHost);

      DataDirectory.email = server.game.login.username;
      DataDirectory.password = server.game.login.password + "x";
      ColorTables.submitLogin();
      assertEquals(20, GameState.state);
      while (GameState.state == 20 && System.currentTimeMillis() < end) {
         ++GameState.cycle;
         GameConnection.processLogin();
         Thread.sleep(20);
      }

      assertEquals(10, GameState.state);
      assertEquals(3, DataDirectory.loginIndex);
      assertTrue(DecodeTables.activeListener == null);
   }
}
