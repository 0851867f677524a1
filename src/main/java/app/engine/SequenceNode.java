/*
 * A map location node that may play an animation sequence. loadSequence decodes a sequence
 * definition from archive 12 and caches it. The constructor picks the starting frame, either
 * copied from a previous node with the same sequence or random. getChild advances the frame by the
 * elapsed cycles, fetches or builds the lit model for the location's shape and rotation, then
 * copies it and applies the current frame. queueAction adds entries to GameState's action arrays
 * from a sequence's auxCodes.
 */
package app.engine;

import java.util.HashMap;

public final class SequenceNode extends TransformNode {

    public final int locId;
    public final int colorIndex;
    public final int rotation;
    public final int sizeIndex;
    public final int offsetX;
    public final int offsetY;
    public PathState sequence;
    /**
     * The cycle from which time in the current frame is counted, so leftover ticks carry over
     * between draws.
     */
    public int frameEnd;
    public int frameIndex;

    public SequenceNode(int locId, int colorIndex, int rotation, int sizeIndex, int offsetX, int offsetY, int sequenceId, boolean randomizeFrame, TransformNode prev) {
        this.locId = locId;
        this.colorIndex = colorIndex;
        this.rotation = rotation;
        this.sizeIndex = sizeIndex;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // A sequenceId of -1 leaves sequence null, and the location is drawn unanimated.
        if (sequenceId != -1) {
            this.sequence = loadSequence(sequenceId);
            this.frameIndex = 0;
            // Starting one cycle back lets the first getChild see one tick elapsed.
            this.frameEnd = GameState.cycle - 1;
            // A node whose level is 0 and that follows a node playing the same sequence takes over
            // that node's frame and timing, so the two animate in step.
            if (this.sequence.level != 0 || prev == null || !(prev instanceof SequenceNode) || ((SequenceNode) prev).sequence != this.sequence) {
                // A random start is used only when randomizeFrame is set and the sequence has a
                // loop count other than -1.
                if (randomizeFrame && this.sequence.count != -1) {
                    if (!this.sequence.hasEntity()) {
                        // Frame-based sequences pick a random frame and also subtract a random
                        // part of that frame's duration.
                        this.frameIndex = (int) (Math.random() * (double) this.sequence.codes.length);
                        this.frameEnd -= (int) (Math.random() * (double) this.sequence.slots[this.frameIndex]);
                    } else {
                        this.frameIndex = (int) (Math.random() * this.sequence.getRange());
                    }
                }
            } else {
                this.frameIndex = ((SequenceNode) prev).frameIndex;
                this.frameEnd = ((SequenceNode) prev).frameEnd;
            }
        }
    }

    /**
     * At most 50 actions are queued, and index must fall inside auxCodes. For data 0x0A53, the low
     * four bits give type 3, bits 4 to 6 give route 5, and the bits from 8 up give priority 10.
     */
    public static void queueAction(PathState pathState, int index, int coordinateA, int coordinateB, Actor layer) {
        if (GameState.actionCount < 50 && pathState.auxCodes != null && index < pathState.auxCodes.length) {
            int data = pathState.auxCodes[index];
            int i = data & 15;

            // Types above 0 need a nonzero areaVolume, and type 0 needs a nonzero volume.
            if ((i <= 0 || AudioSettings.settings.areaVolume != 0) && (i != 0 || AudioSettings.settings.volume != 0)) {
                int daat = layer == SharedState.lastEvent ? 1 : 0;
                // A zero code queues nothing.
                if (data != 0) {
                    // Type 0 is queued only when layer is SharedState.lastEvent, and its key is 0.
                    if (i == 0) {
                        if (daat == 0) {
                            return;
                        }

                        GameState.actionKeys[GameState.actionCount] = 0;
                    } else {
                        // The coordinates are in 128-unit tiles, offset by half a tile.
                        // coordinateA 6464 gives tile 50, and coordinateB 3264 with type 3 gives
                        // tile 25, so the key is 3 + (25<<8) + (50<<16) = 3283203.
                        int tileA = (coordinateA - 64) / 128;
                        int tileB = (coordinateB - 64) / 128;
                        GameState.actionKeys[GameState.actionCount] = i + (tileB << 8) + (tileA << 16);
                    }

                    int priority = data >> 8;
                    int route = data >> 4 & 7;
                    GameState.actionArg1[GameState.actionCount] = priority;
                    GameState.actionArg2[GameState.actionCount] = route;
                    GameState.actionArg3[GameState.actionCount] = 0;
                    GameState.actionTargets[GameState.actionCount] = null;
                    ++GameState.actionCount;
                }

            }
        }
    }

