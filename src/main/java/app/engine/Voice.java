package app.engine;

/**
 * One sounding note of the Synthesizer, linked into its AudioMixer's voice list. Pitches are in
 * 1/256 semitone, glideFactor runs from 4096 down to 0, and remaining counts the output samples
 * left before the next control update (renderVoice sets it to a hundredth of a second).
 */
public final class Voice extends LinkedNode {
   public static short[] sortedIds;
   public int channel;
   public PartSet partSet;
   public SoundResampler resampler;
   public InstrumentParams instrument;
   public int exclusiveGroup;
   public int note;
   public int velocity;
   public int pan;
   public int pitchOffset;
   public int glideStart;
   public int glideFactor;
   public int decayPhase;
   public int volumeEnvPhase;
   public int volumeEnvIndex;
   public int pitchEnvPhase;
   public int pitchEnvIndex;
   public int vibratoAge;
   public int vibratoPhase;
   // Negative while the voice retriggers its sample at the channel's tuning rate (controller 81);
   // resetVoiceDelay sets it to 0, which stops that for voices already sounding.
   public int delay = -1;
   public int phaseFraction;
   public int remaining;
   public SampleVoice sampleVoice;
}
