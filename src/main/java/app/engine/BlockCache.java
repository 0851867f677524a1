/*
 * Holds either an in-memory, size-bounded least-recently-used cache or a record store built from
 * chained blocks in two random-access buffers, depending on which constructor ran. In cache mode,
 * data is a LongHashMap of CacheEntry objects keyed by long, index is a NodeList ordered most
 * recent first, capacity is the total size budget and freeSpace is what remains; get and put keep
 * these three in step. In store mode, data holds 520-byte blocks and index holds one 6-byte entry
 * per record id, capacity is a type byte stamped into every block, and freeSpace is the largest
 * record length accepted. readRecord follows a record's block chain, and store writes one through
 * writeRecord, first reusing the old chain and appending new blocks if that fails.
 */
package app.engine;

import java.io.EOFException;
import java.io.IOException;

public final class BlockCache {
	/**
	 * Static, so every instance stages index entries, block headers and block payloads in this one
	 * 520-byte array; 520 is the full block size, header plus payload.
	 */
	public static final byte[] buffer = new byte[520];

	/**
	 * 0 for the record-store constructor, 1 for the cache constructor; toString switches on it.
	 */
	public final int mode;

    /**
     * In cache mode, the budget left after the sizes of all linked entries are subtracted; put may
     * drive it negative for a moment and then evicts until it is back at zero or above. In store
     * mode, the maximum record length that readRecord and store accept.
     */
    public int freeSpace;

    /**
     * In cache mode, the total size budget and the largest single entry put accepts. In store
     * mode, the type byte written to and checked against byte 7 or 9 of every block header.
     */
    public int capacity;

    public Object data;

    public Object index;

