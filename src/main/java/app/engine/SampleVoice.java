/*
 * Mixes one 8-bit sample into an int output buffer as a playing voice, with fixed-point
 * resampling, forward or backward playback, endless, counted or ping-pong looping, and linear
 * ramps of volume and stereo pan. The factories copy loop settings from a SoundResampler and snap
 * the volumes to their targets. render then mixes through renderForward and renderBackward, which
 * stop at a loop boundary or at the end of the range so render can wrap or reflect the position
 * and go on; advance moves the same state without mixing. Ramps are set by rampTo or fadeOut and
 * stepped inside the render helpers, which call updateRamp whenever a ramp leg runs out. Once
 * playback runs off either end of the sample, the ramp is finished and the voice unlinks itself.
 */
package app.engine;

import client.cache.Interp;

/**
 * A leaf QueueNode: getChild and getSibling return null, and getCost reports 1 only while the
 * voice has volume or a ramp in progress.
 */
public final class SampleVoice extends QueueNode {

   /**
    * Scales volume by the square root of (16384 - pan) / 8192, so pan 8192 leaves volume
    * unchanged, pan 16384 gives 0, and pan 0 gives about 1.414 times volume; for volume 100 and
    * pan 0 that is (int)(141.42 + 0.5) = 141. A negative pan returns volume untouched.
    */
   public static int panLeft(int volume, int pan)
   {
      return pan >= 0 ? (int) (Math.sqrt(0.0001220703125 * (16384 - pan)) * volume + 0.5) : volume;
   }

   /**
    * Mirror of panLeft using sqrt(pan / 8192), so the squares of the two results always add up to
    * twice volume squared: pan 4096 gives about 0.71 times volume here and 1.22 times on the left.
    * A negative pan returns -volume, the negation of panLeft's result.
    */
   public static int panRight(int volume, int pan)
   {
      return pan >= 0 ? (int) (Math.sqrt(0.0001220703125 * pan) * volume + 0.5) : -volume;
   }

   /**
    * Returns null when the sample has no data, so callers must check. Otherwise it copies the loop
    * bounds and looping flag from the sample, starts at the first sample and snaps gain and both
    * channel volumes to the given frequency and amplitude with no ramp.
    */
   public static SampleVoice create(SoundResampler sample, int step, int frequency, int amplitude)
   {
      if (sample.samples == null || sample.samples.length == 0)
         return null;
      SampleVoice voice = new SampleVoice();
      voice.owner = sample;
      voice.loopStart = sample.loopStart;
      voice.loopEnd = sample.loopEnd;
      voice.looping = sample.looping;
      voice.step = step;
      voice.frequency = frequency;
      voice.amplitude = amplitude;
      voice.position = 0;
      voice.updateVolumes();
      return voice;
   }

   /**
    * The two factors of 100 cancel, and the long keeps outputLength * 256 from overflowing, so
    * step is outputLength / rate in 8-bit fixed point; outputLength equal to the rate gives 256,
    * one source sample per output frame. The volume is shifted left by 6 into frequency, and
    * amplitude 8192 pans to the centre, where both channels equal that value.
    */
   public static SampleVoice createFromSample(SoundResampler sample, int volume)
   {
      if (sample.samples == null || sample.samples.length == 0)
         return null;
      int step = (int) (sample.outputLength * 256L * 100 / (TimedBuffer.rate * 100));
      SampleVoice voice = new SampleVoice();
      voice.owner = sample;
      voice.loopStart = sample.loopStart;
      voice.loopEnd = sample.loopEnd;
      voice.looping = sample.looping;
      voice.step = step;
      voice.frequency = volume << 6;
      voice.amplitude = 8192;
      voice.position = 0;
      voice.updateVolumes();
      return voice;
   }

