/*
 * Holds an archive's index and its packed and unpacked contents, and turns a packed group into
 * per-file bytes when they are asked for. parseIndex must run first: it fills the group and file
 * id lists and the per-group tables, which are indexed by group id rather than by position.
 * loadFile and getFile call decodeGroup, and when the packed group is absent they call the
 * subclass's requestGroup and try once more. decodeGroup decrypts when keys are given,
 * decompresses, and splits the result into fileData slots. The name-based methods find ids by
 * hashing lower-cased names.
 */
package app.engine;

public abstract class ArchiveStore {
	public static final SharedState pool = new SharedState();
	public int groupCount;
	public int[] groupIds;
	public int[] groupVersions;
	/**
	 * Built from the per-group values read when the index flags are nonzero, and queried with
	 * TextOption.hashString of a lower-cased group name; it stays null when the flags byte is
	 * zero.
	 */
	public IntHashTable groupIndex;
	public int[] groupChecksums;
	public int[] groupRevisions;
	public int[] fileCounts;
	public int[][] fileIds;
	public int[][] fileKeys;
	/**
	 * One table per group id, built from fileKeys and queried with hashed file names; like
	 * groupIndex, it exists only when the index flags are nonzero.
	 */
	public IntHashTable[] fileIndexes;
	/**
	 * Packed bytes of each group, indexed by group id; a null entry means the group must be
	 * requested before it can be decoded.
	 */
	public Object[] groupData;
	/**
	 * Unpacked files per group, indexed by file id, so gaps between ids stay null; each slot holds
	 * either a wrapped buffer or a raw byte array, depending on rawFiles.
	 */
	public Object[][] fileData;
	public int checksum;
	/**
	 * When set, the packed group is dropped once decompressed, so a later decode needs
	 * requestGroup again.
	 */
	public boolean clearGroupOnLoad;
	/**
	 * When set, files are stored as plain byte arrays and loadFile empties the slot after reading
	 * it.
	 */
	public boolean rawFiles;

	/**
	 * Returns false only when the packed group is not loaded. The first missing file slot triggers
	 * a decode of the whole group, which fills every file in it; if no slot is missing, nothing is
	 * decoded and the result is still true.
	 */
	public final boolean decodeGroup(int[] keys, int group) {
		if (groupData[group] == null) {
			return false;
		}
		int fileCount = fileCounts[group];
		int[] fileIdsForGroup = fileIds[group];
		Object[] files = fileData[group];
		for (int f = 0; f < fileCount; f++) {
			if (files[fileIdsForGroup[f]] == null) {
				byte[] data;
				// With no keys, or all four key words zero, the packed bytes are used without
				// decryption.
				if (keys == null || (keys[0] == 0 && keys[1] == 0 && keys[2] == 0 && keys[3] == 0)) {
					data = Skeleton.toByteArray(groupData[group], false);
				} else {
					data = Skeleton.toByteArray(groupData[group], true);
					Reader buf = new Reader(data);
					int length = data.length;
					// XTEA-decrypt the data in place, skipping the 5-byte header
					buf.position = 5;
					// Only whole 8-byte blocks are decrypted; trailing bytes past the last full
					// block are left unchanged.
					int blocks = (length - 5) / 8;
					for (int block = 0; block < blocks; block++) {
						int v0 = buf.readInt();
						int v1 = buf.readInt();
						int sum = -957401312;
						// Each block goes through 32 rounds, with v1 and v0 undone in reverse
						// order on each pass.
						int rounds = 32;
						while (true) {
							int nextRounds = rounds - 1;
							if (rounds <= 0) {
								break;
							}
							v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + keys[sum >>> 11 & 3];
							sum -= -1640531527;
							v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + keys[sum & 3];
							rounds = nextRounds;
						}
						// Steps back over the two ints just read, so the decrypted pair overwrites
						// the block in place.
						buf.position -= 8;
						buf.writeInt(v0);
						buf.writeInt(v1);
					}
					// Resets to the start so the decompressor sees the whole buffer, header
					// included.
					buf.position = 0;
				}
				byte[] decompressed = CompressionUtil.decompress(data);
				if (clearGroupOnLoad) {
					groupData[group] = null;
				}
				boolean raw = rawFiles;
				// Multi-file layout: the last byte is the chunk count, and before it sits a table
				// of chunks × fileCount ints. Within each chunk row the ints are running deltas of
				// that chunk's per-file sizes.
				if (fileCount > 1) {
					int trailer = decompressed.length - 1;
					int chunks = decompressed[trailer] & 255;
					// Example: with 2 files, 1 chunk and a 100-byte buffer, the trailer is at 99
					// and the size table starts at 99 - 8 = 91.
					int pos = trailer - (fileCount * chunks * 4);
					Reader buf = new Reader(decompressed);
					int[] chunkSizes = new int[fileCount];
					buf.position = pos;
					// First pass only adds up each file's total size over all chunks; with one
					// chunk and ints 3, 2, file 0 gets 3 bytes and file 1 gets 5.
					for (int chunk = 0; chunk < chunks; chunk++) {
						int delta = 0;
						for (int f2 = 0; f2 < fileCount; f2++) {
							delta += buf.readInt();
							chunkSizes[f2] += delta;
						}
					}
					byte[][] fileBytes = new byte[fileCount][];
					for (int f2 = 0; f2 < fileCount; f2++) {
						fileBytes[f2] = new byte[chunkSizes[f2]];
						// The totals become write cursors again for the copy pass.
						chunkSizes[f2] = 0;
					}
					buf.position = pos;
					int offset = 0;
					// Second pass reads the same table and copies data, which is laid out chunk by
					// chunk and, within a chunk, file by file from offset 0.
					for (int chunk = 0; chunk < chunks; chunk++) {
						int size = 0;
						for (int f2 = 0; f2 < fileCount; f2++) {
							size = buf.readInt() + size;
							System.arraycopy(decompressed, offset, fileBytes[f2], chunkSizes[f2], size);
							chunkSizes[f2] += size;
							offset += size;
						}
					}
					for (int f2 = 0; f2 < fileCount; f2++) {
						if (!raw) {
							files[fileIdsForGroup[f2]] = WorldSync.wrapBuffer(fileBytes[f2]);
						} else {
							files[fileIdsForGroup[f2]] = fileBytes[f2];
						}
					}
				} else if (!raw) {
					files[fileIdsForGroup[0]] = WorldSync.wrapBuffer(decompressed);
				} else {
					files[fileIdsForGroup[0]] = decompressed;
				}
				// The whole group was decoded from one missing file, so the scan stops here.
				return true;
			}
		}
		return true;
	}

