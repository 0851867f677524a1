/*
 * Keeps an output buffer filled: update, called repeatedly, mixes chunks of 256 until the level
 * reaches limit + extra, grows capacity in 1024 steps up to 16384, and adapts extra from the peaks
 * seen in each check window. mix clears the int buffer and, when its budget runs out, walks the
 * QueueNode tree under output through eight priority queues charging each node's cost, before
 * output renders 256 frames. Failures release the sink and pause updates; shutdown detaches this
 * instance from DelayFadeTask's slots. writeString is a separate static encoder for strings into a
 * BitStream.
 */
package app.engine;

import app.view.ViewUtils;

public class TimedBuffer {
    /**
     * Buffer size passed to resize; update grows it by 1024 and never past 16384.
     */
    public int capacity;
    /**
     * Buffer that mix fills; while null, update does nothing, and shutdown sets it to null.
     */
    public int[] samples;
    /**
     * Paces the scan budget (rate >> 4 per scan) and catch-up steps (256000 / rate per step).
     */
    public static int rate;
    public static int quality;
    public static ValueType sharedValueType;
    public static FileLoader cacheStore;
    /**
     * Base fill target; update aims for limit + extra.
     */
    public int limit;
    /**
     * Headroom above limit, reset at each check window to the smaller of the last two peaks.
     */
    public int extra;
    public long lastUpdate = Clock.nextTimestamp();
    /**
     * When nonzero, update waits until this timestamp, then resizes and resumes.
     */
    public long pendingTime = 0L;
    public SoundSink output;
    /**
     * Largest mark minus getCapacity() seen in the current window.
     */
    public int peak = 0;
    public int previousPeak = 0;
    /**
     * Level reached by the last fill in update.
     */
    public int mark = 0;
    public long nextCheck = 0L;
    /**
     * Set after each resize so the next check window is cleared instead of used to adjust extra.
     */
    public boolean dirty = true;
    /**
     * Counts down by 256 per mix call; the queue scan runs only at 0 or below, then rate >> 4 is
     * added back.
     */
    public int budget = 0;
    /**
     * Heads of eight singly linked queues chained by next2, one per priority band; queueTails
     * holds each tail so appends need no walk.
     */
    public final QueueNode[] activeQueues = new QueueNode[8];
    public final QueueNode[] queueTails = new QueueNode[8];