   /**
    * Adds length frames, starting at frame offset, into buffer. A voice with zero volume and no
    * ramp only advances its position. Otherwise the helpers are called in turn with loop handling
    * between them: each returns the frame it reached and, when it stops early, leaves position at
    * or past the boundary, which is how this method tells a boundary hit from a filled range.
    */
   @Override
   public final synchronized void render(int offset, int length, int[] buffer)
   {
      if (frequency == 0 && remaining == 0) {
         advance(length);
         return;
      }
      SoundResampler sample = owner;
      // positions are 24.8 fixed point
      int samplePos = loopStart << 8;
      int loopPos = loopEnd << 8;
      byte[] samples = sample.samples;
      int sampleLen = samples.length << 8;
      // A loop of zero or negative length can't be wrapped, so the voice falls back to playing
      // straight through.
      int loopSize = loopPos - samplePos;
      if (loopSize <= 0)
         loopCount = 0;
      // endSample is an output frame index, the exclusive end of the range to fill.
      int endSample = offset + length;
      // An out-of-range position is clamped inward only if step points back into the sample; a
      // voice already outside and heading away is finished and unlinked.
      if (position < 0) {
         if (step <= 0) {
            cancelRamp();
            unlink();
            return;
         }
         position = 0;
      }
      if (position >= sampleLen) {
         if (step >= 0) {
            cancelRamp();
            unlink();
            return;
         }
         position = sampleLen - 1;
      }
      // loopCount below zero loops without end, zero plays straight through, and a positive value
      // counts the wraps or reflections still allowed.
      if (loopCount < 0) {
         // endless loop
         if (looping) {
            // With looping set, the loop is ping-pong: at each boundary the overshoot is mirrored
            // and step negated. A voice moving backwards first plays down to the loop start before
            // the forward and backward cycle.
            if (step < 0) {
               offset = renderBackward(offset, samplePos, endSample, samples[loopStart], buffer);
               if (position >= samplePos)
                  return;
               // Mirrors the overshoot back inside: with samplePos 2560 and position 2550, the new
               // position is 2560 + 2559 - 2550 = 2569, and step turns positive.
               position = (samplePos + samplePos - 1) - position;
               step = -step;
            }
            for (;;) {
               // Forward passes stop at loopPos and get samples[loopEnd - 1] as the value past the
               // boundary, since after reflection the last loop sample is played again.
               offset = renderForward(offset, loopPos, endSample, sample.samples[loopEnd - 1], buffer);
               if (position < loopPos)
                  return;
               position = (loopPos + loopPos - 1) - position;
               step = -step;
               offset = renderBackward(offset, samplePos, endSample, sample.samples[loopStart], buffer);
               if (position >= samplePos)
                  return;
               position = (samplePos + samplePos - 1) - position;
               step = -step;
            }
         }
         // Without ping-pong, a backward voice wraps from below the loop start to the top of the
         // loop, keeping the overshoot modulo the loop length: samplePos 2560, loopPos 25600 and
         // position 2550 give 25599 - 23049 % 23040 = 25590.
         if (step < 0) {
            for (;;) {
               offset = renderBackward(offset, samplePos, endSample, sample.samples[loopEnd - 1], buffer);
               if (position >= samplePos)
                  return;
               int lastPos = loopPos - 1;
               position = lastPos - (lastPos - position) % loopSize;
            }
         }
         // Forward wrap: samples[loopStart] stands for the sample after the loop end, and the
         // overshoot carries over to the loop start, e.g. loopStart 10, loopEnd 100 and position
         // 25610 give (25610 - 2560) % 23040 + 2560 = 2570.
         for (;;) {
            offset = renderForward(offset, loopPos, endSample, sample.samples[loopStart], buffer);
            if (position < loopPos)
               return;
            position = (position - samplePos) % loopSize + samplePos;
         }
      }
      // A counted loop leaves label1 when loopCount reaches zero, with position back inside the
      // sample for the straight play-out below.
      label1:
      {
         if (loopCount > 0) {
            if (looping) {
               if (step < 0) {
                  offset = renderBackward(offset, samplePos, endSample, samples[loopStart], buffer);
                  if (position >= samplePos)
                     return;
                  position = (samplePos + samplePos - 1) - position;
                  step = -step;
                  // Each reflection uses up one count; the do-while spends up to two per pass, one
                  // at the loop end and one at the loop start.
                  if (--loopCount == 0)
                     break label1;
               }
               do {
                  offset = renderForward(offset, loopPos, endSample, sample.samples[loopEnd - 1], buffer);
                  if (position < loopPos)
                     return;
                  position = (loopPos + loopPos - 1) - position;
                  step = -step;
                  if (--loopCount == 0)
                     break;
                  offset = renderBackward(offset, samplePos, endSample, sample.samples[loopStart], buffer);
                  if (position >= samplePos)
                     return;
                  position = (samplePos + samplePos - 1) - position;
                  step = -step;
               } while (--loopCount != 0);
            } else if (step < 0) {
               for (;;) {
                  offset = renderBackward(offset, samplePos, endSample, sample.samples[loopEnd - 1], buffer);
                  if (position >= samplePos)
                     return;
                  // numSamples is how many whole loop lengths bring the position back into the
                  // loop. If the remaining count can't cover them, only loopCount lengths are
                  // added and play-out continues downward with no further wrapping.
                  int numSamples = (loopPos - 1 - position) / loopSize;
                  if (numSamples >= loopCount) {
                     position += loopSize * loopCount;
                     loopCount = 0;
                     break;
                  }
                  position += loopSize * numSamples;
                  loopCount -= numSamples;
               }
            } else {
               for (;;) {
                  offset = renderForward(offset, loopPos, endSample, sample.samples[loopStart], buffer);
                  if (position < loopPos)
                     return;
                  // Same as the backward case: whole loop lengths are subtracted, but never more
                  // than loopCount of them, after which play-out continues toward the sample end.
                  int numSamples = (position - samplePos) / loopSize;
                  if (numSamples >= loopCount) {
                     position -= loopSize * loopCount;
                     loopCount = 0;
                     break;
                  }
                  position -= loopSize * numSamples;
                  loopCount -= numSamples;
               }
            }
         }
      }
      // Play-out to the real sample ends, with 0 as the value beyond either edge, so interpolation
      // blends toward silence there; once past an end the position is pinned to -1 or sampleLen
      // and the voice unlinks.
      if (step < 0) {
         renderBackward(offset, 0, endSample, 0, buffer);
         if (position < 0) {
            position = -1;
            cancelRamp();
            unlink();
         }
      } else {
         renderForward(offset, sampleLen, endSample, 0, buffer);
         if (position >= sampleLen) {
            position = sampleLen;
            cancelRamp();
            unlink();
         }
      }
   }

   /**
    * Moves the voice n frames without mixing, with the same boundary, loop and unlink rules as
    * render, but the new position is computed in one step instead of frame by frame. A ramp in
    * progress is moved n steps first, or completed when n covers it.
    */
   @Override
   public final synchronized void advance(int n)
   {
      // When the ramp ends within these n frames, a fade-out marked by frequency 0x80000000 zeroes
      // every volume, unlinks and caps n at the frames the ramp had left; otherwise the volumes
      // snap to their targets.
      if (remaining > 0)
         if (n >= remaining) {
            if (frequency == 0x80000000) {
               frequency = 0;
               rightVolume = 0;
               leftVolume = 0;
               gain = 0;
               unlink();
               n = remaining;
            }
            remaining = 0;
            updateVolumes();
         } else {
            gain += gainStep * n;
            leftVolume += leftStep * n;
            rightVolume += rightStep * n;
            remaining -= n;
         }
      int samplePos = loopStart << 8;
      int loopPos = loopEnd << 8;
      int endPos = owner.samples.length << 8;
      int loopLen = loopPos - samplePos;
      if (loopLen <= 0)
         loopCount = 0;
      if (position < 0) {
         if (step <= 0) {
            cancelRamp();
            unlink();
            return;
         }
         position = 0;
      }
      if (position >= endPos) {
         if (step >= 0) {
            cancelRamp();
            unlink();
            return;
         }
         position = endPos - 1;
      }
      // newPos can overshoot the loop by several loop lengths when n is large; the branches below
      // resolve that by repeated reflection or by a modulo.
      int newPos = position + step * n;
      position = newPos;
      if (loopCount < 0) {
         // Reflects back and forth between the two boundaries until the position lands inside the
         // loop, negating step at each reflection.
         if (looping) {
            if (step < 0) {
               if (newPos >= samplePos)
                  return;
               position = (samplePos + samplePos - 1) - newPos;
               step = -step;
            }
            for (;;) {
               if (position < loopPos)
                  return;
               position = (loopPos + loopPos - 1) - position;
               step = -step;
               if (position >= samplePos)
                  return;
               position = (samplePos + samplePos - 1) - position;
               step = -step;
            }
         }
         // Plain endless loops wrap in one modulo step; going forward with loopStart 10, loopEnd
         // 100 and newPos 50000 gives 2560 + 47440 % 23040 = 3920.
         if (step < 0) {
            if (newPos >= samplePos)
               return;
            int lastPos = loopPos - 1;
            position = lastPos - (lastPos - newPos) % loopLen;
         } else {
            if (newPos < loopPos)
               return;
            position = samplePos + (newPos - samplePos) % loopLen;
         }
         return;
      }
      label1:
      {
         if (loopCount > 0) {
            // Counted ping-pong: the same reflections as render, each spending one count, with
            // label1 left as soon as the count reaches zero.
            if (looping) {
               if (step < 0) {
                  if (newPos >= samplePos)
                     return;
                  position = (samplePos + samplePos - 1) - newPos;
                  step = -step;
                  if (--loopCount == 0)
                     break label1;
               }
               do {
                  if (position < loopPos)
                     return;
                  position = (loopPos + loopPos - 1) - position;
                  step = -step;
                  if (--loopCount == 0)
                     break;
                  if (position >= samplePos)
                     return;
                  position = (samplePos + samplePos - 1) - position;
                  step = -step;
               } while (--loopCount != 0);
            } else if (step < 0) {
               if (newPos >= samplePos)
                  return;
               // If fewer whole loop lengths are needed than loopCount allows, those wraps are
               // spent and the voice stays in the loop; otherwise exactly loopCount lengths are
               // applied and the checks below decide whether it ran off the sample.
               int numSamples = (loopPos - 1 - newPos) / loopLen;
               if (numSamples < loopCount) {
                  position = newPos + numSamples * loopLen;
                  loopCount -= numSamples;
                  return;
               }
               position = newPos + loopCount * loopLen;
               loopCount = 0;
            } else {
               if (newPos < loopPos)
                  return;
               int numSamples = (newPos - samplePos) / loopLen;
               if (numSamples < loopCount) {
                  position = newPos - numSamples * loopLen;
                  loopCount -= numSamples;
                  return;
               }
               position = newPos - loopCount * loopLen;
               loopCount = 0;
            }
         }
      }
      // Past either real end, the position is pinned and the voice is unlinked, as at the end of
      // render.
      if (step < 0) {
         if (position < 0) {
            position = -1;
            cancelRamp();
            unlink();
         }
      } else if (position >= endPos) {
         position = endPos;
         cancelRamp();
         unlink();
      }
   }

