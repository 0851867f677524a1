/*
 * Mixes sound into int sample buffers. playSoundEffects turns due entries of the shared GameState
 * action queue into SampleVoice nodes on NodeQueue.mixer. An AudioMixer instance renders or skips
 * each Voice in its voices list through the Synthesizer held in channels: render and advance spend
 * each voice's remaining samples and then let the synthesizer refill it. mixVoice and skipVoice
 * restart a voice's sample whenever its 20-bit phase wraps, and a replaced sample with output left
 * is handed to sink. getChild and getSibling share one walk over voices, so getSibling continues
 * from where getChild began.
 */
package app.engine;

public final class AudioMixer extends QueueNode {
   public Synthesizer channels;
   public SoundSink sink;
   public NodeList2 voices;
   public static TimedBuffer timing;

   /**
    * Plays the queued sound effects (GameState.action*, filled by SequenceNode.queueAction and the
    * server) whose delay has run out, one cycle at a time. A key of 0 is the player's own sound at
    * full volume; otherwise the key holds the tile x (bits 16-23) and y (bits 8-15) and, in the
    * low 4 bits, the range in tiles, and the volume falls off linearly to 0 at that range. arg1 is
    * the effect id in Language.defaultLocale, arg2 the number of plays and arg3 the delay.
    */
   public static void playSoundEffects() {
      // index moves on only when an entry stays; removing one shifts the next entry into the same
      // index.
      int index = 0;

      while(index < GameState.actionCount) {
         // Each entry's delay counts down by one per call, and the entry is handled once it
         // reaches 0 or below.
         if(--GameState.actionArg3[index] > 0) {
            ++index;
            continue;
         }

         // The parsed sound is kept in actionTargets so it is parsed once; a null result is
         // retried on each later cycle.
         app.layout.TextRun sound = GameState.actionTargets[index];
         if(sound == null) {
            sound = GameState.actionTargets[index] = app.layout.TextRun.parseTable(Language.defaultLocale, GameState.actionArg1[index], 0);
         }

         // A sound whose group the archive holds but has not fetched yet waits for it, asked
         // for again next cycle.
         int id = GameState.actionArg1[index];
         if(sound == null && Language.defaultLocale.getFileCount(id) > 0 && !Language.defaultLocale.isFileReady(id, 0)) {
            GameState.actionArg3[index] = 1;
            ++index;
            continue;
         }

         int key = GameState.actionKeys[index];
         // A sound at a tile plays at the area sound volume, as SequenceNode.queueAction checks
         // it; the player's own at the sound effect volume.
         int volume = key != 0 ? AudioSettings.settings.areaVolume : AudioSettings.settings.volume;
         if(key != 0) {
            Actor player = SharedState.lastEvent;
            // Positions use 128 units per tile, measured from the tile centre. Example: tile (10,
            // 20) with range 5 gives range 640 and centre (1344, 2624); a player at (1600, 2624)
            // is 256 away, less the half tile 64 leaves 192, so volume 100 becomes 100 * 448 / 640
            // = 70.
            int range = (key & 15) * 128;
            int dx = Math.abs(((key >> 16 & 255) * 128 + 64) - player.x);
            int dy = Math.abs(((key >> 8 & 255) * 128 + 64) - player.y);
            int distance = Math.max(dx, dy) - 64;
            if(distance < 0) {
               distance = 0;
            }

            // A range of 0 always yields volume 0, so the division never runs with range 0.
            volume = distance >= range ? 0 : volume * (range - distance) / range;
         }

         if(sound != null && volume > 0) {
            SoundResampler sample = sound.render();
            sample.apply(DecodeTables.mixRate);
            SampleVoice voice = SampleVoice.createFromSample(sample, volume);
            if(voice != null) {
               // arg2 counts plays, so 3 plays become 2 loops and 1 or fewer become 0.
               voice.setLoopCount(GameState.actionArg2[index] > 1 ? GameState.actionArg2[index] - 1 : 0);
               NodeQueue.mixer.add(voice);
            }
         }

         // The entry is dropped whether it played or not, and the rest move up.
         --GameState.actionCount;

         for(int i = index; i < GameState.actionCount; ++i) {
            GameState.actionKeys[i] = GameState.actionKeys[i + 1];
            GameState.actionArg1[i] = GameState.actionArg1[i + 1];
            GameState.actionArg2[i] = GameState.actionArg2[i + 1];
            GameState.actionArg3[i] = GameState.actionArg3[i + 1];
            GameState.actionTargets[i] = GameState.actionTargets[i + 1];
         }
      }
   }

