/*
 * Holds the region types, each with a code and a set of ValueType flags, and loadScene, which
 * turns the map files listed for the current area into the playable scene. Each call of loadScene
 * first loads any terrain or object file still missing from MapRegion3.planeLink, then checks that
 * every object's models are ready, and rebuilds the collision maps, tiles, scene and pending
 * locations only when both checks pass. A call that has to wait stops after setting
 * GameState.loadStatus. Files already loaded stay in ObjectRegion.tileData and Record.buffers, so
 * a later call carries on from there. The scene is built either from whole 64 by 64 regions or,
 * when GameState.instanced is set, from up to 13 by 13 copied 8 by 8 chunks per plane.
 */
package app.engine;

import app.layout.ClientState;
import java.util.HashSet;

/**
 * getIndex returns each constant's code. The codes run from 0 to 13 with no 7, so from TYPE_8
 * onward a constant's code is not its ordinal.
 */
public enum RegionType implements Indexed {

    TYPE_0(
        0,
        new ValueType[] {
                ValueType.TYPE3_FOURTH,
                ValueType.TYPE3_FIRST,
        }),
    TYPE_1(1,
            new ValueType[] {
                    ValueType.TYPE3_THIRD,
                    ValueType.TYPE3_FOURTH,
                    ValueType.TYPE3_FIRST,
            }),
    TYPE_2(
            2,
            new ValueType[] {
                    ValueType.TYPE3_THIRD,
                    ValueType.TYPE3_SECOND,
                    ValueType.TYPE3_FOURTH
            }),
    TYPE_3(
        3,
        new ValueType[] {
            ValueType.TYPE3_THIRD
    }),
    /**
     * Made by the no-argument constructor, so it has code 4 and an empty typeFlags set.
     */
    TYPE_4,
    TYPE_5(
        5,
        new ValueType[] {
            ValueType.TYPE3_THIRD,
            ValueType.TYPE3_FOURTH
    }),
    TYPE_6(6, new ValueType[] {
            ValueType.TYPE3_FOURTH
    }),
    TYPE_8(8, new ValueType[] {
            ValueType.TYPE3_THIRD,
            ValueType.TYPE3_FOURTH
    }),
    TYPE_9(9, new ValueType[] {
            ValueType.TYPE3_THIRD,
            ValueType.TYPE3_SECOND,
    }),
    TYPE_10(10, new ValueType[] {
            ValueType.TYPE3_THIRD,
    }),
    TYPE_11(11, new ValueType[] {
            ValueType.TYPE3_THIRD,
    }),
    TYPE_12(12, new ValueType[] {
            ValueType.TYPE3_THIRD,
            ValueType.TYPE3_FOURTH,
    }),
    TYPE_13(13, new ValueType[] {
            ValueType.TYPE3_THIRD,
    });

    public static String sceneName;
    /**
     * Filled only by the constructor. Duplicate entries in the given array collapse into one,
     * since this is a set.
     */
    public final HashSet<ValueType> typeFlags = new HashSet<>();
    public final int code;
    /**
     * Adds each ValueType of the array to typeFlags; the array itself is not stored.
     */
    RegionType(int code, ValueType[] valueTypes) {
        this.code = code;

        for (int index = 0; index < valueTypes.length; index++) {
            typeFlags.add(valueTypes[index]);
        }
    }