    /**
     * Writes a length prefix, then each character as a variable-length bit code from
     * DecodeTables.codec, leaving position at the next whole byte. A null string throws
     * NullPointerException at value.length().
     */
    public static void writeString(BitStream buff, String value) {
        int originalPos = buff.position;
        int charLength = value.length();
        byte[] stringBytes = new byte[charLength];

        // Map each character to its CP-1252 byte, '?' when it has none
        for(int i = 0; i < charLength; ++i) {
            char c = value.charAt(i);
            if ((c <= 0 || c >= 128) && (c < 160 || c > 255)) {
                if (c == 8364) {
                    stringBytes[i] = Byte.MIN_VALUE;
                } else if (c == 8218) {
                    stringBytes[i] = -126;
                } else if (c == 402) {
                    stringBytes[i] = -125;
                } else if (c == 8222) {
                    stringBytes[i] = -124;
                } else if (c == 8230) {
                    stringBytes[i] = -123;
                } else if (c == 8224) {
                    stringBytes[i] = -122;
                } else if (c == 8225) {
                    stringBytes[i] = -121;
                } else if (c == 710) {
                    stringBytes[i] = -120;
                } else if (c == 8240) {
                    stringBytes[i] = -119;
                } else if (c == 352) {
                    stringBytes[i] = -118;
                } else if (c == 8249) {
                    stringBytes[i] = -117;
                } else if (c == 338) {
                    stringBytes[i] = -116;
                } else if (c == 381) {
                    stringBytes[i] = -114;
                } else if (c == 8216) {
                    stringBytes[i] = -111;
                } else if (c == 8217) {
                    stringBytes[i] = -110;
                } else if (c == 8220) {
                    stringBytes[i] = -109;
                } else if (c == 8221) {
                    stringBytes[i] = -108;
                } else if (c == 8226) {
                    stringBytes[i] = -107;
                } else if (c == 8211) {
                    stringBytes[i] = -106;
                } else if (c == 8212) {
                    stringBytes[i] = -105;
                } else if (c == 732) {
                    stringBytes[i] = -104;
                } else if (c == 8482) {
                    stringBytes[i] = -103;
                } else if (c == 353) {
                    stringBytes[i] = -102;
                } else if (c == 8250) {
                    stringBytes[i] = -101;
                } else if (c == 339) {
                    stringBytes[i] = -100;
                } else if (c == 382) {
                    stringBytes[i] = -98;
                } else if (c == 376) {
                    stringBytes[i] = -97;
                } else {
                    stringBytes[i] = 63;
                }
            } else {
                stringBytes[i] = (byte) c;
            }
        }

        // Lengths below 128 take one byte; lengths up to 32767 take a short of 32768 plus the
        // length, e.g. 200 is written as 33000; longer strings throw.
        if (charLength >= 0 && charLength < 128) {
            buff.writeByte(charLength);
        } else {
            if (charLength < 0 || charLength >= '耀') {
                throw new IllegalArgumentException();
            }
            buff.writeShort('耀' + charLength);
        }

        int bytePosition = buff.position;

        // Write the bit codes of the bytes from the shared code table
        HuffmanCodec codeTable = DecodeTables.codec;
        int[] codeMap = (int[]) codeTable.codes;
        byte[] codeLengths = (byte[]) codeTable.lengths;
        byte[] data = buff.data;
        bytePosition <<= 3;
        int accumulated = 0;
        for(int i = 0; i < charLength; ++i) {
            // A byte whose code length is 0 has no code and aborts with a RuntimeException whose
            // message is built from the byte value.
            int currentBitPosition = stringBytes[i] & 255;
            byte bitCode = codeLengths[currentBitPosition];
            if (bitCode == 0) {
                throw new RuntimeException(ViewUtils.concatInt("", currentBitPosition));
            }

            // bytePosition counts bits: its high part selects the byte and its low three bits the
            // offset inside it.
            int remainder = bytePosition >> 3;
            int bitShift = bytePosition & 7;
            // At offset 0 the mask term is 0 and the byte starts fresh; otherwise it is all ones
            // and the bits already written to this byte are kept. Codes sit at the top of the int
            // and are shifted right by the offset.
            accumulated = accumulated & -bitShift >> 31 | codeMap[currentBitPosition] >>> bitShift + 24;
            // endIndex is the last byte the code reaches; e.g. offset 5 and length 6 touch two
            // bytes, so one extra byte is written.
            int endIndex = (bitShift + bitCode - 1 >> 3) + remainder;
            data[remainder] = (byte)accumulated;
            if (remainder < endIndex) {
                accumulated = codeMap[currentBitPosition] >>> bitShift + 16;
                data[remainder + 1] = (byte)accumulated;
                if (remainder + 1 < endIndex) {
                    accumulated = codeMap[currentBitPosition] >>> bitShift + 8;
                    data[remainder + 2] = (byte)accumulated;
                    if (remainder + 2 < endIndex) {
                        accumulated = codeMap[currentBitPosition] >>> bitShift;
                        data[remainder + 3] = (byte)accumulated;
                        if (remainder + 3 < endIndex) {
                            // A fifth byte is needed only when offset plus length passes 32; its
                            // bits are shifted left by 8 minus the offset.
                            accumulated = codeMap[currentBitPosition] << -(bitShift - 8);
                            data[remainder + 4] = (byte)accumulated;
                        }
                    }
                }
            }

            bytePosition += bitCode;
        }

        // Rounds the bit position up to whole bytes; e.g. 43 bits end at byte 6.
        buff.position = ((bytePosition + 7 >> 3) - originalPos) + originalPos;
    }

    /**
     * Hook called on growth, on idle, on failure and at shutdown; empty here.
     */
    public void release() {
    }

    public void clearListener() {
    }