   /**
    * Reports the pan value, with any negative value collapsed to -1.
    */
   public final synchronized int getAmplitude()
   {
      return amplitude >= 0 ? amplitude : -1;
   }

   /**
    * Priority from the current mono gain: gain * 3 >> 6 is about 3/64 of it, its absolute value is
    * scaled down by how much of the sample is behind, and the result is capped at 255. For gain
    * 1024 the base is 48; with loopCount 0 and position halfway through the sample, 48 - 24 = 24
    * is returned.
    */
   @Override
   public final int maxPriority()
   {
      int volume = gain * 3 >> 6;
      // Absolute value without a branch: for volume -10, (-1 ^ -10) is 9 and the shifted sign bit
      // adds 1, giving 10.
      int abs = (volume >> 31 ^ volume) + (volume >>> 31);
      // Only a voice that plays to its end shrinks with position, using a long so position * abs
      // can't overflow; a counted loop is reduced by the share of the sample before the loop
      // start, and an endless loop keeps its full value.
      if (loopCount == 0) {
         int diff = (int) ((long) position * abs / (owner.samples.length << 8));
         abs -= diff;
      } else if (loopCount >= 0) {
         int diff = loopStart * abs / owner.samples.length;
         abs -= diff;
      }
      if (abs > 255)
         abs = 255;
      return abs;
   }

   @Override
   public final QueueNode getChild()
   {
      return null;
   }

   /**
    * Zero only for a voice that is silent and not ramping, the same test render uses to skip
    * mixing.
    */
   @Override
   public final int getCost()
   {
      return frequency == 0 && remaining == 0 ? 0 : 1;
   }

   @Override
   public final QueueNode getSibling()
   {
      return null;
   }

   /**
    * Snaps gain to frequency and left and right to the panned values of frequency, without
    * touching remaining. It does not itself handle the fade marker 0x80000000, which cancelRamp
    * and advance clear to 0 before calling it.
    */
   public final void updateVolumes()
   {
      gain = frequency;
      leftVolume = panLeft(gain, amplitude);
      rightVolume = panRight(frequency, amplitude);
   }

   /**
    * Starts the next leg of a ramp once remaining has reached zero inside renderForward or
    * renderBackward. Each leg moves gain, left and right by -1, 0 or +1 per frame for the smallest
    * nonzero distance, so a component that arrives early stops while the others go on in later
    * legs. Returns true only when a fade-out has reached silence, after zeroing and unlinking,
    * which tells the render helpers to stop.
    */
   public final boolean updateRamp()
   {
      int newFreq;
      int newLeft;
      int newRight;
      if (frequency == 0x80000000) {
         newFreq = 0;
         newLeft = 0;
         newRight = 0;
      } else {
         newFreq = frequency;
         newLeft = panLeft(frequency, amplitude);
         newRight = panRight(frequency, amplitude);
      }
      // All targets reached: a fade finishes and unlinks, while a normal ramp snaps to its targets
      // and ends with remaining left at 0.
      if (newFreq == gain && newLeft == leftVolume && newRight == rightVolume) {
         if (frequency == 0x80000000) {
            frequency = 0;
            gain = leftVolume = rightVolume = 0;
            unlink();
            return true;
         } else {
            updateVolumes();
            return false;
         }
      }
      // ramp one unit per frame towards the target; remaining holds the shortest distance
      if (gain < newFreq) {
         gainStep = 1;
         remaining = newFreq - gain;
      } else if (gain > newFreq) {
         gainStep = -1;
         remaining = gain - newFreq;
      } else
         gainStep = 0;
      // For example gain 10 to 14 and left 10 to 12, with right already there, give gainStep 1,
      // leftStep 1, rightStep 0 and remaining 2; the next leg moves only gain, for 2 frames.
      if (leftVolume < newLeft) {
         leftStep = 1;
         if (remaining == 0 || remaining > newLeft - leftVolume)
            remaining = newLeft - leftVolume;
      } else if (leftVolume > newLeft) {
         leftStep = -1;
         if (remaining == 0 || remaining > leftVolume - newLeft)
            remaining = leftVolume - newLeft;
      } else
         leftStep = 0;
      if (rightVolume < newRight) {
         rightStep = 1;
         if (remaining == 0 || remaining > newRight - rightVolume)
            remaining = newRight - rightVolume;
      } else if (rightVolume > newRight) {
         rightStep = -1;
         if (remaining == 0 || remaining > rightVolume - newRight)
            remaining = rightVolume - newRight;
      } else
         rightStep = 0;
      return false;
   }

