/*
 * Runs numbered script commands against shared state, most of them against the map view in
 * PersistentStore.store: choosing and querying regions, zoom, hover and origin, highlight and
 * hidden sets, and a walk over map elements. Arguments are popped from the int stack
 * RegionLoader.idBuffer, indexed by ScriptCounters.intStackPointer. Results are pushed back onto
 * that stack or, for strings, onto RegionLoader.nameBuffer at StringCounters.stackSp. Commands
 * 6639 and 6640 share an iterator stored on the map view, so 6640 continues the walk that 6639
 * started. The class also resets a particle list and, as a Callable, yields a SecureRandom that
 * has already produced one value.
 */
package app.engine;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Holds static command handling plus a call method that builds a random source; it keeps no
 * per-instance state.
 */
public final class ScriptCommands implements Callable {

    public static ArchiveStore archive;
    /** The sprites archive (index 8) as the health bars load their sprites from it (SceneRenderer). */
    public static FileLoader context;

    // Packed coordinates are encoded as plane << 28 | x << 14 | y; -1 means "none".
    public static int runCommand(int cmd) {
        // Each branch handles one opcode and returns 1, and any opcode not listed falls through to
        // the last branch, which returns 2. A pop pre-decrements the stack pointer and a push
        // post-increments it, so the pointer ends one past the top value.
        if (cmd == 6600) {
            int plane = SceneNode.currentPlane;
            Actor p = SharedState.lastEvent;
            // The actor's x and y are shifted right by 7, dividing by 128, before the offsets are
            // added; for example x 6464 gives 50, and with PersistentStore.count at 3150 the world
            // x is 3200.
            int worldX = (p.x >> 7) + PersistentStore.count;
            int worldY = (p.y >> 7) + CharsetTable.baseY;
            PersistentStore.store.onTap(plane, worldX, worldY, true);
            return 1;
        } else if (cmd == 6601) {
            // Pops a region id; an unknown id pushes the empty string rather than null, so the
            // string stack always receives exactly one entry.
            MapRegion region = PersistentStore.store.findLevel(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            RegionLoader.nameBuffer[StringCounters.stackSp++] = region != null ? region.name : "";
            return 1;
        } else if (cmd == 6602) {
            int id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            MapView a = PersistentStore.store;
            MapRegion region = a.findLevel(id);
            if (region != null) {
                MapRegion current = a.currentLevel;
                // Choosing the region already shown does nothing: neither setLevel nor selectAt
                // runs. After a real switch, selectAt is called with all three values -1.
                if (current == null || region != current) {
                    a.setLevel(region);
                    a.selectAt(-1, -1, -1);
                }
            }
            return 1;
        } else if (cmd == 6603) {
            // Maps exact zoom factors to percentages: 1.0 gives 25, 1.5 gives 37, 2.0 keeps the
            // default 50, 3.0 gives 75, 4.0 gives 100 and any other factor gives 200. These are
            // exact double comparisons, so a zoom of 2.5 lands on 200.
            int percent = 50;
            double zoom = PersistentStore.store.targetZoom;
            if (zoom == 1.0) {
                percent = 25;
            } else if (zoom == 1.5) {
                percent = 37;
            } else if (2.0 != zoom) {
                percent = zoom == 3.0 ? 75 : 4.0 == zoom ? 100 : 200;
            }
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = percent;
            return 1;
        } else if (cmd == 6604) {
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            MapView a = PersistentStore.store;
            // The popped value goes through MapView.zoomToScale into targetZoom, the same field
            // that 6603 converts back to a percentage.
            a.targetZoom = MapView.zoomToScale(value);
            return 1;
        } else if (cmd == 6605) {
            // Pushes 1 when the view state reports loaded, else 0.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = PersistentStore.store.viewState.loaded ? 1 : 0;
            return 1;
        } else if (cmd == 6606) {
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            int x = 0;
            int z;
            // A packed -1 would otherwise unpack to x 16383 and z 16383, so it is taken as
            // position (0, 0). The plane bits are not read because setHover takes only x and z.
            if (value == -1) {
                z = 0;
            } else {
                // x comes from bits 14 to 27 and z from the low 14 bits; for example plane 1, x
                // 3200, y 3200 packs to 320867456 and unpacks back to 3200 and 3200.
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            PersistentStore.store.setHover(x, z);
            return 1;
        } else if (cmd == 6607) {
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            int x = 0;
            int z;
            if (value == -1) {
                z = 0;
            } else {
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            MapView a = PersistentStore.store;
            MapRegion rx = a.currentLevel;
            // Without a current region there is nothing to make the position relative to, so the
            // command does nothing.
            if (rx != null) {
                // setOrigin takes coordinates relative to the region's first chunk, with 64 tiles
                // per chunk. For example, minX 50 and x 3210 give 10.
                a.setOrigin(x - rx.minX * 64, z - rx.minY * 64, true);
                // The pending coordinates are reset to -1 right after the jump, the same as 6609
                // does after its own setOrigin call.
                a.pendingX = -1;
                a.pendingY = -1;
            }
            return 1;
        } else if (cmd == 6608) {
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            int plane = -1;
            int x;
            int z;
            // Unlike 6606, a -1 value leaves plane at -1 here, so getDataAt is asked for plane -1
            // at (0, 0).
            if (value == -1) {
                z = 0;
                x = 0;
            } else {
                plane = value >> 28 & 3;
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            MapView a = PersistentStore.store;
            MapRegion rx = a.currentLevel;
            if (rx != null) {
                // getDataAt turns plane and position into a pair read as d[0] and d[1]; a null
                // result leaves the hover as it was.
                int[] d = rx.getDataAt(plane, x, z);
                if (d != null) {
                    a.setHover(d[0], d[1]);
                }
            }
            return 1;
        } else if (cmd == 6609) {
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            int plane;
            int x;
            int z;
            if (value == -1) {
                plane = -1;
                z = 0;
                x = 0;
            } else {
                plane = value >> 28 & 3;
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            MapView a = PersistentStore.store;
            MapRegion rx = a.currentLevel;
            if (rx != null) {
                // Same lookup as 6608, but the pair moves the origin instead of the hover, made
                // relative to the region's minX and minY times 64 as in 6607.
                int[] d = rx.getDataAt(plane, x, z);
                if (d != null) {
                    int x1 = d[0];
                    int z1 = d[1];
                    MapRegion current = a.currentLevel;
                    if (current != null) {
                        a.setOrigin(x1 - current.minX * 64, z1 - current.minY * 64, true);
                        a.pendingX = -1;
                        a.pendingY = -1;
                    }
                }
            }
            return 1;
        } else if (cmd == 6610) {
            // X is pushed first, so a script pops Y first.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = PersistentStore.store.getOriginX();
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = PersistentStore.store.getOriginY();
            return 1;
        } else if (cmd == 6611) {
            int id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            MapRegion rx = PersistentStore.store.findLevel(id);
            // A missing region pushes 0 here, whereas 6614 and 6616 use -1.
            if (rx == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
            } else {
                TilePosition pos = rx.tile;
                // Repacks the region's tile with the same layout the inputs use: layer from bit
                // 28, x in bits 14 to 27, y in the low 14 bits.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = pos.layer << 28 | pos.x << 14 | pos.y;
            }
            return 1;
        } else if (cmd == 6612) {
            int id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            MapRegion r = PersistentStore.store.findLevel(id);
            if (r == null) {
                // Pushing two zeros keeps the stack depth equal to the found case, so the script's
                // later pops line up either way.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
            } else {
                // Chunk bounds are inclusive, so minX 40 to maxX 44 is 5 chunks, or 320
                // tiles wide.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = (r.maxX - r.minX + 1) * 64;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = (r.maxY - r.minY + 1) * 64;
            }
            return 1;
        } else if (cmd == 6613) {
            int id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            MapRegion rx = PersistentStore.store.findLevel(id);
            if (rx == null) {
                // Four zeros match the four values pushed for a known region.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
            } else {
                // The minimum edges are the first tile of the first chunk; minX 40 gives 2560.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.minX * 64;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.minY * 64;
                // The maximum edge is the last tile of the last chunk. For example, maxX 44
                // gives 44*64+63 = 2879.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.maxX * 64 + 63;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.maxY * 64 + 63;
            }
            return 1;
        } else if (cmd == 6614) {
            int id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            MapRegion rx = PersistentStore.store.findLevel(id);
            // -1 marks an unknown region.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx == null ? -1 : rx.spriteId;
            return 1;
        } else if (cmd == 6615) {
            MapView a = PersistentStore.store;
            MapRegion rx = a.currentLevel;
            TilePosition pos = null;
            if (rx != null) {
                // The view origin is turned into a tile through getTile; no current region or a
                // null tile pushes -1 twice.
                pos = rx.getTile(a.getOriginX(), a.getOriginY());
            }
            if (pos == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = pos.x;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = pos.y;
            }
            return 1;
        } else if (cmd == 6616) {
            MapRegion rx = PersistentStore.store.currentLevel;
            // Pushes the current region's id, or -1 when no region is set.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx != null ? rx.regionId : -1;
            return 1;
        } else if (cmd == 6617) {
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            int plane;
            int x;
            int z;
            if (value == -1) {
                plane = -1;
                z = 0;
                x = 0;
            } else {
                plane = value >> 28 & 3;
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            MapRegion rx = PersistentStore.store.currentLevel;
            // Every outcome pushes exactly two values, so the stack layout does not depend on
            // whether the lookup succeeded.
            if (rx == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                return 1;
            }
            int[] d = rx.getDataAt(plane, x, z);
            if (d == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = d[0];
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = d[1];
            }
            return 1;
        } else if (cmd == 6618) {
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            int x = 0;
            int z;
            if (value == -1) {
                z = 0;
            } else {
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            MapRegion rx = PersistentStore.store.currentLevel;
            if (rx == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                return 1;
            }
            // The result is one packed value from pos.pack(), or -1 when there is no current
            // region or no tile.
            TilePosition pos = rx.getTile(x, z);
            if (pos == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = pos.pack();
            }
            return 1;
        } else if (cmd == 6619) {
            // Two arguments are taken at once: the lower slot is the region id and the top slot
            // the packed position.
            ScriptCounters.intStackPointer -= 2;
            int o = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int value = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            int plane = -1;
            int x = 0;
            int z;
            if (value == -1) {
                z = 0;
            } else {
                plane = value >> 28 & 3;
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            MapRegion rx = PersistentStore.store.findLevel(o);
            Player p = SharedState.lastEvent;
            int planex = p.planeIndex;
            // The player's tile is computed as in 6600, with the shift by 7 and the two base
            // offsets.
            int worldX = (p.x >> 7) + PersistentStore.count;
            int worldY = (p.y >> 7) + CharsetTable.baseY;
            MapView a = PersistentStore.store;
            if (rx != null) {
                MapRegion current = a.currentLevel;
                // The region is switched only when it differs from the current one. After this,
                // currentLevel is non-null.
                if (current == null || rx != current) {
                    a.setLevel(rx);
                }

                // The player's own position is chosen when it lies inside the region; only
                // otherwise is the popped position used. For example, a player inside the region
                // at plane 0, (3200, 3200) is selected even if the script passed another tile.
                if (a.currentLevel.isInsideAt(planex, worldX, worldY)) {
                    a.selectAt(planex, worldX, worldY);
                } else {
                    a.selectAt(plane, x, z);
                }
            }

            return 1;
        } else if (cmd == 6620) {
            ScriptCounters.intStackPointer -= 2;
            int o = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int value = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            int plane = -1;
            int x = 0;
            int z;
            if (value == -1) {
                z = 0;
            } else {
                plane = value >> 28 & 3;
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            MapRegion rx = PersistentStore.store.findLevel(o);
            // Unlike 6619, the player's position does not decide the selection; the popped
            // position is selected once the region is set.
            int planex = SharedState.lastEvent.planeIndex;
            MapView a = PersistentStore.store;
            if (rx != null) {
                MapRegion current = a.currentLevel;
                if (current == null || rx != current) {
                    a.setLevel(rx);
                }

                a.selectAt(plane, x, z);
            }

            return 1;
        } else if (cmd == 6621) {
            ScriptCounters.intStackPointer -= 2;
            int o = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int value = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            int plane = -1;
            int x;
            int z;
            if (value == -1) {
                z = 0;
                x = 0;
            } else {
                plane = value >> 28 & 3;
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            MapRegion rx = PersistentStore.store.findLevel(o);
            // An unknown region answers 0, the same as a position outside a known region.
            if (rx == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                return 1;
            }
            // Pushes 1 when the position lies inside the region on the given plane, else 0.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.isInsideAt(plane, x, z) ? 1 : 0;

            return 1;
        } else if (cmd == 6622) {
            // Width is pushed first, then height.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = PersistentStore.store.lastTileW;
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = PersistentStore.store.lastTileH;
            return 1;
        } else if (cmd == 6623) {
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            int plane;
            int x;
            int z;
            if (value == -1) {
                plane = -1;
                z = 0;
                x = 0;
            } else {
                // Unpacks the fields in a different order from the other commands but gives the
                // same values.
                z = value & 16383;
                plane = value >> 28 & 3;
                x = value >> 14 & 16383;
            }
            MapRegion rx = null;
            // The first region in the iteration order of levelsByKey.values() that contains the
            // position is taken, so with overlapping regions the answer follows that order; if
            // none matches, -1 is pushed.
            for (MapRegion rxx : (Collection<MapRegion>) PersistentStore.store.levelsByKey.values()) {
                if (rxx.isInsideAt(plane, x, z)) {
                    rx = rxx;
                    break;
                }
            }
            if (rx == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.regionId;
            }
            return 1;
        } else if (cmd == 6624) {
            MapView a = PersistentStore.store;
            int dim = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            // Values below 1 are ignored and leave maxTicks unchanged; 6625 sets it back to 3.
            if (dim >= 1) {
                a.maxTicks = dim;
            }

            return 1;
        } else if (cmd == 6625) {
            PersistentStore.store.maxTicks = 3;
            return 1;
        } else if (cmd == 6626) {
            MapView a = PersistentStore.store;
            int step = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            // Values below 1 are ignored; 6627 sets ticksPerStep back to 50.
            if (step >= 1) {
                a.ticksPerStep = step;
            }

            return 1;
        } else if (cmd == 6627) {
            PersistentStore.store.ticksPerStep = 50;
            return 1;
        } else if (cmd == 6628) {
            // Only exactly 1 sets keepAlive; 0, 2 or any other value clears it.
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1 ? 1 : 0;
            PersistentStore.store.keepAlive = value != 0;
            return 1;
        } else if (cmd == 6629) {
            int slot = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            MapView a = PersistentStore.store;
            // A new set replaces the old one instead of clearing it in place, and both tick
            // counters restart at 0.
            a.highlightSet = new HashSet<>();
            a.highlightSet.add(slot);
            a.tickCounter = 0;
            a.tickRemainder = 0;
            return 1;
        } else if (cmd == 6630) {
            int set = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            MapView a = PersistentStore.store;
            a.highlightSet = new HashSet<>();
            a.tickCounter = 0;
            a.tickRemainder = 0;

            // ItemLoader.lookup is called up to three times per id: for the null test, the group
            // test and the objectId read.
            for (int setx = 0; setx < GameObject.cache.length; ++setx) {
                // Scans ids 0 to GameObject.cache.length-1 and collects the objectId of every object whose
                // groupId matches.
                if (ItemLoader.lookup(setx) != null && ItemLoader.lookup(setx).groupId == set) {
                    a.highlightSet.add(ItemLoader.lookup(setx).objectId);
                }
            }

            return 1;
        } else if (cmd == 6631) {
            // Setting the field to null turns highlighting off; 6629 and 6630 create a new set to
            // turn it back on.
            PersistentStore.store.highlightSet = null;
            return 1;
        } else if (cmd == 6632) {
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1 ? 1 : 0;
            // suppressUpdate becomes true for every popped value except 1. Because 6635 pushes the
            // reverse, passing 1 here makes 6635 read 1.
            PersistentStore.store.suppressUpdate = value == 0;
            return 1;
        } else if (cmd == 6633) {
            ScriptCounters.intStackPointer -= 2;
            int slotx = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            // A flag of 1 removes the slot from pendingSetA; any other flag adds it.
            int visible = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1] == 1 ? 1 : 0;
            MapView a = PersistentStore.store;
            if (visible == 0) {
                a.pendingSetA.add(slotx);
            } else {
                a.pendingSetA.remove(slotx);
            }

            // After each change made here, pendingSetD is rebuilt from empty as the union of
            // pendingSetA and pendingSetC, so it reflects both single slots and group members.
            a.pendingSetD.clear();
            a.pendingSetD.addAll(a.pendingSetA);
            a.pendingSetD.addAll(a.pendingSetC);
            return 1;
        } else if (cmd == 6634) {
            ScriptCounters.intStackPointer -= 2;
            int set = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            // pendingSetB records the group id itself, while pendingSetC gets the objectId of each
            // entry whose groupId matches; for a given flag both sets are added to or both removed
            // from.
            int active = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1] == 1 ? 1 : 0;
            MapView a = PersistentStore.store;
            if (active == 0) {
                a.pendingSetB.add(set);
            } else {
                a.pendingSetB.remove(set);
            }

            for (int setx = 0; setx < GameObject.cache.length; ++setx) {
                if (ItemLoader.lookup(setx) != null && ItemLoader.lookup(setx).groupId == set) {
                    int slotxx = ItemLoader.lookup(setx).objectId;
                    if (active == 0) {
                        a.pendingSetC.add(slotxx);
                    } else {
                        a.pendingSetC.remove(slotxx);
                    }
                }
            }

            a.pendingSetD.clear();
            a.pendingSetD.addAll(a.pendingSetA);
            a.pendingSetD.addAll(a.pendingSetC);
            return 1;
        } else if (cmd == 6635) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = PersistentStore.store.suppressUpdate ? 0 : 1;
            return 1;
        } else if (cmd == 6636) {
            // Reads and overwrites the top slot in place, so the stack pointer does not move: one
            // argument in, one result out. It pushes 0 when the slot is in pendingSetA and 1
            // otherwise.
            int slot = RegionLoader.idBuffer[ScriptCounters.intStackPointer - 1];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer - 1] = PersistentStore.store.pendingSetA.contains(slot) ? 0 : 1;
            return 1;
        } else if (cmd == 6637) {
            // Same in-place pattern, testing the group against pendingSetB.
            int set = RegionLoader.idBuffer[ScriptCounters.intStackPointer - 1];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer - 1] = PersistentStore.store.pendingSetB.contains(set) ? 0 : 1;
            return 1;
        } else if (cmd == 6638) {
            ScriptCounters.intStackPointer -= 2;
            // The lower slot is the key into sortedSprites and the top slot the packed position;
            // only its x and z are used.
            int o = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int value = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            int x = 0;
            int z;
            if (value == -1) {
                z = 0;
            } else {
                x = value >> 14 & 16383;
                z = value & 16383;
            }
            TilePosition pos = null;
            MapView a = PersistentStore.store;
            // currentLevel is only reached once the view is loaded and the grid is loaded.
            if (a.viewState.loaded && a.tileGrid.loaded && a.currentLevel.isInside(x, z)) {
                MapRegion2 grid = a.tileGrid;
                // indexElements runs before sortedSprites is read.
                grid.indexElements();
                List elements = (List) grid.sortedSprites.get(o);
                if (elements != null && !elements.isEmpty()) {
                    Iterator i$ = elements.iterator();
                    Widget2 closest = null;
                    int closestDistance = -1;
                    // Picks the element nearest to (x, z); an exact match ends the search early.
                    while (true) {
                        if (!i$.hasNext()) {
                            // Reached only after the non-empty list is exhausted without an exact
                            // hit, so closest was set at least by the first element, when closest
                            // was still null.
                            pos = closest.maxTile;
                            break;
                        }
                        Widget2 element = (Widget2) i$.next();
                        pos = element.maxTile;
                        int dx = pos.x - x;
                        int dy = pos.y - z;
                        // Squared distance avoids a square root and keeps the ordering; even a gap
                        // of 16383 on both axes sums to under the int limit. For example, with
                        // target (12, 12), elements at (10, 10) and (13, 14) give 8 and 5, so the
                        // second wins.
                        int distance = dy * dy + dx * dx;
                        // On an exact hit, pos already holds that element's tile, so breaking here
                        // returns it.
                        if (distance == 0) {
                            break;
                        }
                        if (distance >= closestDistance && closest != null) {
                            continue;
                        }
                        closest = element;
                        closestDistance = distance;
                    }
                }
            }

            // -1 results when the view or grid is not loaded, the position is outside the current
            // region, or no elements are stored under the key.
            if (pos == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = pos.pack();
            }
            return 1;
        } else if (cmd == 6639) {
            MapView a = PersistentStore.store;
            Widget2 rx = null;
            lookup: {
                if (a.viewState.loaded) {
                    MapRegion2 grid = a.tileGrid;
                    if (grid.loaded) {
                        grid.indexElements();
                        HashMap elementsByKey = grid.sortedSprites;
                        // A new list collects the elements of every key, and its iterator is kept
                        // on the map view so 6640 can continue from it.
                        a.pendingElements = new LinkedList<>();
                        for (List list : (Collection<List>) elementsByKey.values()) {
                            a.pendingElements.addAll(list);
                        }
                        if ((a.pendingIterator = a.pendingElements.iterator()) != null) {
                            Widget2 element;
                            do {
                                if (!a.pendingIterator.hasNext()) {
                                    break lookup;
                                }
                                element = (Widget2) a.pendingIterator.next();
                            } while (element.getSlot() == -1);
                            rx = element;
                        }
                    }
                }
            }
            // -1 is pushed twice when nothing is loaded or no element has a slot.
            if (rx == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.getSlot();
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.maxTile.pack();
            }

            return 1;
        } else if (cmd == 6640) {
            MapView a = PersistentStore.store;
            Widget2 rx = null;
            // Continues the iterator left by 6639 and also skips slot -1 elements. Once that
            // iterator is exhausted, each further call pushes -1 twice until 6639 builds a new
            // one.
            if (a.pendingIterator != null) {
                while (a.pendingIterator.hasNext()) {
                    Widget2 element = (Widget2) a.pendingIterator.next();
                    if (element.getSlot() != -1) {
                        rx = element;
                        break;
                    }
                }
            }

            if (rx == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.getSlot();
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rx.maxTile.pack();
            }

            return 1;
        } else if (cmd == 6693) {
            // A null name is pushed as the empty string.
            String rl = ItemLoader.lookup(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]).name;
            if (rl == null) {
                RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
            } else {
                RegionLoader.nameBuffer[StringCounters.stackSp++] = rl;
            }

            return 1;
        } else if (cmd == 6694) {
            GameObject rxx = ItemLoader.lookup(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rxx.modelId;
            return 1;
        } else if (cmd == 6695) {
            GameObject rxx = ItemLoader.lookup(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            // -1 marks an id with no entry, here and in 6696.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rxx == null ? -1 : rxx.groupId;
            return 1;
        } else if (cmd == 6696) {
            GameObject rxx = ItemLoader.lookup(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = rxx == null ? -1 : rxx.type;
            return 1;
        } else if (cmd == 6697) {
            // Pushes the slot of Level.sharedInstance; 6698 and 6699 push its two models in packed
            // form.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Level.sharedInstance.slot;
            return 1;
        } else if (cmd == 6698) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Level.sharedInstance.modelA.pack();
            return 1;
        } else if (cmd == 6699) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Level.sharedInstance.modelB.pack();
            return 1;
        } else {
            // 2 tells the caller this method does not handle the opcode.
            return 2;
        }
    }

    /**
     * Resets the animation of every non-null particle.
     */
    public static void clearPendingRequests() {
        for (Particle particle : (ArrayList<Particle>) ResourceRegistry.firstList) {
            if (particle != null) {
                // For each non-null particle, the animation is closed, its cache released, its
                // volume set to 0 and its voiceCount zeroed, in that order.
                particle.animation.close();
                particle.animation.releaseCache();
                particle.animation.setVolume(0);
                particle.animation.voiceCount = 0;
            }
        }

        // The list is emptied only after the loop, because removing entries from an ArrayList
        // during a for-each loop throws ConcurrentModificationException.
        ResourceRegistry.firstList.clear();
    }

    @Override
    public final Object call() {
        // Each call creates a fresh SecureRandom.
        Random random = new SecureRandom();
        // The first nextInt makes the generator seed itself now, so that cost falls on whoever
        // runs this Callable rather than on the first later user; the value itself is discarded.
        random.nextInt();
        return random;
    }
}
