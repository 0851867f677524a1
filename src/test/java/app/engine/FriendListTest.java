package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The friends list from the server: the stand-in adds its account's friend on entering the game
 * (friend-list packet 38, FriendList.readFriendUpdates), who is then on the client's list, and a
 * chat line from that name is a friend's (TrackEntry.isActive, as op 5003 reports it). A record
 * whose name DisplayName rejects (longer than 12 characters) is refused: the list is left as it
 * was.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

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
   public void aFriendTheServerAddsIsOnTheListAndARejectedNameIsRefused() throws Exception {
      FriendList friends = TlsSocket.clientState.friends;
      for (long end = System.currentTimeMillis() + 5000; friends.size == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
         session.cycle();
      }
      assertEquals(1, friends.size);
      assertEquals("Stand-in Pal", friends.get(0).primaryKey.rawName);
      assertTrue(friends.contains(new DisplayName("stand-in pal", Tier.handler)));
      ColorCache.addCacheEntry(2, "Stand-in Pal", "hello", null);
      assertTrue(((RegionData) RenderCache.entries.get(2)).regions[0].isActive());

      assertFalse(new DisplayName("Thirteen char", Tier.handler).isValid());
      BitStream packet = new BitStream(100);
      packet.writeByte(0);
      packet.writeCString("Thirteen char");
      packet.writeCString("");
      packet.writeCString("");
      int length = packet.position;
      packet.position = 0;
      try {
         GameConnection.dispatch(GameState.session, Opcode.SECONDARY_OPCODE_38, packet, length);
         fail("the name is refused");
      } catch (IllegalStateException expected) {
      }
      assertEquals(1, friends.size);
   }
}