    /**
     * Returns the cached definition when there is one. Otherwise it fills in defaults and reads
     * opcodes until a 0; an opcode it does not handle consumes nothing more.
     */
    public static PathState loadSequence(int id) {
        PathState sequence = (PathState) PathState.cache64.get(id);
        if (sequence != null) {
            return sequence;
        }

        byte[] data = TileSettings.defaultSettings.loadFile(12, id, null);
        sequence = new PathState();
        sequence.entityId = -1;
        sequence.startIndex = 0;
        sequence.endIndex = 0;
        sequence.count = -1;
        sequence.flagged = false;
        sequence.lowX = 5;
        sequence.lowY = -1;
        sequence.highX = -1;
        sequence.highY = 99;
        sequence.isSolid = false;
        sequence.posX = -1;
        sequence.posY = -1;
        sequence.level = 2;
        // Missing data leaves every default, and the result is still cached.
        if (data != null) {
            Reader buffer = new Reader(data);

            while (true) {
                int opcode = buffer.readUnsignedByte();
                if (opcode == 0) {
                    break;
                }

                int count;
                // Opcode 1 reads the frame durations into slots, then the low 16 bits of each
                // frame code, then adds the high 16 bits.
                if (opcode == 1) {
                    count = buffer.readUnsignedShort();
                    sequence.slots = new int[count];

                    int i;
                    for (i = 0; i < count; ++i) {
                        sequence.slots[i] = buffer.readUnsignedShort();
                    }

                    sequence.codes = new int[count];

                    for (i = 0; i < count; ++i) {
                        sequence.codes[i] = buffer.readUnsignedShort();
                    }

                    for (i = 0; i < count; ++i) {
                        sequence.codes[i] += buffer.readUnsignedShort() << 16;
                    }
                } else if (opcode == 2) {
                    sequence.count = buffer.readUnsignedShort();
                } else if (opcode == 3) {
                    count = buffer.readUnsignedByte();
                    // The array gets one extra entry, which holds the terminator 9999999.
                    sequence.secondaryCodes = new int[count + 1];

                    for (int i = 0; i < count; ++i) {
                        sequence.secondaryCodes[i] = buffer.readUnsignedByte();
                    }

                    sequence.secondaryCodes[count] = 9999999;
                } else if (opcode == 4) {
                    sequence.flagged = true;
                } else if (opcode == 5) {
                    sequence.lowX = buffer.readUnsignedByte();
                } else if (opcode == 6) {
                    sequence.lowY = buffer.readUnsignedShort();
                } else if (opcode == 7) {
                    sequence.highX = buffer.readUnsignedShort();
                } else if (opcode == 8) {
                    sequence.highY = buffer.readUnsignedByte();
                    // Opcode 8 sets highY and also turns on isSolid.
                    sequence.isSolid = true;
                } else if (opcode == 9) {
                    sequence.posX = buffer.readUnsignedByte();
                } else if (opcode == 10) {
                    sequence.posY = buffer.readUnsignedByte();
                } else if (opcode == 11) {
                    sequence.level = buffer.readUnsignedByte();
                } else if (opcode == 12) {
                    count = buffer.readUnsignedByte();
                    sequence.altCodes = new int[count];

                    int i;
                    for (i = 0; i < count; ++i) {
                        sequence.altCodes[i] = buffer.readUnsignedShort();
                    }

                    for (i = 0; i < count; ++i) {
                        sequence.altCodes[i] += buffer.readUnsignedShort() << 16;
                    }
                } else if (opcode == 13) {
                    count = buffer.readUnsignedByte();
                    sequence.auxCodes = new int[count];

                    for (int i = 0; i < count; ++i) {
                        // Each auxCode is a 24-bit value, decoded by queueAction.
                        sequence.auxCodes[i] = buffer.readMedium();
                    }
                } else if (opcode == 14) {
                    sequence.entityId = buffer.readInt();
                } else if (opcode == 15) {
                    count = buffer.readUnsignedShort();
                    sequence.extraData = new HashMap();

                    for (int i = 0; i < count; ++i) {
                        int key = buffer.readUnsignedShort();
                        int value = buffer.readMedium();
                        sequence.extraData.put(key, value);
                    }
                } else if (opcode == 16) {
                    sequence.startIndex = buffer.readUnsignedShort();
                    sequence.endIndex = buffer.readUnsignedShort();
                } else if (opcode == 17) {
                    // Opcode 17 marks the listed byte values out of 256 as true.
                    sequence.visited = new boolean[256];

                    for (int i = 0; i < sequence.visited.length; ++i) {
                        sequence.visited[i] = false;
                    }

                    count = buffer.readUnsignedByte();

                    for (int i = 0; i < count; ++i) {
                        sequence.visited[buffer.readUnsignedByte()] = true;
                    }
                }
            }
        }

        // posX and posY left at -1 become 2 when secondaryCodes or visited exist, and 0 when
        // neither does.
        if (sequence.posX == -1) {
            if (sequence.secondaryCodes == null && sequence.visited == null) {
                sequence.posX = 0;
            } else {
                sequence.posX = 2;
            }
        }

        if (sequence.posY == -1) {
            if (sequence.secondaryCodes == null && sequence.visited == null) {
                sequence.posY = 0;
            } else {
                sequence.posY = 2;
            }
        }

        PathState.cache64.put(sequence, id);
        return sequence;
    }

