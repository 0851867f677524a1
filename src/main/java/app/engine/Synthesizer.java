/*
 * Plays a MIDI-style sequence through sampled instruments. render and advance walk each output
 * block, stopping at every pending event time so processEvents can apply all events of that tick
 * before mixing resumes. Events update per-channel controller arrays and the voices table, and
 * start, retarget or release Voice objects in the AudioMixer's list. Each block, renderVoice steps
 * every voice's envelopes, glide and vibrato and pushes new pitch, volume and pan to its
 * SampleVoice. Instrument PartSets are cached by program number: prepareNotes queues the parts a
 * sequence needs and startLoader submits a background task for that queue. render, advance,
 * setSequence and close are synchronized on this object, so a sequence is never swapped in the
 * middle of a block.
 */
package app.engine;

import client.cache.Interp;
import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import runtime.ops.OpcodeTask;

public final class Synthesizer extends QueueNode {
   public Sequencer sequencer;
   /**
    * Track and tick of the next due event; processEvents consumes every event at currentTick
    * across all tracks before moving on.
    */
   public int trackIndex;
   public int currentTick;
   /**
    * Position on the sequencer timeline, in the same units as nextEventSample; each output sample
    * moves it forward by tempo*1000000/TimedBuffer.rate.
    */
   public long renderedSamples;
   /**
    * Timeline position of the next event: nextTick of trackIndex times samplesPerTick, plus
    * tickOffset.
    */
   public long nextEventSample;
   public AudioMixer voicePool;
   /**
    * Parts waiting for the background loader. It is locked on itself wherever it is touched,
    * because isFinished reads it without holding the synthesizer's monitor.
    */
   public PriorityQueue pendingNotes;
   public int voiceCount;
   /**
    * PartSets keyed by full program number (bank bits plus program), which is the same key note-on
    * uses for its lookup.
    */
   public Cache.LruCache sampleCache;
   /**
    * Master gain, where 256 is unity; computeVolume shifts it out by 8.
    */
   public int volume;
   /**
    * The per-channel controller arrays hold 14-bit values, with the MSB controller in bits 7-13
    * and the LSB controller in bits 0-6.
    */
   public int[] channelVolume;
   public int[] channelPan;
   public int[] channelExpression;
   public int[] defaultPrograms;
   public int[] program;
   public int[] bankSelect;
   public int[] pitchBend;
   public int[] modulation;
   public int[] portamento;
   /**
    * Per-channel bits: 1 while controller 64 is 64 or more, 2 while controller 65 is 64 or more, 4
    * while controller 81 is 64 or more.
    */
   public int[] channelFlags;
   /**
    * Selected parameter as MSB<<7|LSB, plus 16384 when it came from controllers 101/100 rather
    * than 99/98. 32767 means none selected and 16384 means RPN 0.
    */
   public int[] rpn;
   public int[] pitchBendRange;
   public int[] vibrato;
   public int[] tuning;
   public int[] tuningRatio;
   /**
    * Held voices by [channel][note]. An entry is cleared on release, while the Voice itself can
    * keep sounding in the mixer list.
    */
   public Voice[][] voices;
   /**
    * Latest voice of each exclusive group, by [channel][group]; a new note in the group releases
    * the previous voice if it is still held.
    */
   public Voice[][] exclusiveVoices;
   /**
    * Cancellation flag of the most recent loader task, shared by all instances together with the
    * pool.
    */
   public static AtomicBoolean stopFlag = null;
   public static ThreadPoolExecutor executor = null;
   public static PaletteBuilder paletteBuilder = null;

   /**
    * Starts with no sequence, master volume 256 (unity) and every channel reset. Channel 9
    * defaults to program 128, where MidiConverter keys the percussion notes it collects.
    */
   public Synthesizer() {
      this.volume = 256;
      this.sequencer = new Sequencer();
      this.channelVolume = new int[16];
      this.channelPan = new int[16];
      this.channelExpression = new int[16];
      this.defaultPrograms = new int[16];
      this.program = new int[16];
      this.bankSelect = new int[16];
      this.pitchBend = new int[16];
      this.modulation = new int[16];
      this.portamento = new int[16];
      this.channelFlags = new int[16];
      this.rpn = new int[16];
      this.pitchBendRange = new int[16];
      this.vibrato = new int[16];
      this.tuning = new int[16];
      this.tuningRatio = new int[16];
      this.voices = new Voice[16][128];
      this.exclusiveVoices = new Voice[16][128];
      this.defaultPrograms[9] = 128;
      this.sampleCache = new Cache.LruCache(128, 3);
      // Queued parts are decoded in ascending order of their element's size (SortComparator 5).
      this.pendingNotes = new PriorityQueue(16, new SortComparator(5));
      // The mixer gets a back-reference to this synthesizer, a sink for SampleVoices that are
      // still fading out, and the voice list that every note handler here walks.
      AudioMixer mixer = new AudioMixer();
      mixer.channels = this;
      mixer.sink = new SoundSink();
      mixer.voices = new NodeList2();
      this.voicePool = mixer;
      // Runs last because it walks the mixer's list and writes every channel array, so both must
      // already exist.
      this.resetAll();
   }

   /**
    * Silences voices at once; a negative channel means every channel. Each matched SampleVoice
    * gets a 10 ms fade (rate/100 samples) and, if samples remain, moves to the sink so the fade
    * completes after the Voice is dropped.
    */
   public final void killVoices(int channel) {
      AudioMixer mixer = this.voicePool;

      for(Voice voice = (Voice)mixer.voices.popLast(); voice != null; voice = (Voice)mixer.voices.nextNode()) {
         if(channel < 0 || voice.channel == channel) {
            SampleVoice sampleVoice = voice.sampleVoice;
            if(sampleVoice != null) {
               sampleVoice.fadeOut(TimedBuffer.rate / 100);
               SampleVoice current = voice.sampleVoice;
               if(current.remaining != 0) {
                  mixer.sink.add(current);
               }

               voice.partSet = null;
               voice.resampler = null;
               voice.instrument = null;
               voice.sampleVoice = null;
            }

            // A negative pitchEnvPhase marks a key that is still held, which is the only case
            // where the voices table still points at this voice.
            if(voice.pitchEnvPhase < 0) {
               this.voices[voice.channel][voice.note] = null;
            }

            voice.unlink();
         }
      }
   }

