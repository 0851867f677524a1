/*
 * Rebuilds a standard MIDI file from a packed song where status bytes, delta times and each kind
 * of event data sit in separate streams. decode first walks the status stream to count events and
 * size the output, then skips the deltas and scans controller numbers to find where every value
 * stream starts. A second walk over the same statuses writes each track, pulling bytes from the
 * streams in step and undoing their delta coding. While writing, it also records in table which
 * notes each program sounds.
 */
package app.engine;

import app.engine.Cache.LruCache;

import java.util.BitSet;

public final class MidiConverter extends LinkedNode {

    public byte[] data;
    /**
     * Maps a program key (bank bits plus program number) to a BitSetElement holding the notes
     * started with nonzero velocity and the tick of the first one.
     */
    public LruCache table;

    /**
     * Returns null when the loader has no data for group and file; a status with an undefined kind
     * raises RuntimeException.
     */
    public static MidiConverter decode(FileLoader loader, int group, int file) {
        byte[] encoded = loader.loadFile(group, file, null);

        if (encoded == null) {
            return null;
        } else {

            Reader input = new Reader(encoded);
            MidiConverter result = new MidiConverter();
            result.table = new LruCache(16, 3);
            // The last three bytes hold the track count (one byte) and the time division (two
            // bytes); the streams themselves start at offset 0.
            input.position = input.data.length - 3;
            int trackCount = input.readUnsignedByte();
            int division = input.readUnsignedShort();
            // Fixed output bytes: 14 for the header chunk plus 10 per track for its tag, length
            // and the two end-of-track bytes, so two tracks give 34.
            int fixedLength = trackCount * 10 + 14;
            input.position = 0;
            int tracksRead = 0;
            int tempoCount = 0;
            int noteOnCount = 0;
            int noteOffCount = 0;
            int controllerCount = 0;
            int pitchBendCount = 0;
            int keyPressureCount = 0;
            int channelPressureCount = 0;
            int programCount = 0;

            // first pass over the status stream: count the events of each kind
            while (tracksRead < trackCount) {
                int previousType = -1;
                while (true) {
                    int status = input.readUnsignedByte();
                    // previousType keeps only the low four bits of the last status, so one byte is
                    // counted for a written status whenever the next full status differs from it.
                    if (status != previousType) {
                        fixedLength++;
                    }
                    // The low nibble picks the event kind, 0 note on through 6 program change; the
                    // high nibble carries a channel change used in the second pass.
                    previousType = status & 15;
                    // Status 7 ends a track and 23 is tempo; both are tested on the full byte
                    // before the nibble dispatch.
                    if (status == 7) {
                        tracksRead++;
                        break;
                    }
                    if (status == 23) {
                        tempoCount++;
                        continue;
                    }
                    if (previousType == 0) {
                        noteOnCount++;
                        continue;
                    }
                    if (previousType == 1) {
                        noteOffCount++;
                        continue;
                    }
                    if (previousType == 2) {
                        controllerCount++;
                        continue;
                    }
                    if (previousType == 3) {
                        pitchBendCount++;
                        continue;
                    }
                    if (previousType == 4) {
                        channelPressureCount++;
                        continue;
                    }
                    if (previousType == 5) {
                        keyPressureCount++;
                        continue;
                    }
                    if (previousType != 6) {
                        throw new RuntimeException();
                    }
                    programCount++;
                }
            }

            int noteCount = noteOnCount + noteOffCount;
            // Bytes per event: two for notes, controllers, pitch bends and key pressure, five for
            // a tempo event's meta type, length and three data bytes, one for channel pressure and
            // program changes. programCount is read here, before bank selects are added to it
            // below.
            int outputLength = (noteCount + controllerCount + pitchBendCount + keyPressureCount) * 2 + (tempoCount * 5 + fixedLength) + channelPressureCount + programCount;
            // The status stream ends here and the delta stream begins; one delta is stored per
            // event, track ends included.
            int deltaStart = input.position;
            int eventCount = trackCount + tempoCount + controllerCount + noteOnCount + noteOffCount + pitchBendCount + channelPressureCount + keyPressureCount + programCount;
            for (int event = 0; event < eventCount; event++) {
                input.readSmart();
            }
            int controllerNumberOffset = input.position;
            // The delta stream's byte length is added because each delta is written back out.
            int totalLength = controllerNumberOffset - deltaStart + outputLength;
            int switchCount = 0;
            int modWheelCount = 0;
            int volumeCount = 0;
            int panCount = 0;
            int otherControllerCount = 0;
            int modWheelLsbCount = 0;
            int volumeLsbCount = 0;
            int panLsbCount = 0;
            int nrpnMsbCount = 0;
            int nrpnLsbCount = 0;
            int rpnMsbCount = 0;
            int rpnLsbCount = 0;
            int controllerNumber = 0;
            for (int event = 0; event < controllerCount; event++) {
                // Controller numbers are stored as differences modulo 128: after 7, a byte of 3
                // gives 10.
                controllerNumber = input.readUnsignedByte() + controllerNumber & 127;
                if (controllerNumber != 0 && controllerNumber != 32) {
                    if (controllerNumber == 1) {
                        modWheelCount++;
                    } else if (controllerNumber == 33) {
                        modWheelLsbCount++;
                    } else if (controllerNumber == 7) {
                        volumeCount++;
                    } else if (controllerNumber == 39) {
                        volumeLsbCount++;
                    } else if (controllerNumber == 10) {
                        panCount++;
                    } else if (controllerNumber == 42) {
                        panLsbCount++;
                    } else if (controllerNumber == 99) {
                        nrpnMsbCount++;
                    } else if (controllerNumber == 98) {
                        nrpnLsbCount++;
                    } else if (controllerNumber == 101) {
                        rpnMsbCount++;
                    } else if (controllerNumber == 100) {
                        rpnLsbCount++;
                    } else if (controllerNumber != 64 && controllerNumber != 65 && controllerNumber != 120 && controllerNumber != 121 && controllerNumber != 123) {
                        otherControllerCount++;
                    } else {
                        switchCount++;
                    }
                } else {
                    // bank select values share the program stream
                    programCount++;
                }
            }

            // start offsets of the separate value streams
            int switchOffset = input.position;
            // The streams lie back to back in this order, so each start is the previous start plus
            // that stream's count, e.g. switchOffset 100 with 3 switch events puts
            // keyPressureOffset at 103.
            int keyPressureOffset = switchOffset + switchCount;
            int channelPressureOffset = keyPressureOffset + keyPressureCount;
            int pitchBendMsbOffset = channelPressureCount + channelPressureOffset;
            int modWheelOffset = pitchBendMsbOffset + pitchBendCount;
            int volumeOffset = modWheelOffset + modWheelCount;
            int panOffset = volumeOffset + volumeCount;
            int keyOffset = panOffset + panCount;
            // One key stream is shared by note on, note off and key pressure events, so it spans
            // noteCount plus keyPressureCount bytes.
            int noteOnVelocityOffset = noteCount + keyPressureCount + keyOffset;
            int otherControllerOffset = noteOnCount + noteOnVelocityOffset;
            int noteOffVelocityOffset = otherControllerOffset + otherControllerCount;
            int modWheelLsbOffset = noteOffVelocityOffset + noteOffCount;
            int volumeLsbOffset = modWheelLsbOffset + modWheelLsbCount;
            int panLsbOffset = volumeLsbOffset + volumeLsbCount;
            int programOffset = panLsbOffset + panLsbCount;
            // Pitch bends are split into two streams, high parts at pitchBendMsbOffset and low
            // parts here, one byte each per event.
            int pitchBendLsbOffset = programOffset + programCount;
            int nrpnMsbOffset = pitchBendLsbOffset + pitchBendCount;
            int nrpnLsbOffset = nrpnMsbOffset + nrpnMsbCount;
            int rpnMsbOffset = nrpnLsbOffset + nrpnLsbCount;
            int rpnLsbOffset = rpnMsbOffset + rpnMsbCount;
            int tempoOffset = rpnLsbOffset + rpnLsbCount;
            input.position = tempoCount * 3 + tempoOffset;

            byte[] midi = result.data = new byte[totalLength];
            Reader output = new Reader(midi);
            // Header chunk: a four-byte tag, length 6, format 1 for several tracks or 0 for one,
            // then track count and division.
            output.writeInt(1297377380);
            output.writeInt(6);
            output.writeShort(trackCount > 1 ? 1 : 0);
            output.writeShort(trackCount);
            output.writeShort(division);
            // Deltas are read again from their start while statusOffset walks the status stream
            // from offset 0 in step.
            input.position = deltaStart;
            // Running controller values are kept per controller number, shared by all channels and
            // tracks.
            int[] controllerValues = new int[128];
            int[] banks = new int[16];
            int[] programs = new int[16];
            // Channel 9 starts with program 128 and bank 128 while every other channel starts at
            // 0, so its notes get their own table key.
            programs[9] = 128;
            banks[9] = 128;
            // These running values carry over between tracks; only tick and previousType restart
            // for each track.
            int trackIndex = 0;
            int channel = 0;
            int key = 0;
            int noteOnVelocity = 0;
            int statusOffset = 0;
            int noteOffVelocity = 0;
            int controller = 0;
            int pitchBend = 0;
            int channelPressure = 0;
            int keyPressure = 0;

            while (trackIndex < trackCount) {
                // Track chunk tag, then four bytes are skipped for the length, which is filled in
                // once the track ends.
                output.writeInt(1297379947);
                int trackStart = output.position + 4;
                output.position = trackStart;
                int tick = 0;
                int previousType = -1;

                while (true) {
                    int delta = input.readSmart();
                    output.writeSmart(delta);
                    // tick accumulates deltas to give each event's absolute time within the track.
                    tick = delta + tick;
                    byte statusByte = input.data[statusOffset++];
                    int status = statusByte & 255;
                    // running status: the status byte is only written when it changes
                    boolean writeStatus;
                    if (status != previousType) {
                        writeStatus = true;
                    } else {
                        writeStatus = false;
                    }

                    previousType = statusByte & 15;
                    if (status == 7) {
                        if (writeStatus) {
                            output.writeByte(255);
                        }

                        // End-of-track meta event: type 47 with length 0.
                        output.writeByte(47);
                        output.writeByte(0);
                        int end = output.position;
                        int length = end - trackStart;
                        if (length < 0) {
                            throw new IllegalArgumentException();
                        }

                        byte[] out = output.data;
                        // lengthEnd equals trackStart, so the big-endian length goes into the four
                        // reserved bytes; a 20-byte track writes 0, 0, 0, 20.
                        int lengthEnd = end - length;
                        out[lengthEnd - 4] = (byte) (length >> 24);
                        out[lengthEnd - 3] = (byte) (length >> 16);
                        out[lengthEnd - 2] = (byte) (length >> 8);
                        out[lengthEnd - 1] = (byte) length;
                        trackIndex++;
                        break;
                    }

                    if (status == 23) {
                        if (writeStatus) {
                            output.writeByte(255);
                        }

                        // Set-tempo meta event whose three data bytes are copied unchanged from
                        // the tempo stream.
                        output.writeByte(81);
                        output.writeByte(3);
                        output.writeByte(input.data[tempoOffset++]);
                        output.writeByte(input.data[tempoOffset++]);
                        output.writeByte(input.data[tempoOffset++]);
                    } else {
                        // The high nibble is XORed into the running channel, so 0 keeps the
                        // channel and 3 turns channel 1 into 2.
                        channel ^= status >> 4;
                        if (previousType == 0) {
                            if (writeStatus) {
                                // 144 plus the channel is the note-on status byte; each kind below
                                // adds its own base the same way.
                                output.writeByte(channel + 144);
                            }

                            // Key and velocity are deltas over their previous values, cut to seven
                            // bits: key 60 plus a byte of 4 writes 64.
                            key += input.data[keyOffset++];
                            noteOnVelocity += input.data[noteOnVelocityOffset++];
                            int note = key & 127;
                            int velocity = noteOnVelocity & 127;
                            output.writeByte(note);
                            output.writeByte(velocity);
                            // Only sounding notes are recorded, under the channel's current
                            // program; a new entry keeps the tick of its first note in size.
                            if (velocity > 0) {
                                long program = programs[channel];
                                BitSetElement entry = (BitSetElement) result.table.get(program);
                                if (entry == null) {
                                    entry = new BitSetElement();
                                    entry.size = tick;
                                    entry.bits = new BitSet(128);
                                    result.table.put(entry, program);
                                }

                                entry.bits.set(note);
                            }
                        } else if (previousType == 1) {
                            if (writeStatus) {
                                output.writeByte(channel + 128);
                            }

                            key += input.data[keyOffset];
                            noteOffVelocity += input.data[noteOffVelocityOffset];
                            output.writeByte(key & 127);
                            output.writeByte(noteOffVelocity & 127);
                            keyOffset++;
                            noteOffVelocityOffset++;
                        } else if (previousType == 2) {
                            if (writeStatus) {
                                output.writeByte(channel + 176);
                            }

                            // Controller numbers come from the same difference stream the first
                            // pass scanned, so the value streams picked here match its counts.
                            controller = controller + input.data[controllerNumberOffset++] & 127;
                            output.writeByte(controller);
                            byte valueChange;
                            if (controller != 0 && controller != 32) {
                                if (controller == 1) {
                                    valueChange = input.data[modWheelOffset++];
                                } else if (controller == 33) {
                                    valueChange = input.data[modWheelLsbOffset++];
                                } else if (controller == 7) {
                                    valueChange = input.data[volumeOffset++];
                                } else if (controller == 39) {
                                    valueChange = input.data[volumeLsbOffset++];
                                } else if (controller == 10) {
                                    valueChange = input.data[panOffset++];
                                } else if (controller == 42) {
                                    valueChange = input.data[panLsbOffset++];
                                } else if (controller == 99) {
                                    valueChange = input.data[nrpnMsbOffset++];
                                } else if (controller == 98) {
                                    valueChange = input.data[nrpnLsbOffset++];
                                } else if (controller == 101) {
                                    valueChange = input.data[rpnMsbOffset++];
                                } else if (controller == 100) {
                                    valueChange = input.data[rpnLsbOffset++];
                                } else if (controller != 64 && controller != 65 && controller != 120 && controller != 121 && controller != 123) {
                                    valueChange = input.data[otherControllerOffset++];
                                } else {
                                    valueChange = input.data[switchOffset++];
                                }
                            } else {
                                // Values for controllers 0 and 32 come from the program stream,
                                // interleaved with program change bytes in event order.
                                valueChange = input.data[programOffset++];
                            }

                            // Values are deltas per controller number; the sum is stored unmasked
                            // and only the written byte is cut to seven bits.
                            int value = (controllerValues[controller] = valueChange + controllerValues[controller]) & 127;
                            output.writeByte(value);
                            if (controller == 0) {
                                // Controller 0 fills bits 14 to 20 and controller 32 bits 7 to 13,
                                // so values 1 and 0 give 16384, added to the program number at the
                                // next program change.
                                banks[channel] = (value << 14) + (banks[channel] & ~0x1fc000);
                            }

                            if (controller == 32) {
                                banks[channel] = (banks[channel] & ~0x3f80) + (value << 7);
                            }
                        } else if (previousType == 3) {
                            if (writeStatus) {
                                output.writeByte(channel + 224);
                            }

                            // The running 14-bit bend adds the low byte plus the high byte shifted
                            // by 7; 8192 is written as 0 then 64.
                            pitchBend = pitchBend + input.data[pitchBendLsbOffset] + (input.data[pitchBendMsbOffset] << 7);
                            output.writeByte(pitchBend & 127);
                            output.writeByte(pitchBend >> 7 & 127);
                            pitchBendLsbOffset++;
                            pitchBendMsbOffset++;
                        } else if (previousType == 4) {
                            if (writeStatus) {
                                output.writeByte(channel + 208);
                            }

                            // Channel pressure has one data byte, a delta over the last one.
                            channelPressure += input.data[channelPressureOffset++];
                            output.writeByte(channelPressure & 127);
                        } else if (previousType == 5) {
                            if (writeStatus) {
                                output.writeByte(channel + 160);
                            }

                            // Key pressure reuses the shared key stream for its key.
                            key += input.data[keyOffset];
                            keyPressure += input.data[keyPressureOffset];
                            output.writeByte(key & 127);
                            output.writeByte(keyPressure & 127);
                            keyOffset++;
                            keyPressureOffset++;
                        } else {
                            if (previousType != 6) {
                                throw new RuntimeException();
                            }

                            if (writeStatus) {
                                output.writeByte(channel + 192);
                            }

                            // Program numbers are stored raw, not as deltas; the table key becomes
                            // program plus the channel's bank bits.
                            byte program = input.data[programOffset];
                            programs[channel] = program + banks[channel];
                            output.writeByte(program);
                            programOffset++;
                        }
                    }
                }
            }

            return result;
        }
    }
}
