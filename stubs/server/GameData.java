// Part of the stand-in game server (not game code): the small game data set its update service
// hands out. Each archive is a list of named groups of one or more files; build() packs every group
// into a container, writes each archive's index and the master table, all with their CRC32s and
// revisions, in the forms the client reads them (CompressionUtil.decompress,
// ArchiveStore.parseIndex, RangeStreamEncoder.encodeChunk, FileLoader.onBlockLoaded).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public final class GameData {

	/** The indexes the client opens, 0 to 22 (CacheServiceFactory's count). */
	public static final int ARCHIVE_COUNT = 23;

	/** Every group and index carries this revision; the master table gives indexes this version. */
	public static final int REVISION = 1;

	/**
	 * One group: its id, its name (hashed in the index), its file count (file ids 0 up) and its
	 * bytes: the single file, or the files packed as ArchiveStore.decodeGroup unpacks them.
	 */
	public static final class Group {
		public final int id;
		public final String name;
		public final byte[] file;
		/** The XTEA key of a keyed group (map locations), else null. */
		final int[] keys;
		final int fileCount;
		/** The name of the group's first file (hashed in the index), "" unless addNamed set it. */
		String fileName = "";
		byte[] container;
		int crc;

		Group(int id, String name, byte[] file, int[] keys) {
			this(id, name, file, keys, 1);
		}

		Group(int id, String name, byte[] file, int[] keys, int fileCount) {
			this.id = id;
			this.name = name;
			this.file = file;
			this.keys = keys;
			this.fileCount = fileCount;
		}
	}

	/** The XTEA keys of the map regions' location files, by region ((x << 8) + y). */
	public final java.util.Map<Integer, int[]> mapKeys = new java.util.HashMap<>();

	private final List<List<Group>> archives = new ArrayList<>();
	private final byte[][] indexes = new byte[ARCHIVE_COUNT][];
	private byte[] master;

	public GameData() {
		for (int i = 0; i < ARCHIVE_COUNT; i++) {
			archives.add(new ArrayList<Group>());
		}
	}

	/** Adds a group under the next free id of the archive. */
	public void add(int archive, String name, byte[] file) {
		addKeyed(archive, name, file, null);
	}

	/**
	 * Adds a group whose container is enciphered with the XTEA key after its first five bytes,
	 * as the client deciphers a group it is given keys for (ArchiveStore.decodeGroup).
	 */
	public void addKeyed(int archive, String name, byte[] file, int[] keys) {
		List<Group> groups = archives.get(archive);
		int id = groups.isEmpty() ? 0 : groups.get(groups.size() - 1).id + 1;
		groups.add(new Group(id, name, file, keys));
	}

	/** Adds a group of one file named fileName (the index hashes it) under the next free id. */
	public void addNamed(int archive, String name, String fileName, byte[] file) {
		addKeyed(archive, name, file, null);
		List<Group> groups = archives.get(archive);
		groups.get(groups.size() - 1).fileName = fileName;
	}

	/** Adds a group under a given id, above every id the archive has so far. */
	public void add(int archive, int id, String name, byte[] file) {
		List<Group> groups = archives.get(archive);
		if (!groups.isEmpty() && groups.get(groups.size() - 1).id >= id) {
			throw new IllegalArgumentException("group ids must rise: " + archive + "," + id);
		}
		groups.add(new Group(id, name, file, null));
	}

	/**
	 * Adds a group of several files under a given id: the files one after another as one chunk,
	 * then each file's size as the change from the one before (ints), then the chunk count, 1.
	 */
	public void addFiles(int archive, int id, String name, byte[]... files) {
		List<Group> groups = archives.get(archive);
		if (!groups.isEmpty() && groups.get(groups.size() - 1).id >= id) {
			throw new IllegalArgumentException("group ids must rise: " + archive + "," + id);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] file : files) {
			out.write(file, 0, file.length);
		}
		int last = 0;
		for (byte[] file : files) {
			writeInt(out, file.length - last);
			last = file.length;
		}
		out.write(1);
		groups.add(new Group(id, name, out.toByteArray(), null, files.length));
	}

	/** Packs the groups, then the indexes, then the master table. */
	public void build() {
		for (int archive = 0; archive < ARCHIVE_COUNT; archive++) {
			for (Group group : archives.get(archive)) {
				group.container = group.keys == null ? container(group.file) : encipher(gzip(group.file), 5, group.keys);
				group.crc = crc(group.container);
			}
			indexes[archive] = container(index(archives.get(archive)));
		}
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (int archive = 0; archive < ARCHIVE_COUNT; archive++) {
			writeInt(table, crc(indexes[archive]));
			writeInt(table, REVISION);
		}
		// The master table is always stored: the client reads its entries at fixed offsets.
		master = stored(table.toByteArray());
	}

	/**
	 * The container the update service answers with for archive and group: archive 255 holds the
	 * master table (group 255) and the indexes (group n); null when there is no such thing.
	 */
	public byte[] container(int archive, int group) {
		if (archive == 255) {
			if (group == 255) {
				return master;
			}
			return group < ARCHIVE_COUNT ? indexes[group] : null;
		}
		if (archive >= ARCHIVE_COUNT) {
			return null;
		}
		for (Group g : archives.get(archive)) {
			if (g.id == group) {
				return g.container;
			}
		}
		return null;
	}

	public int groupCount(int archive) {
		return archives.get(archive).size();
	}

	/**
	 * Index format 6 with names (flags 1): the version, the group count and id deltas, the name
	 * hashes, the CRCs, the revisions, the file counts, the file id deltas and the file name
	 * hashes (each file is named "", hash 0, but a group's first file addNamed names).
	 */
	private static byte[] index(List<Group> groups) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(6);
		writeInt(out, REVISION);
		out.write(1);
		writeShort(out, groups.size());
		int last = 0;
		for (Group g : groups) {
			writeShort(out, g.id - last);
			last = g.id;
		}
		for (Group g : groups) {
			writeInt(out, nameHash(g.name));
		}
		for (Group g : groups) {
			writeInt(out, g.crc);
		}
		for (Group g : groups) {
			writeInt(out, REVISION);
		}
		for (Group g : groups) {
			writeShort(out, g.fileCount);
		}
		for (Group g : groups) {
			for (int f = 0; f < g.fileCount; f++) {
				writeShort(out, f == 0 ? 0 : 1);
			}
		}
		for (Group g : groups) {
			for (int f = 0; f < g.fileCount; f++) {
				writeInt(out, nameHash(f == 0 ? g.fileName : ""));
			}
		}
		return out.toByteArray();
	}

	/** The name hash of the index: h * 31 + c over the lower-cased name, as TextOption.hashString. */
	public static int nameHash(String name) {
		name = name.toLowerCase();
		int hash = 0;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			int code = c > 0 && c < 128 || c >= 160 && c <= 255 ? (byte) c : 63;
			hash = (hash << 5) - hash + code;
		}
		return hash;
	}

	/** A gzip container (type 2) when that is smaller, else a stored one (type 0). */
	public static byte[] container(byte[] data) {
		byte[] stored = stored(data);
		byte[] packed = gzip(data);
		return packed.length < stored.length ? packed : stored;
	}

	/** Type 0: [0][length i32][data]. */
	public static byte[] stored(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		writeInt(out, data.length);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/** Type 2: [2][packed length i32][length i32][gzip stream with its 10-byte header]. */
	public static byte[] gzip(byte[] data) {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(gz)) {
			zip.write(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] packed = gz.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(2);
		writeInt(out, packed.length);
		writeInt(out, data.length);
		out.write(packed, 0, packed.length);
		return out.toByteArray();
	}

	/** XTEA, 32 rounds, over the whole 8-byte blocks from byte from on; the rest is left as it is. */
	public static byte[] encipher(byte[] container, int from, int[] keys) {
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(container);
		for (int at = from; at + 8 <= container.length; at += 8) {
			int v0 = buffer.getInt(at);
			int v1 = buffer.getInt(at + 4);
			int sum = 0;
			for (int round = 0; round < 32; round++) {
				v0 += (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + keys[sum & 3];
				sum += 0x9e3779b9;
				v1 += (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + keys[sum >>> 11 & 3];
			}
			buffer.putInt(at, v0);
			buffer.putInt(at + 4, v1);
		}
		return container;
	}

	public static int crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		return (int) crc.getValue();
	}

	static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value >> 8);
		out.write(value);
	}

	static void writeInt(ByteArrayOutputStream out, int value) {
		writeShort(out, value >>> 16);
		writeShort(out, value);
	}
}