    /**
     * Returns early with GameState.loadStatus set to 1 while any listed map file is missing, and
     * to 2 while any object model is missing. Otherwise it builds the whole scene, sends two
     * messages through GameState.session and moves on through MapZone.setGameState(30). Repeated
     * calls pick up where the last one stopped, because loaded files are kept between calls.
     */
    public static final void loadScene() {
        NodeQueue.setBusy(false);
        // Reset on every call, so missingCount counts only the files still absent in this pass.
        GameState.missingCount = 0;
        boolean mapsReady = true;

        // Fetches only what is still missing. An index of -1 means the region has no such file,
        // and a slot already filled by an earlier call is not fetched again.
        for (int regionIndex = 0; regionIndex < ObjectRegion.tileData.length; ++regionIndex) {
            int menuIndex = ItemComparator.menuIndexes[regionIndex];
            if (menuIndex != -1 && ObjectRegion.tileData[regionIndex] == null) {
                // A null result counts as missing and leaves the slot null, so the next call tries
                // again.
                ObjectRegion.tileData[regionIndex] = MapRegion3.planeLink.loadFile(menuIndex, 0, null);
                if (ObjectRegion.tileData[regionIndex] == null) {
                    GameState.missingCount++;
                    mapsReady = false;
                }
            }

            int entityId = ItemComparator.entityIds[regionIndex];
            if (entityId != -1 && Record.buffers[regionIndex] == null) {
                // Unlike the terrain file above, which passes null, the object file is loaded with
                // the region's key from PersistentStore.regionKeys.
                Record.buffers[regionIndex] = MapRegion3.planeLink.loadFile(entityId, 0, PersistentStore.regionKeys[regionIndex]);
                if (Record.buffers[regionIndex] == null) {
                    GameState.missingCount++;
                    mapsReady = false;
                }
            }
        }

        if (!mapsReady) {
            // Status 1: at least one map file is missing, so the model check and the build wait
            // for a later call.
            GameState.loadStatus = 1;
        } else {
            // Second pass. Every object in every loaded object file must have its models ready
            // before anything is built. missingObjects counts the objects still waiting.
            GameState.missingObjects = 0;
            boolean zoneReady = true;

            for (int regionIndex = 0; regionIndex < ObjectRegion.tileData.length; ++regionIndex) {
                byte[] objectRegionData = Record.buffers[regionIndex];
                if (objectRegionData != null) {
                    // The packed key holds the region X above bit 8 and the region Y in the low 8
                    // bits, and each region is 64 tiles wide. For example, key 0x3233 gives region
                    // 50, 51, with origins 3200 - count and 3264 - baseY.
                    int packedRegionKey = ModelData.lookupTable[regionIndex];
                    int regionOriginX = (packedRegionKey >> 8) * 64 - PersistentStore.count;
                    int regionOriginY = (packedRegionKey & 0xFF) * 64 - CharsetTable.baseY;
                    // For this readiness check an instanced scene uses 10 for both origins,
                    // whatever the region key says.
                    if (GameState.instanced) {
                        regionOriginX = 10;
                        regionOriginY = 10;
                    }

                    Reader packet = new Reader(objectRegionData);
                    boolean regionReady = true;
                    int objectId = -1;

                    // The object file is a list of groups. Each group starts with a large smart,
                    // the step from the previous object id. Ids start from -1, so a first step of
                    // 5 gives id 4. Smart position steps follow, each with an attribute byte, and
                    // a 0 ends the group. An id step of 0 ends the file.
                    while (true) {
                        int objectIdDelta = packet.readLargeSmart();
                        if (objectIdDelta == 0) {
                            // A region's result joins zoneReady only once its whole file has been
                            // read.
                            zoneReady &= regionReady;
                            break;
                        }

                        objectId += objectIdDelta;
                        int positionKey = 0;
                        boolean positionKeyRead = false;

                        while (true) {
                            // Once one object of this id was checked, the remaining positions are only skipped
                            if (positionKeyRead) {
                                if (packet.readSmart() == 0) {
                                    break;
                                }

                                // A skipped position still has its attribute byte, which must be
                                // read to stay in step with the stream.
                                packet.readUnsignedByte();
                                continue;
                            }

                            int positionKeyDelta = packet.readSmart();
                            if (positionKeyDelta == 0) {
                                break;
                            }

                            // Steps are stored as one more than the real step, so that 0 can end
                            // the list. For example, steps 1 then 66 give keys 0 and 65, and key
                            // 65 is x 1, y 1.
                            positionKey += positionKeyDelta - 1;
                            int attributes = packet.readUnsignedByte();
                            int orientation = attributes >> 2;
                            // The key holds the plane from bit 12 up, x in bits 6 to 11 and y in
                            // bits 0 to 5; this check ignores the plane. For example, key 4161 is
                            // plane 1, x 1, y 1.
                            int localX = positionKey >> 6 & 0x3F;
                            int localY = positionKey & 0x3F;
                            int tileX = localX + regionOriginX;
                            int tileY = localY + regionOriginY;
                            // Only tiles 1 to 102 on each axis count, the same bounds the
                            // placement passes use. Objects on the outer rows of the 104 by 104
                            // area therefore never hold up loading.
                            if (tileX > 0 && tileY > 0 && tileX < 103 && tileY < 103) {
                                ObjectDefinition definition = MapZone.loadDefinition(objectId);
                                if (orientation == 22) {
                                    int ignored = GameState.reserved;
                                }

                                boolean modelReady = true;
                                if (definition.modelIds != null) {
                                    for (int modelIndex = 0; modelIndex < definition.modelIds.length; ++modelIndex) {
                                        // Each model id is masked to 16 bits before the model
                                        // archive is asked. A single model that is not ready makes
                                        // the whole object count as missing.
                                        modelReady &= ObjectDefinition.modelStore.isFileReady(definition.modelIds[modelIndex] & 0xFFFF, 0);
                                    }
                                }

                                if (!modelReady) {
                                    GameState.missingObjects++;
                                    regionReady = false;
                                }

                                // Set only after an in-bounds position. An object whose first
                                // positions lie off the scene is still checked at a later
                                // in-bounds one.
                                positionKeyRead = true;
                            }
                        }
                    }
                }
            }

            // Every model is present, so the scene is rebuilt from scratch from here on.
            if (zoneReady) {
                // A nonzero loadStatus means an earlier call had to wait, so the 100% message is
                // shown only in that case.
                if (GameState.loadStatus != 0) {
                    ResourceType.showTooltip("Loading - please wait.<br> (100%)", true);
                }

                MapRenderer.mapSprite.reset();
                // The area sounds of the old scene stop; the locs placed below add the new ones.
                ScriptOpcodes.stopAll();

                // The collision flags of all four planes start cleared before terrain and objects
                // add their own.
                for (int plane = 0; plane < 4; ++plane) {
                    GameState.collisionMaps[plane].reset();
                }

                for (int plane = 0; plane < 4; ++plane) {
                    for (int tileX = 0; tileX < 104; ++tileX) {
                        for (int tileY = 0; tileY < 104; ++tileY) {
                            MapTables.tileFlags[plane][tileX][tileY] = 0;
                        }
                    }
                }

                MapTables.scale = 99;
                // Working arrays for this build, 104 by 104 per plane and 105 by 105 for some.
                // They are set to null again once the scene is finished, so each successful call
                // allocates fresh ones.
                RsaKeys.table = new short[4][104][104];
                RegionLoader.heights = new short[4][104][104];
                CharsetTable.overlayTypes = new byte[4][104][104];
                TileSettings.tileFlags = new byte[4][104][104];
                DecodeTables.flags = new int[4][105][105];
                DecodeTables.blocked = new byte[4][105][105];
                MapTables.rows = new int[105][105];
                CharsetTable.heightColumns = new int[104];
                MapTables.flatData = new int[104];
                HeightTable.heights = new int[104];
                Slot.columns = new int[104];
                Opcode.intBuffer = new int[104];
                int regionCount = ObjectRegion.tileData.length;
                WorldMapSectionType.clearCache();
                NodeQueue.setBusy(true);

                if (!GameState.instanced) {
                    int tileCenterX;
                    int tileCenterY;
                    int minChunkX;
                    int maxChunkX;
                    int minChunkY;
                    int maxChunkY;
                    int regionIndex;
                    // Normal scene, in three passes: decode each region's terrain at its offset
                    // from the scene origin, fill the areas of regions that have no terrain, then
                    // place objects.
                    for (regionIndex = 0; regionIndex < regionCount; ++regionIndex) {
                        int packedRegionKey = ModelData.lookupTable[regionIndex];
                        // The region's origin relative to the scene, in tiles. For key 0x3233 and
                        // count 3136 it is 50 * 64 - 3136 = 64.
                        tileCenterX = (packedRegionKey >> 8) * 64 - PersistentStore.count;
                        tileCenterY = (packedRegionKey & 0xFF) * 64 - CharsetTable.baseY;
                        byte[] terrainData = ObjectRegion.tileData[regionIndex];
                        if (terrainData != null) {
                            // minChunkX and maxChunkX hold tile offsets here, passed as
                            // decodeTile's second coordinate pair. For example, baseX 400 gives
                            // 400 * 8 - 48 = 3152.
                            minChunkX = CharsetTable.baseX * 8 - 48;
                            maxChunkX = KeyboardBuffer.regionZ * 8 - 48;

                            // In this loop minChunkY is the plane and maxChunkY the x offset
                            // inside the region.
                            for (minChunkY = 0; minChunkY < 4; ++minChunkY) {
                                for (maxChunkY = 0; maxChunkY < 64; ++maxChunkY) {
                                    for (int localX = 0; localX < 64; ++localX) {
                                        int x = maxChunkY + tileCenterX;
                                        int z = localX + tileCenterY;
                                        // Regions that lie partly outside the scene are clipped to
                                        // tiles 1 to 102 here, not skipped.
                                        if (x > 0 && x < 103 && z > 0 && z < 103) {
                                            // Clear bit 24 of the tile's flags
                                            int[][] baseFlags = (int[][]) GameState.collisionMaps[minChunkY].data;
                                            baseFlags[x][z] &= -16777217;
                                        }
                                    }
                                }
                            }

                            // The loop order must match the order the file is stored in, plane
                            // then x then z, because every decodeTile call reads the next tile
                            // from this one reader. 4 * 64 * 64 = 16384 calls cover the file.
                            Reader packet = new Reader(terrainData);

                            for (int plane = 0; plane < 4; ++plane) {
                                for (int localX = 0; localX < 64; ++localX) {
                                    for (int localZ = 0; localZ < 64; ++localZ) {
                                        int worldX = localX + tileCenterX;
                                        int worldZ = localZ + tileCenterY;
                                        // The fifth and sixth arguments are the scene coordinates
                                        // plus the tile offsets computed above.
                                        int targetX = worldX + minChunkX;
                                        int zoneX = worldZ + maxChunkX;
                                        SharedState.decodeTile(packet, plane, worldX, worldZ, targetX, zoneX, 0);
                                    }
                                }
                            }
                        }
                    }

                    for (regionIndex = 0; regionIndex < regionCount; ++regionIndex) {
                        int packedRegionKey = ModelData.lookupTable[regionIndex];
                        tileCenterX = (packedRegionKey >> 8) * 64 - PersistentStore.count;
                        tileCenterY = (packedRegionKey & 0xFF) * 64 - CharsetTable.baseY;
                        // A region with no terrain file gets flags copied over its 64 by 64 area,
                        // but only while regionZ is below 800.
                        if (ObjectRegion.tileData[regionIndex] == null && KeyboardBuffer.regionZ < 800) {
                            ValueType.copyTileFlags(tileCenterX, tileCenterY, 64, 64);
                        }
                    }

                    NodeQueue.setBusy(true);

                    // Objects are placed in a third pass, after every region's terrain has been
                    // decoded and the regions without terrain have been filled.
                    for (regionIndex = 0; regionIndex < regionCount; ++regionIndex) {
                        byte[] objectRegionData = Record.buffers[regionIndex];
                        if (objectRegionData != null) {
                            int packedRegionKey = ModelData.lookupTable[regionIndex];
                            tileCenterX = (packedRegionKey >> 8) * 64 - PersistentStore.count;
                            tileCenterY = (packedRegionKey & 0xFF) * 64 - CharsetTable.baseY;
                            Region region = MapRenderer.mapSprite;
                            SharedState[] layers = GameState.collisionMaps;
                            Reader packet = new Reader(objectRegionData);
                            int objectIdAccumulator = -1;

                            while (true) {
                                int objectIdDelta = packet.readLargeSmart();
                                if (objectIdDelta == 0) {
                                    break;
                                }

                                objectIdAccumulator += objectIdDelta;
                                int positionKeyAccumulator = 0;

                                while (true) {
                                    int positionKeyDelta = packet.readSmart();
                                    if (positionKeyDelta == 0) {
                                        break;
                                    }

                                    positionKeyAccumulator += positionKeyDelta - 1;
                                    // Here the plane comes from the key's bits above 12. The
                                    // attribute byte holds the rotation in its low 2 bits and the
                                    // orientation in the rest; for example, 41 gives orientation
                                    // 10 and rotation 1.
                                    int plane = positionKeyAccumulator >> 12;
                                    int attributes = packet.readUnsignedByte();
                                    int orientation = attributes >> 2;
                                    int rotation = attributes & 3;
                                    int localX = positionKeyAccumulator >> 6 & 0x3F;
                                    int localY = positionKeyAccumulator & 0x3F;
                                    int tileX = localX + tileCenterX;
                                    int tileY = localY + tileCenterY;
                                    if (tileX > 0 && tileY > 0 && tileX < 103 && tileY < 103) {
                                        int renderPlane = plane;
                                        // Where the plane-1 flags of the tile have bit value 2
                                        // set, the collision layer one plane lower is passed. On
                                        // plane 0 that gives -1, so the layer passed is null.
                                        if ((MapTables.tileFlags[1][tileX][tileY] & 2) == 2) {
                                            renderPlane = plane - 1;
                                        }

                                        SharedState renderLayer = null;
                                        if (renderPlane >= 0) {
                                            renderLayer = layers[renderPlane];
                                        }

                                        RegionLoader.placeObject(
                                                plane,
                                                tileX,
                                                tileY,
                                                objectIdAccumulator,
                                                rotation,
                                                orientation,
                                                region,
                                                renderLayer);
                                    }
                                }
                            }
                        }
                    }
                }

                // Instanced scene. Each of the 4 * 13 * 13 chunk slots may name a source chunk to
                // copy; a slot holding -1 stays empty.
                if (GameState.instanced) {
                    int plane;
                    int chunkX;
                    int chunkY;
                    int tileCenterX;
                    int tileCenterY;
                    int minChunkX;
                    int maxChunkX;
                    for (plane = 0; plane < 4; ++plane) {
                        for (chunkX = 0; chunkX < 13; ++chunkX) {
                            for (chunkY = 0; chunkY < 13; ++chunkY) {
                                // The packed slot holds the source plane in bits 24 and 25, the
                                // source chunk x in bits 14 to 23, the source chunk y in bits 3 to
                                // 13 and the rotation in bits 1 and 2. These are read into
                                // minChunkX, encodedChunkX, encodedChunkY and maxChunkX.
                                tileCenterX = GameState.instanceChunks[plane][chunkX][chunkY];
                                boolean chunkLoaded = false;
                                if (tileCenterX != -1) {
                                    minChunkX = tileCenterX >> 24 & 3;
                                    maxChunkX = tileCenterX >> 1 & 3;
                                    int encodedChunkX = tileCenterX >> 14 & 0x3FF;
                                    int encodedChunkY = tileCenterX >> 3 & 0x7FF;
                                    // The source region key divides each chunk coordinate by 8.
                                    // For example, chunk x 400 and y 425 give region 50, 53, which
                                    // is key 0x3235, with tile offsets 0 and 8 inside that region.
                                    int packedRegionKey = (encodedChunkX / 8 << 8) + encodedChunkY / 8;

                                    // Only the first region index that has this key and a terrain
                                    // file is used; the break after decoding ends the search.
                                    for (int regionIndex = 0; regionIndex < ModelData.lookupTable.length; ++regionIndex) {
                                        if (ModelData.lookupTable[regionIndex] == packedRegionKey && ObjectRegion.tileData[regionIndex] != null) {
                                            // tileCenterY and zOffset are computed before
                                            // encodedChunkX and encodedChunkY are overwritten. As
                                            // a result, tileX + tileCenterY + baseLocalX equals
                                            // source chunk x * 8 + tileX.
                                            tileCenterY = (encodedChunkX - chunkX) * 8;
                                            int zOffset = (encodedChunkY - chunkY) * 8;
                                            int baseLocalX = chunkX * 8;
                                            int baseLocalZ = chunkY * 8;
                                            encodedChunkX = (encodedChunkX & 7) * 8;
                                            encodedChunkY = (encodedChunkY & 7) * 8;

                                            for (int localX = 0; localX < 8; ++localX) {
                                                for (int localZ = 0; localZ < 8; ++localZ) {
                                                    int worldX = localX + baseLocalX;
                                                    int worldZ = localZ + baseLocalZ;
                                                    if (worldX > 0 && worldX < 103 && worldZ > 0 && worldZ < 103) {
                                                        int[][] baseFlags = (int[][]) GameState.collisionMaps[plane].data;
                                                        baseFlags[worldX][worldZ] &= -16777217;
                                                    }
                                                }
                                            }

                                            // The whole region file is read in its stored order,
                                            // since a sequential read is the only way to reach the
                                            // chosen chunk. Only tiles on the source plane inside
                                            // that chunk are placed.
                                            Reader packet = new Reader(ObjectRegion.tileData[regionIndex]);

                                            for (int sourcePlane = 0; sourcePlane < 4; ++sourcePlane) {
                                                for (int localX = 0; localX < 64; ++localX) {
                                                    for (int localZ = 0; localZ < 64; ++localZ) {
                                                        if (sourcePlane == minChunkX && localX >= encodedChunkX && localX < encodedChunkX + 8 && localZ >= encodedChunkY && localZ < encodedChunkY + 8) {
                                                            int tileX = localX & 7;
                                                            int tileZ = localZ & 7;
                                                            int rotatedX;
                                                            int rotatedZ;
                                                            // Quarter turns inside the 8 by 8 chunk. Tile 2, 5
                                                            // goes to 5, 5 for rotation 1, to 5, 2 for rotation
                                                            // 2 and to 2, 2 for rotation 3.
                                                            switch (maxChunkX) {
                                                                case 0:
                                                                    rotatedX = tileX;
                                                                    rotatedZ = tileZ;
                                                                    break;

                                                                case 1:
                                                                    rotatedX = tileZ;
                                                                    rotatedZ = 7 - tileX;
                                                                    break;

                                                                case 2:
                                                                    rotatedX = 7 - tileX;
                                                                    rotatedZ = 7 - tileZ;
                                                                    break;

                                                                case 3:
                                                                    rotatedX = 7 - tileZ;
                                                                    rotatedZ = tileX;
                                                                    break;

                                                                default:
                                                                    rotatedX = tileX;
                                                                    rotatedZ = tileZ;
                                                            }

                                                            // Written to the target plane at the rotated spot in
                                                            // the destination chunk, with the source tile
                                                            // coordinates and the rotation passed along.
                                                            SharedState.decodeTile(
                                                                    packet,
                                                                    plane,
                                                                    rotatedX + baseLocalX,
                                                                    rotatedZ + baseLocalZ,
                                                                    tileX + tileCenterY + baseLocalX,
                                                                    tileZ + zOffset + baseLocalZ,
                                                                    maxChunkX);
                                                        } else {
                                                            // Tiles outside the chunk are read and discarded
                                                            SharedState.decodeTile(packet, 0, -1, -1, 0, 0, 0);
                                                        }
                                                    }
                                                }
                                            }
                                            // Marks the slot as filled, so the neighbour-copy
                                            // fallback below is skipped for it.
                                            chunkLoaded = true;
                                            break;
                                        }
                                    }
                                }

                                if (!chunkLoaded) {
                                    // Chunk has no terrain: reset it and take values from its neighbours
                                    int baseX = chunkX * 8;
                                    int baseZ = chunkY * 8;

                                    // An unfilled slot has its 8 by 8 block of lightTable zeroed
                                    // before the border values are copied in.
                                    for (int localX = 0; localX < 8; ++localX) {
                                        for (int localZ = 0; localZ < 8; ++localZ) {
                                            MapTables.lightTable[plane][localX + baseX][localZ + baseZ] = 0;
                                        }
                                    }

                                    // The chunk's west column and south row, corner excluded, copy
                                    // the values of the tiles just across the border.
                                    if (baseX > 0) {
                                        for (int offset = 1; offset < 8; ++offset) {
                                            MapTables.lightTable[plane][baseX][offset + baseZ] = MapTables.lightTable[plane][baseX - 1][offset + baseZ];
                                        }
                                    }

                                    if (baseZ > 0) {
                                        for (int offset = 1; offset < 8; ++offset) {
                                            MapTables.lightTable[plane][offset + baseX][baseZ] = MapTables.lightTable[plane][offset + baseX][baseZ - 1];
                                        }
                                    }

                                    // The corner takes the first nonzero value among its west,
                                    // south and south-west neighbours; each continue moves on to
                                    // the next chunk slot.
                                    if (baseX > 0) {
                                        int neighbour = MapTables.lightTable[plane][baseX - 1][baseZ];
                                        if (neighbour != 0) {
                                            MapTables.lightTable[plane][baseX][baseZ] = neighbour;
                                            continue;
                                        }
                                    }

                                    if (baseZ > 0) {
                                        int neighbour = MapTables.lightTable[plane][baseX][baseZ - 1];
                                        if (neighbour != 0) {
                                            MapTables.lightTable[plane][baseX][baseZ] = neighbour;
                                            continue;
                                        }
                                    }

                                    if (baseX > 0 && baseZ > 0) {
                                        int neighbour = MapTables.lightTable[plane][baseX - 1][baseZ - 1];
                                        if (neighbour != 0) {
                                            MapTables.lightTable[plane][baseX][baseZ] = neighbour;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    chunkX = 0;

                    // Visits all 13 by 13 chunks, x first and then y. Each chunk with no plane-0
                    // entry gets its 8 by 8 tile flags filled by copyTileFlags, as regions without
                    // terrain are in the normal path.
                    nextRow:
                    while (true) {
                        if (chunkX >= 13) {
                            break;
                        }

                        chunkY = 0;

                        while (true) {
                            if (chunkY >= 13) {
                                ++chunkX;
                                continue nextRow;
                            }

                            if (GameState.instanceChunks[0][chunkX][chunkY] == -1) {
                                ValueType.copyTileFlags(chunkX * 8, chunkY * 8, 8, 8);
                            }

                            ++chunkY;
                        }
                    }

                    NodeQueue.setBusy(true);

                    // Objects are placed only after all chunk terrain is decoded. The region
                    // search again takes the first match, this time one that has an object file.
                    for (plane = 0; plane < 4; ++plane) {
                        for (chunkX = 0; chunkX < 13; ++chunkX) {
                            for (chunkY = 0; chunkY < 13; ++chunkY) {
                                tileCenterX = GameState.instanceChunks[plane][chunkX][chunkY];
                                if (tileCenterX != -1) {
                                    minChunkX = tileCenterX >> 24 & 3;
                                    maxChunkX = tileCenterX >> 1 & 3;
                                    int encodedChunkX = tileCenterX >> 14 & 0x3FF;
                                    int encodedChunkY = tileCenterX >> 3 & 0x7FF;
                                    int packedRegionKey = (encodedChunkX / 8 << 8) + encodedChunkY / 8;

                                    for (int regionIndex = 0; regionIndex < ModelData.lookupTable.length; ++regionIndex) {
                                        if (ModelData.lookupTable[regionIndex] == packedRegionKey && Record.buffers[regionIndex] != null) {
                                            // Here tileCenterY and zOffset are the destination
                                            // chunk's origin, while baseLocalX and baseLocalZ are
                                            // the source chunk's offset inside its region.
                                            tileCenterY = chunkX * 8;
                                            int zOffset = chunkY * 8;
                                            int baseLocalX = (encodedChunkX & 7) * 8;
                                            int baseLocalZ = (encodedChunkY & 7) * 8;
                                            Region region = MapRenderer.mapSprite;
                                            SharedState[] layers = GameState.collisionMaps;
                                            Reader packet = new Reader(Record.buffers[regionIndex]);
                                            int objectIdAccumulator = -1;

                                            while (true) {
                                                int objectIdDelta = packet.readLargeSmart();
                                                if (objectIdDelta == 0) {
                                                    break;
                                                }

                                                objectIdAccumulator += objectIdDelta;
                                                int positionKeyAccumulator = 0;

                                                while (true) {
                                                    int positionKeyDelta = packet.readSmart();
                                                    if (positionKeyDelta == 0) {
                                                        break;
                                                    }

                                                    positionKeyAccumulator += positionKeyDelta - 1;
                                                    int localX = positionKeyAccumulator >> 6 & 0x3F;
                                                    int localY = positionKeyAccumulator & 0x3F;
                                                    int sourcePlane = positionKeyAccumulator >> 12;
                                                    int attributes = packet.readUnsignedByte();
                                                    int orientation = attributes >> 2;
                                                    int rotation = attributes & 3;
                                                    // Keeps an object only if it lies on the source
                                                    // plane inside the source 8 by 8 chunk. The other
                                                    // entries are still read, to reach the ones after
                                                    // them.
                                                    if (sourcePlane == minChunkX && localX >= baseLocalX && localX < baseLocalX + 8 && localY >= baseLocalZ && localY < baseLocalZ + 8) {
                                                        ObjectDefinition definition = MapZone.loadDefinition(objectIdAccumulator);
                                                        localX &= 7;
                                                        localY &= 7;
                                                        // The footprint comes from sizeXZ and heightOffset.
                                                        // An odd object rotation, attribute bit 0, swaps the
                                                        // two.
                                                        int sizeX = definition.sizeXZ;
                                                        int sizeZ = definition.heightOffset;
                                                        if ((attributes & 1) == 1) {
                                                            int swap = sizeX;
                                                            sizeX = sizeZ;
                                                            sizeZ = swap;
                                                        }

                                                        int rotatedX;
                                                        // The rotation moves the footprint's corner so that
                                                        // the object stays inside the chunk. For a 2 by 1
                                                        // object at 3, 4, rotation 1 gives 4, 3 and rotation
                                                        // 2 gives 7 - 3 - 1 = 3 and 7 - 4 - 0 = 3.
                                                        switch (maxChunkX) {
                                                            case 0:
                                                                rotatedX = localX;
                                                                break;

                                                            case 1:
                                                                rotatedX = localY;
                                                                break;

                                                            case 2:
                                                                rotatedX = 7 - localX - (sizeX - 1);
                                                                break;

                                                            case 3:
                                                                rotatedX = 7 - localY - (sizeZ - 1);
                                                                break;

                                                            default:
                                                                rotatedX = localX;
                                                        }

                                                        int worldX = tileCenterY + rotatedX;
                                                        int rotatedZ;
                                                        int worldZ;
                                                        switch (maxChunkX) {
                                                            case 0:
                                                                rotatedZ = localY;
                                                                break;

                                                            case 1:
                                                                rotatedZ = 7 - localX - (sizeX - 1);
                                                                break;

                                                            case 2:
                                                                rotatedZ = 7 - localY - (sizeZ - 1);
                                                                break;

                                                            case 3:
                                                                rotatedZ = localX;
                                                                break;

                                                            default:
                                                                rotatedZ = localX;
                                                        }

                                                        worldZ = zOffset + rotatedZ;
                                                        if (worldX > 0 && worldZ > 0 && worldX < 103 && worldZ < 103) {
                                                            int renderPlane = plane;
                                                            if ((MapTables.tileFlags[1][worldX][worldZ] & 2) == 2) {
                                                                renderPlane = plane - 1;
                                                            }

                                                            SharedState renderLayer = null;
                                                            if (renderPlane >= 0) {
                                                                renderLayer = layers[renderPlane];
                                                            }

                                                            // The object's own rotation and the chunk's rotation
                                                            // add modulo 4; for example, 3 and 2 give 1.
                                                            RegionLoader.placeObject(
                                                                    plane,
                                                                    worldX,
                                                                    worldZ,
                                                                    objectIdAccumulator,
                                                                    (rotation + maxChunkX) & 3,
                                                                    orientation,
                                                                    region,
                                                                    renderLayer);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                NodeQueue.setBusy(true);
                // Runs once, after either path has decoded all terrain and placed all objects into
                // MapRenderer.mapSprite and the collision maps.
                LandscapeLoc.buildScene(MapRenderer.mapSprite, GameState.collisionMaps);
                NodeQueue.setBusy(true);
                int[][][] lightTable = MapTables.lightTable;
                Region region = MapRenderer.mapSprite;
                region.getClass();

                // Fills every empty plane-0 slot of the 104 by 104 scene with a Tile, so that no
                // slot is null when rebuildTile runs over each tile below.
                for (int tileX = 0; tileX < 104; ++tileX) {
                    for (int tileY = 0; tileY < 104; ++tileY) {
                        if (region.tiles[0][tileX][tileY] == null) {
                            region.tiles[0][tileX][tileY] = new Tile(0, tileX, tileY);
                        }
                    }
                }

                for (int tileX = 0; tileX < 104; ++tileX) {
                    for (int tileY = 0; tileY < 104; ++tileY) {
                        ConfigDefinition.rebuildTile(tileX, tileY);
                    }
                }

                // Pending locations are carried into the new scene. Those with expiry -1 restart
                // at phase 0 and are scheduled again; the others are updated.
                for (PendingLocation scheduledEntry = (PendingLocation) GameState.pendingLocations.popLast(); scheduledEntry != null; scheduledEntry = (PendingLocation) GameState.pendingLocations.nextNode()) {
                    if (scheduledEntry.expiry == -1) {
                        scheduledEntry.phase = 0;
                        LocPlacer.schedule(scheduledEntry);
                    } else {
                        LocPlacer.update(scheduledEntry);
                    }
                }
                ObjectDefinition.modelPartCache.clear();
                Zone.gameInstance.getClass();
                PacketSender session = GameState.session;
                // A successful build sends two messages, this OPCODE_57 one with its int and
                // OPCODE_7 after the working arrays are freed.
                ClickHandler message = RequestQueue.createBuffer(Opcode.OPCODE_57, session.textSource);
                message.packet.writeInt(1057001181);
                session.enqueue(message);

                int tileCenterX;
                int tileCenterY;
                int minChunkX;
                int maxChunkX;
                int minChunkY;
                int maxChunkY;
                if (!GameState.instanced) {
                    // In this block these four names hold the bounds (baseX ± 6) / 8 and
                    // (regionZ ± 6) / 8. For example, baseX 400 gives 49 and 50.
                    tileCenterX = (CharsetTable.baseX - 6) / 8;
                    tileCenterY = (CharsetTable.baseX + 6) / 8;
                    minChunkX = (KeyboardBuffer.regionZ - 6) / 8;
                    maxChunkX = (KeyboardBuffer.regionZ + 6) / 8;

                    // Request the map files of the ring of regions around the visible area
                    for (minChunkY = tileCenterX - 1; minChunkY <= tileCenterY + 1; ++minChunkY) {
                        for (maxChunkY = minChunkX - 1; maxChunkY <= maxChunkX + 1; ++maxChunkY) {
                            // Only slots on the border of the widened range pass this test. For
                            // baseX and regionZ both 400 the inner range is 49 to 50, so files for
                            // 48 and 51 on each axis are requested: 12 pairs, each as an m and an
                            // l file.
                            if (minChunkY < tileCenterX || minChunkY > tileCenterY || maxChunkY < minChunkX || maxChunkY > maxChunkX) {
                                MapRegion3.planeLink.requestFile("m" + minChunkY + "_" + maxChunkY);
                                MapRegion3.planeLink.requestFile("l" + minChunkY + "_" + maxChunkY);
                            }
                        }
                    }
                }

                MapZone.setGameState(30);
                // The working arrays are dropped now that the scene is built.
                RsaKeys.table = null;
                RegionLoader.heights = null;
                CharsetTable.overlayTypes = null;
                TileSettings.tileFlags = null;
                DecodeTables.flags = null;
                DecodeTables.blocked = null;
                MapTables.rows = null;
                CharsetTable.heightColumns = null;
                MapTables.flatData = null;
                HeightTable.heights = null;
                Slot.columns = null;
                Opcode.intBuffer = null;
                session = GameState.session;
                session.enqueue(RequestQueue.createBuffer(Opcode.OPCODE_7, session.textSource));
                MapRegion2.resetState();
            } else {
                // Status 2: every map file is present, but some object models are not yet ready.
                GameState.loadStatus = 2;
            }
        }
    }
    @Override
    public final int getIndex() {
        return code;
    }

    /**
     * Used only by TYPE_4, which leaves typeFlags empty.
     */
    RegionType() {
        code = 4;
    }
}