   public final synchronized void setVolume(int volume) {
      this.volume = volume;
   }

   /**
    * Mixes length samples into buffer from offset, splitting the block at each event time. Example
    * with step 100, renderedSamples 0, length 256 and nextEventSample 1050: count = (1050+99)/100
    * = 11, so 11 samples are mixed, the timeline moves to 1100, events run, and the remaining 245
    * samples follow.
    */
   @Override
   public final synchronized void render(int offset, int length, int[] buffer) {
      Sequencer sequencer = this.sequencer;
      if(sequencer.reader.data != null) {
         // Computed once per call, so a tempo change made by an event inside this block takes
         // effect from the next call.
         int tickStep = sequencer.tempo * 1000000 / TimedBuffer.rate;

         do {
            long step = tickStep;
            long start = this.renderedSamples;
            long end = length * step + start;
            long next = this.nextEventSample;
            // The comparison is done as a difference. An event exactly at end stays for the next
            // call, which then splits off zero samples and processes it first.
            if(next - end >= 0L) {
               this.renderedSamples = end;
               break;
            }

            // render only up to the next pending event, then process it
            int count = (int)((next - start + step - 1L) / step);
            // Rounding count up lands the timeline on a whole sample at or just past the event, so
            // an event never fires early.
            this.renderedSamples = step * count + start;
            this.voicePool.render(offset, count, buffer);
            offset += count;
            length -= count;
            // May end the sequence by clearing reader.data, which stops the loop; the rest of the
            // block is then mixed without further splits.
            this.processEvents();
         } while(this.sequencer.reader.data != null);
      }

      this.voicePool.render(offset, length, buffer);
   }

   /**
    * Same event splitting as render, but voices are only advanced and no output is written.
    */
   @Override
   public final synchronized void advance(int length) {
      Sequencer sequencer = this.sequencer;
      if(sequencer.reader.data != null) {
         int tickStep = sequencer.tempo * 1000000 / TimedBuffer.rate;

         do {
            long step = tickStep;
            long start = this.renderedSamples;
            long end = length * step + start;
            long next = this.nextEventSample;
            if(next - end >= 0L) {
               this.renderedSamples = end;
               break;
            }

            int count = (int)((next - start + step - 1L) / step);
            this.renderedSamples = step * count + start;
            this.voicePool.advance(count);
            length -= count;
            this.processEvents();
         } while(this.sequencer.reader.data != null);
      }

      this.voicePool.advance(length);
   }

   /**
    * In the QueueNode tree this node reports the mixer as its only child, no sibling and zero
    * cost.
    */
   @Override
   public final synchronized QueueNode getChild() {
      return this.voicePool;
   }

   @Override
   public final synchronized int getCost() {
      return 0;
   }

   @Override
   public final synchronized QueueNode getSibling() {
      return null;
   }

   /**
    * Drops the loaded sequence so isActive turns false and render/advance skip event handling,
    * then silences and resets every channel.
    */
   public final synchronized void close() {
      Sequencer sequencer = this.sequencer;
      sequencer.reader.data = null;
      sequencer.trackData = null;
      sequencer.trackPos = null;
      sequencer.nextTick = null;
      sequencer.runningStatus = null;
      this.resetAll();
   }

   /**
    * True once the loader has decoded every part that prepareNotes queued.
    */
   public final boolean isFinished() {
      synchronized(this.pendingNotes) {
         return this.pendingNotes.isEmpty();
      }
   }

   public final synchronized boolean isActive() {
      return this.sequencer.reader.data != null;
   }

   /**
    * Acts only while flag 2 is on. It releases voices of the channel that releaseVoice removed
    * from the table but kept held, by setting their release phase to 0.
    */
   public final void releaseSustained(int channel) {
      if((this.channelFlags[channel] & 2) != 0) {
         AudioMixer mixer = this.voicePool;

         for(Voice voice = (Voice)mixer.voices.popLast(); voice != null; voice = (Voice)mixer.voices.nextNode()) {
            if(voice.channel == channel && this.voices[channel][voice.note] == null && voice.pitchEnvPhase < 0) {
               voice.pitchEnvPhase = 0;
            }
         }
      }
   }

   /**
    * For each program the converter collected (element.key), together with the notes it uses
    * (element.bits), fetches or loads the PartSet and asks it to resolve those notes. Each part of
    * a resolved set is queued for the loader with count set to the element's size. Returns false
    * if any program failed to load or resolve; programs that did resolve are queued anyway.
    */
   public final synchronized boolean prepareNotes(MidiConverter converter, FileLoader loader, SoundCache listener) {
      synchronized(this.pendingNotes) {
         // Cleared first so that parts queued for an earlier sequence are not loaded.
         this.pendingNotes.clear();
      }

      boolean complete = true;

      for(BitSetElement element = (BitSetElement)converter.table.first(); element != null; element = (BitSetElement)converter.table.next()) {
         int id = (int)element.key;
         long key = id;
         PartSet partSet = (PartSet)this.sampleCache.get(key);
         missing: {
            if(partSet == null) {
               partSet = PartSetLoader.loadParts(id, loader);
               if(partSet == null) {
                  // Skips the queuing and falls through to mark the result incomplete.
                  break missing;
               }

               // Cached under the program key, so later calls and note-on lookups reuse the loaded
               // set.
               this.sampleCache.put(partSet, key);
            }

            if(partSet.resolveParts(listener, element.bits)) {
               PriorityQueue queue = this.pendingNotes;
               if(queue != null) {
                  synchronized(queue) {
                     for(AudioResetter part : (ArrayList<AudioResetter>)partSet.list) {
                        PlayerTypeTable pending = new PlayerTypeTable();
                        pending.count = element.size;
                        pending.stream = part;
                        this.pendingNotes.add(pending);
                     }
                  }
               }
               continue;
            }
         }

         complete = false;
      }

      return complete;
   }

