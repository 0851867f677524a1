package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.layout.TextRunSoundTest;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import server.GameData;

/**
 * A song as the program plays one: a request (Particle) handed to ParticleUpdater.spawn, whose
 * tasks run one a cycle (ParticleUpdater.process): the patches load (PatchLoader, MidiConverter,
 * PartSetLoader, the instrument's sample synthesized through SoundCache), the song starts in its
 * Synthesizer (setSequence), and the synthesizer renders it (Sequencer events, voices). The files
 * are made here in the forms the client reads: the instrument a sound effect (archive 4), the
 * patch of program 0 (archive 15) and a two-note song in the packed form (archive 6).
 */
public class SongPlaybackTest {

   private static final int RATE = 22050;
   // 50 ms of mono samples.
   private static final int BLOCK = RATE / 20;

   private Particle request;

   @Before
   public void startSong() {
      TimedBuffer.rate = RATE;
      Rect2.stereo = false;
      GameData data = new GameData();
      data.add(4, 0, "", TextRunSoundTest.soundFile(440, 1000, 0, new int[] {0, 65535, 65535, 65535}, 0, 0));
      data.add(6, 0, "", song());
      data.add(15, 0, "", patch());
      data.build();
      ResourceRegistry.primaryLoader = SoundArchives.archive(data, 4, 0);
      ResourceRegistry.secondaryLoader = SoundArchives.archive(data, 14);
      ResourceRegistry.patchLoader = SoundArchives.archive(data, 15, 0);
      FileLoader music = SoundArchives.archive(data, 6, 0);

      request = new Particle(music, 0, 255);
      ArrayList<Particle> requests = new ArrayList<>();
      requests.add(request);
      ParticleUpdater.spawn(requests, 0, 0, 0, 0, false);
      for (int cycle = 0; cycle < 10 && !ResourceRegistry.thirdList.isEmpty(); cycle++) {
         ParticleUpdater.process();
      }
      assertTrue("the song's tasks have run", ResourceRegistry.thirdList.isEmpty());
   }

   @After
   public void clearRequests() {
      ResourceRegistry.firstList.clear();
      ResourceRegistry.thirdList.clear();
      NodeQueue.mixer.remove(request.animation);
      ParticleUpdater.players.clear();
   }

   @Test
   public void theSongSoundsItsNotesAndStopsAtItsEnd() {
      Synthesizer synth = request.animation;
      assertTrue(synth.isActive());
      // The two notes last a quarter note each: 0.5 s at 120 beats a minute.
      int[] first = new int[BLOCK];
      synth.render(0, BLOCK, first);
      assertTrue("peak " + peak(first), peak(first) > 1000);
      for (int rendered = BLOCK; rendered < RATE / 2 + BLOCK; rendered += BLOCK) {
         synth.render(0, BLOCK, new int[BLOCK]);
      }
      assertFalse("the song has ended", synth.isActive());

      // The last note's release (160 ms) is over well within half a second.
      for (int rendered = 0; rendered < RATE / 2; rendered += BLOCK) {
         synth.render(0, BLOCK, new int[BLOCK]);
      }
      int[] after = new int[BLOCK];
      synth.render(0, BLOCK, after);
      assertEquals(0, peak(after));
   }

   @Test
   public void aFadeOutLowersTheLevelOverItsTime() {
      Synthesizer synth = request.animation;
      assertEquals(255, synth.volume);
      // A change to no songs fades the playing one out over 4 cycles, then clears it.
      ParticleUpdater.spawn(new ArrayList<Particle>(), 0, 4, 0, 0, false);
      ParticleUpdater.process();
      int[] levels = new int[4];
      for (int cycle = 0; cycle < 4; cycle++) {
         ParticleUpdater.process();
         levels[cycle] = synth.volume;
      }

      assertEquals(191, levels[0]);
      assertTrue(levels[1] < levels[0] && levels[2] < levels[1]);
      assertEquals(0, levels[3]);
      ParticleUpdater.process();
      assertFalse("the faded song is cleared", synth.isActive());
      assertTrue(ResourceRegistry.firstList.isEmpty());
   }

   private static int peak(int[] samples) {
      int peak = 0;
      for (int sample : samples) {
         peak = Math.max(peak, Math.abs(sample));
      }
      return peak;
   }

   /**
    * The patch of program 0: every note plays sample 0 of archive 4 (link 1: part id 0, a
    * synthesized sound), pitched as note 60, at volume 64, centred, with a release of two points
    * (level 64 at 0, 0 at 8: 16 updates of 10 ms).
    */
   private static byte[] patch() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(64);
      for (int note = 0; note < 128; note++) {
         writeShort(out, 1);
         writeShort(out, 60 << 8);
         out.write(64); // volume
         out.write(64); // pan
         out.write(-1); // no exclusive group
         out.write(0); // parameter set 0
      }
      out.write(1);
      out.write(0); // no volume envelope, scale 0
      out.write(0);
      out.write(new byte[] {2, 0, 64, 8, 0}, 0, 5); // the release
      for (int i = 0; i < 6; i++) {
         out.write(0); // release scale, decay and its scale, vibrato rate, depth, delay
      }
      return out.toByteArray();
   }

   /**
    * Two notes on channel 0 with program 0, A then C, each held a quarter note (48 ticks at 96 a
    * quarter), then the end of the track, in the packed form: the status stream (6 program, 0
    * note on, 1 note off, 7 end), the deltas, the keys, the note-on and note-off velocities (keys
    * and velocities as changes from the last), the program; the track count and the division.
    */
   private static byte[] song() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(new byte[] {6, 0, 1, 0, 1, 7}, 0, 6);
      out.write(new byte[] {0, 0, 48, 0, 48, 0}, 0, 6);
      out.write(new byte[] {69, 0, 3, 0}, 0, 4);
      out.write(new byte[] {100, 0}, 0, 2);
      out.write(new byte[] {64, 0}, 0, 2);
      out.write(0);
      out.write(1);
      writeShort(out, 96);
      return out.toByteArray();
   }

   private static void writeShort(ByteArrayOutputStream out, int value) {
      out.write(value >> 8);
      out.write(value);
   }
}