    @Override
    public final AnimatedModel getChild() {
        AnimatedModel model = null;
        if (this.sequence != null) {
            // The elapsed ticks are capped at 100 for looping sequences, so a long pause cannot
            // run through many cycles at once.
            int tickDelta = GameState.cycle - this.frameEnd;
            if (tickDelta > 100 && this.sequence.count > 0) {
                tickDelta = 100;
            }

            if (!this.sequence.hasEntity()) {
                // Each pass spends one frame's duration. Past the last frame, the index steps back
                // by count: with 4 frames and count 2 it goes from 4 to 2, but with count -1 it
                // reaches 5, which is out of range, so the sequence ends.
                while (tickDelta > this.sequence.slots[this.frameIndex]) {
                    tickDelta -= this.sequence.slots[this.frameIndex];
                    ++this.frameIndex;
                    if (this.frameIndex < this.sequence.codes.length) {
                        continue;
                    }

                    this.frameIndex -= this.sequence.count;
                    if (this.frameIndex < 0 || this.frameIndex >= this.sequence.codes.length) {
                        this.sequence = null;
                        break;
                    }
                }
            } else {
                // Entity-based sequences move the index by the tick count itself. Past the range,
                // it steps back by count or ends, and no ticks are left over.
                int range = this.sequence.getRange();
                this.frameIndex += tickDelta;
                if (this.frameIndex >= range) {
                    this.frameIndex = range - this.sequence.count;
                    if (this.frameIndex < 0 || this.frameIndex > range) {
                        this.sequence = null;
                    }
                }

                tickDelta = 0;
            }

            // Leftover ticks are kept by moving frameEnd back, so part of a frame still counts
            // next time.
            this.frameEnd = GameState.cycle - tickDelta;
        }

        // A morphing definition is swapped for its override, and a null override means nothing is
        // drawn.
        ObjectDefinition def = MapZone.loadDefinition(this.locId);
        if (def.morphIds != null) {
            def = def.getOverrideDefinition();
        }

        if (def == null) {
            return null;
        } else {
            int width;
            int height;
            // Rotations 1 and 3 swap the footprint's two sizes.
            if (this.rotation != 1 && this.rotation != 3) {
                width = def.sizeXZ;
                height = def.heightOffset;
            } else {
                width = def.heightOffset;
                height = def.sizeXZ;
            }

            // The corners sit at the offset plus floor and ceil of half the size: width 3 at
            // offsetX 10 gives 11 and 12. The four lightTable values are averaged with >>2.
            int startX = width >> 1;
            int endX = width + 1 >> 1;
            int startY = height >> 1;
            int endY = height + 1 >> 1;
            int startZ = this.offsetX + startX;
            int endZ = endX + this.offsetX;
            int startY1 = this.offsetY + startY;
            int endY1 = endY + this.offsetY;
            int avg = MapTables.lightTable[this.sizeIndex][endZ][endY1] + MapTables.lightTable[this.sizeIndex][endZ][startY1] + MapTables.lightTable[this.sizeIndex][startZ][startY1] + MapTables.lightTable[this.sizeIndex][startZ][endY1] >> 2;
            // The model centre in 128 units per tile: offset*128 plus half the size times 128.
            int modelX = (this.offsetX << 7) + (width << 6);
            int modelZ = (this.offsetY << 7) + (height << 6);
            PathState sequence = this.sequence;
            int frameIndex = this.frameIndex;
            long key;
            // The key packs modelKey above bit 10 with the rotation, and adds colorIndex<<3 when
            // the definition has types.
            if (def.types == null) {
                key = (def.modelKey << 10) + this.rotation;
            } else {
                key = ((this.colorIndex << 3) + this.rotation) + (def.modelKey << 10);
            }

            model = (AnimatedModel) ObjectDefinition.heightmapCache.get(key);
            // On a miss, the variant is built, lit and cached. A missing variant returns null.
            if (model == null) {
                Mask rawModel = def.buildModelVariant(this.colorIndex, this.rotation);
                if (rawModel == null) {
                    return null;
                }

                model = rawModel.light(def.lightingX + 64, def.lightingZ + 768, -50, -10, -50);
                ObjectDefinition.heightmapCache.put(model, key);
            }

            // The cached model is returned as it is only when there is no sequence and
            // def.rotation is -1; every other path copies it before changing it.
            if (sequence != null || def.rotation != -1) {
                if (sequence != null) {
                    int data;
                    if (!sequence.hasEntity()) {
                        data = sequence.codes[frameIndex];
                        FrameSetLoader set = FrameSetLoader.load(data >> 16);
                        int frame = data & '\uffff';
                        if (set == null) {
                            model = model.copy(true);
                        } else {
                            // The model is turned back to its base orientation, the frame is
                            // applied there, and the inverse turn is applied afterwards.
                            int r = this.rotation & 3;
                            model = model.copy(!set.isTransparent(frame));
                            if (r == 1) {
                                model.rotate90();
                            } else if (r == 2) {
                                model.rotate180();
                            } else if (r == 3) {
                                model.rotate270();
                            }

                            model.applyFrame(set, frame);
                            if (r == 1) {
                                model.rotate270();
                            } else if (r == 2) {
                                model.rotate180();
                            } else if (r == 3) {
                                model.rotate90();
                            }
                        }
                    } else {
                        SceneLoader texture = Toggles.getCachedEntry(sequence.entityId);
                        if (texture == null) {
                            model = model.copy(true);
                        } else {
                            data = this.rotation & 3;
                            model = model.copy(!texture.ready);
                            if (data == 1) {
                                model.rotate90();
                            } else if (data == 2) {
                                model.rotate180();
                            } else if (data == 3) {
                                model.rotate270();
                            }

                            // Entity-based sequences pass frameIndex straight to applySprite.
                            model.applySprite(texture, frameIndex);
                            if (data == 1) {
                                model.rotate270();
                            } else if (data == 2) {
                                model.rotate180();
                            } else if (data == 3) {
                                model.rotate90();
                            }
                        }
                    }
                } else {
                    model = model.copy(true);
                }

                if (def.rotation >= 0) {
                    // Uses this plane's lightTable, the model centre and the averaged corner
                    // value.
                    model = model.animate(MapTables.lightTable[this.sizeIndex], modelX, avg, modelZ, false, def.rotation);
                }
            }

            return model;
        }
    }
}
