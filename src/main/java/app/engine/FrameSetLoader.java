/*
 * Builds frame sets from two archives and caches them, and separately decodes and caches character
 * definitions. load first confirms that every frame file of a group, and the base each file names,
 * can be read. It then runs the constructor, which parses each frame against its base. Within one
 * constructor call, frames that name the same base share a single base object, kept in a circular
 * list. loadCharDefinition reads an opcode stream until opcode 0 and caches the result by id.
 */
package app.engine;

public final class FrameSetLoader extends BaseWidget {

    public final PathBuffer[] frames;

    public FrameSetLoader(ArchiveStore frameArchive, ArchiveStore baseArchive, int groupId) {
        // sentinel of a circular list holding the bases loaded so far
        LinkedNode bases = new LinkedNode();
        bases.next = bases;
        bases.prev = bases;
        // The array is sized by the group's file count but indexed by file id at the end of each
        // pass.
        this.frames = new PathBuffer[frameArchive.getFileCount(groupId)];
        int[] fileIds = frameArchive.getFileIds(groupId);

        int fileIndex;
        for(fileIndex = 0; fileIndex < fileIds.length; ++fileIndex) {
            int fileId = fileIds[fileIndex];
            RegionData2 base = null;
            byte[] data = frameArchive.loadFile(groupId, fileId, (int[])null);
            // The base id is the first two bytes, big-endian; bytes 0x01 and 0x2C give 300.
            int baseId = (data[0] & 255) << 8 | data[1] & 255;
            RegionData2 candidate;
            // Linear search over the bases already built in this call, so each base id is parsed
            // once per frame set.
            for(LinkedNode node = bases.next; node != bases; node = node.next) {
                candidate = (RegionData2)node;
                if(baseId == candidate.regionId) {
                    base = candidate;
                    break;
                }
            }

            if(base == null) {
                byte[] baseData = baseArchive.getFile(baseId, 0);
                base = new RegionData2(baseId, baseData);
                // Detaching first keeps the node in only one list before it is appended.
                if(base.prev != null) {
                    base.unlink();
                }

                // Appends the new base at the tail, just before the sentinel.
                base.prev = bases.prev;
                base.next = bases;
                base.prev.next = base;
                base.next.prev = base;
            }

            PathBuffer[] frames = this.frames;
            int frameId = fileIds[fileIndex];
            PathBuffer frame = new PathBuffer();
            frame.length = -1;
            frame.found = false;
            frame.source = base;
            Reader header = new Reader(data);
            Reader values = new Reader(data);
            header.position = 2;
            int count = header.readUnsignedByte();
            // per-entry values follow the flag bytes
            values.position = header.position + count;
            int length = 0;
            int last = -1;
            // These are static scratch arrays shared by every frame, so each frame's results are
            // copied into its own arrays before the next file is parsed.
            int[] indices = PathBuffer.xs;
            int[] zValues = PathBuffer.parents;
            int[] yValues = PathBuffer.costs;
            int[] xValues = PathBuffer.ys;

            int index;
            for(index = 0; index < count; ++index) {
                int flags = header.readUnsignedByte();
                if(flags > 0) {
                    // Before a flagged entry whose base type is not 0, the nearest unflagged
                    // type-0 entry after the last emitted one is emitted with zero values. For
                    // example, with last = 1 and index 4 flagged, indices 3 then 2 are checked,
                    // and the first of type 0 is added first.
                    if((frame.source.groupIds[index] != 0)) {
                        for(int previous = index - 1; previous > last; --previous) {
                            if(frame.source.groupIds[previous] == 0) {
                                indices[length] = previous;
                                xValues[length] = 0;
                                yValues[length] = 0;
                                zValues[length] = 0;
                                ++length;
                                break;
                            }
                        }
                    }

                    indices[length] = index;
                    int defaultValue = 0;
                    // Type-3 entries default missing axes to 128, and all other types default to
                    // 0.
                    if((frame.source.groupIds[index] == 3)) {
                        defaultValue = 128;
                    }

                    // Bits 1, 2 and 4 select x, y and z. Flags 5 reads x and z from the value
                    // stream and gives y the default.
                    if((flags & 1) != 0) {
                        xValues[length] = values.readSmartMinus64();
                    } else {
                        xValues[length] = defaultValue;
                    }

                    if((flags & 2) != 0) {
                        yValues[length] = values.readSmartMinus64();
                    } else {
                        yValues[length] = defaultValue;
                    }

                    if((flags & 4) != 0) {
                        zValues[length] = values.readSmartMinus64();
                    } else {
                        zValues[length] = defaultValue;
                    }

                    ++length;
                    // found becomes true if any emitted entry has base type 5, and isTransparent
                    // reports it.
                    if((frame.source.groupIds[index] == 5)) {
                        frame.found = true;
                    }

                    last = index;
                }
            }

            // The value section must end exactly at the end of the data, or the frame is rejected.
            if((data.length != values.position)) {
                throw new RuntimeException();
            }

            // Copies into arrays trimmed to length: distances gets entry indices, previous gets x,
            // heuristics gets y, and visited gets z.
            frame.length = length;
            frame.distances = new int[length];
            frame.previous = new int[length];
            frame.heuristics = new int[length];
            frame.visited = new int[length];

            for(index = 0; index < length; ++index) {
                frame.distances[index] = indices[index];
                frame.previous[index] = xValues[index];
                frame.heuristics[index] = yValues[index];
                frame.visited[index] = zValues[index];
            }

            frames[frameId] = frame;
        }

    }

