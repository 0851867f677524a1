/*
 * A Comparator whose mode picks the field to compare, plus three static helpers that fill shared
 * tables. compare casts both arguments to the type its mode expects, so one instance must sort
 * only one kind of element. recordDebugLine appends rows to GameState's parallel arrays.
 * handleStringOperation works on the string stack. loadMapRegions parses a map message into region
 * ids, keys and archive group ids, then calls VarTypeCache.shiftRegion.
 */
package app.engine;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class SortComparator implements Comparator {

    public final int mode;

    public static FileLoader archive;
    public static Font canvas;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Modes 0 to 3 order Records by timestamp, name, offer quantity and offer price. Mode 4
        // orders by image area, 5 by count, and 6 by Float value with the largest first. Any other
        // mode orders by size. Elements of the wrong type throw ClassCastException.
        switch(this.mode) {
        case 0:
            return this.compareByTimestamp((Record)first, (Record)second);
        case 1:
            return this.compareByName((Record)first, (Record)second);
        case 2:
            return this.compareByPriority((Record)first, (Record)second);
        case 3:
            return this.compareByIndex((Record)first, (Record)second);
        case 4:
            return this.compareByArea((ImageSize)first, (ImageSize)second);
        case 5:
            return this.compareByCount((PlayerTypeTable)first, (PlayerTypeTable)second);
        case 6:
            return this.compareByValueDescending((Map.Entry)first, (Map.Entry)second);
        default:
            return this.compareBySize((SortableEntry)first, (SortableEntry)second);
        }

    }

    private int compareByTimestamp(Record first, Record second) {
        long firstTime = first.timestamp;
        long secondTime = second.timestamp;
        // Comparing instead of subtracting keeps the difference of two longs from being truncated
        // into the int result.
        return firstTime < secondTime ? -1 : (firstTime == secondTime ? 0 : 1);
    }

    private int compareByName(Record first, Record second) {
        return first.name.compareTo(second.name);
    }

    private int compareByPriority(Record first, Record second) {
        int firstPriority = first.offer.totalQuantity;
        int secondPriority = second.offer.totalQuantity;
        return firstPriority < secondPriority ? -1 : (secondPriority == firstPriority ? 0 : 1);
    }

    private int compareByIndex(Record first, Record second) {
        int firstIndex = first.offer.price;
        int secondIndex = second.offer.price;
        return firstIndex < secondIndex ? -1 : (secondIndex == firstIndex ? 0 : 1);
    }

    private int compareByArea(ImageSize first, ImageSize second) {
        // Example: 3×4 against 2×5 gives 12 - 10 = 2, so the first sorts after the second.
        return first.height * first.width - second.height * second.width;
    }

    private int compareByCount(PlayerTypeTable first, PlayerTypeTable second) {
        return first.count - second.count;
    }

    private int compareByValueDescending(Map.Entry first, Map.Entry second) {
        // The arguments are swapped so that larger values come first.
        return ((Float) second.getValue()).compareTo((Float) first.getValue());
    }

    private int compareBySize(SortableEntry first, SortableEntry second) {
        long firstSize = first.size;
        long secondSize = second.size;
        return firstSize > secondSize ? 1 : (firstSize < secondSize ? -1 : 0);
    }

    public static final void recordDebugLine(String label, String target, int opcode, int id, int param1, int param2, int itemId, boolean flag) {
        // Calls are ignored while a dialog is open or once 500 rows exist. All eight arrays must
        // therefore hold at least 500 slots.
        if(!GameState.dialogOpen && GameState.entryCount < 500) {
            GameState.entryLabels[GameState.entryCount] = label;
            GameState.entryTargets[GameState.entryCount] = target;
            GameState.entryOpcodes[GameState.entryCount] = opcode;
            GameState.entryIds[GameState.entryCount] = id;
            GameState.entryParams1[GameState.entryCount] = param1;
            GameState.entryParams2[GameState.entryCount] = param2;
            GameState.entryItemIds[GameState.entryCount] = itemId;
            GameState.entryFlags[GameState.entryCount] = flag;
            GameState.entryCount++;
        }
    }

    public static void handleStringOperation(Element element) {
        String result;

        // Only kind 11 is handled. The value pushed is null when the element has no event queue,
        // is not active, or lacks the key. Any other kind overwrites the current top of the stack
        // with an empty string and leaves the pointer where it is.
        switch(element.kind) {
            case 11:
                // the key is popped and the looked-up value is pushed back in its place
                String key = RegionLoader.nameBuffer[--StringCounters.stackSp];
                result = null;
                if(element.kind == 11) {
                    if(element.eventQueue == null) {
                        result = null;
                    } else if(!element.isActiveState()) {
                        result = null;
                    } else {
                        HashMap values = element.eventQueue.values();
                        if(values.containsKey(key)) {
                            Object value = values.get(key);
                            result = (String)value;
                        }
                    }
                }

                RegionLoader.nameBuffer[StringCounters.stackSp++] = result;
                break;
            default:
                RegionLoader.nameBuffer[StringCounters.stackSp - 1] = "";
        }
    }

    /**
     * A non-dynamic message gives a centre and keys for the regions around it. A dynamic message
     * gives a 4×13×13 grid of bit-packed templates. Both forms read four ints of keys per region
     * and size the five per-region arrays to the message's count before the id loops fill them.
     */
    public static final void loadMapRegions(boolean dynamic, BitStream stream, boolean hasPrefix) {
        GameState.dynamicMap = dynamic;
        if(!dynamic) {
            int centreZ;
            int centreX;
            // With the prefix, two bytes at the current position are skipped before centreZ and
            // centreX are read.
            if(hasPrefix) {
                int p = stream.position;
                stream.position = p + 2;
                byte[] _data = stream.data;
                byte high = _data[p + 1];
                byte low = _data[p];
                centreZ = stream.readUnsignedShort();
                centreX = stream.readUnsignedShort();
            } else {
                centreZ = stream.readUnsignedShort();
                // Without the prefix, Z is read as a plain short and X with the A variant, so
                // field order and encoding must match the sender.
                centreX = stream.readUnsignedShortA();
            }

            int relX = stream.readUnsignedShort();
            PersistentStore.regionKeys = new int[relX][4];

            for (int i = 0; i < relX; i++) {
                for (int j = 0; j < 4; j++) {
                    PersistentStore.regionKeys[i][j] = stream.readInt();
                }
            }

            ModelData.lookupTable = new int[relX];
            ItemComparator.menuIndexes = new int[relX];
            ItemComparator.entityIds = new int[relX];
            ObjectRegion.tileData = new byte[relX][];
            Record.buffers = new byte[relX][];

            int slot = 0;
            // Visits region numbers from (centre - 6) / 8 to (centre + 6) / 8 on each axis.
            // Example: centreX 400 gives 394/8 = 49 to 406/8 = 50. The count read earlier must be
            // at least the number of regions visited. regionId is x shifted left by 8 plus z, so x
            // 49 and z 50 give 12594.
            for(int xRegion = (centreX - 6) / 8; xRegion <= (centreX + 6) / 8; ++xRegion) {
                for(int zRegion = (centreZ - 6) / 8; zRegion <= (centreZ + 6) / 8; ++zRegion) {
                    int regionId = (xRegion << 8) + zRegion;
                    ModelData.lookupTable[slot] = regionId;
                    ItemComparator.menuIndexes[slot] = MapRegion3.planeLink.findGroup("m" + xRegion + "_" + zRegion);
                    ItemComparator.entityIds[slot] = MapRegion3.planeLink.findGroup("l" + xRegion + "_" + zRegion);
                    ++slot;
                }
            }
            VarTypeCache.shiftRegion(centreX, centreZ, true);
        } else {
            // Field order here is centreZ in the A variant, a flag byte, centreX, then the region
            // count. After that the stream switches to bit access for the template grid.
            int centreZ = stream.readUnsignedShortA();
            boolean regionFlag = stream.readUnsignedByte() == 1;
            int centreX = stream.readUnsignedShort();
            int schema = stream.readUnsignedShort();
            stream.endByteAlign();

            int plane;
            int x;
            for(plane = 0; plane < 4; ++plane) {
                for(x = 0; x < 13; ++x) {
                    for(int zRegion = 0; zRegion < 13; ++zRegion) {
                        // Each of the 4 × 13 × 13 cells is one presence bit, followed by a 26-bit
                        // template when the bit is set. Absent cells store -1.
                        int bitFlag = stream.readBits(1);
                        if(bitFlag == 1) {
                            GameState.regionTemplates[plane][x][zRegion] = stream.readBits(26);
                        } else {
                            GameState.regionTemplates[plane][x][zRegion] = -1;
                        }
                    }
                }
            }

            stream.beginByteAlign();
            PersistentStore.regionKeys = new int[schema][4];

            for(plane = 0; plane < schema; ++plane) {
                for(x = 0; x < 4; ++x) {
                    PersistentStore.regionKeys[plane][x] = stream.readInt();
                }
            }

            ModelData.lookupTable = new int[schema];
            ItemComparator.menuIndexes = new int[schema];
            ItemComparator.entityIds = new int[schema];
            ObjectRegion.tileData = new byte[schema][];
            Record.buffers = new byte[schema][];
            int count = 0;

            int y;
            int regionTerrainData;
            for(x = 0; x < 4; ++x) {
                for(y = 0; y < 13; ++y) {
                    for(int z = 0; z < 13; ++z) {
                        regionTerrainData = GameState.regionTemplates[x][y][z];
                        if(regionTerrainData != -1) {
                            // A template holds an x in bits 14 to 23 and a z in bits 3 to 13, and
                            // dividing each by 8 gives the region. Example: x 800 and z 808 give
                            // region 100, 101, which is id 100 × 256 + 101 = 25701.
                            int xRegion = (regionTerrainData >> 14 & 1023) / 8;
                            int zRegion = (regionTerrainData >> 3 & 2047) / 8;
                            int regionId = (xRegion << 8) + zRegion;
                            boolean duplicate = false;

                            // Several cells can fall in the same region, so regions already listed
                            // are skipped. count can end below the message's count, which leaves
                            // the trailing slots at zero.
                            for(int r = 0; r < count; ++r) {
                                if(ModelData.lookupTable[r] == regionId) {
                                    duplicate = true;
                                    break;
                                }
                            }

                            if(!duplicate) {
                                ModelData.lookupTable[count] = regionId;
                                // x is at most 127 and z at most 255 here, so both fit in a byte.
                                // The names therefore match the form used by the non-dynamic path.
                                int high = (regionId >> 8) & 255;
                                int low = regionId & 255;
                                ItemComparator.menuIndexes[count] = MapRegion3.planeLink.findGroup("m" + high + "_" + low);
                                ItemComparator.entityIds[count] = MapRegion3.planeLink.findGroup("l" + high + "_" + low);
                                ++count;
                            }
                        }
                    }
                }
            }

            // The flag read earlier is passed inverted, while the non-dynamic path always passes
            // true.
            VarTypeCache.shiftRegion(centreX, centreZ, !regionFlag);
        }
    }

}
