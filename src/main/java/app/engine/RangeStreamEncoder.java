package app.engine;

import app.support.Listener;
import java.io.IOException;
import java.util.zip.CRC32;

public final class RangeStreamEncoder {

   public Listener out;
   public final SharedState entryPool;
   public final Cache.LruCache matchTable;
   public int promotedCount;
   public final Cache.LruCache deferredQueue;
   public int deferredCount;
   public int state = 0;
   public final Cache.LruCache pendingLong = new Cache.LruCache(4096, 3);
   public int flushedCount = 0;
   public final Cache.LruCache pendingShort = new Cache.LruCache(32, 3);
   public int queuedCount = 0;
   public TileSettings lastMatch;
   public Reader matchState;
   public Reader rangeEncoder;
   public final Reader literalState;
   public int prevState;
   public final CRC32 crc;
   public final FileLoader[] chunkCoders;
   public int lastDistance;
   public int matchLimit;
   public byte pendingStatus;
   public int stateCounter;
   public boolean closed;
   public int errorCount;
   public long lastFlushTime;

   /**
    * The entry pool is a circular list around a sentinel. It is empty when the sentinel links to
    * itself.
    */
   public RangeStreamEncoder() {
      SharedState pool = new SharedState();
      // the pool list starts as a sentinel linked to itself
      BaseWidget sentinel = new BaseWidget();
      pool.data = sentinel;
      sentinel.next = sentinel;
      sentinel.prev = sentinel;
      this.entryPool = pool;
      this.matchTable = new Cache.LruCache(4096, 3);
      this.promotedCount = 0;
      this.deferredQueue = new Cache.LruCache(4096, 3);
      this.deferredCount = 0;
      this.literalState = new Reader(8);
      this.prevState = 0;
      this.crc = new CRC32();
      this.chunkCoders = new FileLoader[256];
      this.lastDistance = -1;
      this.matchLimit = 255;
      this.pendingStatus = 0;
      this.stateCounter = 0;
      this.errorCount = 0;
   }

   public final void encodeChunk(int index, FileLoader loader) {
      Reader buffer = this.rangeEncoder;
      // Records are 8 bytes, two ints, after a 5-byte header, e.g. index 2 reads from byte 21.
      buffer.position = index * 8 + 5;
      if (buffer.position >= this.rangeEncoder.data.length) {
         // An index past the table gives empty chunk tables for a prefetch loader and throws for
         // any other.
         if (!loader.prefetch) {
            throw new RuntimeException("");
         }

         loader.state = 2;
         loader.groupIds = new int[0];
         loader.groupChecksums = new int[0];
         loader.groupRevisions = new int[0];
         loader.fileCounts = new int[0];
         loader.fileIds = new int[0][];
         loader.groupData = new Object[0];
         loader.fileData = new Object[0][];
      } else {
         int expectedCrc = this.rangeEncoder.readInt();
         int expectedVersion = this.rangeEncoder.readInt();
         loader.expectedCrc = expectedCrc;
         loader.expectedVersion = expectedVersion;
         BlockCache store = loader.indexStore;
         byte[] data;
         int fileId;
         if (store != null) {
            fileId = loader.fileId;
            NodeList2 queue = LoaderThread.pending;
            // Pending loads are scanned under the queue's lock for a matching group and store with
            // status 0. With no match, the block is read from the store.
            synchronized (queue) {
               LinkedNode node = LoaderThread.pending.popLast();

               while (true) {
                  if (node == null) {
                     data = null;
                     break;
                  }

                  if (((FrameTimer)node).group == fileId
                     && store == ((FrameTimer)node).store
                     && ((FrameTimer)node).type == 0) {
                     data = ((FrameTimer)node).data;
                     break;
                  }

                  node = LoaderThread.pending.nextNode();
               }
            }

            if (data != null) {
               loader.onBlockLoaded(store, fileId, data, true);
            } else {
               loader.onBlockLoaded(store, fileId, store.readRecord(fileId), true);
            }
         } else {
            loader.requestQueue.addPending(loader, 255, loader.fileId, expectedCrc, (byte)0, true);
         }
      }
   }