   /**
    * Sets the previous run's flag so that task can stop, then submits a new task with a fresh
    * flag. The flag and the pool are static, so only one loader run is current across all
    * instances.
    */
   public final void startLoader() {
      if (this.pendingNotes == null) {
         return;
      }
      // cancel the previous loading run before starting a new one
      AtomicBoolean previous = stopFlag;
      if (previous != null) {
         previous.set(true);
      }
      AtomicBoolean flag = stopFlag = new AtomicBoolean(false);
      // Created once. With no core threads and an unbounded queue, ThreadPoolExecutor runs queued
      // tasks on one worker at a time, and a keep-alive of zero lets that worker exit as soon as
      // it is idle.
      if (executor == null) {
         int processors = Runtime.getRuntime().availableProcessors();
         executor = new ThreadPoolExecutor(0, processors, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadNamer(1));
      }
      executor.submit(new OpcodeTask(this, flag, 5));
   }

   /**
    * Returns the SampleVoice step, a fixed-point rate with 8 fraction bits like sample positions.
    * Pitch is in 1/256 semitones: glide plus offset from the sample root, bend and vibrato.
    * 0.0003255208 is 1/3072, one octave, so with outputLength equal to TimedBuffer.rate pitch 0
    * gives step 256 and pitch 3072 gives 512. The step is never below 1.
    */
   public final int computePitchStep(Voice voice) {
      int pitch = (voice.glideStart * voice.glideFactor >> 12) + voice.pitchOffset;
      int channel = voice.channel;
      // Bend is centred on 8192; with the default range 256 it spans -512..511, two semitones
      // either way.
      pitch += (this.pitchBend[channel] - 8192) * this.pitchBendRange[channel] >> 12;
      InstrumentParams instrument = voice.instrument;
      if(instrument.wordBreak > 0) {
         int depth = instrument.lineSpacing;
         // Depth ramps linearly from 0 to lineSpacing*4 over monospace*2 updates of vibratoAge,
         // plus the channel's modulation MSB. The phase is taken modulo 512, which the sine
         // constant maps onto one full cycle.
         if(depth > 0 || this.modulation[channel] > 0) {
            int maxDepth = depth << 2;
            int rampTime = instrument.monospace << 1;
            int age = voice.vibratoAge;
            pitch += (int)(((age < rampTime ? maxDepth * age / rampTime : maxDepth) + (this.modulation[channel] >> 7))
                  * Math.sin((voice.vibratoPhase & 0x1ff) * 0.01227184630308513));
         }
      }

      double rate = voice.resampler.outputLength * 256;
      int step = (int)(Math.pow(2.0D, pitch * 0.0003255208333333333) * rate / TimedBuffer.rate + 0.5D);
      return step >= 1 ? step : 1;
   }

   /**
    * Unlinks every PartSet that the cache's own iteration reaches.
    */
   public final synchronized void releaseCache() {
      for(PartSet partSet = (PartSet)this.sampleCache.first(); partSet != null; partSet = (PartSet)this.sampleCache.next()) {
         partSet.unlink();
      }
   }

   /**
    * Note-off for one key; the table entry is always cleared. Without flag 2 the voice enters
    * release at phase 0. With flag 2 it is released only if another held voice remains on the
    * channel; otherwise it stays held, for a later note-on to retarget or for releaseSustained.
    */
   public final void releaseVoice(int channel, int note) {
      Voice[] row = this.voices[channel];
      Voice voice = row[note];
      if(voice != null) {
         row[note] = null;
         if((this.channelFlags[channel] & 2) != 0) {
            AudioMixer mixer = this.voicePool;

            for(Voice other = (Voice)mixer.voices.popLast(); other != null; other = (Voice)mixer.voices.nextNode()) {
               if(other.channel == voice.channel && other.pitchEnvPhase < 0 && other != voice) {
                  voice.pitchEnvPhase = 0;
                  return;
               }
            }

            return;
         }

         voice.pitchEnvPhase = 0;
      }
   }

   /**
    * Sets the playback position from the channel's vibrato value (controllers 16/48) as a 14-bit
    * fraction of the sample, in 1/256-sample units. Unlooped, position = vibrato*length>>6: 8192
    * with 1000 samples gives 128000, sample 500. Looped, the fraction spans the sample plus its
    * loop again, and a position past the end is mirrored back with the step made negative.
    */
   public final void updateVoiceGain(Voice voice, boolean looped) {
      SoundResampler sample = voice.resampler;
      int length = sample.samples.length;
      int position;
      if(looped && sample.looping) {
         int span = length + length - sample.loopStart;
         position = (int)((long)this.vibrato[voice.channel] * span >> 6);
         int limit = length << 8;
         if(position >= limit) {
            // past the end: mirror the position and play backwards
            position = limit + limit - 1 - position;
            SampleVoice sampleVoice = voice.sampleVoice;
            synchronized(sampleVoice) {
               int step = sampleVoice.step;
               // (step>>31 ^ step) + (step>>>31) is |step|, so the step ends up negative whatever
               // its sign was.
               sampleVoice.step = -((step >> 31 ^ step) + (step >>> 31));
            }
         }
      } else {
         position = (int)((long)this.vibrato[voice.channel] * length >> 6);
      }

      SampleVoice sampleVoice = voice.sampleVoice;
      synchronized(sampleVoice) {
         int max = sampleVoice.owner.samples.length << 8;
         // Clamped to the range -1 through the end of the owner's samples.
         if(position < -1) {
            position = -1;
         }

         sampleVoice.position = position <= max ? position : max;
      }
   }

