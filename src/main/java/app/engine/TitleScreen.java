package app.engine;

/**
 * Draws the loading and title screens (client states 5, 10, 11, 20 and 50): the title image, and
 * over it the loading bar, the login box of the current DataDirectory.loginIndex with the buttons
 * and fields whose hit areas Actor.handleLoginInput tests, or the world selector.
 */
public final class TitleScreen {

   /**
    * bold draws titles and button labels, regular the messages and fields, small the check box
    * labels and links.
    */
   public static void draw(Font bold, Font regular, Font small) {
      if (DataDirectory.worldSelectOpen) {
         WorldSelectScreen.drawWorldSelect(bold, small);
         return;
      }
      Rasterizer.fillRect(0, 0, Rasterizer.width, Rasterizer.height, 0);
      Pixmap image = CharsetTable.titleImage;
      if (image != null) {
         image.draw((Rasterizer.width - image.width) / 2, DataDirectory.topY);
      }
      if (bold == null || regular == null || small == null) {
         return;
      }
      int centerX = TextOption.clickCount;
      int top = DataDirectory.topY;
      if (GameState.state == 5) {
         drawProgress(bold, centerX, top + 245, DataDirectory.loadProgress, DataDirectory.text);
         return;
      }
      SpriteRasteriser box = DataDirectory.titleBox;
      if (box != null) {
         box.drawClipped(centerX - box.width / 2, top + 171);
      }
      if (GameState.state == 20 || GameState.state == 50) {
         drawMessages(regular, centerX, top + 231);
         return;
      }
      drawWorldButton(regular, small);
      switch (DataDirectory.loginIndex) {
         case 0:
            drawButton(bold, centerX - 80, top + 291, "New User");
            drawButton(bold, centerX + 80, top + 291, "Existing User");
            break;
         case 1:
            if (DataDirectory.title != null && DataDirectory.title.length() > 0) {
               bold.drawCentered(centerX, top + 211, 0xffff00, 0, DataDirectory.title);
            }
            drawMessages(regular, centerX, top + 231);
            drawButton(bold, centerX - 80, top + 321, "Continue");
            drawButton(bold, centerX + 80, top + 321, "Cancel");
            break;
         case 2:
            drawLogin(bold, regular, small, centerX, top);
            break;
         case 3:
            // A refused login (response 3): the input code offers "Try again" (back to the form)
            // and the forgotten-password page, both 150 by 40 around the box's centre.
            bold.drawCentered(centerX, top + 211, 0xffff00, 0, "Incorrect username or password.");
            drawButton(bold, centerX, top + 276, "Try again");
            drawButton(bold, centerX, top + 326, "Forgotten password?");
            break;
         case 5:
            // The forgotten-password form: the address the login form holds, its Recover and
            // Back buttons (the login form's places) and the help link.
            bold.drawCentered(centerX, top + 201, 0xffff00, 0, "Forgotten password");
            drawMessages(regular, centerX, top + 221);
            regular.drawLeft(centerX - 108, top + 276, 0xffffff, 0,
                  "Email: " + Font.decode(DataDirectory.email) + (GameState.cycle % 40 < 20 ? "<col=ffff00>|" : ""));
            drawButton(bold, centerX - 80, top + 321, "Recover");
            drawButton(bold, centerX + 80, top + 321, "Back");
            drawLink(small, centerX, top + 357, "Need help? <col=ffffff>Ask on Discord.");
            break;
         case 6:
            // The form's answer: any tap on the button row goes back to the start.
            drawMessages(regular, centerX, top + 231);
            drawButton(bold, centerX, top + 321, "Back");
            break;
         default:
            if (DataDirectory.title != null && DataDirectory.title.length() > 0) {
               bold.drawCentered(centerX, top + 211, 0xffff00, 0, DataDirectory.title);
            }
            drawMessages(regular, centerX, top + 231);
            break;
      }
   }

   /**
    * The world-select button the login input tests (English client only): x baseX + 5 to + 105,
    * 50 pixels above the canvas bottom and 35 high, naming the world picked (none before a pick).
    */
   private static void drawWorldButton(Font regular, Font small) {
      if (DecodeTables.language != Language.ENGLISH) {
         return;
      }
      int left = DataDirectory.baseX + 5;
      int top = Zone.gameInstance.activity.canvasHeight - 50;
      Rasterizer.fillRect(left, top, 100, 35, 0);
      Rasterizer.drawRect(left, top, 100, 35, 0xffffff);
      String world = GameState.worldHost == null ? "No world" : "World " + GameState.worldId;
      regular.drawCentered(left + 50, top + 15, 0xffffff, 0, world);
      small.drawCentered(left + 50, top + 29, 0xffffff, 0, "Click to switch");
   }