    public static WorldSelectScreen loadCharDefinition(int id) {
        WorldSelectScreen definition = (WorldSelectScreen) WorldSelectScreen.cachePool.get((long)id);
        if(definition != null) {
            return definition;
        } else {
            byte[] data = WorldSelectScreen.archive.loadFile(11, id, (int[])null);
            definition = new WorldSelectScreen();
            // focused defaults to true, and only opcode 4 clears it.
            definition.focused = true;
            // A definition with no data still gets its defaults and is cached.
            if((data != null)) {
                Reader buffer = new Reader(data);

                while(true) {
                    // Opcodes other than 1, 2, 4 and 5 consume no operand bytes.
                    int opcode = buffer.readUnsignedByte();
                    if(opcode == 0) {
                        break;
                    }

                    if(opcode == 1) {
                        byte signed = buffer.readByte();
                        int code = signed & 255;
                        if(code == 0) {
                            // Code 0 is rejected, with the code in hex as the message.
                            throw new IllegalArgumentException("" + Integer.toString(code, 16));
                        }

                        // codes 128..159 are remapped through the charset table
                        if(code >= 128 && code < 160) {
                            char mapped = CharsetTable.charTable[code - 128];
                            if(mapped == 0) {
                                // An empty table slot maps to '?' (63).
                                mapped = 63;
                            }

                            code = mapped;
                        }

                        definition.ch = (char)code;
                    } else if(opcode == 2) {
                        definition.numValue = buffer.readInt();
                    } else if(opcode == 4) {
                        definition.focused = false;
                    } else if(opcode == 5) {
                        definition.text = buffer.readCString();
                    }
                }
            }

            WorldSelectScreen.cachePool.put(definition, (long)id);
            return definition;
        }
    }

    /**
     * Returns the cached frame set of group id, or loads it once every frame file and the base
     * each one names are in the archives (PathState.primaryCache holds the frames,
     * PathState.secondaryCache the bases). Returns null while any of them is missing.
     */
    public static FrameSetLoader load(int id) {
        // Sets are cached under the group id, so a set is built once and then reused.
        FrameSetLoader cached = (FrameSetLoader) PathState.cache100a.get((long) id);
        if (cached != null) {
            return cached;
        }

        FileLoader frameArchive = PathState.primaryCache;
        FileLoader baseArchive = PathState.secondaryCache;
        int[] fileIds = frameArchive.getFileIds(id);
        if (fileIds == null) {
            return null;
        }

        for (int i = 0; i < fileIds.length; ++i) {
            byte[] data = frameArchive.loadFile(id, fileIds[i], (int[]) null);
            if (data == null) {
                return null;
            }

            // This reads the same header as the constructor, so every base the constructor asks
            // for is known to exist.
            int baseId = (data[0] & 255) << 8 | data[1] & 255;
            if (baseArchive.getFile(baseId, 0) == null) {
                return null;
            }
        }

        // This is reached only after every file and base was found.
        FrameSetLoader loaded = new FrameSetLoader(frameArchive, baseArchive, id);
        PathState.cache100a.put(loaded, (long) id);
        return loaded;
    }

    public final boolean isTransparent(int index) {
        // Reports whether this frame emitted any entry of base type 5.
        return this.frames[index].found;
    }


}