   /**
    * Ends any ramp at once by jumping to its targets, with a pending fade-out landing on frequency
    * 0. render and advance call it before unlinking at the sample's ends so the voice is not left
    * mid-ramp.
    */
   public final void cancelRamp()
   {
      if (remaining != 0) {
         if (frequency == 0x80000000)
            frequency = 0;
         remaining = 0;
         updateVolumes();
      }
   }

   /**
    * Mixes from output frame startPos toward endPos while position stays below the fixed-point
    * boundary loopEnd, and returns the frame where it stopped. nextInterpValue stands in for the
    * sample just past the boundary. The while loop mixes ramp legs, and the code after it mixes at
    * constant volume; stereo output is interleaved left then right in dest, and a step of exactly
    * 256 on a whole-sample position skips interpolation.
    */
   public final int renderForward(int startPos, int loopEnd, int endPos, int nextInterpValue, int[] dest)
   {
      while (remaining > 0) {
         // A pass covers no more frames than the ramp leg has left.
         int currEndPos = startPos + remaining;
         if (currEndPos > endPos)
            currEndPos = endPos;
         // the frames rendered in this pass are subtracted again below
         remaining += startPos;
         // Fast path: volume is shifted left by 2 because the interpolated path computes (sample
         // << 8) * volume >> 6, which equals sample * volume * 4.
         if (step == 256 && (position & 0xff) == 0) {
            if (Rect2.stereo) {
               byte[] samples = owner.samples;
               int intStepSamplePos = position >> 8;
               int left = leftVolume << 2;
               int right = rightVolume << 2;
               int leftInc = leftStep << 2;
               int rightInc = rightStep << 2;
               // Frames left until the integer position reaches the boundary sample, as an output
               // index; sample 90, boundary sample 100 and startPos 10 give 20.
               int maxSample = (loopEnd >> 8) + startPos - intStepSamplePos;
               if (maxSample <= currEndPos)
                  currEndPos = maxSample;
               // The stereo loop reads only left and right, so gain is updated once for the whole
               // pass rather than per frame.
               gain = Interp.lerp(currEndPos, startPos, gainStep, gain);
               int offset = startPos << 1;
               int endOffset = currEndPos << 1;
               // Unrolled by four frames (eight ints); stopping six short of endOffset keeps
               // offset + 7 in range, and the loop after it finishes the leftover frames.
               int unrolledEnd = endOffset - 6;
               while (offset < unrolledEnd) {
                  byte value = samples[intStepSamplePos];
                  dest[offset] += value * left;
                  left += leftInc;
                  dest[offset + 1] += value * right;
                  right += rightInc;
                  value = samples[intStepSamplePos + 1];
                  dest[offset + 2] += value * left;
                  left += leftInc;
                  dest[offset + 3] += value * right;
                  right += rightInc;
                  value = samples[intStepSamplePos + 2];
                  dest[offset + 4] += value * left;
                  left += leftInc;
                  dest[offset + 5] += value * right;
                  right += rightInc;
                  value = samples[intStepSamplePos + 3];
                  dest[offset + 6] += value * left;
                  left += leftInc;
                  dest[offset + 7] += value * right;
                  right += rightInc;
                  intStepSamplePos += 4;
                  offset += 8;
               }
               while (offset < endOffset) {
                  byte value = samples[intStepSamplePos];
                  dest[offset] += value * left;
                  left += leftInc;
                  dest[offset + 1] += value * right;
                  right += rightInc;
                  offset += 2;
                  intStepSamplePos++;
               }
               leftVolume = left >> 2;
               rightVolume = right >> 2;
               position = intStepSamplePos << 8;
               startPos = offset >> 1;
            } else {
               byte[] samples = owner.samples;
               int intStepSamplePos = position >> 8;
               int volume = gain << 2;
               int volumeInc = gainStep << 2;
               int maxSample = (loopEnd >> 8) + startPos - intStepSamplePos;
               if (maxSample <= currEndPos)
                  currEndPos = maxSample;
               int len = currEndPos - startPos;
               // Left and right are not mixed in mono but still move by their steps so updateRamp
               // compares current values.
               leftVolume += leftStep * len;
               rightVolume += rightStep * len;
               int unrolledEnd = currEndPos - 3;
               while (startPos < unrolledEnd) {
                  dest[startPos] += samples[intStepSamplePos] * volume;
                  volume += volumeInc;
                  dest[startPos + 1] += samples[intStepSamplePos + 1] * volume;
                  volume += volumeInc;
                  dest[startPos + 2] += samples[intStepSamplePos + 2] * volume;
                  volume += volumeInc;
                  dest[startPos + 3] += samples[intStepSamplePos + 3] * volume;
                  volume += volumeInc;
                  startPos += 4;
                  intStepSamplePos += 4;
               }
               while (startPos < currEndPos) {
                  dest[startPos] += samples[intStepSamplePos] * volume;
                  volume += volumeInc;
                  startPos++;
                  intStepSamplePos++;
               }
               gain = volume >> 2;
               position = intStepSamplePos << 8;
            }
         } else if (Rect2.stereo) {
            byte[] samples = owner.samples;
            int fracPosition = position;
            int left = leftVolume;
            int right = rightVolume;
            int leftInc = leftStep;
            int rightInc = rightStep;
            // gain is rewound by startPos steps here and moved forward by the final frame index
            // below, a net change of gainStep times the frames mixed.
            gain -= gainStep * startPos;
            int interpEnd = currEndPos;
            if (step != 0) {
               // Two phases: first while samples[index + 1] is still before the boundary, then up
               // to the boundary with nextInterpValue as the right neighbour. Both counts are
               // ceiling divisions: loopEnd 25600, position 25000 and step 128 give (600 + 128 -
               // 257) / 128 = 3 frames, then (216 + 127) / 128 = 2 frames from 25384.
               int backStop = (loopEnd - fracPosition + step - 257) / step + startPos;
               if (backStop <= currEndPos)
                  interpEnd = backStop;
            }
            int offset = startPos << 1;
            int endOffset = interpEnd << 1;
            while (offset < endOffset) {
               int index = fracPosition >> 8;
               byte currSample = samples[index];
               // Interpolated value with 8 fractional bits: the current sample shifted up plus the
               // difference to the next one times the fraction; after multiplying by a volume it
               // is shifted down by 6.
               int currInterpSampleValue = Interp.lerp(samples[index + 1], currSample, fracPosition & 0xff, currSample << 8);
               dest[offset] += currInterpSampleValue * left >> 6;
               left += leftInc;
               dest[offset + 1] += currInterpSampleValue * right >> 6;
               right += rightInc;
               offset += 2;
               fracPosition += step;
            }
            if (step != 0) {
               int backStop = (loopEnd - fracPosition + step - 1) / step + (offset >> 1);
               if (backStop <= currEndPos)
                  currEndPos = backStop;
            }
            endOffset = currEndPos << 1;
            while (offset < endOffset) {
               byte currSample = samples[fracPosition >> 8];
               int currInterpSampleValue = (nextInterpValue - currSample) * (fracPosition & 0xff) + (currSample << 8);
               dest[offset] += currInterpSampleValue * left >> 6;
               left += leftInc;
               dest[offset + 1] += currInterpSampleValue * right >> 6;
               right += rightInc;
               offset += 2;
               fracPosition += step;
            }
            startPos = offset >> 1;
            gain += gainStep * startPos;
            leftVolume = left;
            rightVolume = right;
            position = fracPosition;
         } else {
            byte[] samples = owner.samples;
            int fracSamplePos = position;
            int volume = gain;
            int volumeInc = gainStep;
            leftVolume -= leftStep * startPos;
            rightVolume -= rightStep * startPos;
            int interpEnd = currEndPos;
            if (step != 0) {
               int backStop = (loopEnd - fracSamplePos + step - 257) / step + startPos;
               if (backStop <= currEndPos)
                  interpEnd = backStop;
            }
            for (; startPos < interpEnd; startPos++) {
               int index = fracSamplePos >> 8;
               byte currSample = samples[index];
               dest[startPos] += ((samples[index + 1] - currSample) * (fracSamplePos & 0xff) + (currSample << 8)) * volume >> 6;
               volume += volumeInc;
               fracSamplePos += step;
            }
            if (step != 0) {
               int backStop = (loopEnd - fracSamplePos + step - 1) / step + startPos;
               if (backStop <= currEndPos)
                  currEndPos = backStop;
            }
            for (; startPos < currEndPos; startPos++) {
               byte currSample = samples[fracSamplePos >> 8];
               dest[startPos] += ((nextInterpValue - currSample) * (fracSamplePos & 0xff) + (currSample << 8)) * volume >> 6;
               volume += volumeInc;
               fracSamplePos += step;
            }
            leftVolume += leftStep * startPos;
            rightVolume += rightStep * startPos;
            gain = volume;
            position = fracSamplePos;
         }
         // Subtracting the final frame index completes the earlier addition, leaving remaining
         // reduced by the frames just mixed. A nonzero remainder means the pass stopped at endPos
         // or at the boundary with the leg unfinished.
         remaining -= startPos;
         if (remaining != 0)
            return startPos;
         // A finished fade reports endPos as though the whole range were filled, so the caller
         // mixes nothing more.
         if (updateRamp())
            return endPos;
      }
      // Constant-volume mixing for the rest of the range, with the same fast and interpolating
      // paths but no per-frame volume steps.
      if (step == 256 && (position & 0xff) == 0) {
         if (Rect2.stereo) {
            byte[] samples = owner.samples;
            int intStepSamplePos = position >> 8;
            int left = leftVolume << 2;
            int right = rightVolume << 2;
            int maxBackstop = (loopEnd >> 8) + startPos - intStepSamplePos;
            int offset = startPos << 1;
            int endOffset = (maxBackstop <= endPos ? maxBackstop : endPos) << 1;
            int unrolledEnd = endOffset - 6;
            while (offset < unrolledEnd) {
               byte value = samples[intStepSamplePos];
               dest[offset] += value * left;
               dest[offset + 1] += value * right;
               value = samples[intStepSamplePos + 1];
               dest[offset + 2] += value * left;
               dest[offset + 3] += value * right;
               value = samples[intStepSamplePos + 2];
               dest[offset + 4] += value * left;
               dest[offset + 5] += value * right;
               value = samples[intStepSamplePos + 3];
               dest[offset + 6] += value * left;
               dest[offset + 7] += value * right;
               intStepSamplePos += 4;
               offset += 8;
            }
            while (offset < endOffset) {
               byte value = samples[intStepSamplePos];
               dest[offset] += value * left;
               dest[offset + 1] += value * right;
               offset += 2;
               intStepSamplePos++;
            }
            position = intStepSamplePos << 8;
            return offset >> 1;
         }
         byte[] samples = owner.samples;
         int intStepSamplePos = position >> 8;
         int volume = gain << 2;
         int maxBackstop = (loopEnd >> 8) + startPos - intStepSamplePos;
         if (maxBackstop <= endPos)
            endPos = maxBackstop;
         int maxSample = endPos - 3;
         while (startPos < maxSample) {
            dest[startPos] += samples[intStepSamplePos] * volume;
            dest[startPos + 1] += samples[intStepSamplePos + 1] * volume;
            dest[startPos + 2] += samples[intStepSamplePos + 2] * volume;
            dest[startPos + 3] += samples[intStepSamplePos + 3] * volume;
            startPos += 4;
            intStepSamplePos += 4;
         }
         while (startPos < endPos) {
            dest[startPos] += samples[intStepSamplePos] * volume;
            startPos++;
            intStepSamplePos++;
         }
         position = intStepSamplePos << 8;
         return startPos;
      }
      if (Rect2.stereo) {
         byte[] samples = owner.samples;
         int fracSamplePos = position;
         int left = leftVolume;
         int right = rightVolume;
         int interpEnd = endPos;
         if (step != 0) {
            int backStop = (loopEnd - fracSamplePos + step - 257) / step + startPos;
            if (backStop <= endPos)
               interpEnd = backStop;
         }
         int offset = startPos << 1;
         int maxSample = interpEnd << 1;
         while (offset < maxSample) {
            int index = fracSamplePos >> 8;
            byte currSample = samples[index];
            int currInterpSampleValue = Interp.lerp(samples[index + 1], currSample, fracSamplePos & 0xff, currSample << 8);
            dest[offset] += currInterpSampleValue * left >> 6;
            dest[offset + 1] += currInterpSampleValue * right >> 6;
            offset += 2;
            fracSamplePos += step;
         }
         if (step != 0) {
            int backStop = (loopEnd - fracSamplePos + step - 1) / step + (offset >> 1);
            if (backStop <= endPos)
               endPos = backStop;
         }
         maxSample = endPos << 1;
         while (offset < maxSample) {
            byte currSample = samples[fracSamplePos >> 8];
            int currInterpSampleValue = (nextInterpValue - currSample) * (fracSamplePos & 0xff) + (currSample << 8);
            dest[offset] += currInterpSampleValue * left >> 6;
            dest[offset + 1] += currInterpSampleValue * right >> 6;
            offset += 2;
            fracSamplePos += step;
         }
         position = fracSamplePos;
         return offset >> 1;
      }
      byte[] samples = owner.samples;
      int fracSamplePos = position;
      int volume = gain;
      int interpEnd = endPos;
      if (step != 0) {
         int backStop = (loopEnd - fracSamplePos + step - 257) / step + startPos;
         if (backStop <= endPos)
            interpEnd = backStop;
      }
      for (; startPos < interpEnd; startPos++) {
         int index = fracSamplePos >> 8;
         byte currSample = samples[index];
         dest[startPos] += ((samples[index + 1] - currSample) * (fracSamplePos & 0xff) + (currSample << 8)) * volume >> 6;
         fracSamplePos += step;
      }
      if (step != 0) {
         int backStop = (loopEnd - fracSamplePos + step - 1) / step + startPos;
         if (backStop <= endPos)
            endPos = backStop;
      }
      for (; startPos < endPos; startPos++) {
         byte currSample = samples[fracSamplePos >> 8];
         dest[startPos] += ((nextInterpValue - currSample) * (fracSamplePos & 0xff) + (currSample << 8)) * volume >> 6;
         fracSamplePos += step;
      }
      position = fracSamplePos;
      return startPos;
   }

