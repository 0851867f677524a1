package app.engine;

/**
 * The playing parameters of one note of a PartSet, as the Synthesizer reads them. Envelopes are
 * byte pairs (time, level): times are unsigned and compared with a phase scaled by 256, levels are
 * signed with 64 as unity. The scales make an envelope or the decay run faster for higher notes:
 * the phase step is 2^(scale * octaves from note 60 / 64) * 128, or 128 when the scale is 0.
 */
public final class InstrumentParams {
   // Volume envelope and its pitch scale.
   public byte[] metrics;
   public int maxLines;
   // Release envelope, run once the note is released, and its pitch scale.
   public byte[] glyphs;
   public int alignment;
   // Exponential decay: the gain halves every 51200 / maxWidth of decay phase; verticalAlign is
   // its pitch scale.
   public int maxWidth;
   public int verticalAlign;
   // Vibrato: wordBreak is the phase step per update (512 is one cycle), lineSpacing the depth
   // (times 4, in 1/256 semitone) and monospace half the number of updates the depth takes to
   // ramp in.
   public int wordBreak;
   public int lineSpacing;
   public int monospace;
}
