package app.engine;

import app.layout.TextRun;

/**
 * Loads the samples that music patches play, and keeps each one once loaded: synthesized sound
 * effects from primary (getModel) and Vorbis samples from secondary (getSprite). The Vorbis setup
 * that all samples share is the file "setup" of secondary, read with the first sample.
 */
public final class SoundCache {
   public FileLoader primary;
   public FileLoader secondary;
   public final Cache.LruCache sounds = new Cache.LruCache(256, 3);
   public final Cache.LruCache samples = new Cache.LruCache(256, 3);

   public SoundCache(FileLoader primary, FileLoader secondary) {
      this.primary = primary;
      this.secondary = secondary;
   }

   /**
    * The sound effect of the group and file, synthesized at 22050 Hz, or null while its file is
    * missing.
    */
   public final synchronized SoundResampler getModel(int group, int file) {
      long key = (long)group << 16 | (long)file;
      SoundResampler sound = (SoundResampler)this.sounds.get(key);
      if(sound == null) {
         TextRun effect = TextRun.parseTable(this.primary, group, file);
         if(effect == null) {
            return null;
         }

         sound = effect.render();
         this.sounds.put(sound, key);
      }

      return sound;
   }

   /**
    * The Vorbis sample of the group and file, still to be decoded. Its loader is null while the
    * file or the setup is missing, so the caller tries again later.
    */
   public final synchronized AudioResetter getSprite(int group, int file) {
      long key = (long)group << 16 | (long)file;
      AudioResetter sample = (AudioResetter)this.samples.get(key);
      if(sample != null) {
         return sample;
      }

      sample = new AudioResetter();
      if(!CodecTables.setupLoaded) {
         byte[] setup = this.secondary.getFileByName("setup", "");
         if(setup == null) {
            return sample;
         }

         CodecTables.loadSetup(setup);
      }

      byte[] data = this.secondary.loadFile(group, file, null);
      if(data == null) {
         return sample;
      }

      sample.loader = new app.sound.Listener(new CodecTables(data), null);
      this.samples.put(sample, key);
      return sample;
   }
}