   /**
    * Combines channel volume and expression, squared, with velocity and master volume, then
    * applies decay and the volume and release envelopes. With the defaults 12800 and 16383, level
    * = 25598 and the squared term (level*level+16384)>>15 = 19997 before velocity.
    */
   public final int computeVolume(Voice voice) {
      InstrumentParams instrument = voice.instrument;
      int channel = voice.channel;
      int level = this.channelVolume[channel] * this.channelExpression[channel] + 4096 >> 13;
      int gain = ((level * level + 16384 >> 15) * voice.velocity + 16384 >> 15) * this.volume + 128 >> 8;
      int decay = instrument.maxWidth;
      if(decay > 0) {
         // Halves the gain every time decayPhase*maxWidth grows by 51200 (1.953125E-5 is 1/51200).
         gain = (int)(Math.pow(0.5D, voice.decayPhase * 1.953125E-5D * decay) * gain + 0.5D);
      }

      // Envelopes are byte pairs (time, value). time<<8 is the phase of the point and value 64
      // leaves the gain unchanged. Between points the value is interpolated linearly; past the
      // last pair the last value holds.
      byte[] volumeEnvelope = (byte[])instrument.metrics;
      if(volumeEnvelope != null) {
         int phase = voice.volumeEnvPhase;
         int index = voice.volumeEnvIndex;
         int value = volumeEnvelope[index + 1];
         if(index < volumeEnvelope.length - 2) {
            int start = (volumeEnvelope[index] & 0xff) << 8;
            int end = (volumeEnvelope[index + 2] & 0xff) << 8;
            index += 3;
            value += (phase - start) * (volumeEnvelope[index] - value) / (end - start);
         }

         gain = gain * value + 32 >> 6;
      }

      // The release envelope counts only after release has started and its phase has moved past 0.
      int releasePhase = voice.pitchEnvPhase;
      if(releasePhase > 0) {
         byte[] releaseEnvelope = (byte[])instrument.glyphs;
         if(releaseEnvelope != null) {
            int index = voice.pitchEnvIndex;
            int value = releaseEnvelope[index + 1];
            if(index < releaseEnvelope.length - 2) {
               int start = (releaseEnvelope[index] & 0xff) << 8;
               int end = (releaseEnvelope[index + 2] & 0xff) << 8;
               index += 3;
               value += (releaseEnvelope[index] - value) * (releasePhase - start) / (end - start);
            }

            gain = value * gain + 32 >> 6;
         }
      }

      return gain;
   }

   /**
    * Restores controller defaults for one channel, or for all 16 when the channel is negative:
    * volume MSB 100, centred pan, bend, portamento and tuning, full expression, bend range MSB 2
    * and no parameter selected.
    */
   public final void resetChannel(int channel) {
      if(channel >= 0) {
         this.channelVolume[channel] = 12800;
         this.channelPan[channel] = 8192;
         this.channelExpression[channel] = 16383;
         this.pitchBend[channel] = 8192;
         this.modulation[channel] = 0;
         this.portamento[channel] = 8192;
         // Both calls read flags 2 and 4, so they must run before channelFlags is cleared, letting
         // go of voices kept held or delayed by those flags.
         this.releaseSustained(channel);
         this.resetVoiceDelay(channel);
         this.channelFlags[channel] = 0;
         this.rpn[channel] = 32767;
         this.pitchBendRange[channel] = 256;
         this.vibrato[channel] = 0;
         this.setTuning(channel, 8192);
      } else {
         for(int index = 0; index < 16; ++index) {
            this.resetChannel(index);
         }
      }
   }

   /**
    * Stops all voices, resets controllers and restores each default program. bankSelect keeps only
    * the default's bits above bit 6, so on channel 9 a program change to 0 yields program 128
    * again.
    */
   public final void resetAll() {
      this.killVoices(-1);
      this.resetChannel(-1);

      int channel;
      for(channel = 0; channel < 16; ++channel) {
         this.program[channel] = this.defaultPrograms[channel];
      }

      for(channel = 0; channel < 16; ++channel) {
         this.bankSelect[channel] = this.defaultPrograms[channel] & -128;
      }
   }

   /**
    * Acts only while flag 4 is on, zeroing delay on every voice of the channel; the controller
    * handler calls it before clearing that flag.
    */
   public final void resetVoiceDelay(int channel) {
      if((this.channelFlags[channel] & 4) != 0) {
         AudioMixer mixer = this.voicePool;

         for(Voice voice = (Voice)mixer.voices.popLast(); voice != null; voice = (Voice)mixer.voices.nextNode()) {
            if(voice.channel == channel) {
               voice.delay = 0;
            }
         }
      }
   }

   /**
    * Left of centre (pan < 8192) the voice's own pan byte scales the channel pan: channel 4096 and
    * voice 64 give (4096*64+32)>>6 = 4096. From the centre rightwards the value comes from
    * Interp.lerp.
    */
   public final int computePan(Voice voice) {
      int channel = voice.channel;
      int pan = this.channelPan[channel];
      return pan < 8192 ? pan * voice.pan + 32 >> 6 : 16384 - (Interp.lerp(16384, pan, 128 - voice.pan, 32) >> 6);
   }

