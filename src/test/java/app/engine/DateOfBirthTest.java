package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/**
 * A login the stand-in answers with 61 (standin.askBirthDate): the client shows the date-of-birth
 * screen (login screen 7); the date typed there and submitted with its button moves to state 50,
 * whose login carries the date as the days MapRenderer.validateBirthDate counts, and the server
 * lets the client in.
 */
@RunWith(RobolectricTestRunner.class)
public class DateOfBirthTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private StandInServer server;

   @Before
   public void setUp() throws Exception {
      System.setProperty("standin.askBirthDate", "true");
      server = StandInServer.start(0);
   }

   @After
   public void tearDown() {
      server.stop();
   }

   @Test
   public void theDateTypedIsSentWithTheLoginOfState50() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      GameState game = LoginSuccessTest.startClient(server, folder.getRoot(), end);
      LoginSuccessTest.submitLogin(server, end);
      LoginSuccessTest.cycle(game, 10, end);
      assertEquals("the date-of-birth screen", 7, DataDirectory.loginIndex);

      // 15/06/1990, typed digit by digit, then the submit button (x centerX + 25 to + 175, y 301
      // to 341) pressed.
      DataDirectory.digits = "15061990".split("");
      ValueType.eventType = 1;
      ValueType.pointerX = DataDirectory.centerX + 100;
      ValueType.pointerY = 320;
      Actor.handleLoginInput(null, null);
      assertEquals(50, GameState.state);
      LoginSuccessTest.cycle(game, 30, end);

      assertEquals(30, GameState.state);
      // 1990-06-15 is day 7470 after the epoch, 7470 - 11745 as the client counts it.
      assertEquals(Integer.valueOf(7470 - 11745), server.game.login.birthDays);
   }
}
