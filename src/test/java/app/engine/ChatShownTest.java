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
import server.GameData;
import server.Script;

/**
 * In the game against the stand-in, a public chat message sent as the chat box's submit script
 * sends it (op 5008) comes back in the local player's next update block: the client puts it over
 * the player's head, for the 150 cycles the block gives it, and into the chat box's public lines
 * (type 2), under the player's name.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatShownTest {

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
   public void aSentMessageIsShownOverheadAndInTheChatBox() throws Exception {
      // Script 20: public chat (type 0) of a message in red, waving.
      Script say = new Script(0, 0, 0, 0);
      say.op(0, 0).string("red:wave:hi all").op(5008, 0).op(21, 0);
      GameData data = new GameData();
      data.add(12, 20, "", say.bytes());
      data.build();
      FileLoader.scripts = InGame.archive(data, 12);
      ScriptEvent event = new ScriptEvent();
      event.args = new Object[] {20};
      GameState.events.addLast(event);

      Player player = GameState.players[GameState.localPlayerIndex];
      for (long end = System.currentTimeMillis() + 5000; player.text == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
         session.cycle();
      }
      assertEquals("Hi all", player.text);
      assertEquals(1, player.textColor);
      assertEquals(1, player.textEffect);
      TrackEntry line = ((RegionData) RenderCache.entries.get(2)).regions[0];
      assertEquals(player.position.rawName, line.name);
      assertEquals("Hi all", line.description);
      // The text stays over the head for the 150 cycles the block gives it, the cycle it came in
      // the first.
      for (int cycle = 2; cycle < 150; cycle++) {
         session.game.processLogic();
      }
      assertEquals("Hi all", player.text);
      session.game.processLogic();
      assertNull(player.text);
   }
}