   /**
    * Backward counterpart of renderForward: position falls by the size of step each frame, and
    * mixing stops once it drops below curEndPos, the fixed-point lower boundary, or at frame
    * endPos. nextSamplePos is a sample value taken to lie just below the boundary, not a position.
    * The return value and the ramp handling through updateRamp match renderForward.
    */
   public final int renderBackward(int startPos, int curEndPos, int endPos, int nextSamplePos, int[] dest)
   {
      while (remaining > 0) {
         int currEndPos = startPos + remaining;
         if (currEndPos > endPos)
            currEndPos = endPos;
         // the frames rendered in this pass are subtracted again below
         remaining += startPos;
         if (step == -256 && (position & 0xff) == 0) {
            if (Rect2.stereo) {
               byte[] samples = owner.samples;
               int intStepSamplePos = position >> 8;
               int left = leftVolume << 2;
               int right = rightVolume << 2;
               int leftInc = leftStep << 2;
               int rightInc = rightStep << 2;
               // Frames until the integer position passes below the boundary sample, which is
               // itself still played; sample 10, boundary sample 0 and startPos 0 give 11 frames,
               // indices 10 down to 0.
               int maxBackstop = intStepSamplePos + startPos - ((curEndPos >> 8) - 1);
               if (maxBackstop <= currEndPos)
                  currEndPos = maxBackstop;
               gain = Interp.lerp(currEndPos, startPos, gainStep, gain);
               int offset = startPos << 1;
               int endOffset = currEndPos << 1;
               int unrolledEnd = endOffset - 6;
               while (offset < unrolledEnd) {
                  byte value = samples[intStepSamplePos];
                  dest[offset] += value * left;
                  left += leftInc;
                  dest[offset + 1] += value * right;
                  right += rightInc;
                  value = samples[intStepSamplePos - 1];
                  dest[offset + 2] += value * left;
                  left += leftInc;
                  dest[offset + 3] += value * right;
                  right += rightInc;
                  value = samples[intStepSamplePos - 2];
                  dest[offset + 4] += value * left;
                  left += leftInc;
                  dest[offset + 5] += value * right;
                  right += rightInc;
                  value = samples[intStepSamplePos - 3];
                  dest[offset + 6] += value * left;
                  left += leftInc;
                  dest[offset + 7] += value * right;
                  right += rightInc;
                  intStepSamplePos -= 4;
                  offset += 8;
               }
               while (offset < endOffset) {
                  byte value = samples[intStepSamplePos];
                  dest[offset] += value * left;
                  left += leftInc;
                  dest[offset + 1] += value * right;
                  right += rightInc;
                  offset += 2;
                  intStepSamplePos--;
               }
               leftVolume = left >> 2;
               rightVolume = right >> 2;
               position = intStepSamplePos << 8;
               startPos = offset >> 1;
            } else {
               byte[] samples = owner.samples;
               int intStepSamplePos = position >> 8;
               int acc = gain << 2;
               int accInc = gainStep << 2;
               int maxBackstop = startPos + intStepSamplePos - ((curEndPos >> 8) - 1);
               if (maxBackstop <= currEndPos)
                  currEndPos = maxBackstop;
               int len = currEndPos - startPos;
               leftVolume += leftStep * len;
               rightVolume += rightStep * len;
               int unrolledEnd = currEndPos - 3;
               while (startPos < unrolledEnd) {
                  dest[startPos] += samples[intStepSamplePos] * acc;
                  acc += accInc;
                  dest[startPos + 1] += samples[intStepSamplePos - 1] * acc;
                  acc += accInc;
                  dest[startPos + 2] += samples[intStepSamplePos - 2] * acc;
                  acc += accInc;
                  dest[startPos + 3] += samples[intStepSamplePos - 3] * acc;
                  acc += accInc;
                  startPos += 4;
                  intStepSamplePos -= 4;
               }
               while (startPos < currEndPos) {
                  dest[startPos] += samples[intStepSamplePos] * acc;
                  acc += accInc;
                  startPos++;
                  intStepSamplePos--;
               }
               gain = acc >> 2;
               position = intStepSamplePos << 8;
            }
         } else if (Rect2.stereo) {
            byte[] samples = owner.samples;
            int fracSamplePos = position;
            int left = leftVolume;
            int right = rightVolume;
            int leftInc = leftStep;
            int rightInc = rightStep;
            gain -= gainStep * startPos;
            int interpEnd = currEndPos;
            if (step != 0) {
               // Phase one lasts while position is at least curEndPos + 256, so samples[index - 1]
               // is still in range: curEndPos 0, position 1000 and step -256 give (256 - 1000 -
               // 256) / -256 = 3 frames at 1000, 744 and 488, then one more frame at 232 in phase
               // two.
               int backStop = (curEndPos + 256 - fracSamplePos + step) / step + startPos;
               if (backStop <= currEndPos)
                  interpEnd = backStop;
            }
            int offset = startPos << 1;
            int endOffset = interpEnd << 1;
            while (offset < endOffset) {
               int index = fracSamplePos >> 8;
               byte prevSample = samples[index - 1];
               // Interpolates between samples[index - 1] and samples[index] by the fraction; at
               // fraction 0 the value is samples[index - 1].
               int currInterpSampleValue = (samples[index] - prevSample) * (fracSamplePos & 0xff) + (prevSample << 8);
               dest[offset] += currInterpSampleValue * left >> 6;
               left += leftInc;
               dest[offset + 1] += currInterpSampleValue * right >> 6;
               right += rightInc;
               offset += 2;
               fracSamplePos += step;
            }
            if (step != 0) {
               int backStop = (curEndPos - fracSamplePos + step) / step + (offset >> 1);
               if (backStop <= currEndPos)
                  currEndPos = backStop;
            }
            endOffset = currEndPos << 1;
            while (offset < endOffset) {
               // Below the last in-range pair, nextSamplePos takes the place of samples[index -
               // 1].
               int piw = Interp.lerp(samples[fracSamplePos >> 8], nextSamplePos, fracSamplePos & 0xff, nextSamplePos << 8);
               dest[offset] += piw * left >> 6;
               left += leftInc;
               dest[offset + 1] += piw * right >> 6;
               right += rightInc;
               offset += 2;
               fracSamplePos += step;
            }
            startPos = offset >> 1;
            gain += gainStep * startPos;
            leftVolume = left;
            rightVolume = right;
            position = fracSamplePos;
         } else {
            byte[] samples = owner.samples;
            int fracSamplePos = position;
            int volume = gain;
            int volumeInc = gainStep;
            leftVolume -= leftStep * startPos;
            rightVolume -= rightStep * startPos;
            int interpEnd = currEndPos;
            if (step != 0) {
               int backStop = (curEndPos + 256 - fracSamplePos + step) / step + startPos;
               if (backStop <= currEndPos)
                  interpEnd = backStop;
            }
            for (; startPos < interpEnd; startPos++) {
               int index = fracSamplePos >> 8;
               byte prevSample = samples[index - 1];
               dest[startPos] += ((samples[index] - prevSample) * (fracSamplePos & 0xff) + (prevSample << 8)) * volume >> 6;
               volume += volumeInc;
               fracSamplePos += step;
            }
            if (step != 0) {
               int backStop = (curEndPos - fracSamplePos + step) / step + startPos;
               if (backStop <= currEndPos)
                  currEndPos = backStop;
            }
            for (; startPos < currEndPos; startPos++) {
               dest[startPos] += ((samples[fracSamplePos >> 8] - nextSamplePos) * (fracSamplePos & 0xff) + (nextSamplePos << 8)) * volume >> 6;
               volume += volumeInc;
               fracSamplePos += step;
            }
            leftVolume += leftStep * startPos;
            rightVolume += rightStep * startPos;
            gain = volume;
            position = fracSamplePos;
         }
         remaining -= startPos;
         if (remaining != 0)
            return startPos;
         if (updateRamp())
            return endPos;
      }
      // Constant-volume backward mixing for the rest of the range, mirroring the forward code
      // after its ramp loop.
      if (step == -256 && (position & 0xff) == 0) {
         if (Rect2.stereo) {
            byte[] samples = owner.samples;
            int intStepSamplePos = position >> 8;
            int left = leftVolume << 2;
            int right = rightVolume << 2;
            int maxBackstop = intStepSamplePos + startPos - ((curEndPos >> 8) - 1);
            int offset = startPos << 1;
            int endOffset = (maxBackstop <= endPos ? maxBackstop : endPos) << 1;
            int unrolledEnd = endOffset - 6;
            while (offset < unrolledEnd) {
               byte value = samples[intStepSamplePos];
               dest[offset] += value * left;
               dest[offset + 1] += value * right;
               value = samples[intStepSamplePos - 1];
               dest[offset + 2] += value * left;
               dest[offset + 3] += value * right;
               value = samples[intStepSamplePos - 2];
               dest[offset + 4] += value * left;
               dest[offset + 5] += value * right;
               value = samples[intStepSamplePos - 3];
               dest[offset + 6] += value * left;
               dest[offset + 7] += value * right;
               intStepSamplePos -= 4;
               offset += 8;
            }
            while (offset < endOffset) {
               byte value = samples[intStepSamplePos];
               dest[offset] += value * left;
               dest[offset + 1] += value * right;
               offset += 2;
               intStepSamplePos--;
            }
            position = intStepSamplePos << 8;
            return offset >> 1;
         }
         byte[] samples = owner.samples;
         int intStepSamplePos = position >> 8;
         int volume = gain << 2;
         int maxBackstop = startPos + intStepSamplePos - ((curEndPos >> 8) - 1);
         if (maxBackstop <= endPos)
            endPos = maxBackstop;
         int maxSample = endPos - 3;
         while (startPos < maxSample) {
            dest[startPos] += samples[intStepSamplePos] * volume;
            dest[startPos + 1] += samples[intStepSamplePos - 1] * volume;
            dest[startPos + 2] += samples[intStepSamplePos - 2] * volume;
            dest[startPos + 3] += samples[intStepSamplePos - 3] * volume;
            startPos += 4;
            intStepSamplePos -= 4;
         }
         while (startPos < endPos) {
            dest[startPos] += samples[intStepSamplePos] * volume;
            startPos++;
            intStepSamplePos--;
         }
         position = intStepSamplePos << 8;
         return startPos;
      }
      if (Rect2.stereo) {
         byte[] samples = owner.samples;
         int fracSamplePos = position;
         int left = leftVolume;
         int right = rightVolume;
         int interpEnd = endPos;
         if (step != 0) {
            int backStop = (curEndPos + 256 - fracSamplePos + step) / step + startPos;
            if (backStop <= endPos)
               interpEnd = backStop;
         }
         int offset = startPos << 1;
         int maxSample = interpEnd << 1;
         while (offset < maxSample) {
            int index = fracSamplePos >> 8;
            byte prevSample = samples[index - 1];
            int currInterpSampleValue = (samples[index] - prevSample) * (fracSamplePos & 0xff) + (prevSample << 8);
            dest[offset] += currInterpSampleValue * left >> 6;
            dest[offset + 1] += currInterpSampleValue * right >> 6;
            offset += 2;
            fracSamplePos += step;
         }
         int tailEnd = endPos;
         if (step != 0) {
            int backStop = (curEndPos - fracSamplePos + step) / step + (offset >> 1);
            if (backStop <= endPos)
               tailEnd = backStop;
         }
         maxSample = tailEnd << 1;
         while (offset < maxSample) {
            int piw = Interp.lerp(samples[fracSamplePos >> 8], nextSamplePos, fracSamplePos & 0xff, nextSamplePos << 8);
            dest[offset] += piw * left >> 6;
            dest[offset + 1] += piw * right >> 6;
            offset += 2;
            fracSamplePos += step;
         }
         position = fracSamplePos;
         return offset >> 1;
      }
      byte[] samples = owner.samples;
      int fracSamplePos = position;
      int volume = gain;
      int interpEnd = endPos;
      if (step != 0) {
         int backStop = (curEndPos + 256 - fracSamplePos + step) / step + startPos;
         if (backStop <= endPos)
            interpEnd = backStop;
      }
      for (; startPos < interpEnd; startPos++) {
         int index = fracSamplePos >> 8;
         byte prevSample = samples[index - 1];
         dest[startPos] += ((samples[index] - prevSample) * (fracSamplePos & 0xff) + (prevSample << 8)) * volume >> 6;
         fracSamplePos += step;
      }
      int tailEnd = endPos;
      if (step != 0) {
         int backStop = (curEndPos - fracSamplePos + step) / step + startPos;
         if (backStop <= endPos)
            tailEnd = backStop;
      }
      for (; startPos < tailEnd; startPos++) {
         dest[startPos] += ((samples[fracSamplePos >> 8] - nextSamplePos) * (fracSamplePos & 0xff) + (nextSamplePos << 8)) * volume >> 6;
         fracSamplePos += step;
      }
      position = fracSamplePos;
      return startPos;
   }

