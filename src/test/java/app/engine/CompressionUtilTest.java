/*
 * Hand-built containers (a type byte, the payload length, the plain length for non-stored types,
 * then the payload) must decompress back to the plain bytes for the stored and gzip types, and a
 * negative stored length must throw.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class CompressionUtilTest {

   private static byte[] container(int type, byte[] payload, int plainLength) {
      // One type byte and two ints is the longest header; copyOf trims to what was written.
      Reader out = new Reader(new byte[payload.length + 9]);
      out.writeByte(type);
      out.writeInt(payload.length);
      if (type != 0) {
         out.writeInt(plainLength);
      }
      out.writeBytes(payload.length, payload);
      return java.util.Arrays.copyOf(out.data, out.position);
   }

   @Test
   public void storedAndGzipContainersDecode() throws Exception {
      byte[] plain = "a group of the game data, stored twice".getBytes(StandardCharsets.US_ASCII);
      assertArrayEquals(plain, CompressionUtil.decompress(container(0, plain, plain.length)));

      ByteArrayOutputStream gz = new ByteArrayOutputStream();
      try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
         out.write(plain);
      }
      assertArrayEquals(plain, CompressionUtil.decompress(container(2, gz.toByteArray(), plain.length)));
   }

   @Test(expected = RuntimeException.class)
   public void negativeStoredLengthIsRefused() {
      // Type 0, then the length 0xfffffffe, which is -2 as a signed int.
      CompressionUtil.decompress(new byte[] { 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe });
   }
}
