/*
 * Places and removes map locs on one tile of the scene held in MapRenderer.mapSprite, and keeps
 * the per-plane collision maps in GameState.collisionMaps in step with it. updateLoc first clears
 * whatever occupies the requested slot: its scene entry, its collision bits, and any matching node
 * in ScriptOpcodes.lock. When the new id is not negative, it then builds a model or SequenceNode
 * and adds it according to the type code. schedule and update feed PendingLocation records into
 * updateLoc, and update drops a record once GameState.cycle reaches its expiry. loadEntries is
 * independent of the rest: it reads a header and then three counted lists into the instance
 * fields.
 */
package app.engine;

// Helper that places or removes world locations (objects, walls, ground
// decorations) on a given tile, plus associated scene/world updates.
public final class LocPlacer extends MapRegion {

    public static FileLoader sharedCache;
    /**
     * Holds the TerrainRegion headers that loadEntries read without an IllegalStateException;
     * objects that are equal collapse into one element.
     */
    public java.util.HashSet nameSet;
    /**
     * Holds the ObjectRegion headers from the second list read by loadEntries, with failed reads
     * skipped in the same way.
     */
    public java.util.HashSet ignoreSet;
    /**
     * Holds the InterpolatedTile entries from the third list, in stream order, minus any flagged
     * entries that the caller chose to exclude.
     */
    public java.util.LinkedList entryList;

    /** Places the loc change in the scene now, in place of what its slot holds. */
    public static void schedule(PendingLocation change) {
        // Passing -1 as modelId makes updateLoc fall back to the definition's maxAnimation rather
        // than forcing a model.
        updateLoc(change.plane, change.slot, change.tileX, change.tileY, change.id, change.rotation, change.type, -1);
    }