   /**
    * Mixes length samples per voice into buffer from offset. A voice the synthesizer does not
    * release spends its remaining count; when that runs short, the rest goes to synth.renderVoice
    * and the loop repeats while it returns false. position + count always equals offset + length
    * and is passed as end. Example: remaining 100 and length 256 mix 100 samples, then ask
    * renderVoice for the other 156.
    */
   @Override
   public final void render(int offset, int length, int[] buffer) {
      this.sink.render(offset, length, buffer);
      NodeList2 list = this.voices;
      Voice voice = (Voice)list.popLast();

      while(voice != null) {
         Synthesizer synth = this.channels;
         if (!synth.releaseIfFinished(voice)) {
            int position = offset;
            int count = length;

            while(true) {
               if (count <= voice.remaining) {
                  this.mixVoice(voice, buffer, position, count, count + position);
                  voice.remaining -= count;
                  break;
               }

               this.mixVoice(voice, buffer, position, voice.remaining, count + position);
               position += voice.remaining;
               count -= voice.remaining;
               if (synth.renderVoice(voice, buffer, position, count)) {
                  break;
               }
            }
         }

         voice = (Voice)list.nextNode();
      }

   }

   /**
    * Same walk as render with no output: samples are skipped through skipVoice and renderVoice
    * gets a null buffer.
    */
   @Override
   public final void advance(int length) {
      this.sink.advance(length);
      NodeList2 list = this.voices;
      Voice voice = (Voice)list.popLast();

      while(voice != null) {
         Synthesizer synth = this.channels;
         if (!synth.releaseIfFinished(voice)) {
            int count = length;

            while(true) {
               if (count <= voice.remaining) {
                  this.skipVoice(voice, count);
                  voice.remaining -= count;
                  break;
               }

               this.skipVoice(voice, voice.remaining);
               count -= voice.remaining;
               if (synth.renderVoice(voice, null, 0, count)) {
                  break;
               }
            }
         }

         voice = (Voice)list.nextNode();
      }

   }

   /**
    * Starts the walk over voices: returns the first voice's sampleVoice, or when that is null
    * whatever getSibling finds next; null for an empty list.
    */
   @Override
   public final QueueNode getChild() {
      Voice first = (Voice)this.voices.popLast();
      if (first == null) {
         return null;
      } else {
         QueueNode sample = first.sampleVoice;
         QueueNode child = sample;
         if (sample == null) {
            child = this.getSibling();
         }

         return child;
      }
   }

   @Override
   public final int getCost() {
      return 0;
   }

   /**
    * Continues the walk getChild began, skipping voices whose sampleVoice is null, until the list
    * runs out.
    */
   @Override
   public final QueueNode getSibling() {
      Voice next;
      do {
         next = (Voice)this.voices.nextNode();
         if (next == null) {
            return null;
         }
      } while(next.sampleVoice == null);

      return next.sampleVoice;
   }