   /**
    * render and advance count this down at each wrap or reflection; a negative value is never
    * counted down.
    */
   public final synchronized void setLoopCount(int count)
   {
      loopCount = count;
   }

   /**
    * Sets the target volume and pan and applies them at once, discarding any ramp.
    */
   public final synchronized void setInstant(int newFreq, int newAmp)
   {
      frequency = newFreq;
      amplitude = newAmp;
      remaining = 0;
      updateVolumes();
   }

   /**
    * Starts a linear ramp to a new volume and pan over duration frames, or applies it at once when
    * duration is 0. Only a change in the panned left or right volume starts a ramp.
    */
   public final synchronized void rampTo(int duration, int newFreq, int newAmp)
   {
      if (duration == 0) {
         setInstant(newFreq, newAmp);
         return;
      }
      int newLeft = panLeft(newFreq, newAmp);
      int newRight = panRight(newFreq, newAmp);
      if (newLeft != leftVolume || newRight != rightVolume) {
         // duration is capped at the largest absolute change among gain, left and right, so the
         // biggest step is at least 1 per frame; the cap is above 0 because left or right differs,
         // so the divisions below never divide by zero.
         int maxDuration = newFreq - gain;
         if (gain - newFreq > maxDuration)
            maxDuration = gain - newFreq;
         if (newLeft - leftVolume > maxDuration)
            maxDuration = newLeft - leftVolume;
         if (leftVolume - newLeft > maxDuration)
            maxDuration = leftVolume - newLeft;
         if (newRight - rightVolume > maxDuration)
            maxDuration = newRight - rightVolume;
         if (rightVolume - newRight > maxDuration)
            maxDuration = rightVolume - newRight;
         if (duration > maxDuration)
            duration = maxDuration;
         remaining = duration;
         frequency = newFreq;
         amplitude = newAmp;
         // Integer division truncates: gain 100 to 0 over 30 frames gives gainStep -3 and stops at
         // 10, and the rest is covered by updateRamp's unit-step legs during render or snapped by
         // advance.
         gainStep = (newFreq - gain) / remaining;
         leftStep = (newLeft - leftVolume) / remaining;
         rightStep = (newRight - rightVolume) / remaining;
      } else {
         remaining = 0;
      }
   }

