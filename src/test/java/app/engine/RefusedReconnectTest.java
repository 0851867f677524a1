package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the game, the stand-in drops the session and forgets it: the client's reconnect (state 40)
 * is refused with code 10, and the login screen shows that code's message
 * (ItemLoader.showLoginResponse).
 */
@RunWith(RobolectricTestRunner.class)
public class RefusedReconnectTest {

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
   public void aRefusedReconnectShowsTheCode() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      session.server.game.login.dropSession(true);
      LoginSuccessTest.cycle(session.game, 40, end);
      LoginSuccessTest.cycle(session.game, 10, end);

      assertEquals(10, GameState.state);
      assertEquals("Bad session id.", DataDirectory.line2);
   }
}
