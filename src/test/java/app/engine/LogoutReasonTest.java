package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the game, the stand-in ends the session with logout reason 2 (packet 16): the client shows
 * the reason's message on the login screen (PacketSender.showLogoutReason), and reports no error.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutReasonTest {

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
   public void theServersLogoutShowsItsReason() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      session.server.game.login.logout(2);
      LoginSuccessTest.cycle(session.game, 10, end);

      assertEquals(10, GameState.state);
      assertEquals(24, DataDirectory.loginIndex);
      assertEquals("The game servers are currently being updated.", DataDirectory.line1);
      assertFalse("no packet error reported", session.game.errorReported);
   }
}