   /** The three message lines, 15 pixels apart, centred from baseline y. */
   private static void drawMessages(Font font, int centerX, int y) {
      font.drawCentered(centerX, y, 0xffffff, 0, DataDirectory.line1);
      font.drawCentered(centerX, y + 15, 0xffffff, 0, DataDirectory.line2);
      font.drawCentered(centerX, y + 30, 0xffffff, 0, DataDirectory.line3);
   }

   /**
    * The login form: the messages, the username and password rows (fieldTop + 20 to + 54 and +
    * 55 to + 89), the two check boxes, the Login and Cancel buttons and the forgotten password
    * link.
    */
   private static void drawLogin(Font bold, Font regular, Font small, int centerX, int top) {
      drawMessages(regular, centerX, top + 181);
      int fieldTop = top + 201;
      boolean blink = GameState.cycle % 40 < 20;
      String email = DataDirectory.email;
      String cursor = blink ? "<col=ffff00>|" : "";
      regular.drawLeft(centerX - 108, fieldTop + 41, 0xffffff, 0,
            "Login: " + Font.decode(email) + (DataDirectory.focusedField == 0 ? cursor : ""));
      StringBuilder hidden = new StringBuilder();
      for (int i = 0; i < DataDirectory.password.length(); ++i) {
         hidden.append('*');
      }
      regular.drawLeft(centerX - 108, fieldTop + 62, 0xffffff, 0,
            "Password: " + hidden + (DataDirectory.focusedField == 1 ? cursor : ""));
      drawCheckBox(small, centerX - 117, top + 267, GameState.rememberUsername, DataDirectory.hoverEmail, "Remember username");
      drawCheckBox(small, centerX + 24, top + 267, AudioSettings.settings != null && AudioSettings.settings.enabled, DataDirectory.hoverPassword,
            "Hide username");
      drawButton(bold, centerX - 80, top + 321, "Login");
      drawButton(bold, centerX + 80, top + 321, "Cancel");
      drawLink(small, centerX, top + 357, "Forgotten your password? <col=ffffff>Click here.");
   }

   /**
    * A link line centred on x; its box goes to DataDirectory.popup with x at its centre, as the
    * input code tests it.
    */
   private static void drawLink(Font small, int centerX, int y, String link) {
      small.drawCentered(centerX, y, 0xffff00, 0, link);
      Rect2 box = small.measure(0, link.length(), centerX, y, link);
      DataDirectory.popup = new Rect2(centerX, box.y, box.width, box.height);
   }

   /**
    * A check box at x, y (ModelDefinition.boxWidth by RequestQueue.count, as the input code tests)
    * with its label to the right; the box lights up while hovered.
    */
   private static void drawCheckBox(Font font, int x, int y, boolean checked, boolean hovered, String label) {
      int size = Math.max(ModelDefinition.boxWidth, 10);
      int height = Math.max(RequestQueue.count, 10);
      Rasterizer.fillRect(x, y, size, height, hovered ? 0x505050 : 0x303030);
      Rasterizer.drawRect(x, y, size, height, 0xffffff);
      if (checked) {
         Rasterizer.fillRect(x + 3, y + 3, size - 6, height - 6, 0xffff00);
      }
      font.drawLeft(x + size + 4, y + height - 2, 0xffffff, 0, label);
   }

   /** A 150 by 40 button centred on x, y: the title button sprite when loaded, with its label. */
   private static void drawButton(Font font, int x, int y, String label) {
      SpriteRasteriser sprite = DataDirectory.titleButton;
      if (sprite != null) {
         sprite.drawClipped(x - sprite.width / 2, y - sprite.height / 2);
      } else {
         Rasterizer.fillRect(x - 75, y - 20, 150, 40, 0x3f3f3f);
         Rasterizer.drawRect(x - 75, y - 20, 150, 40, 0xffffff);
      }
      font.drawCentered(x, y + 5, 0xffffff, 0, label);
   }

   /** A 304 by 34 bar centred on x with its top at y, filled to percent, with the text over it. */
   private static void drawProgress(Font font, int x, int y, int percent, String text) {
      percent = Math.max(0, Math.min(100, percent));
      Rasterizer.drawRect(x - 152, y, 304, 34, 0x8c1111);
      Rasterizer.drawRect(x - 151, y + 1, 302, 32, 0);
      Rasterizer.fillRect(x - 150, y + 2, percent * 3, 30, 0x8c1111);
      Rasterizer.fillRect(x - 150 + percent * 3, y + 2, 300 - percent * 3, 30, 0);
      font.drawCentered(x, y + 22, 0xffffff, -1, (text == null ? "" : text) + " - " + percent + "%");
   }
}
