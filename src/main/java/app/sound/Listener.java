package app.sound;

import app.engine.CodecTables;
import app.engine.SoundResampler;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one sample of an AudioResetter: the decoder state (a CodecTables) until the sample has
 * been decoded, then the decoded sound (a SoundResampler). lock is held while it decodes, so that
 * the loader thread and the synthesizer never decode it twice.
 */
public final class Listener {
   public Object decoder;
   public Object sound;
   public final Object lock = new ReentrantLock();

   public Listener(CodecTables decoder, SoundResampler sound) {
      this.decoder = decoder;
      this.sound = sound;
   }
}