   /**
    * Fades to silence over duration frames, then unlinks. Duration 0 silences and unlinks at once,
    * and a voice already at zero on both channels is cleared and unlinked. Otherwise a ramp toward
    * zero is set with the frequency marker 0x80000000, so that when the ramp ends in advance or
    * updateRamp the voice is zeroed and unlinked.
    */
   public final void fadeOut(int duration)
   {
      synchronized (this) {
         if (duration == 0) {
            // This lock is the monitor already held, so it re-enters without blocking.
            synchronized (this) {
               setInstant(0, getAmplitude());
            }
            unlink();
         } else if (leftVolume == 0 && rightVolume == 0) {
            remaining = 0;
            frequency = 0;
            gain = 0;
            unlink();
         } else {
            // limit the duration to the largest absolute volume
            int limit = gain;
            int gainDelta = -gain;
            if (limit <= gainDelta)
               limit = gainDelta;
            int leftDelta = -leftVolume;
            if (leftDelta > limit)
               limit = leftDelta;
            if (leftVolume > limit)
               limit = leftVolume;
            int rightDelta = -rightVolume;
            if (rightDelta > limit)
               limit = rightDelta;
            if (rightVolume > limit)
               limit = rightVolume;
            if (duration > limit)
               duration = limit;
            remaining = duration;
            frequency = 0x80000000;
            // For example gain 90, left 120, right 60 and duration 200 give a limit of 120 and
            // steps 0, -1 and 0; the truncated components reach zero through updateRamp's unit
            // steps during render, or are zeroed by advance.
            gainStep = gainDelta / remaining;
            leftStep = leftDelta / remaining;
            rightStep = rightDelta / remaining;
         }
      }
   }

