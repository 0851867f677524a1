/*
 * Precomputes shared lookup tables for sound synthesis and turns a 15-bit phase into a sample of a
 * chosen waveform shape. NOISE and SINE are built once, and Random is seeded with 0, so the noise
 * table is the same on every run.
 */
package app.engine;

import java.util.Random;

public final class SoundSynth {

   public static final int[] NOISE;
   public static final int[] SINE;
   public static final int[] output;
   public static final int[] phases;
   public static final int[] offsets;
   public static final int[] gains;
   public static final int[] steps;
   public static final int[] bases;

   static {
      NOISE = new int[32768];
      Random random = new Random(0L);

      int i;
      for(i = 0; i < 32768; ++i) {
         // Bit 1 of the random int gives 0 or 2, so each entry is -1 or 1.
         NOISE[i] = (random.nextInt() & 2) - 1;
      }

      SINE = new int[32768];

      for(i = 0; i < 32768; ++i) {
         // The values are scaled by 16384, which waveform shifts back out with >> 14.
         SINE[i] = (int)(Math.sin((double)i / 5215.1903D) * 16384.0D);
      }

      output = new int[220500];
      phases = new int[5];
      offsets = new int[5];
      gains = new int[5];
      steps = new int[5];
      bases = new int[5];
   }

   public int startOffset;
   public int lengthMs;
   public int delayLength;
   public int gainLevel;
   public Envelope envelopeA;
   public Envelope envelopeB;
   public Envelope envelopeC;
   public Envelope envelopeD;
   public Envelope envelopeE;
   public Envelope filterEnvelope;
   public Envelope envelopeF;
   public Envelope envelopeG;
   public IirFilter filter;
   public Envelope envelopeH;
   public int[] voiceLevels;
   public int[] voicePitches;
   public int[] voiceDelays;

   /**
    * Phase is masked to 15 bits, so any int wraps into the tables. Type 1 is square: +amplitude
    * for phase 0 to 16383 and -amplitude after that. Type 3 ramps from -amplitude at phase 0,
    * through 0 at 16384, up toward +amplitude. Type 4 flips the sign through NOISE. Any unknown
    * type gives silence.
    */
   public static int waveform(int phase, int amplitude, int type) {
      if(type == 1) {
         if((phase & 32767) >= 16384) {
            amplitude = -amplitude;
         }
      } else if(type == 2) {
         amplitude = SINE[phase & 32767] * amplitude >> 14;
      } else if(type == 3) {
         amplitude = ((phase & 32767) * amplitude >> 14) - amplitude;
      } else if(type == 4) {
         amplitude *= NOISE[phase / 2607 & 32767];
      } else {
         amplitude = 0;
      }

      return amplitude;
   }

}
