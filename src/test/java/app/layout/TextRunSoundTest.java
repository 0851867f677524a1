package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.ArchiveStore;
import app.engine.SoundResampler;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * A sound effect as the game plays one: its file read from an archive (TextRun.parseTable, the
 * sound-effect decoder) and synthesized at 22050 Hz (TextRun.render). The files are made here
 * in the form the decoder reads: ten slots, each empty (a zero byte) or a tone, then the loop.
 */
public class TextRunSoundTest {

   private static final int RATE = 22050;

   @Test
   public void aToneLastsItsLengthAtTheOutputRateAndSoundsAtItsPitch() {
      TextRun effect = decode(soundFile(660, 300, 0, new int[] {0, 65535, 65535, 65535}, 0, 300));
      SoundResampler sound = effect.render();

      // 300 ms at 22050 samples a second.
      assertEquals(300 * RATE / 1000, sound.samples.length);
      assertEquals(RATE, sound.outputLength);
      assertEquals(0, sound.loopStart);
      assertEquals(300 * RATE / 1000, sound.loopEnd);

      // A 660 Hz sine for 0.3 s makes 198 periods: two sign changes each.
      int changes = signChanges(sound.samples, 0, sound.samples.length);
      assertTrue("sign changes " + changes, Math.abs(changes - 2 * 198) <= 4);
      // One voice at level 100 under a full volume envelope reaches full scale.
      assertTrue("peak " + peak(sound.samples, 0, sound.samples.length), peak(sound.samples, 0, sound.samples.length) >= 120);
   }

   @Test
   public void aSilentVolumeEnvelopeGivesSilence() {
      TextRun effect = decode(soundFile(660, 200, 0, new int[] {0, 0, 65535, 0}, 0, 0));
      SoundResampler sound = effect.render();

      assertEquals(200 * RATE / 1000, sound.samples.length);
      assertEquals(0, peak(sound.samples, 0, sound.samples.length));
   }

   @Test
   public void aToneStartsAtItsOffsetAndTheSoundEndsWithIt() {
      // 150 ms of 440 Hz starting 100 ms in.
      TextRun effect = decode(soundFile(440, 150, 100, new int[] {0, 65535, 65535, 65535}, 0, 0));
      SoundResampler sound = effect.render();

      int offset = 100 * RATE / 1000;
      assertEquals((100 + 150) * RATE / 1000, sound.samples.length);
      assertEquals(0, peak(sound.samples, 0, offset));
      assertTrue(peak(sound.samples, offset, sound.samples.length) >= 120);
      // 440 Hz for 0.15 s: 66 periods.
      int changes = signChanges(sound.samples, offset, sound.samples.length);
      assertTrue("sign changes " + changes, Math.abs(changes - 2 * 66) <= 4);
   }

   @Test
   public void aMissingFileGivesNoSound() {
      assertNull(TextRun.parseTable(new OneFileArchive(soundFile(440, 100, 0, new int[] {0, 65535, 65535, 65535}, 0, 0)), 1, 0));
   }

   private static TextRun decode(byte[] file) {
      TextRun effect = TextRun.parseTable(new OneFileArchive(file), 0, 0);
      assertNotNull(effect);
      return effect;
   }

   private static int signChanges(byte[] samples, int from, int to) {
      int changes = 0;
      int last = 0;
      for (int i = from; i < to; i++) {
         int sign = Integer.signum(samples[i]);
         if (sign != 0) {
            if (last != 0 && sign != last) {
               changes++;
            }
            last = sign;
         }
      }
      return changes;
   }

   private static int peak(byte[] samples, int from, int to) {
      int peak = 0;
      for (int i = from; i < to; i++) {
         peak = Math.max(peak, Math.abs(samples[i]));
      }
      return peak;
   }

   /**
    * A sound file: slot 0 a sine tone at frequency Hz for lengthMs from startMs, one voice at level
    * 100, the volume envelope as (time, level) pairs; slots 1 to 9 empty; the loop in ms.
    */
   public static byte[] soundFile(int frequency, int lengthMs, int startMs, int[] volume, int loopStart, int loopEnd) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Pitch envelope: form 2 (sine), the frequency from start to end, held flat.
      envelope(out, 2, frequency, frequency, new int[] {0, 0, 65535, 0});
      envelope(out, 1, 0, 0, volume);
      out.write(0); // no pitch modulation
      out.write(0); // no volume modulation
      out.write(0); // no gate
      out.write(100); // voice 0: level 100,
      out.write(64); // pitch offset 0 (smart minus 64),
      out.write(0); // no delay
      out.write(0); // end of the voices
      out.write(0); // no echo
      out.write(100); // echo gain
      writeShort(out, lengthMs);
      writeShort(out, startMs);
      out.write(0); // no filter stages
      for (int slot = 1; slot < 10; slot++) {
         out.write(0);
      }
      writeShort(out, loopStart);
      writeShort(out, loopEnd);
      return out.toByteArray();
   }

   private static void envelope(ByteArrayOutputStream out, int form, int start, int end, int[] points) {
      out.write(form);
      writeShort(out, start >> 16);
      writeShort(out, start);
      writeShort(out, end >> 16);
      writeShort(out, end);
      out.write(points.length / 2);
      for (int value : points) {
         writeShort(out, value);
      }
   }

   private static void writeShort(ByteArrayOutputStream out, int value) {
      out.write(value >> 8);
      out.write(value);
   }

   private static void writeInt(ByteArrayOutputStream out, int value) {
      writeShort(out, value >> 16);
      writeShort(out, value);
   }

   /**
    * An archive of one group (0) holding one file (0), as ArchiveStore reads it: the index
    * (format 5, no names) and the group in a container with no compression, handed over when the
    * archive asks for the group.
    */
   private static final class OneFileArchive extends ArchiveStore {
      private final byte[] file;

      OneFileArchive(byte[] file) {
         this.file = file;
         ByteArrayOutputStream index = new ByteArrayOutputStream();
         index.write(5); // format
         index.write(0); // no names
         writeShort(index, 1); // one group
         writeShort(index, 0); // group id 0
         writeInt(index, 0); // its CRC
         writeInt(index, 1); // its version
         writeShort(index, 1); // one file
         writeShort(index, 0); // file id 0
         parseIndex(container(index.toByteArray()));
      }

      @Override
      public void requestGroup(int group) {
         groupData[group] = container(file);
      }

      private static byte[] container(byte[] data) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         out.write(0);
         writeInt(out, data.length);
         out.write(data, 0, data.length);
         return out.toByteArray();
      }
   }
}
