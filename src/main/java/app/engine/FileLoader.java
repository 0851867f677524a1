/*
 * Loads one cache archive, first its index and then each group, checking every block against the
 * index's CRC and revision before accepting it. A block is first sought in the local BlockCache
 * stores through the LoaderThread queue. Anything missing, short or mismatched is requested from
 * the shared RangeStreamEncoder queue instead, and replies come back through writeBlock, which
 * also writes them to the store. Index arrival by either path calls parseIndex and then
 * queueRequests, which schedules local reads of every non-empty group. State moves from 0 to 1
 * once the last scheduled group has been read, or at once when there is no store.
 */
package app.engine;

import java.util.zip.CRC32;

public final class FileLoader extends ArchiveStore {

	/**
	 * One CRC instance is shared by all loaders and is reset before each use.
	 */
	public static final CRC32 crc32 = new CRC32();

	/** The client scripts archive (index 12). */
	public static FileLoader scripts;

	public final BlockCache store;

	public final BlockCache indexStore;

	public final int fileId;

	/**
	 * 0 while loading and 1 once the index and all scheduled group reads are done; once it is 1, a
	 * further index arrival throws.
	 */
	public volatile int state;

	public final boolean prefetch;

	public final RangeStreamEncoder requestQueue;

	public volatile boolean[] loaded;

	public int expectedCrc;

	public int expectedVersion;

	/**
	 * Last group queued for a local read, or -1 when none; its read with decode false ends
	 * loading.
	 */
	public int pendingBlock;

	public FileLoader(BlockCache store, BlockCache indexStore, RangeStreamEncoder queue, int fileId, boolean rawFiles, boolean clearGroupOnLoad, boolean forceRead,
			boolean forceUrgent) {
		this.rawFiles = rawFiles;
		this.clearGroupOnLoad = clearGroupOnLoad;
		this.state = 0;
		this.pendingBlock = -1;
		this.store = store;
		this.indexStore = indexStore;
		this.fileId = fileId;
		this.prefetch = forceRead;
		this.requestQueue = queue;

		queue.getClass();
		// Urgent archives must take ids below every prefetch archive. Urgent ids raise
		// lastDistance and must stay under matchLimit, while prefetch ids lower matchLimit and
		// must stay above lastDistance. For example, with lastDistance 5, a prefetch loader for id
		// 3 throws.
		if (!forceRead || forceUrgent) {
			if (fileId >= queue.matchLimit) {
				throw new RuntimeException("");
			}

			if (fileId > queue.lastDistance) {
				queue.lastDistance = fileId;
			}
		} else {
			if (fileId <= queue.lastDistance) {
				throw new RuntimeException("");
			}

			if (fileId < queue.matchLimit) {
				queue.matchLimit = fileId;
			}
		}

		// Without an encoder yet, a 255/255 request is queued and the loader is parked in
		// chunkCoders until it can be attached.
		if (queue.rangeEncoder != null) {
			queue.encodeChunk(fileId, this);
		} else {
			queue.addPending(null, 255, 255, 0, (byte) 0, true);
			queue.chunkCoders[fileId] = this;
		}
	}

	/**
	 * Requests the given group of this archive.
	 * 
	 * @param fileIndex
	 *            The index.
	 */
	@Override
	public final void requestGroup(int fileIndex) {
		// A group already verified in the store is served locally. Data still waiting in a pending
		// type-0 node for the same store and group is preferred over a fresh read of the record.
		if (store != null && loaded != null && loaded[fileIndex]) {
			final BlockCache store = this.store;
			byte[] data = null;
			synchronized (LoaderThread.pending) {
				for (FrameTimer node = (FrameTimer) LoaderThread.pending.popLast(); node != null; node = (FrameTimer) LoaderThread.pending
						.nextNode()) {
					if (fileIndex == node.group && node.store == store && node.type == 0) {
						data = node.data;
						break;
					}
				}
			}

			if (data != null) {
				onBlockLoaded(store, fileIndex, data, true);
			} else {
				onBlockLoaded(store, fileIndex, store.readRecord(fileIndex), true);
			}

		} else {
			requestQueue.addPending(this, fileId, fileIndex, groupChecksums[fileIndex], (byte) 2, true);
		}
	}

	/**
	 * Queues requests for blocks that aren't loaded.
	 */
	public final void queueRequests() {
		// Requires parseIndex to have filled groupData and fileCounts; all loaded flags start
		// false.
		loaded = new boolean[groupData.length];
		for (int i = 0; i < loaded.length; i++) {
			loaded[i] = false;
		}

		if (store == null) {
			state = 1;
		} else {
			pendingBlock = -1;
			for (int i = 0; i < loaded.length; i++) {
				if (fileCounts[i] > 0) {
					FrameTimer request = new FrameTimer();
					request.type = 1;
					request.group = i;
					request.store = store;
					request.archive = this;

					synchronized (LoaderThread.pending) {
						LoaderThread.pending.addLast(request);
					}

					synchronized (LoaderThread.monitor) {
						// A new daemon loader thread is started only when the idle countdown has
						// run out; otherwise resetting it to 600 keeps the running thread alive.
						if (LoaderThread.idleCount == 0) {
							LoaderThread.thread = new Thread(new LoaderThread());
							LoaderThread.thread.setDaemon(true);
							LoaderThread.thread.start();
							LoaderThread.thread.setPriority(5);
						}

						LoaderThread.idleCount = 600;
						LoaderThread.stopRequested = false;
					}

					pendingBlock = i;
				}
			}
			if (pendingBlock == -1) {
				state = 1;
			}
		}
	}

