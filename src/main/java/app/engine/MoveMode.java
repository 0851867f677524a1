/*
 * Parses one actor update packet into the shared GameState tables, and also holds a small
 * move-mode enum, a character sort key and startup colour palettes. readActorUpdates reads in four
 * passes that must stay in this order: bit-packed movement for actors already tracked, bit-packed
 * entries for actors added in this packet, byte-aligned update blocks for every id queued in
 * changedIds, then release of ids queued in removedIds. activeIds, removedIds and changedIds and
 * their counts are shared with the rest of the program and rebuilt on each call, and
 * GameState.cycle stamps every actor that is kept. The static block writes recolour palettes into
 * fields of other classes when the enum is first loaded.
 */
package app.engine;


/**
 * Each constant pairs an index with a value one higher, except NONE, whose value is -1; getIndex
 * reports the value, so FIRST gives 2, not 1.
 */
public enum MoveMode implements Indexed {
    NONE(0, -1),
    FIRST(1, 2),
    SECOND(2,3),
    THIRD(3,4),
    FOURTH(4,5),
    FIFTH(5,6);

    /**
     * index is the position passed to the constructor; value is what getIndex hands out through
     * Indexed.
     */
    public final int index, value;
    /**
     * One row per body part, four packed HSL colours per row; row i starts with the same colour as
     * Opcode.shortBuffer[i]. For example, (6 << 10 | 4 << 7 | 40) packs to 6144 + 512 + 40 = 6696.
     */
    public static short[][] lookupTable;
    public static String label;

    static {
        // The body colours of the five parts (hair, torso, legs, feet, skin), as HSL colours
        // (hue << 10 | saturation << 7 | lightness): per part the model colour an appearance's colour
        // index replaces and the palette it picks from, in two pairs (Opcode.shortBuffer with
        // lookupTable, DecodeTables.recolorSourcesB with PlayerAppearance.recolorTable), set with
        // lookupTable, which every user reads first. These are plain stand-in palettes: the
        // program's own were not in the code.
        Opcode.shortBuffer = new short[]{(short)(6 << 10 | 4 << 7 | 40), (short)(40 << 10 | 5 << 7 | 60), (short)(21 << 10 | 4 << 7 | 50), (short)(0 << 10 | 0 << 7 | 30), (short)(8 << 10 | 3 << 7 | 90)};
        // Hue takes the bits from 10 upward, so hue 40 gives 40 << 10 = 40960; with 5 << 7 | 60
        // the total 41660 is past the short range, and the cast stores it as 41660 - 65536 =
        // -23876.
        lookupTable = new short[][]{
                {(short)(6 << 10 | 4 << 7 | 40), (short)(0 << 10 | 0 << 7 | 15), (short)(7 << 10 | 5 << 7 | 80), (short)(2 << 10 | 6 << 7 | 45)},
                {(short)(40 << 10 | 5 << 7 | 60), (short)(0 << 10 | 6 << 7 | 55), (short)(22 << 10 | 5 << 7 | 50), (short)(0 << 10 | 0 << 7 | 100)},
                {(short)(21 << 10 | 4 << 7 | 50), (short)(40 << 10 | 3 << 7 | 35), (short)(6 << 10 | 3 << 7 | 40), (short)(0 << 10 | 0 << 7 | 20)},
                {(short)(0 << 10 | 0 << 7 | 30), (short)(6 << 10 | 4 << 7 | 30), (short)(0 << 10 | 0 << 7 | 90), (short)(40 << 10 | 4 << 7 | 30)},
                {(short)(8 << 10 | 3 << 7 | 90), (short)(7 << 10 | 4 << 7 | 70), (short)(6 << 10 | 4 << 7 | 45), (short)(6 << 10 | 5 << 7 | 25)}};
        // Same layout as the first pair but with other lightness values (25 against 40 for the
        // first part); each row of recolorTable below again starts with the matching
        // recolorSourcesB entry.
        DecodeTables.recolorSourcesB = new short[]{(short)(6 << 10 | 4 << 7 | 25), (short)(40 << 10 | 5 << 7 | 40), (short)(21 << 10 | 4 << 7 | 30), (short)(0 << 10 | 0 << 7 | 50), (short)(8 << 10 | 3 << 7 | 70)};
        PlayerAppearance.recolorTable = new short[][]{
                {(short)(6 << 10 | 4 << 7 | 25), (short)(0 << 10 | 0 << 7 | 8), (short)(7 << 10 | 5 << 7 | 60), (short)(2 << 10 | 6 << 7 | 30)},
                {(short)(40 << 10 | 5 << 7 | 40), (short)(0 << 10 | 6 << 7 | 35), (short)(22 << 10 | 5 << 7 | 30), (short)(0 << 10 | 0 << 7 | 80)},
                {(short)(21 << 10 | 4 << 7 | 30), (short)(40 << 10 | 3 << 7 | 20), (short)(6 << 10 | 3 << 7 | 25), (short)(0 << 10 | 0 << 7 | 10)},
                {(short)(0 << 10 | 0 << 7 | 50), (short)(6 << 10 | 4 << 7 | 50), (short)(0 << 10 | 0 << 7 | 110), (short)(40 << 10 | 4 << 7 | 50)},
                {(short)(8 << 10 | 3 << 7 | 70), (short)(7 << 10 | 4 << 7 | 50), (short)(6 << 10 | 4 << 7 | 30), (short)(6 << 10 | 5 << 7 | 12)}};
    }