    /**
     * A loc change whose end has come is dropped; one still running is placed again. (Nothing in
     * the program says more than the names and the caller do.)
     */
    public static void update(PendingLocation change) {
        // The comparison is inclusive, so a change whose expiry equals the current cycle is
        // unlinked and not placed again.
        if (GameState.cycle >= change.expiry) {
            change.unlink();
        } else {
            schedule(change);
        }
    }
    /**
     * Does the work in two phases: removal of the old loc in the given slot, then placement of
     * locId when it is zero or more. Slot 0 reads the tile's wall, slot 1 its wallDecoration, slot
     * 2 its objects and slot 3 its groundDecoration. Any other slot leaves the tag at zero, so
     * nothing is removed. x and y are tile indices, and the two scene coordinates are the tile
     * index times 128.
     */
    public static final void updateLoc(int plane, int slot, int x, int y, int locId, int rotation, int typeCode, int modelId) {
        // Only tiles 1 to 102 are accepted. This keeps the x-1, x+1, y-1 and y+1 neighbours
        // touched during wall removal inside the collision grid, and lets x+1 be read from the
        // heightmap.
        if (x < 1 || y < 1 || x > 102 || y > 102)
            return;
        int scene = GameState.clientFlags;
        // Only slot 0 takes its tag from getBaseFlags. The checks below overwrite the tag for
        // slots 1 to 3, and a zero tag means the slot is empty.
        long tag = slot != 0 ? 0L : MapRenderer.mapSprite.getBaseFlags(plane, x, y);
        if (slot == 1) {
            Tile decorTile = MapRenderer.mapSprite.tiles[plane][x][y];
            if (decorTile != null && decorTile.wallDecoration != null)
                tag = decorTile.wallDecoration.tag;
            else
                tag = 0L;
        }
        if (slot == 2)
            tag = MapRenderer.mapSprite.getSceneSpriteC(plane, x, y);
        if (slot == 3)
            tag = MapRenderer.mapSprite.getSceneSpriteB(plane, x, y);
        if (0L != tag) {
            // Unpacks the same layout that placement writes into config. For example, 202 gives
            // shape 202 & 0x1f = 10 and orientation 202 >> 6 & 3 = 3. The 256 bit from lightMode
            // is ignored by both fields.
            int config = MapRenderer.mapSprite.getConfig(plane, x, y, tag);
            int originalId = CharsetTable.decodeIndex(tag);
            int shape = config & 0x1f;
            int orientation = config >> 6 & 3;

            ObjectDefinition locationDefinition = MapZone.loadDefinition(originalId);

            // Only definitions with override models have a ScriptOpcodes.lock node to remove.
            // These are the nodes that RequestQueue.addEntity is given at the end of placement.
            if (locationDefinition.hasOverrideModels()) {
                int sizeX = locationDefinition.sizeXZ;
                int sizeY = locationDefinition.heightOffset;
                // The footprint is turned for orientations 1 and 3. For example, sizeXZ 2 and
                // heightOffset 1 at x = 10 with orientation 1 give sizeX 1, so endX = (1 + 10) *
                // 128 = 1408.
                if (orientation == 1 || orientation == 3) {
                    int temp = sizeY;
                    sizeY = sizeX;
                    sizeX = temp;
                }
                int endX = (sizeX + x) * 128;
                int endY = (sizeY + y) * 128;
                int transformedModel = locationDefinition.transformVarbitId;
                int heightScale = locationDefinition.transformDefault * 128;
                // When morphIds is set and getOverrideDefinition returns a definition, its values
                // are used instead. The match must use the same values that were recorded at
                // placement.
                if (locationDefinition.morphIds != null) {
                    ObjectDefinition overrideDef = locationDefinition.getOverrideDefinition();
                    if (overrideDef != null) {
                        transformedModel = overrideDef.transformVarbitId;
                        heightScale = overrideDef.transformDefault * 128;
                    }
                }
                for (ScriptOpcodes model = (ScriptOpcodes) ScriptOpcodes.lock.popLast(); model != null; model = (ScriptOpcodes) ScriptOpcodes.lock.nextNode()) {
                    // A node matches only when plane, start and end corners, widget index and zoom
                    // scale are all equal. Only the first match is handled, then the loop breaks.
                    if (plane == model.width && x * 128 == model.height && y * 128 == model.x && endX == model.y && endY == model.scrollPosition && transformedModel == model.widgetIndex && heightScale == model.zoomScale) {
                        // Both widget references are removed from NodeQueue.mixer and nulled
                        // before the node is unlinked, so the node keeps no reference to them.
                        if (model.currentWidget != null) {
                            NodeQueue.mixer.remove(model.currentWidget);
                            model.currentWidget = null;
                        }
                        if (model.parentWidget != null) {
                            NodeQueue.mixer.remove(model.parentWidget);
                            model.parentWidget = null;
                        }
                        model.unlink();
                        break;
                    }
                }
            }
            // The wall reference is cleared even when the definition does not block. Collision
            // bits are cleared only when minimumHeight is non-zero.
            if (slot == 0) {
                Tile wallTile = MapRenderer.mapSprite.tiles[plane][x][y];
                if (wallTile != null)
                    wallTile.wall = null;
                if (locationDefinition.minimumHeight != 0) {
                    // Each orientation clears one bit on this tile and the matching bit on the
                    // neighbour across that edge. For example, orientation 0 clears 128 at (x, y)
                    // and 8 at (x-1, y). Orientation 2 mirrors this with 8 here and 128 at (x+1,
                    // y).
                    if (shape == 0) {
                        if (orientation == 0) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 128);
                            GameState.collisionMaps[plane].removeFlag(x - 1, y, 8);
                        }
                        if (orientation == 1) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 2);
                            GameState.collisionMaps[plane].removeFlag(x, y + 1, 32);
                        }
                        if (orientation == 2) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 8);
                            GameState.collisionMaps[plane].removeFlag(x + 1, y, 128);
                        }
                        if (orientation == 3) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 32);
                            GameState.collisionMaps[plane].removeFlag(x, y - 1, 2);
                        }
                    }
                    // Shapes 1 and 3 clear a corner bit here and the opposite corner bit on the
                    // diagonal neighbour. For example, orientation 1 clears 4 at (x, y) and 64 at
                    // (x+1, y+1).
                    if (shape == 1 || shape == 3) {
                        if (orientation == 0) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 1);
                            GameState.collisionMaps[plane].removeFlag(x - 1, y + 1, 16);
                        }
                        if (orientation == 1) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 4);
                            GameState.collisionMaps[plane].removeFlag(x + 1, y + 1, 64);
                        }
                        if (orientation == 2) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 16);
                            GameState.collisionMaps[plane].removeFlag(x + 1, y - 1, 1);
                        }
                        if (orientation == 3) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 64);
                            GameState.collisionMaps[plane].removeFlag(x - 1, y - 1, 4);
                        }
                    }
                    // Shape 2 clears the union of two adjacent straight-wall cases. Orientation 0
                    // clears 130 = 128 | 2 here, plus 8 to the west and 32 to the north.
                    // Orientation 1 clears 10 = 2 | 8, orientation 2 clears 40 = 8 | 32, and
                    // orientation 3 clears 160 = 32 | 128.
                    if (shape == 2) {
                        if (orientation == 0) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 130);
                            GameState.collisionMaps[plane].removeFlag(x - 1, y, 8);
                            GameState.collisionMaps[plane].removeFlag(x, y + 1, 32);
                        }
                        if (orientation == 1) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 10);
                            GameState.collisionMaps[plane].removeFlag(x, y + 1, 32);
                            GameState.collisionMaps[plane].removeFlag(x + 1, y, 128);
                        }
                        if (orientation == 2) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 40);
                            GameState.collisionMaps[plane].removeFlag(x + 1, y, 128);
                            GameState.collisionMaps[plane].removeFlag(x, y - 1, 2);
                        }
                        if (orientation == 3) {
                            GameState.collisionMaps[plane].removeFlag(x, y, 160);
                            GameState.collisionMaps[plane].removeFlag(x, y - 1, 2);
                            GameState.collisionMaps[plane].removeFlag(x - 1, y, 8);
                        }
                    }
                    // When castsShadow is set, the same pattern is repeated with higher bits:
                    // 0x10000, 0x400, 0x1000 and 0x4000 take the places of 128, 2, 8 and 32. For
                    // example, shape 2 with orientation 0 clears 0x10400 = 0x10000 | 0x400.
                    if (locationDefinition.castsShadow) {
                        if (shape == 0) {
                            if (orientation == 0) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x10000);
                                GameState.collisionMaps[plane].removeFlag(x - 1, y, 0x1000);
                            }
                            if (orientation == 1) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x400);
                                GameState.collisionMaps[plane].removeFlag(x, y + 1, 0x4000);
                            }
                            if (orientation == 2) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x1000);
                                GameState.collisionMaps[plane].removeFlag(x + 1, y, 0x10000);
                            }
                            if (orientation == 3) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x4000);
                                GameState.collisionMaps[plane].removeFlag(x, y - 1, 0x400);
                            }
                        }
                        if (shape == 1 || shape == 3) {
                            if (orientation == 0) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x200);
                                GameState.collisionMaps[plane].removeFlag(x - 1, y + 1, 0x2000);
                            }
                            if (orientation == 1) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x800);
                                GameState.collisionMaps[plane].removeFlag(x + 1, y + 1, 0x8000);
                            }
                            if (orientation == 2) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x2000);
                                GameState.collisionMaps[plane].removeFlag(x + 1, y - 1, 0x200);
                            }
                            if (orientation == 3) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x8000);
                                GameState.collisionMaps[plane].removeFlag(x - 1, y - 1, 0x800);
                            }
                        }
                        if (shape == 2) {
                            if (orientation == 0) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x10400);
                                GameState.collisionMaps[plane].removeFlag(x - 1, y, 0x1000);
                                GameState.collisionMaps[plane].removeFlag(x, y + 1, 0x4000);
                            }
                            if (orientation == 1) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x1400);
                                GameState.collisionMaps[plane].removeFlag(x, y + 1, 0x4000);
                                GameState.collisionMaps[plane].removeFlag(x + 1, y, 0x10000);
                            }
                            if (orientation == 2) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x5000);
                                GameState.collisionMaps[plane].removeFlag(x + 1, y, 0x10000);
                                GameState.collisionMaps[plane].removeFlag(x, y - 1, 0x400);
                            }
                            if (orientation == 3) {
                                GameState.collisionMaps[plane].removeFlag(x, y, 0x14000);
                                GameState.collisionMaps[plane].removeFlag(x, y - 1, 0x400);
                                GameState.collisionMaps[plane].removeFlag(x - 1, y, 0x1000);
                            }
                        }
                    }
                }
            }
            // A wall decoration has no collision bits of its own, so only the tile reference is
            // cleared.
            if (slot == 1) {
                Tile decorTile = MapRenderer.mapSprite.tiles[plane][x][y];
                if (decorTile != null)
                    decorTile.wallDecoration = null;
            }
            if (slot == 2) {
                Region scene2 = MapRenderer.mapSprite;
                Tile tile = scene2.tiles[plane][x][y];
                if (tile != null) {
                    // Removes the first object whose packed value has 2 in bits 14 and 15 and
                    // whose start tile is (x, y). Objects anchored on another tile that merely
                    // overlap this one are left in place.
                    for (int index = 0; index < tile.objectCount; index++) {
                        GameObject2 obj = tile.objects[index];
                        if ((int) (obj.packed >>> 14 & 3L) == 2 && x == obj.startX && y == obj.startZ) {
                            scene2.removeObject(obj);
                            break;
                        }
                    }
                }
                // If the old object's size reaches past tile 103, the method returns. That skips
                // the collision clearing and also the placement of locId further down.
                int sizeX = locationDefinition.sizeXZ;
                if (x + sizeX > 103 || y + sizeX > 103)
                    return;
                int sizeY = locationDefinition.heightOffset;
                if (x + sizeY > 103 || y + sizeY > 103)
                    return;
                if (locationDefinition.minimumHeight != 0) {
                    // Blocking objects clear bit 256. When castsShadow is set they also clear
                    // 0x20000, which together make 0x20100.
                    int flag = locationDefinition.castsShadow ? 0x20100 : 256;
                    if (orientation == 1 || orientation == 3) {
                        int temp = sizeY;
                        sizeY = sizeX;
                        sizeX = temp;
                    }
                    // Clears every tile of the rotated footprint. The inner checks skip tiles
                    // outside 0 to 103; these cannot occur after the size checks above.
                    for (int sx = x; sx < sizeX + x; sx++) {
                        if (sx >= 0 && sx < 104) {
                            for (int sy = y; sy < y + sizeY; sy++)
                                if (sy >= 0 && sy < 104)
                                    GameState.collisionMaps[plane].removeFlag(sx, sy, flag);
                        }
                    }
                }
            }
            if (slot == 3) {
                Tile groundTile = MapRenderer.mapSprite.tiles[plane][x][y];
                if (groundTile != null)
                    groundTile.groundDecoration = null;
                // Clears bit 0x40000 (0xfffbffff is its complement). This is the bit that a
                // typeCode 22 placement sets when minimumHeight is 1.
                if (locationDefinition.minimumHeight == 1)
                    ((int[][]) GameState.collisionMaps[plane].data)[x][y] &= 0xfffbffff;
            }
        }
        // A negative locId means the call only removes, as update does when it calls with a
        // cleared id.
        if (locId < 0)
            return;
        int level = plane;
        // The height level moves up one when tileFlags[1] has bit 2 at this tile. The scene and
        // the collision map still use plane; only the heightmap and the SequenceNode get level.
        if (level < 3 && (MapTables.tileFlags[1][x][y] & 2) == 2)
            level++;
        Region scene1 = MapRenderer.mapSprite;
        SharedState collisionMap = GameState.collisionMaps[plane];
        ObjectDefinition obj = MapZone.loadDefinition(locId);
        // A negative modelId falls back to the definition's maxAnimation. If that is -1 and there
        // are no morphIds, a static model is built; otherwise a SequenceNode is used.
        if (modelId < 0)
            modelId = obj.maxAnimation;
        int sizeX;
        int sizeY;
        // Rotations 1 and 3 swap the two sizes, as during removal, so the footprint lies along the
        // rotated axes.
        if (rotation != 1 && rotation != 3) {
            sizeX = obj.sizeXZ;
            sizeY = obj.heightOffset;
        } else {
            sizeX = obj.heightOffset;
            sizeY = obj.sizeXZ;
        }
        int minX;
        int maxX;
        // Picks the two heightmap columns around the loc's centre. For example, x = 10 with sizeX
        // 3 gives minX 11 and maxX 12, and sizeX 2 gives 11 and 11. A footprint that crosses 104
        // falls back to x and x+1.
        if (sizeX + x <= 104) {
            minX = (sizeX >> 1) + x;
            maxX = (sizeX + 1 >> 1) + x;
        } else {
            maxX = x + 1;
            minX = x;
        }
        int minY;
        int maxY;
        if (y + sizeY <= 104) {
            minY = (sizeY >> 1) + y;
            maxY = (sizeY + 1 >> 1) + y;
        } else {
            maxY = y + 1;
            minY = y;
        }
        int[][] heightmap = MapTables.lightTable[level];
        // average height of the four corners around the loc's centre
        int averageHeight = heightmap[minX][minY] + heightmap[maxX][minY] + heightmap[minX][maxY]
                + heightmap[maxX][maxY] >> 2;
        // Centre in scene units, at 128 per tile and 64 per half tile. For example, x = 10 with
        // sizeX 2 gives 1280 + 128 = 1408.
        int tileCenterX = (sizeX << 6) + (x << 7);
        int tileCenterZ = (y << 7) + (sizeY << 6);
        long loc = Player.packState(obj.lightIntensity == 0, x, y, 2, locId);
        // Rotation goes in bits 6 and 7 and the type in the low bits, the layout read back when
        // removing. Rotation 3 with typeCode 10 gives 192 + 10 = 202. lightMode 1 adds 256, which
        // lies outside both fields.
        int typeRot = (rotation << 6) + typeCode;
        int config = obj.lightMode == 1 ? typeRot + 256 : typeRot;

        // Type 22 goes in through addLoc. When minimumHeight is exactly 1, it sets bit 0x40000 on
        // the tile, the bit that a slot 3 removal clears.
        if (typeCode == 22) {
            TransformNode renderable;
            // This test is repeated in every branch. A static model is built only when there is
            // neither an animation nor morphIds; otherwise a SequenceNode carries the loc.
            if (modelId == -1 && obj.morphIds == null) {
                renderable = obj.buildModel(22, rotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                renderable = new SequenceNode(locId, 22, rotation, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addLoc(plane, x, y, averageHeight, renderable, loc, config);
            if (obj.minimumHeight == 1)
                ((int[][]) collisionMap.data)[x][y] |= 0x40000;
        } else if (typeCode == 10 || typeCode == 11) {
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(10, rotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 10, rotation, level, x, y, modelId, obj.interactive, null);
            }
            // Only this branch checks for null before adding, so a null model from buildModel
            // leaves the scene unchanged. The collision area is still marked.
            if (transformableNode != null)
                scene1.addObjectLoc(plane, x, y, averageHeight, sizeX, sizeY, transformableNode, typeCode == 11 ? 256 : 0, loc, config);
            if (obj.minimumHeight != 0)
                collisionMap.markBlockedArea(obj.castsShadow, x, y, sizeX, sizeY);
        } else if (typeCode >= 12) {
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(typeCode, rotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, typeCode, rotation, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addObjectLoc(plane, x, y, averageHeight, 1, 1, transformableNode, 0, loc, config);
            if (obj.minimumHeight != 0)
                collisionMap.markBlockedArea(obj.castsShadow, x, y, sizeX, sizeY);
        } else if (typeCode == 0) {
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(0, rotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 0, rotation, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addWallLoc(plane, x, y, averageHeight, transformableNode, null, MapTables.bits[rotation], 0, loc, config);
            if (obj.minimumHeight != 0)
                collisionMap.markWallFlags(obj.castsShadow, x, y, typeCode, rotation);
        } else if (typeCode == 1) {
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(1, rotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 1, rotation, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addWallLoc(plane, x, y, averageHeight, transformableNode, null, MapTables.bitsHigh[rotation], 0, loc, config);
            if (obj.minimumHeight != 0)
                collisionMap.markWallFlags(obj.castsShadow, x, y, typeCode, rotation);
        } else if (typeCode == 2) {
            int nextRotation = 1 + rotation & 3;
            TransformNode transformableNode;
            TransformNode secondNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(2, rotation + 4, heightmap, tileCenterX, averageHeight, tileCenterZ);
                secondNode = obj.buildModel(2, nextRotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 2, rotation + 4, level, x, y, modelId, obj.interactive, null);
                secondNode = new SequenceNode(locId, 2, nextRotation, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addWallLoc(plane, x, y, averageHeight, transformableNode, secondNode, MapTables.bits[rotation], MapTables.bits[nextRotation], loc, config);
            if (obj.minimumHeight != 0)
                collisionMap.markWallFlags(obj.castsShadow, x, y, typeCode, rotation);
        } else if (typeCode == 3) {
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(3, rotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 3, rotation, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addWallLoc(plane, x, y, averageHeight, transformableNode, null, MapTables.bitsHigh[rotation], 0, loc, config);
            if (obj.minimumHeight != 0)
                collisionMap.markWallFlags(obj.castsShadow, x, y, typeCode, rotation);
        } else if (typeCode == 9) {
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(typeCode, rotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, typeCode, rotation, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addObjectLoc(plane, x, y, averageHeight, 1, 1, transformableNode, 0, loc, config);
            if (obj.minimumHeight != 0)
                collisionMap.markBlockedArea(obj.castsShadow, x, y, sizeX, sizeY);
        } else if (typeCode == 4) {
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(4, rotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 4, rotation, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addDecorLoc(plane, x, y, averageHeight, transformableNode, null, MapTables.bits[rotation], 0, 0, 0, loc, config);
        } else if (typeCode == 5) {
            int offset = 16;
            long wallTag = scene1.getBaseFlags(plane, x, y);
            if (0L != wallTag)
                offset = MapZone.loadDefinition(CharsetTable.decodeIndex(wallTag)).offsetX;
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(4, rotation, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 4, rotation, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addDecorLoc(plane, x, y, averageHeight, transformableNode, null, MapTables.bits[rotation], 0, offset * MapTables.dx[rotation],
                    offset * MapTables.dy[rotation], loc, config);
        } else if (typeCode == 6) {
            int offset = 8;
            long wallTag = scene1.getBaseFlags(plane, x, y);
            if (0L != wallTag)
                offset = MapZone.loadDefinition(CharsetTable.decodeIndex(wallTag)).offsetX / 2;
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(4, rotation + 4, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 4, rotation + 4, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addDecorLoc(plane, x, y, averageHeight, transformableNode, null, 256, rotation, offset * MapTables.diagDx[rotation],
                    offset * MapTables.diagDy[rotation], loc, config);
        } else if (typeCode == 7) {
            int oppositeRotation = rotation + 2 & 3;
            TransformNode transformableNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(4, oppositeRotation + 4, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 4, oppositeRotation + 4, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addDecorLoc(plane, x, y, averageHeight, transformableNode, null, 256, oppositeRotation, 0, 0, loc, config);
        } else if (typeCode == 8) {
            int offset = 8;
            long wallTag = scene1.getBaseFlags(plane, x, y);
            if (wallTag != 0L)
                offset = MapZone.loadDefinition(CharsetTable.decodeIndex(wallTag)).offsetX / 2;
            int oppositeRotation = rotation + 2 & 3;
            TransformNode transformableNode;
            TransformNode secondNode;
            if (modelId == -1 && obj.morphIds == null) {
                transformableNode = obj.buildModel(4, rotation + 4, heightmap, tileCenterX, averageHeight, tileCenterZ);
                secondNode = obj.buildModel(4, oppositeRotation + 4, heightmap, tileCenterX, averageHeight, tileCenterZ);
            } else {
                transformableNode = new SequenceNode(locId, 4, rotation + 4, level, x, y, modelId, obj.interactive, null);
                secondNode = new SequenceNode(locId, 4, oppositeRotation + 4, level, x, y, modelId, obj.interactive, null);
            }
            scene1.addDecorLoc(plane, x, y, averageHeight, transformableNode, secondNode, 256, rotation, offset * MapTables.diagDx[rotation],
                    offset * MapTables.diagDy[rotation], loc, config);
        }
        // Definitions with override models also get a RequestQueue entry at the raised level. The
        // removal search above looks for the ScriptOpcodes.lock node that matches this placement.
        ObjectDefinition definition = MapZone.loadDefinition(locId);
        if (definition.hasOverrideModels())
            RequestQueue.addEntity(level, x, y, definition, rotation);
    }

    public static final float computeZoom(int i) {
        // Works out (1.0075567 * f - 75.56675) / f with f = 10075 - i. For example, i = 75 gives f
        // = 10000 and a result of about 1.0, and i = 0 gives about 1.00006. At i = 10075 the
        // divisor is zero, and float division then gives an infinite or NaN result instead of
        // throwing.
        float f = 10075F - i;
        return (1.0075567F * f - 75.56675F) / f;
    }
    public final void loadEntries(Reader headerBuffer, Reader entryBuffer, int mapIdConstant, boolean includeFlagged, boolean decodeOption) {
        // The header is decoded first. entryBuffer is then read as three sections in fixed order,
        // each with an unsigned short count.
        decode(headerBuffer, mapIdConstant, decodeOption);
        // Each set's initial capacity is set from the count read here. Entries that fail to parse
        // are not added, so a set can end up with fewer elements.
        int amount = entryBuffer.readUnsignedShort();
        nameSet = new java.util.HashSet(amount);
        for (int index = 0; index < amount; index++) {
            TerrainRegion mapid = new TerrainRegion();
            try {
                mapid.readHeader(entryBuffer);
            } catch (IllegalStateException ex) {
                continue;
            }
            nameSet.add(mapid);
        }

        int ignoreCount = entryBuffer.readUnsignedShort();
        ignoreSet = new java.util.HashSet(ignoreCount);
        for (int index = 0; index < ignoreCount; index++) {
            ObjectRegion region = new ObjectRegion();
            try {
                region.readHeader(entryBuffer);
            } catch (IllegalStateException ex) {
                continue;
            }
            ignoreSet.add(region);
        }

        entryList = new java.util.LinkedList();
        int entryCount = entryBuffer.readUnsignedShort();
        for (int index = 0; index < entryCount; index++) {
            // Each entry is read as a smart id, an int for TilePosition and a state byte. All of
            // them are read even when the entry is dropped, so the buffer position stays aligned.
            int entryId = entryBuffer.readSmartOrNegOne();
            TilePosition position = new TilePosition(entryBuffer.readInt());
            // Only a byte of exactly 1 marks an entry as flagged; any other value counts as
            // unflagged.
            boolean state = entryBuffer.readUnsignedByte() == 1;
            // flagged entries are only kept when requested
            if (includeFlagged || !state)
                entryList.add(new InterpolatedTile(null, position, entryId, null));
        }
    }


}