	public final void clearAll() {
		for (int group = 0; group < fileData.length; group++) {
			if (fileData[group] != null) {
				for (int file = 0; file < fileData[group].length; file++) {
					fileData[group][file] = null;
				}
			}
		}
	}

	/**
	 * Reads the deltas and counts in a fixed order: group ids, then name hashes when flags are
	 * set, then checksums, revisions and file counts, then file ids, then file name hashes when
	 * flags are set. Every later read depends on the earlier ones having moved the buffer forward.
	 */
	public final void parseIndex(byte[] data) {
		// The CRC is taken over the bytes as received, before decompression.
		checksum = ChecksumBase.crc32(data, 0, data.length);
		Reader buf = new Reader(CompressionUtil.decompress(data));
		int format = buf.readUnsignedByte();
		// Only formats 5 to 7 are accepted; format 7 switches the counts and ids to readSmallOrInt
		// instead of unsigned shorts.
		if (format < 5 || format > 7) {
			throw new RuntimeException("");
		}
		if (format >= 6) {
			// Format 6 and above carry an extra int that is read and discarded.
			buf.readInt();
		}
		int flags = buf.readUnsignedByte();
		if (format >= 7) {
			groupCount = buf.readSmallOrInt();
		} else {
			groupCount = buf.readUnsignedShort();
		}
		groupIds = new int[groupCount];
		int maxGroupId;
		if (format >= 7) {
			int last = 0;
			maxGroupId = -1;
			for (int g = 0; g < groupCount; g++) {
				int[] ids = groupIds;
				// Ids are stored as deltas from the previous id, so the deltas 0, 2, 3 give ids 0,
				// 2, 5.
				last += buf.readSmallOrInt();
				ids[g] = last;
				int id = groupIds[g];
				if (id > maxGroupId) {
					maxGroupId = id;
				}
			}
		} else {
			int last = 0;
			maxGroupId = -1;
			for (int g = 0; g < groupCount; g++) {
				int[] ids = groupIds;
				last += buf.readUnsignedShort();
				ids[g] = last;
				int id = groupIds[g];
				if (id > maxGroupId) {
					maxGroupId = id;
				}
			}
		}
		// The per-group arrays are sized by the highest id plus one (6 in the example above), so
		// ids can index them directly.
		maxGroupId++;
		groupChecksums = new int[maxGroupId];
		groupRevisions = new int[maxGroupId];
		fileCounts = new int[maxGroupId];
		fileIds = new int[maxGroupId][];
		groupData = new Object[maxGroupId];
		fileData = new Object[maxGroupId][];
		if (flags != 0) {
			groupVersions = new int[maxGroupId];
			for (int g = 0; g < groupCount; g++) {
				groupVersions[groupIds[g]] = buf.readInt();
			}
			groupIndex = new IntHashTable(groupVersions, 0);
		}
		for (int g = 0; g < groupCount; g++) {
			groupChecksums[groupIds[g]] = buf.readInt();
		}
		for (int g = 0; g < groupCount; g++) {
			groupRevisions[groupIds[g]] = buf.readInt();
		}
		for (int g = 0; g < groupCount; g++) {
			fileCounts[groupIds[g]] = buf.readUnsignedShort();
		}
		// File ids are delta-coded per group in the same way, and each group's fileData array is
		// sized by its highest file id plus one.
		if (format >= 7) {
			for (int g = 0; g < groupCount; g++) {
				int groupId = groupIds[g];
				int count = fileCounts[groupId];
				fileIds[groupId] = new int[count];
				int last = 0;
				int maxFile = -1;
				for (int f = 0; f < count; f++) {
					int[] ids = fileIds[groupId];
					last += buf.readSmallOrInt();
					ids[f] = last;
					if (last > maxFile) {
						maxFile = last;
					}
				}
				Object[][] files = fileData;
				maxFile++;
				files[groupId] = new Object[maxFile];
			}
		} else {
			for (int g = 0; g < groupCount; g++) {
				int groupId = groupIds[g];
				int count = fileCounts[groupId];
				fileIds[groupId] = new int[count];
				int last = 0;
				int maxFile = -1;
				for (int f = 0; f < count; f++) {
					int[] ids = fileIds[groupId];
					last += buf.readUnsignedShort();
					ids[f] = last;
					if (last > maxFile) {
						maxFile = last;
					}
				}
				Object[][] files = fileData;
				maxFile++;
				files[groupId] = new Object[maxFile];
			}
		}
		if (flags != 0) {
			fileKeys = new int[maxGroupId][];
			fileIndexes = new IntHashTable[maxGroupId];
			for (int g = 0; g < groupCount; g++) {
				int groupId = groupIds[g];
				int count = fileCounts[groupId];
				// Sized like fileData, so the name hashes are indexed by file id.
				fileKeys[groupId] = new int[fileData[groupId].length];
				for (int f = 0; f < count; f++) {
					fileKeys[groupId][fileIds[groupId][f]] = buf.readInt();
				}
				fileIndexes[groupId] = new IntHashTable(fileKeys[groupId], 0);
			}
		}
	}

