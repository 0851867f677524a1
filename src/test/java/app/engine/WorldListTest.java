package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The world list as CharsetTable.readWorlds parses it and as the world selector's four sort keys
 * (WorldSync.updateSlots: 0 world, 1 players, 2 location, 3 activity) order it, each ascending
 * and descending; an offline world and one with no activity stay last either way.
 */
public class WorldListTest {

   @Test
   public void parsesTheListAndSortsByEachKey() {
      Reader list = new Reader(200);
      list.writeShort(4);
      world(list, 5, 1, "127.0.0.1:1005", "Bravo", 2, 100);
      world(list, 3, 0, "127.0.0.1:1003", "Alpha", 0, -1);
      world(list, 9, 0x20000000, "127.0.0.1:1009", "-", 1, 40);
      world(list, 1, 0, "127.0.0.1:1001", "Charlie", 3, 1500);
      list.position = 0;

      CharsetTable.readWorlds(list);
      assertEquals(4, CommandHandler.pendingCount);
      // Read in the default order, world id ascending.
      assertIds(new int[] { 1, 3, 5, 9 });
      CommandHandler world = ItemTable.commands[3];
      assertEquals(0x20000000, world.flags);
      assertEquals("127.0.0.1:1009", world.name);
      assertEquals("-", world.description);
      assertEquals(1, world.location);
      assertEquals(40, world.count);
      assertEquals(-1, ItemTable.commands[1].count);

      WorldSync.updateSlots(0, 0);
      assertIds(new int[] { 9, 5, 3, 1 });
      WorldSync.updateSlots(0, 1);
      assertIds(new int[] { 1, 3, 5, 9 });
      WorldSync.updateSlots(1, 1);
      assertIds(new int[] { 9, 5, 1, 3 });
      WorldSync.updateSlots(1, 0);
      assertIds(new int[] { 1, 5, 9, 3 });
      WorldSync.updateSlots(2, 1);
      assertIds(new int[] { 3, 9, 5, 1 });
      WorldSync.updateSlots(2, 0);
      assertIds(new int[] { 1, 5, 9, 3 });
      WorldSync.updateSlots(3, 1);
      assertIds(new int[] { 3, 5, 1, 9 });
      WorldSync.updateSlots(3, 0);
      assertIds(new int[] { 1, 5, 3, 9 });
   }

   private static void world(Reader list, int id, int flags, String host, String activity, int location, int population) {
      list.writeShort(id);
      list.writeInt(flags);
      list.writeCString(host);
      list.writeCString(activity);
      list.writeByte(location);
      list.writeShort(population);
   }

   private static void assertIds(int[] expected) {
      int[] ids = new int[ItemTable.commands.length];
      for (int i = 0; i < ids.length; i++) {
         ids[i] = ItemTable.commands[i].id;
      }
      assertArrayEquals(expected, ids);
   }
}
