package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The login form's check (ColorTables.submitLogin, the Login button of the login screen): an
 * empty username, or one of spaces only, is refused with its message before the password is
 * looked at, and no login starts.
 */
public class LoginFormTest {

   @Test
   public void anEmptyUsernameIsRefused() {
      GameState.state = 10;
      DataDirectory.email = "   ";
      DataDirectory.password = "";
      SceneLoader.setConfig("", "", "");

      ColorTables.submitLogin();

      assertEquals("", DataDirectory.email);
      assertEquals("", DataDirectory.line1);
      assertEquals("Please enter your email address.", DataDirectory.line2);
      assertEquals("", DataDirectory.line3);
      assertEquals(10, GameState.state);
   }
}
