package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/**
 * A server packet its handler cannot read: the stand-in's friends list names one that DisplayName
 * rejects (standin.friends), FriendList.readFriendUpdates refuses it, and the client logs out to
 * the login screen (GameConnection.processPackets) with its cycle still running.
 */
@RunWith(RobolectricTestRunner.class)
public class BadPacketLogoutTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private StandInServer server;

   @Before
   public void setUp() throws Exception {
      System.setProperty("standin.friends", "Thirteen char");
      server = StandInServer.start(0);
   }

   @After
   public void tearDown() {
      server.stop();
   }

   @Test
   public void aPacketItsHandlerRefusesLogsOut() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      GameState game = LoginSuccessTest.startClient(server, folder.getRoot(), end);
      LoginSuccessTest.submitLogin(server, end);
      LoginSuccessTest.cycle(game, 10, end);

      assertEquals("logged in first", 1, GameState.localPlayerIndex);
      assertEquals(10, GameState.state);
      assertNull("the session's socket is closed", GameState.session.scene);
      game.processLogic();
   }
}