   /**
    * Runs every event due at currentTick across all tracks. The inner loop drains one track while
    * its nextTick equals the tick, reading each following delta. nextTrack then picks another
    * track, and the outer loop repeats only while that one is due at the same tick. Track, tick
    * and timeline position are stored at the end for render and advance to split on.
    */
   public final void processEvents() {
      int track = this.trackIndex;
      int tick = this.currentTick;
      long eventSample = this.nextEventSample;

      while(tick == this.currentTick) {
         Sequencer sequencer;
         tracks:
         while(true) {
            sequencer = this.sequencer;
            if(tick != sequencer.nextTick[track]) {
               break;
            }

            Reader reader = sequencer.reader;
            int position = sequencer.trackPos[track];
            reader.position = position;
            // A status byte has its high bit set (negative as a Java byte). Otherwise the track
            // reuses its last status and the position stays on the data byte.
            byte statusByte = reader.data[position];
            int status;
            if(statusByte < 0) {
               status = statusByte & 0xff;
               sequencer.runningStatus[track] = status;
               ++position;
               reader.position = position;
            } else {
               status = sequencer.runningStatus[track];
            }

            int event;
            // 240 and 247 carry a length and then data, which is skipped unless a 247 block starts
            // with one of the listed status values.
            if(status != 240 && status != 247) {
               event = sequencer.processEvent(track, status);
            } else {
               int length = reader.readVarInt();
               if(status == 247 && length > 0) {
                  byte[] data = reader.data;
                  int offset = reader.position;
                  int embedded = data[offset] & 0xff;
                  // a system real-time or common status inside an escape is handled as an event
                  if(embedded >= 241 && embedded <= 243 || embedded == 246 || embedded == 248 || embedded >= 250 && embedded <= 252 || embedded == 254) {
                     ++offset;
                     reader.position = offset;
                     sequencer.runningStatus[track] = embedded;
                     event = sequencer.processEvent(track, embedded);
                  } else {
                     reader.position += length;
                     event = 0;
                  }
               } else {
                  reader.position += length;
                  event = 0;
               }
            }

            // processEvent returns 1 at end of track. Channel events come back packed as status |
            // data1<<8 | data2<<16.
            if(event == 1) {
               // end of track; stop everything once no track is left
               sequencer.reader.position = -1;
               int[] trackPos = sequencer.trackPos;
               trackPos[track] = -1;
               int count = trackPos.length;

               // Any track at position 0 or beyond keeps playback going. Only when every track is
               // done are the arrays dropped, which also stops render's loop.
               for(int other = 0; other < count; ++other) {
                  if(sequencer.trackPos[other] >= 0) {
                     break tracks;
                  }
               }

               this.resetAll();
               sequencer.reader.data = null;
               sequencer.trackData = null;
               sequencer.trackPos = null;
               sequencer.nextTick = null;
               sequencer.runningStatus = null;
               return;
            }

            handled: {
               // Acted on: 128 note-off, 144 note-on, 176 controller, 192 program, 224 bend and a
               // low byte of 255 for a full reset. 160 and 208 are ignored.
               if((event & 0x80) != 0) {
                  int type = event & 0xf0;
                  if(type == 128) {
                     this.releaseVoice(event & 0xf, event >> 8 & 0x7f);
                  } else {
                     AudioMixer mixer = this.voicePool;
                     Voice[][] voices = this.voices;
                     int[] vibrato = this.vibrato;
                     int[] channelFlags = this.channelFlags;
                     if(type == 144) {
                        int channel = event & 0xf;
                        int note = event >> 8 & 0x7f;
                        int velocity = event >> 16 & 0x7f;
                        // Velocity 0 is treated as note-off.
                        if(velocity > 0) {
                           // Retriggering a key first releases the voice it already has.
                           this.releaseVoice(channel, note);
                           if((channelFlags[channel] & 2) != 0) {
                              // retarget a held voice to the new note instead of starting one
                              NodeList2 list = mixer.voices;
                              LinkedNode sentinel = list.sentinel;
                              LinkedNode first = sentinel.prev;
                              if(first == sentinel) {
                                 list.cursor = null;
                                 first = null;
                              } else {
                                 list.cursor = first.prev;
                              }

                              LinkedNode next;
                              for(Voice held = (Voice)first; held != null; held = (Voice)next) {
                                 if(held.channel == channel && held.pitchEnvPhase < 0) {
                                    Voice[] row = voices[channel];
                                    int oldNote = held.note;
                                    row[oldNote] = null;
                                    voices[channel][note] = held;
                                    // Keeps pitch continuous. From note 60 to 64 with no glide,
                                    // newOffset = oldOffset+1024 and glideStart = -1024 at factor
                                    // 4096, so the sum still equals the old pitch. renderVoice
                                    // then shrinks glideFactor toward 0, sliding the pitch up four
                                    // semitones.
                                    int glide = held.glideStart * held.glideFactor >> 12;
                                    int oldOffset = held.pitchOffset;
                                    int newOffset = oldOffset + (note - oldNote << 8);
                                    held.pitchOffset = newOffset;
                                    held.glideStart = glide + oldOffset - newOffset;
                                    held.glideFactor = 4096;
                                    held.note = note;
                                    break handled;
                                 }

                                 NodeList2 voiceList = mixer.voices;
                                 next = voiceList.cursor;
                                 if(next == voiceList.sentinel) {
                                    voiceList.cursor = null;
                                    next = null;
                                 } else {
                                    voiceList.cursor = next.prev;
                                 }
                              }
                           }

                           // Looked up by the channel's full program number. If the set, the
                           // note's part or the decoded samples are missing, no voice starts.
                           long programKey = this.program[channel];
                           PartSet partSet = (PartSet)this.sampleCache.get(programKey);
                           if(partSet != null) {
                              AudioResetter part = partSet.parts[note];
                              if(part != null) {
                                 app.sound.Listener loader = part.loader;
                                 SoundResampler sample;
                                 if(loader != null) {
                                    ((ReentrantLock)loader.lock).lock();

                                    try {
                                       sample = part.decodeSamples();
                                    } finally {
                                       ((ReentrantLock)loader.lock).unlock();
                                    }
                                 } else {
                                    sample = null;
                                 }

                                 if(sample != null) {
                                    Voice voice = new Voice();
                                    voice.channel = channel;
                                    voice.partSet = partSet;
                                    voice.resampler = sample;
                                    voice.instrument = partSet.subParts[note];
                                    voice.exclusiveGroup = partSet.extras[note];
                                    voice.note = note;
                                    // Velocity is squared, scaled by the part's per-note factor
                                    // and the set-wide count, and rounded with +1024 >> 11.
                                    voice.velocity = velocity * velocity * partSet.types[note] * partSet.count + 1024 >> 11;
                                    voice.pan = partSet.sizes[note] & 0xff;
                                    short[] offsets = partSet.offsets;
                                    // Note minus the sample root, in 1/256 semitones. The offsets
                                    // entry holds the root in its low 15 bits, and its sign bit
                                    // marks a looping sample.
                                    voice.pitchOffset = (note << 8) - (offsets[note] & 0x7fff);
                                    voice.decayPhase = 0;
                                    voice.volumeEnvPhase = 0;
                                    voice.volumeEnvIndex = 0;
                                    // -1 marks the key as held; release sets it to 0.
                                    voice.pitchEnvPhase = -1;
                                    voice.pitchEnvIndex = 0;
                                    // When vibrato is nonzero the voice starts at volume 0 and is
                                    // positioned by updateVoiceGain; renderVoice later ramps the
                                    // volume in.
                                    if(vibrato[channel] == 0) {
                                       voice.sampleVoice = SampleVoice.create(sample, this.computePitchStep(voice), this.computeVolume(voice), this.computePan(voice));
                                    } else {
                                       voice.sampleVoice = SampleVoice.create(sample, this.computePitchStep(voice), 0, this.computePan(voice));
                                       this.updateVoiceGain(voice, offsets[note] < 0);
                                    }

                                    if(offsets[note] < 0) {
                                       voice.sampleVoice.setLoopCount(-1);
                                    }

                                    int group = voice.exclusiveGroup;
                                    // Starting a note in an exclusive group releases the group's
                                    // previous voice if that voice is still held.
                                    if(group >= 0) {
                                       Voice[][] exclusive = this.exclusiveVoices;
                                       Voice previous = exclusive[channel][group];
                                       if(previous != null && previous.pitchEnvPhase < 0) {
                                          voices[channel][previous.note] = null;
                                          previous.pitchEnvPhase = 0;
                                       }

                                       exclusive[channel][group] = voice;
                                    }

                                    mixer.voices.addLast(voice);
                                    voices[channel][note] = voice;
                                 }
                              }
                           }
                        } else {
                           this.releaseVoice(channel, note);
                        }
                     } else if(type != 160) {
                        int[] bankSelect = this.bankSelect;
                        if(type == 176) {
                           int channel = event & 0xf;
                           int controller = event >> 8 & 0x7f;
                           int value = event >> 16 & 0x7f;
                           if(controller == 0) {
                              // Bank MSB goes to bits 14-20 and LSB to bits 7-13; the masks
                              // -2080769 and -16257 clear exactly those bits. The bank is then
                              // added to the 7-bit program at program change.
                              bankSelect[channel] = (value << 14) + (bankSelect[channel] & -2080769);
                           }

                           if(controller == 32) {
                              bankSelect[channel] = (value << 7) + (bankSelect[channel] & -16257);
                           }

                           // The other 14-bit controllers follow the same pattern: controller n
                           // writes bits 7-13 and controller n+32 writes bits 0-6.
                           if(controller == 1) {
                              this.modulation[channel] = (value << 7) + (this.modulation[channel] & -16257);
                           }

                           if(controller == 33) {
                              this.modulation[channel] = (this.modulation[channel] & -128) + value;
                           }

                           if(controller == 5) {
                              this.portamento[channel] = (value << 7) + (this.portamento[channel] & -16257);
                           }

                           if(controller == 37) {
                              this.portamento[channel] = (this.portamento[channel] & -128) + value;
                           }

                           if(controller == 7) {
                              this.channelVolume[channel] = (value << 7) + (this.channelVolume[channel] & -16257);
                           }

                           if(controller == 39) {
                              this.channelVolume[channel] = (this.channelVolume[channel] & -128) + value;
                           }

                           if(controller == 10) {
                              this.channelPan[channel] = (value << 7) + (this.channelPan[channel] & -16257);
                           }

                           if(controller == 42) {
                              this.channelPan[channel] = (this.channelPan[channel] & -128) + value;
                           }

                           if(controller == 11) {
                              this.channelExpression[channel] = (value << 7) + (this.channelExpression[channel] & -16257);
                           }

                           if(controller == 43) {
                              this.channelExpression[channel] = (this.channelExpression[channel] & -128) + value;
                           }

                           if(controller == 64) {
                              if(value >= 64) {
                                 channelFlags[channel] |= 1;
                              } else {
                                 channelFlags[channel] &= -2;
                              }
                           }

                           if(controller == 65) {
                              if(value >= 64) {
                                 channelFlags[channel] |= 2;
                              } else {
                                 this.releaseSustained(channel);
                                 channelFlags[channel] &= -3;
                              }
                           }

                           // Example: from the default 32767, controller 101 with 0 gives 16511,
                           // then 100 with 0 gives (16511&16256)+16384 = 16384. That selects RPN 0
                           // and enables data entry (6/38) into pitchBendRange.
                           if(controller == 99) {
                              this.rpn[channel] = (value << 7) + (this.rpn[channel] & 127);
                           }

                           if(controller == 98) {
                              this.rpn[channel] = (this.rpn[channel] & 16256) + value;
                           }

                           if(controller == 101) {
                              this.rpn[channel] = (value << 7) + (this.rpn[channel] & 127) + 16384;
                           }

                           if(controller == 100) {
                              this.rpn[channel] = (this.rpn[channel] & 16256) + value + 16384;
                           }

                           // 120 stops sound immediately, 121 resets the channel's controllers and
                           // 123 releases the channel's held notes.
                           if(controller == 120) {
                              this.killVoices(channel);
                           }

                           if(controller == 121) {
                              this.resetChannel(channel);
                           }

                           if(controller == 123) {
                              for(Voice voice = (Voice)mixer.voices.popLast(); voice != null; voice = (Voice)mixer.voices.nextNode()) {
                                 if((channel < 0 || voice.channel == channel) && voice.pitchEnvPhase < 0) {
                                    voices[voice.channel][voice.note] = null;
                                    voice.pitchEnvPhase = 0;
                                 }
                              }
                           }

                           // data entry applies only while RPN 0 is selected
                           if(controller == 6 && this.rpn[channel] == 16384) {
                              this.pitchBendRange[channel] = (value << 7) + (this.pitchBendRange[channel] & -16257);
                           }

                           if(controller == 38 && this.rpn[channel] == 16384) {
                              this.pitchBendRange[channel] = (this.pitchBendRange[channel] & -128) + value;
                           }

                           if(controller == 16) {
                              vibrato[channel] = (value << 7) + (vibrato[channel] & -16257);
                           }

                           if(controller == 48) {
                              vibrato[channel] = (vibrato[channel] & -128) + value;
                           }

                           if(controller == 81) {
                              if(value >= 64) {
                                 channelFlags[channel] |= 4;
                              } else {
                                 this.resetVoiceDelay(channel);
                                 channelFlags[channel] &= -5;
                              }
                           }

                           int[] tuning = this.tuning;
                           if(controller == 17) {
                              this.setTuning(channel, (value << 7) + (tuning[channel] & -16257));
                           }

                           if(controller == 49) {
                              this.setTuning(channel, value + (tuning[channel] & -128));
                           }
                        } else if(type == 192) {
                           int channel = event & 0xf;
                           // Program plus bank bits. Switching program forgets the exclusive-group
                           // owners, so notes of the new program never release voices of the old
                           // one.
                           int programNumber = (event >> 8 & 0x7f) + bankSelect[channel];
                           int[] program = this.program;
                           if(programNumber != program[channel]) {
                              program[channel] = programNumber;

                              for(int group = 0; group < 128; ++group) {
                                 this.exclusiveVoices[channel][group] = null;
                              }
                           }
                        } else if(type != 208) {
                           if(type == 224) {
                              // Bend is LSB + MSB<<7. The MSB sits at bit 16, so >>9 with mask
                              // 0x3f80 moves it to bits 7-13.
                              this.pitchBend[event & 0xf] = (event >> 8 & 0x7f) + (event >> 9 & 0x3f80);
                           } else if((event & 0xff) == 255) {
                              this.resetAll();
                           }
                        }
                     }
                  }
               }
            }

            // Every event is followed by the delta to the track's next event. nextTick accumulates
            // it and trackPos records where to resume.
            int delta = sequencer.reader.readVarInt();
            sequencer.nextTick[track] += delta;
            sequencer.trackPos[track] = sequencer.reader.position;
         }

         track = sequencer.nextTrack();
         tick = sequencer.nextTick[track];
         long tickOffset = sequencer.tickOffset;
         // Converts the tick into timeline units for render and advance to compare against.
         eventSample = (long)tick * sequencer.samplesPerTick + tickOffset;
      }

      this.trackIndex = track;
      this.currentTick = tick;
      this.nextEventSample = eventSample;
   }

