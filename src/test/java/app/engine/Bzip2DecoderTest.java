/*
 * Checks Bzip2Decoder.decodeBlock against streams made by Commons Compress: each text is
 * compressed, cut down to the payload a container holds, decoded into an output array of a chosen
 * length and compared with the text. Every decode runs on the one shared Bzip2Decoder.STATE under
 * its lock. It sets the fields before the call and drops the data and output arrays afterwards.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;

public class Bzip2DecoderTest {

   /** A container's bzip2 payload: the stream without its 4-byte magic, after a 9-byte header. */
   private static byte[] container(byte[] plain) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out, 1)) {
         bz.write(plain);
      }
      byte[] stream = out.toByteArray();
      // The first 9 bytes stay zero as the header; a 100-byte stream gives a 105-byte payload,
      // with stream bytes 4 to 99 at 9 to 104.
      byte[] data = new byte[9 + stream.length - 4];
      System.arraycopy(stream, 4, data, 9, stream.length - 4);
      return data;
   }

   /** Runs the decoder on the shared state as the container reader sets it up. */
   private static byte[] decode(byte[] data, int length) {
      byte[] output = new byte[length];
      ImageState state = Bzip2Decoder.STATE;
      synchronized (state) {
         state.data = data;
         // Reading starts past the 9-byte header that container() leaves.
         state.offset = 9;
         state.buffer = output;
         state.length = 0;
         state.bitPosition = length;
         state.originY = 0;
         state.width = 0;
         Bzip2Decoder.decodeBlock(state);
         state.data = null;
         state.buffer = null;
      }
      return output;
   }

   @Test
   public void decodesABlockWithRunsBackToItsBytes() throws Exception {
      byte[] plain = ("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa the quick brown fox jumps over "
            + "the lazy dog zzzzzzzzzzzzzzzzzzzzzzzzzzzzzz").getBytes(StandardCharsets.US_ASCII);
      assertArrayEquals(plain, decode(container(plain), plain.length));
   }

   @Test
   public void decodesTwoStreamsInARowOnTheSharedState() throws Exception {
      byte[] first = new byte[5000];
      for (int i = 0; i < first.length; i++) {
         first[i] = (byte) (i * 7 % 251);
      }
      byte[] second = "second".getBytes(StandardCharsets.US_ASCII);
      // A short stream decoded right after a long one checks that nothing left in the shared state
      // changes the second stream's bytes.
      assertArrayEquals(first, decode(container(first), first.length));
      assertArrayEquals(second, decode(container(second), second.length));
   }

   @Test
   public void stopsWhenTheOutputIsFull() throws Exception {
      byte[] plain = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
      // With 8 bytes of room for a 16-byte text, decoding stops at the end of the output array,
      // leaving the first 8 bytes.
      byte[] out = decode(container(plain), 8);
      assertArrayEquals(Arrays.copyOf(plain, 8), out);
   }
}