	/**
	 * Unlike loadFile, this never decrypts and never empties the slot. It returns null for ids out
	 * of range, or when the group is still not loaded after one request.
	 */
	public final byte[] getFile(int group, int file) {
		if (group < 0 || group >= fileData.length || fileData[group] == null || file < 0 || file >= fileData[group].length) {
			return null;
		}
		if (fileData[group][file] == null && !decodeGroup(null, group)) {
			requestGroup(group);
			if (!decodeGroup(null, group)) {
				return null;
			}
		}
		return Skeleton.toByteArray(fileData[group][file], false);
	}

	public final int getFileIndex(String name, int group) {
		name = name.toLowerCase();
		return fileIndexes[group].find(TextOption.hashString(name));
	}

	/**
	 * Returns the length of the slot array, which is the highest file id plus one and not the
	 * number of files.
	 */
	public final int getFileCount(int group) {
		if (fileData == null || group >= fileData.length || fileData[group] == null) {
			return 0;
		}
		return fileData[group].length;
	}

	public final int[] getFileIds(int group) {
		if (group < 0 || group >= fileIds.length) {
			return null;
		}
		return fileIds[group];
	}

	public final int findGroup(String name) {
		name = name.toLowerCase();
		return groupIndex.find(TextOption.hashString(name));
	}

	/**
	 * Asks for the named group ahead of need (the map files around the loaded area); an archive
	 * without that group asks for nothing.
	 */
	public final void requestFile(String name) {
		int groupId = findGroup(name);
		if (groupId >= 0) {
			isGroupReady(groupId);
		}
	}

