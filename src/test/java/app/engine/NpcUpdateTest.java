package app.engine;

import static app.engine.ConfigFiles.file;
import static app.engine.ConfigFiles.u16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NPC info packet (MoveMode.readActorUpdates) on its own: an NPC added next to the local
 * player with an update block, then removed by the next packet.
 */
public class NpcUpdateTest {

   @BeforeClass
   public static void archive() {
      new ConfigFiles().group(ConfigFiles.NPCS, file(2, "Guard", 12, 1, 0)).install();
   }

   /** Bits most significant first, as BitStream.readBits takes them, then whole bytes. */
   private static final class Bits {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      int current;
      int used;

      Bits write(int count, int value) {
         for (int i = count - 1; i >= 0; i--) {
            current = current << 1 | value >> i & 1;
            if (++used == 8) {
               out.write(current);
               current = 0;
               used = 0;
            }
         }
         return this;
      }

      Bits bytes(int... values) {
         if (used > 0) {
            write(8 - used, 0);
         }
         for (int value : values) {
            out.write(value);
         }
         return this;
      }
   }

   private static void read(Bits bits) {
      byte[] payload = bits.bytes().out.toByteArray();
      BitStream stream = new BitStream(payload.length);
      System.arraycopy(payload, 0, stream.data, 0, payload.length);
      GameState.session.retryCount = payload.length;
      MoveMode.readActorUpdates(false, stream);
   }

   @Test
   public void anNpcIsAddedWithItsTextAndRemovedByTheNextPacket() {
      GameState.session = new PacketSender();
      Player local = new Player();
      local.setPosition(50, 50);
      SharedState.lastEvent = local;
      GameState.cycle = 10;

      // None known; NPC 5 added: no teleport, facing east (4), x + 3, no skipped bits, an
      // update block, y - 2, definition 0; the adds' end (65535) as a block follows; then the
      // block: mask 4, the overhead text.
      Bits add = new Bits().write(8, 0).write(16, 5).write(1, 0).write(3, 4).write(5, 3).write(1, 0).write(1, 1)
            .write(5, 32 - 2).write(14, 0).write(16, 65535).bytes(4, 'H', 'i', 0);
      read(add);
      assertEquals(1, GameState.activeCount);
      QueryState npc = GameState.states[5];
      assertEquals("Guard", npc.target.name);
      assertEquals(53 * 128 + 64, npc.x);
      assertEquals(48 * 128 + 64, npc.y);
      assertEquals(1536, npc.yaw);
      assertEquals("Hi", npc.text);
      assertEquals(100, npc.textDuration);

      // The next cycle: one known, listed with op 3, removed.
      GameState.cycle++;
      read(new Bits().write(8, 1).write(1, 1).write(2, 3));
      assertEquals(0, GameState.activeCount);
      assertNull(GameState.states[5]);
   }
}
