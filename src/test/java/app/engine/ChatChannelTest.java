package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.Script;

/**
 * The chat channel from the server: on entering the game the stand-in sends the account's channel
 * into slot 0 (packet 54, ItemDefinition) with the account and its friend as members, the friend
 * of rank 1, and then one update (packet 57, kind 0: TextOption mode 0) making the friend rank 2.
 * A script reads the channel as the program's do: op 3851 selects the slot, 3852 to 3857 read its
 * name, size and members.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatChannelTest {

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
   public void theServersChannelIsInItsSlotWithItsMembersAndTheUpdateApplied() throws Exception {
      for (long end = System.currentTimeMillis() + 5000; !updated() && System.currentTimeMillis() < end; Thread.sleep(20)) {
         session.cycle();
      }

      Script script = new Script(0, 0, 0, 0);
      script.op(0, 0).op(3851, 0).op(3852, 0).op(3855, 0);
      script.op(0, 0).op(3856, 0).op(0, 1).op(3856, 0);
      script.op(0, 0).op(3857, 0).op(0, 1).op(3857, 0).op(21, 0);
      ScriptEvent event = new ScriptEvent();
      event.args = new Object[] {1};
      Rect2.runScript(event, PersistentStore.parse(script.bytes()), 500000, 475000);

      assertEquals(4, ScriptCounters.intStackPointer);
      assertEquals("the slot is filled", 1, RegionLoader.idBuffer[0]);
      assertEquals("members", 2, RegionLoader.idBuffer[1]);
      assertEquals("the account's rank", 0, RegionLoader.idBuffer[2]);
      assertEquals("the friend's rank, as the update set it", 2, RegionLoader.idBuffer[3]);
      assertEquals(3, StringCounters.stackSp);
      assertEquals("Stand-in chat", RegionLoader.nameBuffer[0]);
      assertEquals("Player", RegionLoader.nameBuffer[1]);
      assertEquals("Stand-in Pal", RegionLoader.nameBuffer[2]);
   }

   private static boolean updated() {
      ItemDefinition channel = GameState.items[0];
      return channel != null && ((ConfigEntry) channel.entries.get(1)).kind == 2;
   }
}