    public final void mix(int[] buffer) {
        // Two ints per frame when Rect2.stereo is set, so 512 are cleared instead of 256.
        DecodeTables.clearRange(buffer, Rect2.stereo ? 512 : 256);
        this.budget -= 256;
        // Adding rate >> 4 spaces the scans: with rate 22050 and budget 0 it becomes 1378, and the
        // next scan comes six calls later.
        if (this.output != null && this.budget <= 0) {
            this.budget += rate >> 4;
            QueryState.clearSubtree(this.output);
            QueueNode root = this.output;
            // The output node is appended to queue 7 with the top key 255, seeding the walk.
            if (this.queueTails[7] == null) {
                this.activeQueues[7] = root;
            } else {
                this.queueTails[7].next2 = root;
            }

            this.queueTails[7] = root;
            root.key = 255;
            int cumulative = 0;
            int shiftBase = 7;
            // earlyStopMax has one bit per queue still to visit; a bit is cleared when its queue
            // is walked and set again when a node there is deferred. The scan ends when no bits
            // remain or the summed cost reaches 32.
            int earlyStopMax = 255;

            // Process the queued nodes by priority until the cost limit is reached
            label93:
            while(true) {
                while(true) {
                    if (earlyStopMax == 0) {
                        break label93;
                    }

                    // Each pass reads every fourth bit of earlyStopMax from bitOffset, visiting
                    // queue bitOffset and then queue bitOffset + 4 with an allowance one higher.
                    // For shiftBase 7 down to 0 the base allowance is 0; below 0 bitOffset cycles
                    // 3 to 0 and the allowance rises by one every four steps, e.g. -1 gives queue
                    // 3 at 1 and -5 gives queue 3 at 2.
                    int bitOffset = shiftBase < 0 ? shiftBase & 3 : shiftBase;
                    int laneAdjust = shiftBase < 0 ? -(shiftBase >> 2) : 0;
                    int laneMask = 1 << bitOffset;

                    for(int nibbleMask = earlyStopMax >>> bitOffset & 286331153; nibbleMask != 0; laneMask <<= 4) {
                        if ((nibbleMask & 1) != 0) {
                            earlyStopMax &= ~laneMask;
                            QueueNode currentNode = this.activeQueues[bitOffset];
                            QueueNode previousNode = null;

                            while(currentNode != null) {
                                SoundResampler pcmStream = currentNode.owner;
                                // A node is taken only when it has no owner or its owner's
                                // accumulated sourceLength is within the allowance; otherwise it
                                // stays queued and its queue's bit is set again for a later pass.
                                if (pcmStream == null || pcmStream.sourceLength <= laneAdjust) {
                                    currentNode.linked = true;
                                    int cost = currentNode.getCost();
                                    cumulative += cost;
                                    if (pcmStream != null) {
                                        // Charging the owner means later nodes of the same owner
                                        // need a higher allowance.
                                        pcmStream.sourceLength += cost;
                                    }

                                    // Stops the whole scan once 32 cost units are spent, leaving
                                    // the remaining nodes untaken.
                                    if (cumulative >= 32) {
                                        break label93;
                                    }

                                    QueueNode child = currentNode.getChild();
                                    if (child != null) {
                                        // Each child's key is its maxPriority times the parent's
                                        // key divided by 256, and its queue is that product
                                        // divided by 8192; e.g. parent 255 and child 255 give key
                                        // 254 in queue 7, while child 128 gives key 127 in queue
                                        // 3.
                                        for(int childPriority = currentNode.key; child != null; child = currentNode.getSibling()) {
                                            int priority = child.maxPriority() * childPriority;
                                            int targetPriority = priority >> 8;
                                            int shift = priority >> 13;

                                            if (this.queueTails[shift] == null) {
                                                this.activeQueues[shift] = child;
                                            } else {
                                                this.queueTails[shift].next2 = child;
                                            }

                                            this.queueTails[shift] = child;
                                            child.key = targetPriority;
                                        }
                                    }

                                    // Unlinks the taken node, fixing the head or the previous
                                    // node's link, and moves the tail back when the last node is
                                    // removed.
                                    QueueNode nextNode = currentNode.next2;
                                    currentNode.next2 = null;
                                    if (previousNode == null) {
                                        this.activeQueues[bitOffset] = nextNode;
                                    } else {
                                        previousNode.next2 = nextNode;
                                    }

                                    if (nextNode == null) {
                                        this.queueTails[bitOffset] = previousNode;
                                    }

                                    currentNode = nextNode;
                                } else {
                                    earlyStopMax |= laneMask;
                                    previousNode = currentNode;
                                    currentNode = currentNode.next2;
                                }
                            }
                        }

                        bitOffset += 4;
                        ++laneAdjust;
                        nibbleMask >>>= 4;
                    }

                    --shiftBase;
                }
            }

            // Every queue is emptied and all next2 links cleared, so nodes not reached are dropped
            // until the next scan reseeds from output.
            for(int queueIndex = 0; queueIndex < 8; ++queueIndex) {
                QueueNode node = this.activeQueues[queueIndex];
                this.queueTails[queueIndex] = null;
                this.activeQueues[queueIndex] = null;

                while(node != null) {
                    QueueNode next = node.next2;
                    node.next2 = null;
                    node = next;
                }
            }
        }

        // Clamped so a deficit is not carried into later calls.
        if (this.budget < 0) {
            this.budget = 0;
        }

        // Rendering happens on every call, whether or not a scan ran.
        if (this.output != null) {
            this.output.render(0, 256, buffer);
        }

        // Recorded so update's catch-up loop measures from the last real mix.
        this.lastUpdate = Clock.nextTimestamp();
    }

    /**
     * Hook given the new capacity; empty here.
     */
    public void resize(int size) {
    }