    MoveMode(int index, int value) {
        this.index = index;
        this.value = value;
    }

    /**
     * extendedCoords selects 8-bit signed tile offsets for added actors instead of 5-bit ones. The
     * stream must hold exactly one packet of session.retryCount bytes; any mismatch throws a
     * RuntimeException after GameState has already been partly updated.
     */
    public static final void readActorUpdates(
            boolean extendedCoords,
            BitStream stream) {
        // Both queues are rebuilt from zero; activeCount keeps its old value until the existing
        // actors have been read.
        GameState.removedCount = 0;
        GameState.changedCount = 0;
        // The movement sections are read as bits; beginByteAlign further down switches back before
        // the byte-wise update blocks.
        stream.endByteAlign();
        // How many of the previously tracked actors the packet still covers, in the order they
        // appear in activeIds.
        int count = stream.readBits(8);

        // Tracked actors past that count are dropped: with activeCount 5 and count 3, the ids in
        // slots 3 and 4 go to removedIds.
        if (count < GameState.activeCount)
            for (int i = count; i < GameState.activeCount; i++)
                GameState.removedIds[GameState.removedCount++] = GameState.activeIds[i];

        // The packet cannot list more existing actors than are tracked.
        if (count > GameState.activeCount)
            throw new RuntimeException("");

        // activeIds is compacted in place; the write position never passes i, so entries not yet
        // read are never overwritten.
        GameState.activeCount = 0;

        for (int i = 0; i < count; i++) {
            int id = GameState.activeIds[i];
            QueryState entity = GameState.states[id];
            // A clear bit means no change: the actor stays and is stamped with the current cycle.
            boolean member = stream.readBits(1) != 0;

            if (!member) {
                GameState.activeIds[GameState.activeCount++] = id;
                entity.lastSeen = GameState.cycle;
                continue;
            }

            // A two-bit opcode: 0 keeps the actor and queues an update block, 1 is one step, 2 is
            // a pair of steps or a single slow step, and 3 is removal.
            int op = stream.readBits(2);

            if (op == 0) {
                GameState.activeIds[GameState.activeCount++] = id;
                entity.lastSeen = GameState.cycle;
                GameState.changedIds[GameState.changedCount++] = id;
                continue;
            }

            if (op == 1) {
                GameState.activeIds[GameState.activeCount++] = id;
                entity.lastSeen = GameState.cycle;
                // Three bits give one of eight directions, which goes into the actor's movement
                // history with the NORMAL gait.
                int direction = stream.readBits(3);
                entity.pushHistory(direction, Gait.NORMAL);
                // A trailing bit after each movement says whether an update block follows for this
                // actor.
                int update = stream.readBits(1);
                if (update == 1) GameState.changedIds[GameState.changedCount++] = id;
                continue;
            }

            if (op == 2) {
                GameState.activeIds[GameState.activeCount++] = id;
                entity.lastSeen = GameState.cycle;
                // type 1 means two directions recorded as FAST; type 0 means one direction
                // recorded as SLOW.
                int type = stream.readBits(1);
                if (type == 1) {
                    int first = stream.readBits(3);
                    entity.pushHistory(first, Gait.FAST);
                    int next = stream.readBits(3);
                    entity.pushHistory(next, Gait.FAST);
                } else {
                    int direction = stream.readBits(3);
                    entity.pushHistory(direction, Gait.SLOW);
                }
                int update = stream.readBits(1);
                if (update == 1) GameState.changedIds[GameState.changedCount++] = id;
                continue;
            }

            // A removed actor is not copied back into activeIds, so it leaves the tracked list;
            // its state is released in the last pass unless the next section adds it again.
            if (op == 3) {
                GameState.removedIds[GameState.removedCount++] = id;
            }
        }

        // Added actors follow until id 65535 or until fewer than 28 bits of the packet remain;
        // retryCount * 8 is the packet length in bits, the same length the final position check
        // uses.
        while (GameState.session.retryCount * 8 - stream.bitPosition >= 28) {
            int id = stream.readBits(16);
            if (id == 65535) break;
            // Guards the array writes below: an out-of-range id or a full active or changed list
            // aborts the packet.
            if (id >= GameState.states.length || GameState.activeCount >= GameState.activeIds.length
                    || GameState.changedCount >= GameState.changedIds.length) {
                throw new RuntimeException(id + "," + GameState.activeCount);
            }
            boolean created = false;
            // A new state gets an empty label and flags 31; created makes sure only new actors
            // take the initial facing below.
            if (GameState.states[id] == null) {
                QueryState newEntity = new QueryState();
                newEntity.label = "";
                newEntity.flags = 31;
                GameState.states[id] = newEntity;
                created = true;
            }
            QueryState entity = GameState.states[id];
            GameState.activeIds[GameState.activeCount++] = id;
            entity.lastSeen = GameState.cycle;
            int teleport = stream.readBits(1);
            int color = stream.readBits(3);
            // The three bits index GameState.paletteValues, whose entry becomes both yaw and
            // targetFacing for a new actor.
            color = GameState.paletteValues[color];
            if (created) {
                entity.yaw = color;
                entity.targetFacing = color;
            }

            int direction;
            // Two's-complement decode of the x offset: 5 bits read as 20 become 20 - 32 = -12, and
            // 8 bits read as 200 become -56.
            if (extendedCoords) {
                direction = stream.readBits(8);
                if (direction > 127) direction -= 256;
            } else {
                direction = stream.readBits(5);
                if (direction > 15) direction -= 32;
            }

            int deltaY = stream.readBits(1);
            if (deltaY == 1) stream.readBits(32);

            // The update flag for added actors, handled the same way as for existing ones.
            int update = stream.readBits(1);
            if (update == 1) GameState.changedIds[GameState.changedCount++] = id;

            // The y offset uses the same signed widths as the x offset.
            if (extendedCoords) {
                deltaY = stream.readBits(8);
                if (deltaY > 127) deltaY -= 256;
            } else {
                deltaY = stream.readBits(5);
                if (deltaY > 15) deltaY -= 32;
            }

            // Fourteen bits select the definition loaded into target, and Dimensions.copyLayout
            // then copies its layout onto the actor.
            int modelId = stream.readBits(14);
            entity.target = Alignment.loadDefinition(modelId);
            Dimensions.copyLayout(entity);
            // If walkSpeed is 0 after the layout copy, yaw is reset to 0.
            if (entity.walkSpeed == 0) entity.yaw = 0;

            // Offsets are relative to slotIds[0] and slotTimes[0] of SharedState.lastEvent: an x
            // offset of -12 with slotIds[0] = 50 gives tile x 38.
            Player playerDef = SharedState.lastEvent;
            int x = direction + playerDef.slotIds[0];
            int y = deltaY + playerDef.slotTimes[0];
            boolean teleported = teleport == 1;

            int groupId = entity.seqId;
            // A running sequence whose posY is 1 is cleared whenever the actor is placed
            // by this section.
            if (groupId != -1 && SequenceNode.loadSequence(groupId).posY == 1) {
                entity.seqId = -1;
            }

            // slotIds holds the x tiles of the actor's path and slotTimes the y tiles, with the
            // newest at index 0.
            int[] startX = entity.slotTimes;
            int[] pathX = entity.slotIds;
            // A teleport clears the path and timers and places the actor at the tile centre, with
            // tiles 128 units wide: tile 38 with size 1 gives 38 * 128 + 64 = 4928.
            if (teleported) {
                entity.pathLength = 0;
                entity.pauseTicks = 0;
                entity.blockedTicks = 0;
                pathX[0] = x;
                startX[0] = y;
                int offset = entity.size * 64;
                entity.x = pathX[0] * 128 + offset;
                entity.y = startX[0] * 128 + offset;
            } else {
                int dx = x - pathX[0];
                int dy = y - startX[0];
                // A jump of more than 8 tiles on either axis is handled exactly like a teleport.
                if (dx < -8 || dx > 8 || dy < -8 || dy > 8) {
                    entity.pathLength = 0;
                    entity.pauseTicks = 0;
                    entity.blockedTicks = 0;
                    pathX[0] = x;
                    startX[0] = y;
                    int offset = entity.size * 64;
                    entity.x = pathX[0] * 128 + offset;
                    entity.y = startX[0] * 128 + offset;
                } else {
                    // Otherwise the new tile is pushed in front of the history, which holds at
                    // most 10 entries: when pathLength is already 9 it stays 9, and the shift
                    // overwrites the oldest entry at index 9.
                    if (entity.pathLength < 9) {
                        entity.pathLength += 1;
                    }
                    Gait[] gaits = entity.slotModels;
                    for (int k = entity.pathLength; k > 0; k--) {
                        pathX[k] = pathX[k - 1];
                        startX[k] = startX[k - 1];
                        gaits[k] = gaits[k - 1];
                    }
                    pathX[0] = x;
                    startX[0] = y;
                    // A step added this way always carries the NORMAL gait.
                    gaits[0] = Gait.NORMAL;
                }
            }
        }

        stream.beginByteAlign();
        for (int i = 0; i < GameState.changedCount; i++) {
            int entityId = GameState.changedIds[i];
            QueryState entity = GameState.states[entityId];
            // The mask grows through extension bits: a first byte of 0x12 has 0x10 set, a second
            // byte of 0x01 makes it 0x112, and its 0x100 bit calls for a third byte shifted left
            // by 16.
            int update = stream.readUnsignedByte();

            if ((update & 0x10) != 0) {
                int high = stream.readUnsignedByte();
                update += high << 8;
            }

            if ((update & 0x100) != 0) {
                int high = stream.readUnsignedByte();
                update += high << 16;
            }

            // Primary model filter: flag bit 1 clears it; otherwise bits 2, 4, 8 and 16 say which
            // of colours, recolour targets, retexture targets and the flag byte follow.
            if ((update & 0x1000) != 0) {
                int flags = stream.readUnsignedByteA();
                if ((flags & 1) == 1) entity.primaryFilter = null;
                else {
                    int[] colors = null;
                    if ((flags & 2) == 2) {
                        int colorCount = stream.readUnsignedByteNeg();
                        colors = new int[colorCount];
                        for (int k = 0; k < colorCount; k++) {
                            int color = stream.readUnsignedShortLE();
                            // 65535 stands for -1 in the colour list.
                            if (color == 65535) color = -1;
                            colors[k] = color;
                        }
                    }

                    short[] from = null;
                    if ((flags & 4) == 4) {
                        // No count is sent for recolours: the length comes from recolorFrom of the
                        // current definition, and a definition without one gives an empty array.
                        int originalLen = entity.target.recolorFrom != null ? entity.target.recolorFrom.length : 0;
                        from = new short[originalLen];
                        for (int k = 0; k < originalLen; k++) {
                            from[k] = (short) stream.readUnsignedShortLE();
                        }
                    }

                    short[] to = null;
                    if ((flags & 8) == 8) {
                        int originalLen = entity.target.retextureFrom != null ? entity.target.retextureFrom.length : 0;
                        to = new short[originalLen];
                        for (int k = 0; k < originalLen; k++) {
                            to[k] = (short) stream.readUnsignedShortA();
                        }
                    }

                    boolean flagged = (flags & 0x10) != 0;
                    if (flagged) {
                        int flagByte = stream.readUnsignedByteA();
                        flagged = flagByte == 1;
                    }

                    // Each new filter takes the next number from the shared primaryCount.
                    long filterId = QueryState.primaryCount++;
                    entity.primaryFilter = new PersistentStore(filterId, colors, from, to, flagged);
                }
            }

            // Eight model slots: bit n of the mask says slot n carries a replacement and a
            // priority, and every other slot gets -1 in both.
            if ((0x10000 & update) != 0) {
                int priorities = stream.readUnsignedByte();
                int[] replacements = new int[8];
                short[] priority = new short[8];
                for (int slot = 0; slot < 8; slot++) {
                    if ((1 << slot & priorities) != 0) {
                        replacements[slot] = stream.readSmartOrNegOne();
                        priority[slot] = (short) stream.readSmartMinusOne();
                    } else {
                        replacements[slot] = -1;
                        priority[slot] = -1;
                    }
                }
                // The overrides object is created once per definition and then reused; a
                // definition change under bit 8 sets it back to null.
                if (entity.table == null) {
                    entity.table = new ModelOverrides(entity.target);
                }
                ModelOverrides outfit = entity.table;
                outfit.replacements = replacements;
                outfit.priorities = priority;
            }

            // Fifteen animation slots, each read from the stream when its flag bit is set and
            // taken from the definition otherwise, so a zero flag word restores every default.
            if ((0x40000 & update) != 0) {
                int flags = stream.readIntMixed();
                entity.idleAnim = (flags & 1) != 0 ? stream.readUnsignedShort() : entity.target.idleAnimation;
                entity.turnLeftAnim = (flags & 2) != 0 ? stream.readUnsignedShortA() : entity.target.turnLeftAnimation;
                entity.turnRightAnim = (flags & 4) != 0 ? stream.readUnsignedShortLEA() : entity.target.turnRightAnimation;
                entity.walkAnim = (flags & 8) != 0 ? stream.readUnsignedShortA() : entity.target.walkAnimation;
                entity.walkBackAnim = (flags & 16) != 0 ? stream.readUnsignedShortLEA() : entity.target.walkBackAnimation;
                entity.walkLeftAnim = (flags & 32) != 0 ? stream.readUnsignedShortA() : entity.target.walkLeftAnimation;
                entity.walkRightAnim = (flags & 64) != 0 ? stream.readUnsignedShortLE() : entity.target.walkRightAnimation;
                entity.runAnim = (flags & 128) != 0 ? stream.readUnsignedShortLEA() : entity.target.runAnimation;
                entity.runBackAnim = (flags & 256) != 0 ? stream.readUnsignedShortA() : entity.target.runBackAnimation;
                entity.runLeftAnim = (flags & 512) != 0 ? stream.readUnsignedShort() : entity.target.runLeftAnimation;
                entity.runRightAnim = (flags & 1024) != 0 ? stream.readUnsignedShortA() : entity.target.runRightAnimation;
                entity.crawlAnim = (flags & 2048) != 0 ? stream.readUnsignedShort() : entity.target.crawlAnimation;
                entity.crawlBackAnim = (flags & 4096) != 0 ? stream.readUnsignedShortA() : entity.target.crawlBackAnimation;
                entity.crawlLeftAnim = (flags & 8192) != 0 ? stream.readUnsignedShortA() : entity.target.crawlLeftAnimation;
                entity.crawlRightAnim = (flags & 16384) != 0 ? stream.readUnsignedShortLEA() : entity.target.crawlRightAnimation;
            }

            // Sequence request. Repeating the running sequence restarts it when its level is 1, or
            // only zeroes playCount when its level is 2. A different sequence replaces a running
            // one only if its lowX is at least as high. When no sequence is running, or the
            // request is -1, the new id is set directly, which also stops the current sequence.
            if ((update & 1) != 0) {
                int groupId = stream.readUnsignedShortLE();
                if (groupId == 65535) groupId = -1;
                int delay = stream.readUnsignedByte();
                if (groupId == entity.seqId && groupId != -1) {
                    int resetMode = SequenceNode.loadSequence(groupId).level;
                    if (resetMode == 1) {
                        entity.frameTicks = 0;
                        entity.frameIndex = 0;
                        entity.lockTicks = delay;
                        entity.playCount = 0;
                    }
                    if (resetMode == 2) {
                        entity.playCount = 0;
                    }
                } else if (groupId != -1 && entity.seqId != -1) {
                    int newWeight = SequenceNode.loadSequence(groupId).lowX;
                    int currentWeight = SequenceNode.loadSequence(entity.seqId).lowX;
                    if (newWeight >= currentWeight) {
                        entity.seqId = groupId;
                        entity.frameTicks = 0;
                        entity.frameIndex = 0;
                        entity.lockTicks = delay;
                        entity.playCount = 0;
                        entity.blockedTicks = entity.pathLength;
                    }
                } else {
                    entity.seqId = groupId;
                    entity.frameTicks = 0;
                    entity.frameIndex = 0;
                    entity.lockTicks = delay;
                    entity.playCount = 0;
                    entity.blockedTicks = entity.pathLength;
                }
            }

            // Forced movement: the start and end tiles are offsets from the newest path tile, and
            // both ticks are relative to the current cycle; pathLength 1 keeps only the newest
            // tile.
            if ((update & 0x400) != 0) {
                entity.startX = stream.readByteA();
                entity.startY = stream.readByte();
                entity.endX = stream.readByteA();
                entity.endY = stream.readByte();
                entity.startTick = stream.readUnsignedShortLEA() + GameState.cycle;
                entity.endTick = stream.readUnsignedShortLEA() + GameState.cycle;
                entity.moveDirection = stream.readUnsignedShortLEA();
                entity.pathLength = 1;
                entity.blockedTicks = 0;
                entity.startX += entity.slotIds[0];
                entity.startY += entity.slotTimes[0];
                entity.endX += entity.slotIds[0];
                entity.endY += entity.slotTimes[0];
            }

            if ((update & 0x2000) != 0) {
                entity.animId = stream.readIntME();
            }

            // Facing target. From version 212 the tile is only stored; older versions turn at once
            // by converting the offset to an angle.
            if ((update & 0x20) != 0) {
                int tileX = stream.readUnsignedShort();
                int tileY = stream.readUnsignedShortLE();
                entity.pendingFace = stream.readUnsignedByteNeg() == 1;
                if (GameState.version >= 212) {
                    entity.targetTileX = tileX;
                    entity.targetTileY = tileY;
                } else {
                    // older versions: turn to face the given tile
                    int dx = entity.x - (tileX - PersistentStore.count - PersistentStore.count) * 64;
                    int dy = entity.y - (tileY - CharsetTable.baseY - CharsetTable.baseY) * 64;
                    // When dx and dy are both 0, targetFacing is left unchanged.
                    if (dx != 0 || dy != 0) {
                        double angle = Math.atan2(dx, dy);
                        // The mask & 2047 keeps the result in 0 to 2047 even for negative angles:
                        // -1 becomes 2047.
                        entity.targetFacing = (int) (angle * 325.94932345220167) & 2047;
                    }
                }
            }

            // Interaction target: 16 bits plus a negated byte as bits 16 to 23; 16777215, with all
            // 24 bits set, means no target and is stored as -1.
            if ((update & 0x80) != 0) {
                entity.targetId = stream.readUnsignedShort();
                entity.targetId += stream.readUnsignedByteNeg() << 16;
                if (entity.targetId == 16777215) entity.targetId = -1;
            }

            int entryCount;
            int entry;
            int effectId;
            // Hitsplats come first. maskid 32767 escapes to a full entry with mask, vol, delay and
            // range; 32766 is an entry with mask -1; any other value carries only vol. A timeout
            // follows every entry.
            if ((update & 2) != 0) {
                entryCount = stream.readUnsignedByteA();
                if (entryCount > 0) {
                    for (entry = 0; entry < entryCount; entry++) {
                        int maskid = stream.readSmart();
                        int vol = -1;
                        int delay = -1;
                        int range = -1;
                        if (maskid == 32767) {
                            maskid = stream.readSmart();
                            vol = stream.readSmart();
                            delay = stream.readSmart();
                            range = stream.readSmart();
                        } else if (maskid == 32766) {
                            maskid = -1;
                        } else {
                            vol = stream.readSmart();
                        }

                        int timeout = stream.readSmart();
                        entity.addHitsplat(maskid, vol, delay, range, GameState.cycle, timeout);
                    }
                }

                // Effects come next. Mode 32767 removes the first queued effect whose sound is the
                // definition loaded for effectId; any other mode adds one, and end is read only
                // when mode is positive, otherwise it equals start.
                entryCount = stream.readUnsignedByteC();
                if (entryCount > 0) {
                    for (entry = 0; entry < entryCount; entry++) {
                        effectId = stream.readSmart();
                        int mode = stream.readSmart();
                        if (mode == 32767) {
                            SoundSystem definition = ValueType.loadTileFlags(effectId);
                            // Walks effectQueue from its head and stops at the first match, so at
                            // most one effect is removed.
                            EventQueue2 effect = (EventQueue2) entity.effectQueue.removeFirst();
                            while (true) {
                                if (effect == null) {
                                    break;
                                }
                                if (definition == effect.sound) {
                                    effect.unlink();
                                    break;
                                }
                                effect = (EventQueue2) entity.effectQueue.nextNode();
                            }
                        } else {
                            int value = stream.readSmart();
                            int start = stream.readUnsignedByte();
                            int end = mode > 0 ? stream.readUnsignedByte() : start;
                            entity.addEffect(effectId, GameState.cycle, mode, value, start, end);
                        }
                    }
                }
            }

            if ((update & 0x4000) != 0) {
                String str = stream.readCString();
                entity.label = str;
            }

            if ((update & 0x8000) != 0) {
                entity.flags = stream.readUnsignedByteNeg();
            }

            // Spot animations, with the count in the first byte: each packed int splits into value
            // (the high 16 bits) and sprite (the low 16), so 0x00050003 gives value 5 and sprite
            // 3.
            if ((update & 0x20000) != 0) {
                int mask = stream.readUnsignedByte();
                for (int slot = 0; slot < mask; slot++) {
                    int id = stream.readUnsignedByte();
                    int a = stream.readUnsignedShort();
                    int state = stream.readIntME();
                    int value = state >> 16;
                    int sprite = state & 0xFFFF;
                    entity.setSpotAnim(id, a, value, sprite);
                }
            }

            // Tint window: both ticks are relative to the current cycle, followed by signed hue,
            // saturation and lightness and an unsigned amount.
            if ((update & 0x800) != 0) {
                entity.tintStartTick = stream.readUnsignedShortLE() + GameState.cycle;
                entity.tintEndTick = stream.readUnsignedShortLEA() + GameState.cycle;
                entity.tintHue = stream.readByteA();
                entity.tintSaturation = stream.readByte();
                entity.tintLightness = stream.readByteA();
                entity.tintAmount = (byte) stream.readUnsignedByteC();
            }

            // Secondary filter, with the same layout as the primary one but other byte encodings
            // for its flags, colours and recolour targets.
            if ((update & 0x200) != 0) {
                int filterFlags = stream.readUnsignedByteNeg();
                if ((filterFlags & 1) == 1) entity.secondaryFilter = null;
                else {
                    int[] colors = null;
                    if ((filterFlags & 2) == 2) {
                        int colorCount = stream.readUnsignedByteNeg();
                        colors = new int[colorCount];
                        for (int k = 0; k < colorCount; k++) {
                            int color = stream.readUnsignedShort();
                            if (color == 65535) color = -1;
                            colors[k] = color;
                        }
                    }

                    short[] from = null;
                    if ((filterFlags & 4) == 4) {
                        int originalLen = entity.target.recolorFrom != null ? entity.target.recolorFrom.length : 0;
                        from = new short[originalLen];
                        for (int k = 0; k < originalLen; k++) {
                            from[k] = (short) stream.readUnsignedShort();
                        }
                    }

                    short[] to = null;
                    if ((filterFlags & 8) == 8) {
                        int originalLen = entity.target.retextureFrom != null ? entity.target.retextureFrom.length : 0;
                        to = new short[originalLen];
                        for (int k = 0; k < originalLen; k++) {
                            to[k] = (short) stream.readUnsignedShortA();
                        }
                    }

                    boolean flagged = (filterFlags & 0x10) != 0;
                    if (flagged) {
                        int flagByte = stream.readUnsignedByteA();
                        flagged = flagByte == 1;
                    }

                    long filterId = QueryState.secondaryCount++;
                    entity.secondaryFilter = new PersistentStore(filterId, colors, from, to, flagged);
                }
            }


            // A new definition also refreshes the layout and discards any slot overrides built for
            // the old one.
            if ((update & 8) != 0) {
                entity.target = Alignment.loadDefinition(stream.readUnsignedShortLE());
                Dimensions.copyLayout(entity);
                entity.table = null;
            }

            if ((update & 4) != 0) {
                entity.text = stream.readCString();
                // New overhead text always shows for 100 cycles.
                entity.textDuration = 100;
            }

            if ((update & 0x40) != 0) {
                stream.readUnsignedShortA();
                stream.readIntMixed();
            }
        }

        // Only ids not stamped this cycle are freed, so an actor removed in the first section and
        // added again in the second keeps its state.
        for (int i = 0; i < GameState.removedCount; i++) {
            int removedId = GameState.removedIds[i];
            QueryState entity = GameState.states[removedId];
            if (entity.lastSeen != GameState.cycle) {
                entity.target = null;
                GameState.states[removedId] = null;
            }
        }

        // The packet must be consumed exactly; a different end position means the layouts above
        // disagree with the data.
        if (stream.position != GameState.session.retryCount) {
            throw new RuntimeException(stream.position + "," + GameState.session.retryCount);
        }

        // Every tracked id must still have a state after the removal pass.
        for (int i = 0; i < GameState.activeCount; i++) {
            if (GameState.states[GameState.activeIds[i]] == null) {
                throw new RuntimeException(i + "," + GameState.activeCount);
            }
        }
    }

    /**
     * Sort key: the code shifted left by 4, with uppercase and titlecase letters folded to
     * lowercase plus 1, so 'a' gives 97 * 16 = 1552 and 'A' gives 1553, right after it. For
     * SPANISH, ñ gets the fixed key 1762, and Ñ is folded first, so it gets the same key.
     */
    public static int hashChar(char c, Language language) {
        int i = c << 4;
        if (Character.isUpperCase(c) || Character.isTitleCase(c)) {
            c = Character.toLowerCase(c);
            i = (c << 4) + 1;
        }

        if (c == 'ñ' && language == Language.SPANISH) {
            i = 1762;
        }
        return i;
    }

    /**
     * Returns value, not index.
     */
    @Override
    public final int getIndex() {
        return this.value;
    }
}