   public final void flush(boolean active) {
      if (this.out != null) {
         try {
            Reader packet = new Reader(4);
            // Four-byte packet: opcode 2 when active, 3 otherwise, then three zero bytes. On
            // failure the connection is closed and dropped, and the error is counted.
            packet.writeByte(active ? 2 : 3);
            packet.writeMedium(0);
            this.out.flushBuffer(4, packet.data);
         } catch (IOException e) {
            try {
               this.out.release();
            } catch (Exception ignored) {
            }

            this.errorCount++;
            this.out = null;
         }
      }
   }

   /**
    * The old connection is closed before the new one is adopted. In-flight requests are requeued
    * as urgent, and deferred ones are put back at the head of the pool list.
    */
   public final void reset(Listener connection, boolean active) {
      if (this.out != null) {
         try {
            this.out.release();
         } catch (Exception ignored) {
         }

         this.out = null;
      }

      this.out = connection;
      this.flush(active);
      this.literalState.position = 0;
      this.lastMatch = null;
      this.matchState = null;
      this.prevState = 0;

      LinkedNode pending;
      while ((pending = (TileSettings)this.pendingShort.poll()) != null) {
         this.pendingLong.put(pending, pending.key);
         this.flushedCount++;
         this.queuedCount--;
      }

      TileSettings deferred;
      while ((deferred = (TileSettings)this.deferredQueue.poll()) != null) {
         if (deferred.prev != null) {
            deferred.unlink();
         }

         // insert right after the pool's sentinel
         BaseWidget sentinel = (BaseWidget)this.entryPool.data;
         deferred.prev = sentinel;
         deferred.next = sentinel.next;
         sentinel.next = deferred;
         deferred.next.prev = deferred;
         this.matchTable.put(deferred, deferred.key);
         this.promotedCount++;
         this.deferredCount--;
      }

      if (this.pendingStatus != 0) {
         try {
            Reader packet = new Reader(4);
            packet.writeByte(4);
            packet.writeByte(this.pendingStatus);
            packet.writeShort(0);
            this.out.flushBuffer(4, packet.data);
         } catch (IOException e) {
            try {
               this.out.release();
            } catch (Exception ignored) {
            }

            this.errorCount++;
            this.out = null;
         }
      }

      this.state = 0;
      this.lastFlushTime = Clock.nextTimestamp();
   }

   public final int progress(int archiveIndex, int groupId) {
      // Key is (archiveIndex << 16) + groupId, e.g. archive 2, group 5 gives 131077. Returns 0
      // unless that group is the current match.
      return this.lastMatch != null && this.lastMatch.key == (archiveIndex << 16) + groupId
         ? this.matchState.position * 99 / (this.matchState.data.length - this.lastMatch.mode) + 1
         : 0;
   }

   public final void addPending(FileLoader loader, int archiveIndex, int groupId, int count, byte mode, boolean urgent) {
      // The shift is done in int and the result is then widened to long.
      long key = groupId + (archiveIndex << 16);
      // A request already waiting in either pending table is ignored.
      if ((TileSettings)this.pendingLong.get(key) == null && (TileSettings)this.pendingShort.get(key) == null) {
         TileSettings request = (TileSettings)this.matchTable.get(key);
         if (request != null) {
            // An urgent request already queued leaves the pool list and becomes pending.
            if (urgent) {
               request.unlink();
               this.pendingLong.put(request, key);
               this.promotedCount--;
               this.flushedCount++;
            }
         } else if (urgent || (TileSettings)this.deferredQueue.get(key) == null) {
            request = new TileSettings();
            request.settings = loader;
            request.count = count;
            request.mode = mode;
            if (urgent) {
               this.pendingLong.put(request, key);
               this.flushedCount++;
            } else {
               if (request.prev != null) {
                  request.unlink();
               }

               // insert right before the pool's sentinel
               request.prev = ((BaseWidget)this.entryPool.data).prev;
               request.next = (BaseWidget)this.entryPool.data;
               request.prev.next = request;
               request.next.prev = request;
               this.matchTable.put(request, key);
               this.promotedCount++;
            }
         }
      }
   }
}