    /**
     * Sets only the mode; capacity and freeSpace stay 0 and data and index stay null, so get, put
     * and the record methods cannot run on such an instance.
     */
    public BlockCache(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the cached value for key and marks it most recently used, or null if the key is
     * absent or its entry no longer yields a value.
     */
    public Object get(long key) {
        LongHashMap map = (LongHashMap) this.data;
        CacheEntry entry = (CacheEntry) map.get(key);

        if (entry == null) {
            return null;
        } else {
            Object value = entry.getValue();
            int size = entry.size;

            // An entry whose getValue is null is dropped from both the map and the list, and its
            // size is returned to freeSpace so that later puts do not evict for space that is no
            // longer used.
            if (value == null) {
                entry.unlink();
                entry.unlinkQueue();
                this.freeSpace += size;
                return null;
            } else {
                // A soft entry is not relinked. A new CacheEntry holding the same value and size
                // takes its place in the map and list, and the old one is detached.
                if (entry.isSoft()) {
                    BaseWidget copy = new CacheEntry(size, value);
                    map.put(copy, entry.key);
                    ((NodeList) this.index).linkFirst(copy);
                    // The stamp is reset on every hit, as it is for entries created in put.
                    copy.stamp = 0L;
                    entry.unlink();
                    entry.unlinkQueue();
                } else {
                    ((NodeList) this.index).linkFirst(entry);
                    entry.stamp = 0L;
                }

                return value;
            }
        }
    }

    /**
     * Inserts value under key at the front of the recency list, charging size against freeSpace;
     * it throws IllegalStateException if size alone exceeds capacity.
     */
    public void put(Object value, long key, int size) {
        if (size > this.capacity) {
            throw new IllegalStateException();
        } else {
            LongHashMap map = (LongHashMap) this.data;
            CacheEntry existing = (CacheEntry) map.get(key);

            // Replacing a key first frees the old entry's size, so re-putting the same key does
            // not count it twice.
            if (existing != null) {
                existing.unlink();
                existing.unlinkQueue();
                this.freeSpace += existing.size;
            }

            this.freeSpace -= size;

            // Evict the least recently used entries until the new one fits.
            while (this.freeSpace < 0) {
                NodeList list = (NodeList) this.index;
                BaseWidget head = (BaseWidget) list.head;
                // linkFirst adds at the front, so the node before the head sentinel is the least
                // recently used entry.
                BaseWidget last = head.prev;

                // head.prev equal to head means the list is empty; with nothing left to evict, the
                // RuntimeException below is thrown.
                if (last == head) {
                    last = null;
                } else {
                    last.unlinkQueue();
                }

                CacheEntry evicted = (CacheEntry) last;

                if (evicted == null) {
                    throw new RuntimeException("");
                }

                evicted.unlink();
                evicted.unlinkQueue();
                this.freeSpace += evicted.size;
            }

            CacheEntry created = new CacheEntry(size, value);
            map.put(created, key);
            ((NodeList) this.index).linkFirst(created);
            created.stamp = 0L;
        }
    }

    /**
     * Returns the bytes of record recordId, or null if the index entry, any block header or any
     * I/O step fails a check.
     */
    public byte[] readRecord(int recordId) {
        synchronized (((RandomAccessBuffer) this.data)) {
            try {
                // Each record id owns 6 bytes at recordId*6 in the index buffer, so id 3 needs
                // maxLength of at least 24.
                if (((RandomAccessBuffer) this.index).maxLength < recordId * 6 + 6) {
                    return null;
                } else {
                    ((RandomAccessBuffer) this.index).seek(recordId * 6);
                    ((RandomAccessBuffer) this.index).read(6, buffer);
                    // Bytes 0 to 2 are the record length, big-endian; bytes 3 to 5 are the number
                    // of its first block.
                    int dataLen = ((buffer[1] & 255) << 8) + ((buffer[0] & 255) << 16) + (buffer[2] & 255);

                    int nextBlock = ((buffer[5] & 255) + ((buffer[4] & 255) << 8) + ((buffer[3] & 255) << 16));

                    if (dataLen >= 0 && dataLen <= this.freeSpace) {

                    	// Block 0 is never a valid first block, and the block number must fit
                    	// within maxLength/520.
                    	if(nextBlock > 0 && (long) nextBlock <= ((RandomAccessBuffer) this.data).maxLength / 520L) {
                            byte[] data = new byte[dataLen];

                            int bytesRead = 0;

                            for (int block = 0; bytesRead < dataLen; ++block) {

                                // A chain that ends while bytes are still missing is treated as a
                                // truncated record.
                                if (nextBlock == 0) {
                                    return null;
                                }

                                ((RandomAccessBuffer) this.data).seek(nextBlock * 520L);
                                int chunkLen = dataLen - bytesRead;
                                byte headerOfst;
                                int id;
                                int currentBlock;
                                int cacheType;

                                // Ids above 65535 use a 10-byte block header, others an 8-byte one.
                                if (recordId > '\uffff') {
                                    if (chunkLen > 510) {
                                        chunkLen = 510;
                                    }

                                    ((RandomAccessBuffer) this.data).read(chunkLen + 10,
                                            buffer);
                                    
                                    headerOfst = 10;
                                    id = ((buffer[0] & 255) << 24) + ((buffer[1] & 255) << 16)+ (buffer[3] & 255)+ ((buffer[2] & 255) << 8);
		                            currentBlock = (buffer[5] & 255)+ ((buffer[4] & 255) << 8); 
		                            nextBlock = (buffer[8] & 255) + ((buffer[7] & 255) << 8) + ((buffer[6] & 255) << 16);
		                            cacheType = buffer[9] & 255;
                                   
                                } else {
                                    if (chunkLen > 512) {
                                        chunkLen = 512;
                                    }

                                    ((RandomAccessBuffer) this.data).read(chunkLen + 8, buffer);
	                                 headerOfst = 8;
	                                id = (buffer[1] & 255) + ((buffer[0] & 255) << 8); 
	                                currentBlock = (buffer[3] & 255) + ((buffer[2] & 255) << 8);
	                                nextBlock = ((buffer[5] & 255) << 8) + ((buffer[4] & 255) << 16) + (buffer[6] & 255);
	                                cacheType = buffer[7] & 255;
                                }

                                // The header repeats the owning id, the block's position in the
                                // chain and the type byte; any mismatch means the block belongs to
                                // another record or chain, and null is returned.
                                if (id != recordId) {
                                    return null;
                                }

                                if (block != currentBlock || cacheType != this.capacity) {
                                    return null;
                                }

                                if (nextBlock < 0 || (long) nextBlock > ((RandomAccessBuffer) this.data).maxLength / 520L) {
                                    return null;
                                }

                                for (int offset = headerOfst; offset < chunkLen + headerOfst; ++offset) {
                                    data[bytesRead] = buffer[offset];
                                    ++bytesRead;
                                }
                            }

                            return data;
                        	}

                            return null;
                        } else {
                            return null;
                        }
                    }
                } catch (IOException ignored) {
                    return null;
                }
            
        }
    }

    /**
     * Rejects lengths outside 0 to freeSpace with IllegalArgumentException, tries to write over
     * the record's existing blocks, and if that returns false writes the record again with all new
     * blocks.
     */
    public void store(byte[] data, int recordId, int dataLen) {
        synchronized (((RandomAccessBuffer) this.data)) {
            if (dataLen >= 0 && dataLen <= this.freeSpace) {
                if (!this.writeRecord(recordId, dataLen, true, data)) {
                    this.writeRecord(recordId, dataLen, false, data);
                }
            } else {
                throw new IllegalArgumentException(this.capacity + "," + recordId + "," + dataLen);
            }
        }
    }

    /**
     * Writes the index entry and then the block chain for id, reusing existing blocks while
     * overwrite holds and appending blocks once it ends. Returns false when an overwrite check
     * fails or an IOException occurs.
     */
    public boolean writeRecord(int id, int dataLen, boolean overwrite, byte[] data) {
        synchronized (((RandomAccessBuffer) this.data)) {
            try {
                int nextBlock = 0;
                int dataPos;
                int followingBlock;

                if (overwrite) {
                    if (((RandomAccessBuffer) this.index).maxLength < id * 6 + 6) {
                        return false;
                    }

                    ((RandomAccessBuffer) this.index).seek(id * 6);
                    ((RandomAccessBuffer) this.index).read(6, buffer);
                    nextBlock = ((buffer[5] & 255) + ((buffer[4] & 255) << 8) + ((buffer[3] & 255) << 16));

                    if (nextBlock <= 0 || (long) nextBlock > ((RandomAccessBuffer) this.data).maxLength / 520L) {
                        return false;
                    }
                } else {
                    // maxLength rounded up to whole 520-byte blocks gives the first block past the
                    // end. Example: maxLength 1040 gives (1040+519)/520 = 2, and 1041 gives 3.
                    // Block 0 is skipped because 0 marks the end of a chain.
                    nextBlock = (int) ((((RandomAccessBuffer) this.data).maxLength + 519L) / 520L);

                    if (nextBlock == 0) {
                        ++nextBlock;
                    }
                }

                buffer[0] = (byte) (dataLen >> 16);
                buffer[1] = (byte) (dataLen >> 8);
                buffer[2] = (byte) dataLen;
                buffer[3] = (byte) (nextBlock >> 16);
                buffer[4] = (byte) (nextBlock >> 8);
                buffer[5] = (byte) nextBlock;
                ((RandomAccessBuffer) this.index).seek(id * 6);
                ((RandomAccessBuffer) this.index).write(buffer, 0, 6);

                int dataOfst = 0;

                for (dataPos = 0; dataOfst < dataLen; ++dataPos) {

                	int chunkLen;
                	
                    if (overwrite) {
                        ((RandomAccessBuffer) this.data).seek(nextBlock * 520L);
                        int blockId;
                        int blockPos;
                    	int blockType;

                        try {
                            if (id > '\uffff') {
                                ((RandomAccessBuffer) this.data).read(10, buffer);
                                
                                blockId = ((buffer[0] & 255) << 24) + ((buffer[1] & 255) << 16) + (buffer[3] & 255)+ ((buffer[2] & 255) << 8);
                                blockPos = (buffer[5] & 255)+ ((buffer[4] & 255) << 8);
                                followingBlock = (buffer[8] & 255) + ((buffer[7] & 255) << 8)+ ((buffer[6] & 255) << 16); 

                                blockType = buffer[9] & 255;
                            } else {                      
                                ((RandomAccessBuffer) this.data).read(8, buffer);
                                
                                blockId = (buffer[1] & 255) + ((buffer[0] & 255) << 8);
                                blockPos = ((buffer[3] & 255) + ((buffer[2] & 255) << 8)); 
                                followingBlock = (buffer[6] & 255)+ ((buffer[4] & 255) << 16) + ((buffer[5] & 255) << 8); 

                                blockType = buffer[7] & 255;
                            }
                        } catch (EOFException e) {
                            break;
                        }

                        if (blockId != id) {
                            return false;
                        }

                        // blockPos must equal dataPos, the 0-based index of this block in the
                        // chain, just as readRecord checks block against currentBlock.
                        if (blockPos != dataPos || blockType != this.capacity) {
                            return false;
                        }

                        if (followingBlock < 0 || (long) followingBlock > ((RandomAccessBuffer) this.data).maxLength / 520L) {
                            return false;
                        }
                    } else {
                        followingBlock = 0;
                    }

                    // When the old chain runs out, or when not overwriting, the method switches to
                    // appending, and overwrite stays false for the remaining blocks.
                    if (followingBlock == 0) {
                        overwrite = false;
                        followingBlock = (int) ((((RandomAccessBuffer) this.data).maxLength + 519L) / 520L);

                        if (followingBlock == 0) {
                            ++followingBlock;
                        }

                        // The block being written has not yet grown the buffer, so the
                        // end-of-buffer block can equal nextBlock. Example: maxLength 1040 makes
                        // both 2, so the next block becomes 3.
                        if (followingBlock == nextBlock) {
                            ++followingBlock;
                        }
                    }

                    if (id > '\uffff') {
                        // If the remaining bytes fit in this block, the next-block field is
                        // written as 0, which ends the chain for readRecord.
                        if (dataLen - dataOfst <= 510) {
                            followingBlock = 0;
                        }

                        buffer[0] = (byte) (id >> 24);
                        buffer[1] = (byte) (id >> 16);
                        buffer[2] = (byte) (id >> 8);
                        buffer[3] = (byte) id;
                        buffer[4] = (byte) (dataPos >> 8);
                        buffer[5] = (byte) dataPos;
                        buffer[6] = (byte) (followingBlock >> 16);
                        buffer[7] = (byte) (followingBlock >> 8);
                        buffer[8] = (byte) followingBlock;
                        buffer[9] = (byte) this.capacity;
                        ((RandomAccessBuffer) this.data).seek(nextBlock * 520L);
                        ((RandomAccessBuffer) this.data).write(buffer, 0, 10);
                        chunkLen = dataLen - dataOfst;

                        if (chunkLen > 510) {
                            chunkLen = 510;
                        }

                        ((RandomAccessBuffer) this.data).write(data, dataOfst, chunkLen);
                        dataOfst += chunkLen;
                    } else {
                        if (dataLen - dataOfst <= 512) {
                            followingBlock = 0;
                        }

                        buffer[0] = (byte) (id >> 8);
                        buffer[1] = (byte) id;
                        buffer[2] = (byte) (dataPos >> 8);
                        buffer[3] = (byte) dataPos;
                        buffer[4] = (byte) (followingBlock >> 16);
                        buffer[5] = (byte) (followingBlock >> 8);
                        buffer[6] = (byte) followingBlock;
                        buffer[7] = (byte) this.capacity;
                        ((RandomAccessBuffer) this.data).seek(nextBlock * 520L);
                        ((RandomAccessBuffer) this.data).write(buffer, 0, 8);
                        chunkLen = dataLen - dataOfst;

                        if (chunkLen > 512) {
                            chunkLen = 512;
                        }

                        ((RandomAccessBuffer) this.data).write(data, dataOfst, chunkLen);
                        dataOfst += chunkLen;
                    }

                    // The current block's forward pointer becomes the next block to write, so the
                    // chain is laid down in order.
                    nextBlock = followingBlock;
                }

                return true;
            } catch (IOException ignored) {
                return false;
            }
        }
    }
	
	@Override
	public String toString() {
		switch(mode) {
		case 0:
			// In store mode, the text is the type byte value.
			return "" + capacity; 
		case 1:
		default:
			return super.toString();
		}
	}

	/**
	 * Cache-mode constructor; freeSpace starts at the full capacity.
	 */
	public BlockCache(int capacity, int bucketLimit) {
		this.mode = 1;
        this.index = new NodeList();
        this.capacity = capacity;
        this.freeSpace = capacity;

        int buckets;
        // Doubles the bucket count while twice the count is below capacity and the count is below
        // bucketLimit. Example: capacity 10 and limit 64 give 8; capacity 100 and limit 16 give
        // 16.
        for (buckets = 1; buckets + buckets < capacity && buckets < bucketLimit; buckets += buckets) {
        }

        this.data = new LongHashMap(buckets);
    }

    /**
     * Store-mode constructor; maxSize becomes freeSpace, the record length limit, while capacity
     * is the type byte for block headers.
     */
    public BlockCache(int capacity, RandomAccessBuffer data, RandomAccessBuffer index, int maxSize) {
    	this.mode = 0;
        this.capacity = capacity;
        this.data = data;
        this.index = index;
        this.freeSpace = maxSize;
    }
}