    /**
     * update subtracts this from mark to measure usage; the base returns capacity.
     */
    public int getCapacity() {
        return this.capacity;
    }

    /**
     * Fills the buffer to the target level, adjusts headroom, then advances output for time passed
     * without mixing; shares the instance lock with shutdown.
     */
    public final synchronized void update() {
        if (this.samples != null) {
            long now = Clock.nextTimestamp();

            try {
                // A nonzero pendingTime means the sink was released; nothing happens until that
                // time, then the buffer is resized and the next window is marked dirty.
                if (0L != this.pendingTime) {
                    if (now < this.pendingTime) {
                        return;
                    }

                    this.resize(this.capacity);
                    this.pendingTime = 0L;
                    this.dirty = true;
                }

                int oldValue = this.getCapacity();
                int usage = this.mark - oldValue;
                if (usage > this.peak) {
                    this.peak = usage;
                }

                // Capped at 16128 so the target plus one 256 chunk fits the 16384 maximum.
                int desired = this.limit + this.extra;
                if (desired + 256 > 16384) {
                    desired = 16128;
                }

                // Example: capacity 2048, limit 2000 and extra 100 give 2356 > 2048, so capacity
                // grows to 3072. If even 16384 is too small, desired is cut to capacity - 256 and
                // extra shrinks to match.
                if (desired + 256 > this.capacity) {
                    this.capacity += 1024;
                    if (this.capacity > 16384) {
                        this.capacity = 16384;
                    }

                    this.release();
                    this.resize(this.capacity);
                    this.dirty = true;
                    if (desired + 256 > this.capacity) {
                        desired = this.capacity - 256;
                        this.extra = desired - this.limit;
                    }

                    // After a resize the level is counted from 0.
                    oldValue = 0;
                }

                // Mixes one 256 chunk per iteration, calling onTick after each, until the level
                // reaches desired.
                while(true) {
                    if (oldValue >= desired) {
                        // Every 2000 timestamp units the window closes: a dirty window is only
                        // cleared; with no usage in this or the previous window the sink is
                        // released and updates pause for 2000 units; otherwise extra becomes the
                        // smaller of the two peaks.
                        if (now > this.nextCheck) {
                            if (!this.dirty) {
                                if (this.peak == 0 && this.previousPeak == 0) {
                                    this.release();
                                    this.pendingTime = now + 2000L;
                                    return;
                                }

                                this.extra = Math.min(this.previousPeak, this.peak);
                                this.previousPeak = this.peak;
                            } else {
                                this.dirty = false;
                            }

                            this.peak = 0;
                            this.nextCheck = now + 2000L;
                        }

                        this.mark = oldValue;
                        break;
                    }

                    this.mix(this.samples);
                    this.onTick();
                    oldValue += 256;
                }
            } catch (Exception ex) {
                // Any failure while filling releases the sink and retries after 2000 units.
                this.release();
                this.pendingTime = now + 2000L;
            }

            try {
                // Gaps over 500000 units are not caught up: now is set back to lastUpdate, so the
                // loop below does nothing.
                if (now > this.lastUpdate + 500000L) {
                    now = this.lastUpdate;
                }

                // While more than 5000 units behind, output advances 256 per step and lastUpdate
                // moves by 256000 / rate, integer-divided; rate 22050 gives 11 per step. A zero
                // rate throws and lastUpdate jumps to now.
                while(now > this.lastUpdate + 5000L) {
                    this.budget -= 256;
                    if (this.budget < 0) {
                        this.budget = 0;
                    }

                    if (this.output != null) {
                        this.output.advance(256);
                    }

                    this.lastUpdate += (long)(256000 / rate);
                }
            } catch (Exception ex) {
                this.lastUpdate = now;
            }
        }

    }

    /**
     * Clears this instance from DelayFadeTask.pendingTask's two slots; when both are empty the
     * shared executor is stopped and both statics are nulled. samples is nulled last so update
     * stops doing work.
     */
    public final synchronized void shutdown() {
        if (DelayFadeTask.pendingTask != null) {
            boolean isEmpty = true;

            for(int i = 0; i < 2; ++i) {
                if (this == DelayFadeTask.pendingTask.slots[i]) {
                    DelayFadeTask.pendingTask.slots[i] = null;
                }

                if (DelayFadeTask.pendingTask.slots[i] != null) {
                    isEmpty = false;
                }
            }

            if (isEmpty) {
                CharsetTable.executor.shutdownNow();
                CharsetTable.executor = null;
                DelayFadeTask.pendingTask = null;
            }
        }

        this.release();
        this.samples = null;
    }

    /**
     * Hook called after each 256 chunk mixed in update; empty here.
     */
    public void onTick() {
    }
}