   /**
    * Only a voice on a channel with flag bit 4 and a negative delay is retriggered; any other just
    * renders its current sampleVoice.
    */
   public final void mixVoice(Voice voice, int[] buffer, int offset, int length, int end) {
      Synthesizer synth = this.channels;
      int[] flags = synth.channelFlags;
      int channel = voice.channel;
      if ((flags[channel] & 4) != 0 && voice.delay < 0) {
         // phaseFraction is a 20-bit accumulator advanced by step per output sample. Example: step
         // 4096 from phase 0 wraps after (1048575 + 4096) / 4096 = 256 samples and leaves phase 0.
         int step = synth.tuningRatio[channel] / TimedBuffer.rate;

         while(true) {
            int phase = voice.phaseFraction;
            // samples until the 20-bit phase wraps
            int samples = (1048575 + step - phase) / step;
            if (samples > length) {
               voice.phaseFraction = length * step + phase;
               break;
            }

            voice.sampleVoice.render(offset, samples, buffer);
            offset += samples;
            length -= samples;
            voice.phaseFraction = samples * step + voice.phaseFraction - 1048576;
            // The crossfade lasts rate / 100 samples or 262144 / step, whichever is smaller; step
            // 4096 gives 64.
            int rampLength = TimedBuffer.rate;
            int limit = 262144 / step;
            if (limit < rampLength / 100) {
               rampLength = limit;
            } else {
               rampLength /= 100;
            }

            SampleVoice previous = voice.sampleVoice;
            if (synth.vibrato[channel] == 0) {
               voice.sampleVoice = SampleVoice.create(voice.resampler, previous.getStep(), previous.getFrequency(), previous.getAmplitude());
            } else {
               SoundResampler resampler = voice.resampler;
               int sampleStep = previous.getStep();
               int amplitude = previous.getAmplitude();
               // With vibrato the new sample starts at frequency 0, takes its gain from
               // updateVoiceGain, then ramps over rampLength to the old sample's frequency while
               // holding the new sample's lock.
               voice.sampleVoice = SampleVoice.create(resampler, sampleStep, 0, amplitude);
               synth.updateVoiceGain(voice, voice.partSet.offsets[voice.note] < 0);
               SampleVoice next = voice.sampleVoice;
               int frequency = previous.getFrequency();
               synchronized(next) {
                  next.rampTo(rampLength, frequency, next.getAmplitude());
               }
            }

            if (voice.partSet.offsets[voice.note] < 0) {
               voice.sampleVoice.setLoopCount(-1);
            }

            // The old sample fades and renders up to end, the end of the whole window; if it still
            // has samples left, sink keeps it so later calls play the rest.
            previous.fadeOut(rampLength);
            previous.render(offset, end - offset, buffer);
            if (previous.remaining != 0) {
               this.sink.add(previous);
            }
         }
      }

      voice.sampleVoice.render(offset, length, buffer);
   }

   /**
    * Advances a voice by length samples without output, using mixVoice's retrigger rule but
    * checking one wrap per call; after a wrap only the samples past it are skipped on the new
    * sample. Example: step 4096, phase 1040384, length 10 wraps after 2 samples, the new phase is
    * 32768, and the new sample advances 32768 / 4096 = 8.
    */
   public final void skipVoice(Voice voice, int length) {
      Synthesizer synth = this.channels;
      int[] flags = synth.channelFlags;
      int channel = voice.channel;
      if ((flags[channel] & 4) != 0 && voice.delay < 0) {
         int step = synth.tuningRatio[channel] / TimedBuffer.rate;
         int phase = voice.phaseFraction;
         int samples = (1048575 + step - phase) / step;
         voice.phaseFraction = step * length + phase & 1048575;
         if (samples <= length) {
            if (synth.vibrato[channel] == 0) {
               voice.sampleVoice = SampleVoice.create(voice.resampler, voice.sampleVoice.getStep(), voice.sampleVoice.getFrequency(), voice.sampleVoice.getAmplitude());
            } else {
               voice.sampleVoice = SampleVoice.create(voice.resampler, voice.sampleVoice.getStep(), 0, voice.sampleVoice.getAmplitude());
               synth.updateVoiceGain(voice, voice.partSet.offsets[voice.note] < 0);
            }

            if (voice.partSet.offsets[voice.note] < 0) {
               voice.sampleVoice.setLoopCount(-1);
            }

            length = voice.phaseFraction / step;
         }
      }

      voice.sampleVoice.advance(length);
   }
}
