package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import server.GameData;

/**
 * A Vorbis sample as a patch's part loads it: the archive's shared setup (the group "setup") read
 * with the first sample and the sample's packets decoded (SoundCache.getSprite, then
 * AudioResetter.decodeSamples). The setup is the smallest one the decoder takes, made here bit by
 * bit (least significant bit first): blocks of 64, two codebooks (one class of one entry; values
 * 0 and 1), a floor of type 1 with just its two end points, a residue of type 1 over the 32
 * spectral lines in one partition, one mapping and one short-block mode.
 */
public class VorbisSampleTest {

   @Test
   public void packetsMadeForTheTestDecodeToTheirSamples() {
      GameData data = new GameData();
      data.add(14, 0, "", sample(3, 64));
      data.add(14, 1, "setup", setup());
      data.build();
      FileLoader archive = SoundArchives.archive(data, 14, 0, 1);
      CodecTables.setupLoaded = false;

      AudioResetter part = new SoundCache(null, archive).getSprite(0, 0);
      SoundResampler sound = part.decodeSamples();

      assertEquals(22050, sound.outputLength);
      // The first packet only starts the overlap; the next two give 32 samples each.
      assertEquals(64, sound.samples.length);
      // Line 3 of 32 is a tone of 3.5 periods in 64 samples: 7 sign changes, give or take one by
      // where it starts; at the floor's gain of about half, it peaks at about half scale.
      int peak = 0;
      int changes = 0;
      for (int i = 0; i < sound.samples.length; i++) {
         peak = Math.max(peak, Math.abs(sound.samples[i]));
         if (i > 0 && (sound.samples[i] < 0) != (sound.samples[i - 1] < 0)) {
            changes++;
         }
      }
      assertTrue("sign changes " + changes, Math.abs(changes - 7) <= 1);
      assertTrue("peak " + peak, peak > 48 && peak < 90);
   }

   private static byte[] setup() {
      Bits bits = new Bits();
      bits.write(6, 4).write(6, 4); // block sizes 2^6, 2^6
      bits.write(1, 8); // two codebooks
      // Codebook 0: the residue's classes, one entry of one dimension, code length 1, no values.
      bits.write(0x564342, 24).write(1, 16).write(1, 24).write(0, 1).write(0, 1).write(0, 5).write(0, 4);
      // Codebook 1: two entries of one dimension, code lengths 1, values 0 + 1 * {0, 1}.
      bits.write(0x564342, 24).write(1, 16).write(2, 24).write(0, 1).write(0, 1).write(0, 5).write(0, 5);
      bits.write(1, 4).write(0, 32).write(788 << 21 | 1, 32).write(0, 4).write(0, 1).write(0, 1).write(1, 1);
      bits.write(0, 6).write(0, 16); // one time-domain transform
      // One floor of type 1: no partitions, multiplier 1, x range 2^8.
      bits.write(0, 6).write(1, 16).write(0, 5).write(0, 2).write(8, 4);
      // One residue of type 1: lines 0 to 32 in one partition of 32, one class (book 0), whose
      // pass 0 uses book 1.
      bits.write(0, 6).write(1, 16).write(0, 24).write(32, 24).write(31, 24).write(0, 6).write(0, 8);
      bits.write(1, 3).write(0, 1).write(1, 8);
      // One mapping of type 0: one submap (floor 0, residue 0), no coupling.
      bits.write(0, 6).write(0, 16).write(0, 1).write(0, 1).write(0, 2).write(0, 8).write(0, 8).write(0, 8);
      // One mode: short blocks, mapping 0.
      bits.write(0, 6).write(0, 1).write(0, 16).write(0, 16).write(0, 8);
      return bits.bytes();
   }

   /** The sample file: rate, length, loop, then the packets, each with its length before it. */
   private static byte[] sample(int packets, int length) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeInt(out, 22050);
      writeInt(out, length);
      writeInt(out, 0);
      writeInt(out, 0);
      out.write(0);
      out.write(packets >> 8);
      out.write(packets);
      for (int i = 0; i < packets; i++) {
         byte[] packet = audioPacket();
         out.write(packet.length);
         out.write(packet, 0, packet.length);
      }
      return out.toByteArray();
   }

   /**
    * One audio packet: the packet-type bit, the floor in use with both end points at 245 (a gain
    * of 1.0649863^-10, about 0.53), then the residue: the partition's class (code 0), and its 32
    * lines from book 1, all 0 but line 3 at 1.
    */
   private static byte[] audioPacket() {
      Bits bits = new Bits();
      bits.write(0, 1).write(1, 1).write(245, 8).write(245, 8);
      bits.write(0, 1);
      for (int line = 0; line < 32; line++) {
         bits.write(line == 3 ? 1 : 0, 1);
      }
      return bits.bytes();
   }

   private static void writeInt(ByteArrayOutputStream out, int value) {
      out.write(value >> 24);
      out.write(value >> 16);
      out.write(value >> 8);
      out.write(value);
   }

   /** Bits written least significant first, as app.bits.Layout reads them. */
   private static final class Bits {
      private final ByteArrayOutputStream out = new ByteArrayOutputStream();
      private int current;
      private int count;

      Bits write(int value, int width) {
         for (int i = 0; i < width; i++) {
            current |= (value >>> i & 1) << count;
            if (++count == 8) {
               out.write(current);
               current = 0;
               count = 0;
            }
         }
         return this;
      }

      byte[] bytes() {
         if (count > 0) {
            out.write(current);
            current = 0;
            count = 0;
         }
         return out.toByteArray();
      }
   }
}
