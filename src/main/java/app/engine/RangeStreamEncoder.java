package app.engine;

import app.support.Listener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.zip.CRC32;

/**
 * The update-service queue and connection: archives ask for their master-table entry, indexes
 * and groups here, and the replies are handed back to them.
 * <p>
 * The exchange, all numbers big-endian: the client connects and sends [15][revision i32]; the
 * service answers one status byte, 0 to go on, 6 when the revision is out of date (the client
 * then stops trying), anything else to be tried again later. The client then sends 4-byte
 * packets: [0][archive u8][group u16] a request, [1][archive u8][group u16] an urgent request,
 * [2|3][0 0 0] logged in or out, [4][key][0 0] the XOR key. Each reply starts with an 8-byte
 * header [archive u8][group u16][type u8][length i32], the container's own first five bytes,
 * followed by the rest of the container (length bytes, and the 4-byte unpacked length when type
 * is not 0). A reply is cut into blocks of 512 bytes, the header counting in the first; every
 * later block starts with one marker byte 0xFF. With an XOR key set, every byte of the replies
 * is XORed with it. Archive 255, group 255 is the master table; archive 255, group n is index n.
 */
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

   /** Where the update service listens, and the revision the handshake sends. */
   public String host;
   public int port;
   public int revision;

   /** A connection whose handshake reply is awaited, and when it was opened. */
   public Listener pendingConnection;
   public long connectTime;

   /** No new connection is tried before this time. */
   public long retryTime;

   /** Requests written but not yet answered, at most: urgent and normal. */
   public static final int URGENT_IN_FLIGHT = 32;
   public static final int NORMAL_IN_FLIGHT = 200;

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
            deferred.unlinkQueue();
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

      if (this.pendingStatus != 0 && this.out != null) {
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
               request.unlinkQueue();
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
                  request.unlinkQueue();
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

   /**
    * One step of keeping the connection up; the client cycle calls it every tick while game data
    * is wanted, with whether the player is logged in. With a live connection it runs process;
    * otherwise it opens a connection and sends the handshake, or takes the handshake's reply.
    * Failures close the attempt and wait a while before the next, longer after each failure in
    * a row; a reply of 6 (out of date) stops all further attempts.
    */
   public final void maintain(boolean loggedIn) {
      if (this.out != null) {
         this.process();
         return;
      }

      if (this.closed || this.host == null) {
         return;
      }

      long now = Clock.nextTimestamp();
      try {
         if (this.pendingConnection == null) {
            if (now < this.retryTime) {
               return;
            }

            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(this.host, this.port), 5000);
            this.pendingConnection = TerrainRegion.openConnection(socket);
            this.connectTime = now;
            Reader handshake = new Reader(5);
            handshake.writeByte(15);
            handshake.writeInt(this.revision);
            this.pendingConnection.flushBuffer(5, handshake.data);
         } else if (this.pendingConnection.available() > 0) {
            int status = this.pendingConnection.readUnsignedByte();
            if (status != 0) {
               if (status == 6) {
                  this.closed = true;
               }

               throw new IOException("update service status " + status);
            }

            Listener connection = this.pendingConnection;
            this.pendingConnection = null;
            this.reset(connection, loggedIn);
         } else if (now - this.connectTime > 30000L) {
            throw new IOException("update service handshake timed out");
         }
      } catch (IOException e) {
         if (this.pendingConnection != null) {
            this.pendingConnection.release();
            this.pendingConnection = null;
         }

         this.errorCount++;
         this.retryTime = now + 1000L * Math.min(this.errorCount, 10);
      }
   }

   /**
    * Writes waiting requests, urgent ones first, and reads what has arrived of the replies.
    * Returns true when nothing is waiting or the connection is working, false when there is no
    * connection or it failed; a failed connection is closed, and maintain opens a new one, whose
    * reset asks again for everything still unanswered. Thirty seconds without a byte while
    * requests wait count as a failure.
    */
   public final boolean process() {
      long now = Clock.nextTimestamp();
      int elapsed = (int) (now - this.lastFlushTime);
      this.lastFlushTime = now;
      // A long pause of the caller (a stall or a breakpoint) counts as at most 200 ms.
      if (elapsed > 200) {
         elapsed = 200;
      }

      if (this.promotedCount == 0 && this.deferredCount == 0 && this.flushedCount == 0 && this.queuedCount == 0) {
         // Time with nothing asked for does not count towards the timeout.
         this.state = 0;
         return true;
      }

      this.state += elapsed;

      if (this.out == null) {
         return false;
      }

      try {
         if (this.state > 30000) {
            throw new IOException("update service timed out");
         }

         TileSettings request;
         while (this.queuedCount < URGENT_IN_FLIGHT && (request = (TileSettings) this.pendingLong.poll()) != null) {
            this.writeRequest(1, request.key);
            this.pendingShort.put(request, request.key);
            this.flushedCount--;
            this.queuedCount++;
         }

         BaseWidget sentinel = (BaseWidget) this.entryPool.data;
         while (this.deferredCount < NORMAL_IN_FLIGHT && sentinel.next != sentinel) {
            request = (TileSettings) sentinel.next;
            this.writeRequest(0, request.key);
            request.unlinkQueue();
            this.deferredQueue.put(request, request.key);
            this.promotedCount--;
            this.deferredCount++;
         }

         for (int pass = 0; pass < 100; ++pass) {
            int available = this.out.available();
            if (available == 0) {
               break;
            }

            this.state = 0;
            int headerLength = this.lastMatch == null ? 8 : (this.prevState == 0 ? 1 : 0);
            if (headerLength > 0) {
               int count = headerLength - this.literalState.position;
               if (count > available) {
                  count = available;
               }

               this.receive(this.literalState, count);
               if (this.literalState.position < headerLength) {
                  break;
               }

               this.literalState.position = 0;
               if (this.lastMatch == null) {
                  this.startReply();
               } else if (this.literalState.data[0] != -1) {
                  throw new IOException("update service block marker missing");
               } else {
                  this.prevState = 1;
               }
            } else {
               int end = this.matchState.data.length - this.lastMatch.mode;
               int count = 512 - this.prevState;
               if (count > end - this.matchState.position) {
                  count = end - this.matchState.position;
               }

               if (count > available) {
                  count = available;
               }

               this.receive(this.matchState, count);
               this.prevState += count;
               if (this.matchState.position == end) {
                  this.finishReply(end);
               } else if (this.prevState == 512) {
                  this.prevState = 0;
               }
            }
         }

         return true;
      } catch (IOException e) {
         this.out.release();
         this.out = null;
         this.errorCount++;
         return false;
      }
   }

   public final void writeRequest(int opcode, long key) throws IOException {
      Reader packet = new Reader(4);
      packet.writeByte(opcode);
      packet.writeMedium((int) key);
      this.out.flushBuffer(4, packet.data);
   }

   /**
    * Reads count bytes into buffer at its position, undoing the XOR key.
    */
   public final void receive(Reader buffer, int count) throws IOException {
      this.out.readBytes(buffer.data, buffer.position, count);
      if (this.pendingStatus != 0) {
         for (int i = 0; i < count; ++i) {
            buffer.data[buffer.position + i] ^= this.pendingStatus;
         }
      }

      buffer.position += count;
   }

   /**
    * Takes a reply's header from literalState: finds the request it answers and makes the buffer
    * that collects the container, with room for the request's padding.
    */
   public final void startReply() throws IOException {
      int archive = this.literalState.readUnsignedByte();
      int group = this.literalState.readUnsignedShort();
      int type = this.literalState.readUnsignedByte();
      int length = this.literalState.readInt();
      this.literalState.position = 0;
      long key = (long) ((archive << 16) + group);
      TileSettings request = (TileSettings) this.pendingShort.get(key);
      if (request == null) {
         request = (TileSettings) this.deferredQueue.get(key);
      }

      if (request == null || length < 0) {
         throw new IOException("update service reply " + archive + "," + group + " not asked for");
      }

      this.lastMatch = request;
      this.matchState = new Reader(length + (type == 0 ? 5 : 9) + request.mode);
      this.matchState.writeByte(type);
      this.matchState.writeInt(length);
      this.prevState = 8;
   }

   /**
    * A whole container has arrived: the master table goes to every archive waiting for its entry;
    * any other container is checked against the CRC asked for and handed to its archive. A CRC
    * that does not match drops the connection, so the container is asked for again, and sets an
    * XOR key for the next connection in case something on the way alters the bytes.
    */
   public final void finishReply(int end) throws IOException {
      TileSettings request = this.lastMatch;
      long key = request.key;
      boolean urgent = this.pendingShort.get(key) == request;
      if (key == 0xff00ffL) {
         this.rangeEncoder = this.matchState;
         for (int i = 0; i < 256; ++i) {
            FileLoader loader = this.chunkCoders[i];
            if (loader != null) {
               this.encodeChunk(i, loader);
            }
         }
      } else {
         this.crc.reset();
         this.crc.update(this.matchState.data, 0, end);
         if ((int) this.crc.getValue() != request.count) {
            this.stateCounter++;
            this.pendingStatus = (byte) (1 + (int) (Math.random() * 255.0D));
            throw new IOException("update service CRC mismatch " + (key >> 16) + "," + (key & 0xffffL));
         }

         this.stateCounter = 0;
         this.errorCount = 0;
         request.settings.writeBlock((int) (key & 0xffffL), this.matchState.data, (key & 0xff0000L) == 0xff0000L, urgent);
      }

      request.unlink();
      if (urgent) {
         this.queuedCount--;
      } else {
         this.deferredCount--;
      }

      this.lastMatch = null;
      this.matchState = null;
      this.prevState = 0;
   }
}