   /**
    * True when the voice has no SampleVoice. Such a voice leaves the list and its exclusive slot
    * only once released, so a held voice whose sound ended stays listed until note-off.
    */
   public final boolean releaseIfFinished(Voice voice) {
      if(voice.sampleVoice == null) {
         if(voice.pitchEnvPhase >= 0) {
            voice.unlink();
            int group = voice.exclusiveGroup;
            if(group > 0) {
               Voice[] row = this.exclusiveVoices[voice.channel];
               if(voice == row[group]) {
                  row[group] = null;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Per-block update of one voice; buffer null means advance only. Returns true when the voice is
    * done: either a released voice whose sample ran out, or a finished envelope, in which case
    * this block is rendered with a 10 ms fade first. Otherwise it refreshes step, glide and
    * envelopes and ramps volume and pan.
    */
   public final boolean renderVoice(Voice voice, int[] buffer, int offset, int length) {
      voice.remaining = TimedBuffer.rate / 100;
      if(voice.pitchEnvPhase >= 0) {
         SampleVoice sampleVoice = voice.sampleVoice;
         int position;
         if(sampleVoice == null || (position = sampleVoice.position) < 0 || position >= sampleVoice.owner.samples.length << 8) {
            voice.partSet = null;
            voice.resampler = null;
            voice.instrument = null;
            voice.sampleVoice = null;
            voice.unlink();
            int group = voice.exclusiveGroup;
            if(group > 0) {
               Voice[] row = this.exclusiveVoices[voice.channel];
               if(voice == row[group]) {
                  row[group] = null;
               }
            }

            return true;
         }
      }

      int glideFactor = voice.glideFactor;
      if(glideFactor > 0) {
         // Glide shrinks by 16*2^(portamento/2032) per call. At the default portamento 8192 that
         // is about 262, so a glide of 4096 ends in about 16 calls.
         int remaining = glideFactor - (int)(Math.pow(2.0D, this.portamento[voice.channel] * 0.0004921259842519685) * 16.0D + 0.5D);
         voice.glideFactor = remaining < 0 ? 0 : remaining;
      }

      SampleVoice sampleVoice = voice.sampleVoice;
      int step = this.computePitchStep(voice);
      synchronized(sampleVoice) {
         // Keeps the step's sign, so backward playback set by updateVoiceGain survives the
         // refresh.
         if(sampleVoice.step < 0) {
            sampleVoice.step = -step;
         } else {
            sampleVoice.step = step;
         }
      }

      InstrumentParams instrument = voice.instrument;
      ++voice.vibratoAge;
      voice.vibratoPhase += instrument.wordBreak;
      // Key distance from note 60 (plus glide), scaled so that note 72 gives 1/64. With a scale of
      // 64 the phase then advances by 2^1*128 = 256 per call instead of 128.
      double pitch = ((voice.note - 60 << 8) + (voice.glideStart * voice.glideFactor >> 12)) * 5.086263020833333E-6D;
      if(instrument.maxWidth > 0) {
         int decayScale = instrument.verticalAlign;
         if(decayScale > 0) {
            voice.decayPhase += (int)(Math.pow(2.0D, decayScale * pitch) * 128.0D + 0.5D);
         } else {
            voice.decayPhase += 128;
         }
      }

      boolean finished;
      volume: {
         if((byte[])instrument.metrics != null) {
            int volumeScale = instrument.maxLines;
            if(volumeScale > 0) {
               voice.volumeEnvPhase += (int)(Math.pow(2.0D, volumeScale * pitch) * 128.0D + 0.5D);
            } else {
               voice.volumeEnvPhase += 128;
            }

            while(true) {
               int index = voice.volumeEnvIndex;
               byte[] envelope = (byte[])instrument.metrics;
               if(index < envelope.length - 2) {
                  int phase = voice.volumeEnvPhase;
                  int next = index + 2;
                  if(phase > (envelope[next] & 0xff) << 8) {
                     voice.volumeEnvIndex = next;
                     continue;
                  }
               }

               // the volume envelope ended at zero
               if(envelope.length - 2 == index && envelope[index + 1] == 0) {
                  finished = true;
                  break volume;
               }
               break;
            }
         }

         finished = false;
      }

      int releasePhase = voice.pitchEnvPhase;
      if(releasePhase >= 0 && (byte[])instrument.glyphs != null) {
         int channel = voice.channel;
         // The release envelope stays frozen while flag 1 is set, and also for the voice that
         // currently owns its exclusive group.
         if((this.channelFlags[channel] & 1) == 0) {
            int group = voice.exclusiveGroup;
            if(group < 0 || voice != this.exclusiveVoices[channel][group]) {
               int releaseScale = instrument.alignment;
               if(releaseScale > 0) {
                  voice.pitchEnvPhase = releasePhase + (int)(Math.pow(2.0D, releaseScale * pitch) * 128.0D + 0.5D);
               } else {
                  releasePhase += 128;
                  voice.pitchEnvPhase = releasePhase;
               }

               while(true) {
                  int index = voice.pitchEnvIndex;
                  byte[] envelope = (byte[])instrument.glyphs;
                  if(index < envelope.length - 2) {
                     int phase = voice.pitchEnvPhase;
                     int next = index + 2;
                     if(phase > (envelope[next] & 0xff) << 8) {
                        voice.pitchEnvIndex = next;
                        continue;
                     }
                  }

                  // Reaching the last release point ends the voice whatever that point's value is.
                  if(envelope.length - 2 == index) {
                     finished = true;
                  }
                  break;
               }
            }
         }
      }

      // A finishing voice still renders or advances this block while its fade runs, then passes
      // its SampleVoice to the sink if samples remain.
      if(finished) {
         voice.sampleVoice.fadeOut(voice.remaining);
         if(buffer != null) {
            voice.sampleVoice.render(offset, length, buffer);
         } else {
            voice.sampleVoice.advance(length);
         }

         SampleVoice current = voice.sampleVoice;
         if(current.remaining != 0) {
            this.voicePool.sink.add(current);
         }

         voice.partSet = null;
         voice.resampler = null;
         voice.instrument = null;
         voice.sampleVoice = null;
         // Only a released voice leaves the list here. A held one stays listed without a
         // SampleVoice until it is released.
         if(voice.pitchEnvPhase >= 0) {
            voice.unlink();
            int group = voice.exclusiveGroup;
            if(group > 0) {
               Voice[] row = this.exclusiveVoices[voice.channel];
               if(voice == row[group]) {
                  row[group] = null;
               }
            }
         }

         return true;
      } else {
         // A live voice gets its new volume and pan ramped in over the remaining samples (10 ms).
         voice.sampleVoice.rampTo(voice.remaining, this.computeVolume(voice), this.computePan(voice));
         return false;
      }
   }

   /**
    * Stores the raw 14-bit tuning and a ratio 2^(value*9/16384) in 21-bit fixed point, so value 0
    * gives 2097152, a ratio of 1.0.
    */
   public final void setTuning(int channel, int value) {
      this.tuning[channel] = value;
      int ratio = (int)(Math.pow(2.0D, value * 0.00054931640625D) * 2097152.0D + 0.5D);
      this.tuningRatio[channel] = ratio;
   }

   /**
    * Replaces the sequence. close resets everything and load fills the track arrays. Then each
    * track's first delta is read, so nextTick holds the tick of its first event and trackPos
    * points at that event. The earliest track sets currentTick and nextEventSample, and
    * renderedSamples restarts at 0.
    */
   public final synchronized void setSequence(MidiConverter converter) {
      this.close();
      this.sequencer.load(converter.data);
      this.renderedSamples = 0L;
      int trackCount = this.sequencer.trackPos.length;

      for(int track = 0; track < trackCount; ++track) {
         Sequencer sequencer = this.sequencer;
         Reader reader = sequencer.reader;
         reader.position = sequencer.trackPos[track];
         int delta = reader.readVarInt();
         sequencer.nextTick[track] += delta;
         Sequencer current = this.sequencer;
         current.trackPos[track] = current.reader.position;
      }

      int track = this.trackIndex = this.sequencer.nextTrack();
      Sequencer sequencer = this.sequencer;
      int tick = this.currentTick = sequencer.nextTick[track];
      long tickOffset = sequencer.tickOffset;
      this.nextEventSample = (long)tick * sequencer.samplesPerTick + tickOffset;
   }
}
