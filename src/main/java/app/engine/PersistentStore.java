/*
 * Keeps a map of client variables keyed by int id, with a per-id flag array deciding which ids are
 * written to and read back from a preference file. The no-argument constructor builds the flags
 * from group 19 of CompressionUtil.bufferCache, sizes the name table from group 15, then loads
 * saved values. putInt marks the store dirty for flagged ids, and saveIfStale or save writes every
 * flagged entry back in the version 2 layout. Two static helpers sit alongside: a Windows-1252
 * encoder and a parser that turns a byte blob with a trailing footer into a PlaylistEntry.
 */
package app.engine;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PersistentStore
{

    public static MapView store;
    /** The client-variable store of the running client, made once the config archive is loaded. */
    public static PersistentStore current;
    public static String name;
    public static int count;
    /** The XTEA keys of the map regions being loaded, four ints each. */
    public static int[][] regionKeys;
    /**
     * Holds a HashMap from Integer id to value when built by the no-argument constructor; the
     * getters and setters cast it to HashMap.
     */
    public final Object values;
    /**
     * A boolean[] indexed by variable id when built by the no-argument constructor; true means the
     * id is persisted, and putInt also uses it to decide dirtiness.
     */
    public final Object flags;
    /**
     * String[] indexed by name slot, sized to group 15's file count, or empty when that group has
     * no file ids.
     */
    public final Object names;
    /**
     * Set by putInt on a persisted id and cleared by save; saveIfStale writes only while it is
     * true.
     */
    public boolean dirty;
    /**
     * Clock.nextTimestamp value of the last save, compared against a 60000-tick window in
     * saveIfStale.
     */
    public long lastSaved;

    public PersistentStore(long lastSaved, int[] flags, short[] values, short[] names, boolean dirty) {
		this.lastSaved = lastSaved;
		this.flags = flags;
		this.values = values;
		this.names = names;
		this.dirty = dirty;
	}

    // Encodes characters as Windows-1252; characters without a mapping become '?'.
    public static int writeCp1252(int length, int offset, String text, byte[] dest) {
		// Writes exactly length bytes into dest starting at offset, taking the first length chars
		// of text; text must be at least that long and dest must hold offset + length bytes.
		int index = 0;

		while (index < length) {
			char c = text.charAt(index);
			// Chars 1 to 127 and 160 to 255 have the same code in the single-byte encoding and are
			// stored as is; char 0 matches no branch and becomes '?'.
			if (c > 0 && c < 128 || c >= 160 && c <= 255) {
				dest[index + offset] = (byte) c;
			} else if (c == 8364) {
				dest[index + offset] = -128;
			} else if (c == 8218) {
				dest[index + offset] = -126;
			} else if (c == 402) {
				dest[index + offset] = -125;
			} else if (c == 8222) {
				dest[index + offset] = -124;
			} else if (c == 8230) {
				dest[index + offset] = -123;
			} else if (c == 8224) {
				dest[index + offset] = -122;
			} else if (c == 8225) {
				dest[index + offset] = -121;
			} else if (c == 710) {
				dest[index + offset] = -120;
			} else if (c == 8240) {
				dest[index + offset] = -119;
			} else if (c == 352) {
				dest[index + offset] = -118;
			} else if (c == 8249) {
				dest[index + offset] = -117;
			} else if (c == 338) {
				dest[index + offset] = -116;
			} else if (c == 381) {
				dest[index + offset] = -114;
			} else if (c == 8216) {
				dest[index + offset] = -111;
			} else if (c == 8217) {
				dest[index + offset] = -110;
			} else if (c == 8220) {
				dest[index + offset] = -109;
			} else if (c == 8221) {
				dest[index + offset] = -108;
			} else if (c == 8226) {
				dest[index + offset] = -107;
			} else if (c == 8211) {
				dest[index + offset] = -106;
			} else if (c == 8212) {
				dest[index + offset] = -105;
			} else if (c == 732) {
				dest[index + offset] = -104;
			} else if (c == 8482) {
				dest[index + offset] = -103;
			} else if (c == 353) {
				dest[index + offset] = -102;
			} else if (c == 8250) {
				dest[index + offset] = -101;
			} else if (c == 339) {
				dest[index + offset] = -100;
			} else if (c == 382) {
				dest[index + offset] = -98;
			} else if (c == 376) {
				dest[index + offset] = -97;
			} else {
				dest[index + offset] = 63;
			}

			++index;
		}

		// Returns the byte count written, always equal to length.
		return length;
	}

    /**
     * Reads a blob laid out as a body, a 12-byte header, a map section and a final 2-byte footer
     * length. For 100 bytes with footer length 20, end = 100 - 2 - 20 - 12 = 66, so the header
     * sits at 66 to 77, the map count and maps at 78 to 97, and the body at 0 to 65.
     */
    public static PlaylistEntry parse(byte[] data) {
		PlaylistEntry entry = new PlaylistEntry();
		Reader buffer = new Reader(data);
		// The last two bytes hold the length of the footer that precedes them.
		buffer.position = data.length - 2;
		int footerLength = buffer.readUnsignedShort();
		// end marks where the body stops; the 12-byte header of an int and four unsigned shorts is
		// read from there.
		int end = buffer.position = buffer.data.length - 2 - footerLength - 12;
		int trackCount = buffer.readInt();
		entry.count = buffer.readUnsignedShort();
		entry.offset = buffer.readUnsignedShort();
		entry.length = buffer.readUnsignedShort();
		entry.position = buffer.readUnsignedShort();
		int mapCount = buffer.readUnsignedByte();
		int index;
		// Each map starts with an unsigned short entry count followed by that many int key and int
		// value pairs; a count of zero still gets a map of capacity 1.
		if (mapCount > 0) {
			entry.items = new LongHashMap[mapCount];

			for (index = 0; index < mapCount; ++index) {
				int size = buffer.readUnsignedShort();
				LongHashMap map = new LongHashMap(size > 0 ? ArrayUtil.nextCapacity(size) : 1);
				entry.items[index] = map;

				while (size-- > 0) {
					int key = buffer.readInt();
					int value = buffer.readInt();
					IntNode node = new IntNode(value);
					map.put(node, key);
				}
			}
		}

		// Rewinds to the body, which begins with the nullable name string.
		buffer.position = 0;
		entry.playlistName = buffer.readNullableCString();
		entry.trackIds = new int[trackCount];
		entry.trackDurations = new int[trackCount];
		entry.trackNames = new String[trackCount];

        // Walks the body until end; each record is an unsigned short id followed by a payload
        // whose form depends on the id. The body must hold at most trackCount records, since each
        // one fills the next slot of the three arrays.
        for (index = 0; buffer.position < end; ++index) {
			int trackId = buffer.readUnsignedShort();
			// Id 3 carries a string, kept in trackNames; ids 21, 38, 39 and any id of 100 or more
			// carry one unsigned byte, and all others a four-byte int, both stored in
			// trackDurations.
			if (trackId == 3) {
				entry.trackNames[index] = buffer.readCString();
			} else if (trackId >= 100 || trackId == 21 || trackId == 38 || trackId == 39) {
				entry.trackDurations[index] = buffer.readUnsignedByte();
			} else {
				entry.trackDurations[index] = buffer.readInt();
			}

			entry.trackIds[index] = trackId;
		}

		return entry;
	}

    /**
     * Returns -1 when the id is absent or its value is not an Integer, so a stored -1 looks the
     * same as a missing one.
     */
    public int getInt(int key) {
		Object value = ((HashMap) this.values).get(key);
		return value instanceof Integer ? ((Integer) value).intValue() : -1;
	}

    /**
     * Returns an empty string when the id is absent or holds a non-String value.
     */
    public String getString(int key) {
		Object value = ((HashMap) this.values).get(key);
		return value instanceof String ? (String) value : "";
	}

    public String getName(int index) {
		return ((String[]) this.names)[index];
	}

    /**
     * Stores the value first, then sets dirty only when the id is flagged as persisted; an id
     * beyond the flag array throws after the value is already in the map.
     */
    public void putInt(int key, int value) {
		((HashMap) this.values).put(key, value);
		if (((boolean[]) this.flags)[key]) {
			this.dirty = true;
		}
	}

    /**
     * Stores without touching dirty, so a string change alone does not make saveIfStale write.
     */
    public void putString(String value, int key) {
		((HashMap) this.values).put(key, value);
	}

    public void setName(String value, int index) {
		((String[]) this.names)[index] = value;
	}

    /**
     * Saves only when dirty and lastSaved is older than now minus 60000; with lastSaved 10000 and
     * now 75000 the threshold is 15000, so the save runs.
     */
    public void saveIfStale() {
		if (this.dirty) {
			long threshold = Clock.nextTimestamp() - 60000L;
			if (this.lastSaved < threshold) {
				this.save();
			}

		}
	}

    /**
     * Serialises every flagged entry in two passes over the map, one to size the buffer exactly
     * and one to fill it, then writes it to the preference file.
     */
    public void save() {
		CappedFile file = FloatCurve.openPreferenceFile("2", RenderCache.renderer.label, true);

		try {
			HashMap values = (HashMap) this.values;
			int count = 0;
			// Sizing pass: 3 bytes for the version byte and entry count, then per persisted entry
			// 2 bytes of id and 1 of type, plus 4 for an Integer or stringSize for a String.
			int size = 3;

			Reader buffer;
			Iterator iterator;
			for (iterator = values.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				boolean[] persisted = (boolean[]) this.flags;
				int key = ((Integer) entry.getKey()).intValue();
				if (persisted[key]) {
					++count;
					size += 3;
					Object value = entry.getValue();
					if (value instanceof Integer) {
						size += 4;
					} else if (value instanceof String) {
						size += ItemDefinition.stringSize((String) value);
					}
				}
			}

			// The write pass applies the same flag filter, so the count written here matches the
			// entries that follow.
			buffer = new Reader(size);
			// Version byte 2 selects the typed layout in the no-argument constructor's loader.
			buffer.writeByte(2);
			buffer.writeShort(count);
			iterator = values.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				boolean[] persisted = (boolean[]) this.flags;
				int key = ((Integer) entry.getKey()).intValue();
				if (persisted[key]) {
					buffer.writeShort(((Integer) entry.getKey()).intValue());
					Object value = entry.getValue();
					Class valueClass = value.getClass();
					// The type index is found by matching the value's exact class against INTEGER,
					// LONG and STRING, and that index is written before the encoded value.
					ValueType[] types = new ValueType[] { ValueType.INTEGER, ValueType.LONG, ValueType.STRING };
					ValueType type = null;
					for (int index = 0; index < 3; ++index) {
						if (types[index].valueClass == valueClass) {
							type = types[index];
							break;
						}
					}
					buffer.writeByte(type.index);
					Object written = entry.getValue();
					Class writtenClass = written.getClass();
					ValueType[] codecTypes = new ValueType[] { ValueType.INTEGER, ValueType.LONG, ValueType.STRING };
					ValueType codecType = null;
					for (int index = 0; index < 3; ++index) {
						if (codecTypes[index].valueClass == writtenClass) {
							codecType = codecTypes[index];
							break;
						}
					}
					if (codecType == null) {
						throw new IllegalArgumentException();
					}

					codecType.codec.write(written, buffer);
				}
			}

			file.write(buffer.data, 0, buffer.position);
		} catch (Exception ignored) {
			;
		} finally {
			try {
				file.close(false);
			} catch (Exception ignored) {
				;
			}

		}

		// dirty and lastSaved are reset even when the write failed, so saveIfStale waits for the
		// next flagged change before trying again.
		this.dirty = false;
		this.lastSaved = Clock.nextTimestamp();
	}

    /**
     * Builds the persisted flags and name table, then loads saved values; the flags must be ready
     * first because loading keeps only flagged ids.
     */
    public PersistentStore() {
		this.dirty = false;
		int fileCount = CompressionUtil.bufferCache.getFileCount(19);
		this.values = new HashMap();
		this.flags = new boolean[fileCount];

        for (int id = 0; id < fileCount; ++id) {
			// Definitions are cached in WorldSync.LOOKUP; a missing one is decoded from group 19
			// and cached, so each id is decoded at most once across stores.
			WorldSync definition = (WorldSync) WorldSync.LOOKUP.get((long) id);
			if (definition == null) {
				byte[] data = CompressionUtil.bufferCache.loadFile(19, id, null);
				definition = new WorldSync();
				definition.dirty = false;
				if (data != null) {
					Reader buffer = new Reader(data);

					// Scans single-byte opcodes up to a terminating 0; opcode 2 marks the id as
					// persisted, and no opcode reads a payload in this loop.
					for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
						if (opcode == 2) {
							definition.dirty = true;
						}
					}
				}

				WorldSync.LOOKUP.put(definition, (long) id);
			}

			((boolean[]) this.flags)[id] = definition.dirty;
		}

		this.names = new String[CompressionUtil.bufferCache.getFileIds(15) != null ? CompressionUtil.bufferCache.getFileCount(15) : 0];
		CappedFile file = FloatCurve.openPreferenceFile("2", RenderCache.renderer.label, false);

		try {
			int length = (int) file.file.length();
			byte[] data = new byte[length];

			// Reads the whole preference file, looping because read may return fewer bytes than
			// asked; -1 before the end aborts loading.
			for (int offset = 0; offset < length;) {
				int read = file.read(data, offset, length - offset);
				if (read == -1) {
					throw new EOFException();
				}

				offset += read;
			}

			Reader buffer = new Reader(data);
			// An empty file leaves the store empty; returning inside try still runs the finally
			// that closes the file.
			if (length < 1) {
				return;
			}

			int formatVersion = buffer.readUnsignedByte();
			// Versions above 2 are ignored rather than misread.
			if (formatVersion < 0 || formatVersion > 2) {
				return;
			}

			HashMap values = (HashMap) this.values;
			boolean[] persisted = (boolean[]) this.flags;
			// Version 2 records are an unsigned short id, a type byte and the value in that type's
			// codec. The value is read even for unflagged ids, keeping the stream aligned for the
			// next record.
			if (formatVersion >= 2) {
				int count = buffer.readUnsignedShort();

				for (int index = 0; index < count; ++index) {
					int key = buffer.readUnsignedShort();
					int typeId = buffer.readUnsignedByte();
					ValueType type = (ValueType) TlsSocket.findById(
							new ValueType[] { ValueType.INTEGER, ValueType.LONG, ValueType.STRING }, typeId);
					Object value = type.codec.read(buffer);
					if (key >= 0 && key < persisted.length && persisted[key]) {
						values.put(Integer.valueOf(key), value);
					}
				}

			} else {
				// Versions 0 and 1 hold int records, id then four-byte value, followed by a block
				// of string records.
				int count = buffer.readUnsignedShort();

				for (int index = 0; index < count; ++index) {
					int key = buffer.readUnsignedShort();
					int value = buffer.readInt();
					if (key >= 0 && key < persisted.length && persisted[key]) {
						values.put(Integer.valueOf(key), Integer.valueOf(value));
					}
				}

				count = buffer.readUnsignedShort();

				// String entries of the old format are skipped.
				for (int index = 0; index < count; ++index) {
					buffer.readUnsignedShort();
					buffer.readCString();
				}

			}
		} catch (Exception ignored) {
			;
		} finally {
			try {
				file.close(false);
			} catch (Exception ignored) {
				;
			}

		}

		// Loaded values go straight into the map, bypassing putInt, so the store starts clean.
		this.dirty = false;
	}
}