   /**
    * Hides the fade marker, reporting 0 while a fade-out is pending.
    */
   public final synchronized int getFrequency()
   {
      return frequency != 0x80000000 ? frequency : 0;
   }

   /**
    * Magnitude only; the sign of step carries the playback direction.
    */
   public final synchronized int getStep()
   {
      return step >= 0 ? step : -step;
   }

   /**
    * Pinned to -1 or to the sample length times 256 once playback has run off an end.
    */
   public int position;
   /**
    * Change of position per output frame in 1/256 samples; negative plays backwards, and ping-pong
    * loops flip its sign.
    */
   public int step;
   /**
    * Target volume that gain and the panned volumes move toward; 0x80000000 marks a fade-out that
    * ends in unlinking.
    */
   public int frequency;
   /**
    * Pan value fed to panLeft and panRight; 8192 gives both channels the full volume.
    */
   public int amplitude;
   /**
    * Current mono volume, mixed when Rect2.stereo is false.
    */
   public int gain;
   /**
    * Current per-channel volumes, mixed when Rect2.stereo is true.
    */
   public int leftVolume, rightVolume;
   /**
    * Loop bounds in whole samples, copied from the owner by the factories.
    */
   public int loopCount, loopStart, loopEnd;
   /**
    * True for ping-pong looping, false for wrapping from the loop end back to the loop start.
    */
   public boolean looping;
   /**
    * Frames left in the current ramp leg, 0 when none, and the per-frame change of gain, left and
    * right during it.
    */
   public int remaining, gainStep, leftStep, rightStep;
}