	/**
	 * Gets this file's progress as a percent.
	 * 
	 * @return The percent.
	 */
	public final int getCompletionPercent() {
		// Each group with files counts 100 points: finished groups score in full and the others by
		// network progress. For example, four groups with two done and one at 50 give 250 * 100 /
		// 400 = 62. With no such groups the result is 100. The method reads loaded, so
		// queueRequests must have run first.
		int total = 0;
		int complete = 0;

		// For every group that has files
		for (int i = 0; i < groupData.length; ++i) {
			if (fileCounts[i] > 0) {
				total += 100;
				if (groupData[i] != null || loaded[i]) {
					complete += 100;
				} else {
					complete += requestQueue.progress(fileId, i);
				}
			}
		}

		if (total == 0) {
			return 100;
		}

		return complete * 100 / total;
	}

	/**
	 * Handles data read from a local store, either the index of this archive or
	 * one of its groups.
	 */
	public final void onBlockLoaded(BlockCache source, int group, byte[] data, boolean decode) {
		if (source == indexStore) {
			if (state == 1) {
				throw new RuntimeException();
			}

			if (data == null) {
				requestQueue.addPending(this, 255, fileId, expectedCrc, (byte) 0, true);
				return;
			}

			// The CRC covers the compressed index bytes; a null or mismatched index is requested
			// again from the network as group fileId of archive 255.
			CRC32 crc = crc32;
			crc.reset();
			crc.update(data, 0, data.length);
			int checksum = (int) crc.getValue();
			if (checksum != expectedCrc) {
				requestQueue.addPending(this, 255, fileId, expectedCrc, (byte) 0, true);
				return;
			}

			Reader buffer = new Reader(CompressionUtil.decompress(data));
			int protocol = buffer.readUnsignedByte();
			if (protocol != 5 && protocol != 6) {
				throw new RuntimeException(protocol + "," + fileId + "," + group);
			}

			// Only protocol 6 carries a version; protocol 5 counts as version 0, so it matches
			// only an expected version of 0.
			int version = protocol >= 6 ? buffer.readInt() : 0;
			if (version != expectedVersion) {
				requestQueue.addPending(this, 255, fileId, expectedCrc, (byte) 0, true);
				return;
			}

			parseIndex(data);
			queueRequests();
		} else {
			// Reads scheduled by queueRequests arrive with decode false; the one for pendingBlock
			// marks the archive complete even if it then fails its checks.
			if (!decode && group == pendingBlock) {
				state = 1;
			}

			if (data == null || data.length <= 2) {
				loaded[group] = false;
				requestQueue.addPending(this, fileId, group, groupChecksums[group], (byte) 2, decode);
				return;
			}

			// The last two bytes hold the group's revision
			CRC32 crc = crc32;
			crc.reset();
			crc.update(data, 0, data.length - 2);
			int checksum = (int) crc.getValue();
			// The revision is big-endian, so trailing bytes 0x01 0x2C give 300, and the checksum
			// above excludes those two bytes.
			int revision = ((data[data.length - 2] & 0xff) << 8) + (data[data.length - 1] & 0xff);
			if (checksum != groupChecksums[group] || revision != groupRevisions[group]) {
				loaded[group] = false;
				requestQueue.addPending(this, fileId, group, groupChecksums[group], (byte) 2, decode);
				return;
			}

			loaded[group] = true;
			// Only decoding requests keep the data in memory; background checks just mark the
			// group present.
			if (decode) {
				groupData[group] = WorldSync.wrapBuffer(data);
			}
		}
	}

	/**
	 * Gets this file's progress as a percent.
	 * 
	 * @return The percent.
	 */
	public final int getAvailablePercent() {
		final int percent;
		// Returns 100 once complete, or at state 2 for a prefetch archive. Otherwise the value is
		// capped at 99, using the index download progress until the index is parsed.
		if (state != 1 && (!prefetch || state != 2)) {
			if (groupData != null) {
				percent = 99;
			} else {
				percent = requestQueue.progress(255, fileId);
				if (percent >= 100) {
					return 99;
				}
			}

		} else {
			percent = 100;
		}

		return percent;
	}

	/**
	 * Handles data corresponding to a file or block of this file.
	 * 
	 * @param index
	 *            The index of the file.
	 * @param buffer
	 *            The data.
	 * @param fullFile
	 *            True if a full file. False if a block of the file.
	 */
	public final void writeBlock(int index, byte[] buffer, boolean fullFile, boolean lowPriority) {
		if (fullFile)// We have the full file
		{
			if (this.state == 1) {
				throw new RuntimeException();
			}

			// A full file is the archive index, and it is saved to indexStore before being parsed.
			if (this.indexStore != null) {
				SharedState.queueRequest(fileId, buffer, indexStore);
			}

			parseIndex(buffer);
			this.queueRequests();
		} else {
			// Add the revision number to the end of the buffer
			int revision = this.groupRevisions[index];
			// The buffer must already reserve its final two bytes. Stamping the expected revision
			// there lets the stored copy pass onBlockLoaded's revision check later.
			int offset = buffer.length - 2;
			buffer[offset] = (byte) (revision >> 8);
			buffer[offset + 1] = (byte) revision;

			if (store != null) {
				SharedState.queueRequest(index, buffer, store);
				this.loaded[index] = true;
			}

			if (lowPriority) {
				this.groupData[index] = WorldSync.wrapBuffer(buffer);
			}
		}
	}
}