	/**
	 * Asks for every group that is not loaded; the result is false if any group is still absent
	 * right after its request.
	 */
	public final boolean loadAll() {
		boolean ok = true;
		for (int index = 0; index < groupIds.length; index++) {
			int groupId = groupIds[index];
			if (groupData[groupId] == null) {
				requestGroup(groupId);
				if (groupData[groupId] == null) {
					ok = false;
				}
			}
		}
		return ok;
	}

	public final boolean containsFile(String groupName, String fileName) {
		groupName = groupName.toLowerCase();
		fileName = fileName.toLowerCase();
		int groupId = groupIndex.find(TextOption.hashString(groupName));
		if (groupId < 0) {
			return false;
		}
		return fileIndexes[groupId].find(TextOption.hashString(fileName)) >= 0;
	}

	/**
	 * Moves the pending request for this group to the front of the request queue's entry list,
	 * just after its head.
	 */
	public final void markRecentlyUsed(String name) {
		name = name.toLowerCase();
		int groupId = groupIndex.find(TextOption.hashString(name));
		if (groupId >= 0) {
			FileLoader loader = (FileLoader) this;
			// Request keys put the loader's file id above the low 16 bits and the group id in
			// those bits.
			long key = (loader.fileId << 16) + groupId;
			RangeStreamEncoder encoder = loader.requestQueue;
			BaseWidget node = (TileSettings) encoder.matchTable.get(key);
			if (node != null) {
				SharedState state = encoder.entryPool;
				state.getClass();
				// Unlinks the node first if it is already in a list, so it is never linked twice.
				if (node.prev != null) {
					node.unlinkQueue();
				}
				// Inserts right after the head: if the head was followed by A, the order becomes
				// head, node, A.
				BaseWidget head = (BaseWidget) state.data;
				node.prev = head;
				node.next = head.next;
				head.next = node;
				node.next.prev = node;
			}
		}
	}

	public final byte[] getFileByName(String groupName, String fileName) {
		groupName = groupName.toLowerCase();
		fileName = fileName.toLowerCase();
		int groupId = groupIndex.find(TextOption.hashString(groupName));
		int fileId = fileIndexes[groupId].find(TextOption.hashString(fileName));
		return loadFile(groupId, fileId, null);
	}

	/**
	 * Like getFile, but the given keys are passed to decodeGroup. When rawFiles is set, the slot
	 * is emptied after reading, so the next call decodes the group again.
	 */
	public final byte[] loadFile(int group, int file, int[] keys) {
		if (group < 0 || group >= fileData.length || fileData[group] == null || file < 0 || file >= fileData[group].length) {
			return null;
		}
		if (fileData[group][file] == null && !decodeGroup(keys, group)) {
			requestGroup(group);
			if (!decodeGroup(keys, group)) {
				return null;
			}
		}
		byte[] data = Skeleton.toByteArray(fileData[group][file], false);
		if (rawFiles) {
			fileData[group][file] = null;
		}
		return data;
	}

	/**
	 * In a one-group archive the argument is taken as a file id in group 0. Otherwise a group with
	 * a single file slot returns file 0, and any other case throws.
	 */
	public final byte[] getSingleFile(int group) {
		if (fileData.length == 1) {
			return loadFile(0, group, null);
		}
		if (fileData[group].length == 1) {
			return loadFile(group, 0, null);
		}
		throw new RuntimeException();
	}

	/**
	 * True when the file is already unpacked or its packed group is loaded, which needs no decode.
	 * Otherwise the group is requested once and the check is repeated.
	 */
	public final boolean isFileReady(int group, int file) {
		if (group < 0 || group >= fileData.length || fileData[group] == null || file < 0 || file >= fileData[group].length) {
			return false;
		}
		if (fileData[group][file] != null) {
			return true;
		}
		if (groupData[group] != null) {
			return true;
		}
		requestGroup(group);
		return groupData[group] != null;
	}

	public final boolean isFileReadyByName(String groupName, String fileName) {
		groupName = groupName.toLowerCase();
		fileName = fileName.toLowerCase();
		int groupId = groupIndex.find(TextOption.hashString(groupName));
		int fileId = fileIndexes[groupId].find(TextOption.hashString(fileName));
		return isFileReady(groupId, fileId);
	}

	/**
	 * Same request-then-recheck pattern as isFileReady, but for a whole group and without any
	 * bounds check.
	 */
	public final boolean isGroupReady(int group) {
		if (groupData[group] != null) {
			return true;
		}
		requestGroup(group);
		return groupData[group] != null;
	}

	/**
	 * Must try to fill groupData[group]; callers check the array straight after this returns.
	 */
	public abstract void requestGroup(int group);
}
