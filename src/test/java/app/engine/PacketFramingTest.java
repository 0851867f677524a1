package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.support.Listener;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.Test;

/**
 * Server packets framed by the session's reader (GameConnection.readPacket) as Opcode's table of
 * server packets gives their sizes: a fixed size, a byte length (-1) and a short length (-2), the
 * opcodes masked by the stream cipher seeded with the session keys.
 */
public class PacketFramingTest {

   @Test
   public void eachSizeKindIsFramedAsTheTableSays() throws Exception {
      assertEquals(6, Opcode.SECONDARY_OPCODE_1.operand);
      assertEquals(-1, Opcode.SECONDARY_OPCODE_17.operand);
      assertEquals(-2, Opcode.SECONDARY_OPCODE_0.operand);
      int[] keys = { 11, -22, 33, 0x7fffffff };
      byte[] fixed = { 1, 2, 3, 4, 5, 6 };
      byte[] byteLength = new byte[200];
      byte[] shortLength = new byte[300];
      for (int i = 0; i < shortLength.length; i++) {
         shortLength[i] = (byte) (i * 7);
      }
      Arrays.fill(byteLength, (byte) 0x5a);

      // The server's end masks each opcode with the same cipher, seeded with the same keys.
      HuffmanTable cipher = new HuffmanTable(keys);
      ByteArrayOutputStream wire = new ByteArrayOutputStream();
      wire.write(1 + cipher.nextValue());
      wire.write(fixed);
      wire.write(17 + cipher.nextValue());
      wire.write(byteLength.length);
      wire.write(byteLength);
      wire.write(0 + cipher.nextValue());
      wire.write(shortLength.length >> 8);
      wire.write(shortLength.length);
      wire.write(shortLength);
      byte[] bytes = wire.toByteArray();

      try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
         try (Socket server = listener.accept()) {
            Listener connection = TerrainRegion.openConnection(client);
            PacketSender session = new PacketSender();
            session.setScene(connection);
            session.chatState.setKeys(keys);
            OutputStream out = server.getOutputStream();

            // Only the opcode and half the fixed payload: not a whole packet yet.
            out.write(bytes, 0, 4);
            out.flush();
            waitFor(connection, 4);
            assertFalse(GameConnection.readPacket(session));
            out.write(bytes, 4, bytes.length - 4);
            out.flush();
            waitFor(connection, bytes.length - 1);

            assertTrue(GameConnection.readPacket(session));
            assertSame(Opcode.SECONDARY_OPCODE_1, session.clickState);
            assertEquals(6, GameState.incomingLength);
            assertArrayEquals(fixed, Arrays.copyOf(session.chatState.data, 6));

            assertTrue(GameConnection.readPacket(session));
            assertSame(Opcode.SECONDARY_OPCODE_17, session.clickState);
            assertEquals(200, GameState.incomingLength);
            assertArrayEquals(byteLength, Arrays.copyOf(session.chatState.data, 200));

            assertTrue(GameConnection.readPacket(session));
            assertSame(Opcode.SECONDARY_OPCODE_0, session.clickState);
            assertEquals(300, GameState.incomingLength);
            assertArrayEquals(shortLength, Arrays.copyOf(session.chatState.data, 300));

            // Every byte was taken: nothing is left to frame.
            assertEquals(0, connection.available());
            assertFalse(GameConnection.readPacket(session));
            connection.release();
         }
      }
   }

   private static void waitFor(Listener connection, int count) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (connection.available() < count && System.currentTimeMillis() < end) {
         Thread.sleep(5);
      }
      assertEquals(count, connection.available());
   }
}
