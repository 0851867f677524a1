package app.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.vallafen.mobile.VallafenActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/**
 * The login form's forgotten-password link opens the account form (login screen 5), whose
 * Recover button posts the address to m=accountappeal/login.ws on the codebase (the stand-in's
 * account part): the stand-in's account gets its password page opened in the browser (screen 6),
 * another address the form's invalid-login message.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgottenPasswordTest {

   private StandInServer server;
   private VallafenActivity activity;

   @Before
   public void setUp() throws Exception {
      server = StandInServer.start(0);
      PriorityEntry.codeBase = server.javConfig.codebase;
      GameState game = new GameState();
      activity = Robolectric.buildActivity(VallafenActivity.class).get();
      game.activity = activity;
      activity.canvasHeight = 500;
      game.initialize();
      GameState.state = 10;
      DataDirectory.worldSelectOpen = false;
      DataDirectory.centerX = 202;
      TextOption.clickCount = 382;
      ItemComparator.setMode(2);
      // The link's box as the login form draws it, x at its centre.
      DataDirectory.popup = new Rect2(382, 344, 200, 16);
      tap(382, 352);
      assertEquals(5, DataDirectory.loginIndex);
   }

   @After
   public void tearDown() {
      server.stop();
   }

   @Test
   public void theAccountGetsItsPasswordPageOpened() {
      DataDirectory.email = server.game.login.username;
      tap(302, 321);

      assertEquals(6, DataDirectory.loginIndex);
      assertEquals("Page has opened in the browser.", DataDirectory.line2);
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(PriorityEntry.codeBase + "passwordchoice.ws", opened.getDataString());
   }

   @Test
   public void anotherAddressIsRefused() {
      DataDirectory.email = "nobody@example.com";
      tap(302, 321);

      assertEquals(5, DataDirectory.loginIndex);
      assertEquals("You must enter a valid login to proceed. For accounts", DataDirectory.line1);
   }

   private static void tap(int x, int y) {
      ValueType.eventType = 1;
      ValueType.eventButton = 0;
      ValueType.pointerX = x;
      ValueType.pointerY = y;
      Actor.handleLoginInput(null, null);
   }
}
