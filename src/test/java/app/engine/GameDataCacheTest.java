package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.tls.TlsTransport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import server.GameData;
import server.UpdateService;

/**
 * The game data path as the client joins it: the archives of RegionData2.openArchives over the
 * cache files and the update-service queue (WorldMapSectionType.typeRegistry), run by
 * RegionData2.processArchives, against the stand-in's update service on a free port; and the
 * client variables kept in preferences2.dat beside the cache files.
 */
public class GameDataCacheTest {

   private static final int SPRITES = 8;
   private static final int TITLE = 10;
   private static final int MAPS = 5;
   private static final int CONFIG = 2;
   private static final int[] KEYS = { 0x1234567, -0x76543210, 0x2468ace, 0x13579bd };

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private GameData data;
   private byte[] sprite;
   private byte[] locations;
   private Service service;

   @Before
   public void setUp() throws IOException {
      // A group longer than a reply block and a disk sector, and one that does not pack smaller.
      sprite = new byte[3000];
      new Random(7).nextBytes(sprite);
      locations = "the locations of region 50,50, enciphered".getBytes(StandardCharsets.US_ASCII);
      data = new GameData();
      data.add(SPRITES, "logo", sprite);
      data.add(TITLE, "huffman", "the code lengths".getBytes(StandardCharsets.US_ASCII));
      data.addKeyed(MAPS, "l50_50", locations, KEYS);
      // Client variable 0 is kept in the preferences file (opcode 2), 1 is not.
      data.addFiles(CONFIG, 19, "", new byte[] { 2, 0 }, new byte[] { 0 });
      data.build();
      service = new Service(data);
   }

   @After
   public void tearDown() throws Exception {
      service.stop();
      // The loader thread stays for the next test: it must not find the files closed.
      waitForDiskWrites();
      closeFiles();
   }

   @Test
   public void firstStartFetchesAndWritesTheDiskStoreSecondStartReadsIt() throws Exception {
      start();
      assertArrayEquals(sprite, file(SPRITES, "logo"));
      waitForDiskWrites();
      // Written to disk as fetched, with the revision in the last two bytes.
      assertArrayEquals(data.container(255, SPRITES), DecodeTables.fileStore.readRecord(SPRITES));
      int logo = RegionData2.archives[SPRITES].findGroup("logo");
      assertArrayEquals(withRevision(data.container(SPRITES, logo)), diskStore(SPRITES).readRecord(logo));
      assertTrue(service.asked().contains("255,8"));
      assertTrue(service.asked().contains("8," + logo));

      restart();
      assertArrayEquals(sprite, file(SPRITES, "logo"));
      assertArrayEquals("the code lengths".getBytes(StandardCharsets.US_ASCII), file(TITLE, "huffman"));
      // Only the master table is fetched again; the indexes and groups come from disk.
      assertEquals(Arrays.asList("255,255"), service.asked());
   }

   @Test
   public void aGroupWhoseCrcDoesNotMatchIsFetchedAgain() throws Exception {
      start();
      assertArrayEquals(sprite, file(SPRITES, "logo"));
      int logo = RegionData2.archives[SPRITES].findGroup("logo");
      settle();
      // The record on disk goes bad (its revision trailer still right).
      byte[] bad = withRevision(data.container(SPRITES, logo));
      bad[100] ^= 1;
      diskStore(SPRITES).store(bad, logo, bad.length);

      restart();
      assertArrayEquals(sprite, file(SPRITES, "logo"));
      assertTrue(service.asked().contains("8," + logo));
      waitForDiskWrites();
      assertArrayEquals(withRevision(data.container(SPRITES, logo)), diskStore(SPRITES).readRecord(logo));
   }

   @Test
   public void aReplyWhoseCrcDoesNotMatchIsFetchedAgainOverANewConnection() throws Exception {
      service.corrupt = SPRITES;
      start();
      assertArrayEquals(sprite, file(SPRITES, "logo"));
      int logo = RegionData2.archives[SPRITES].findGroup("logo");
      // The bad reply dropped the connection; the next one asked again under an XOR key.
      assertEquals(2, service.connections.size());
      assertTrue(service.asked(1).contains("8," + logo));
      assertTrue(WorldMapSectionType.typeRegistry.pendingStatus != 0);
   }

   @Test
   public void aKeyedGroupDecodesWithItsKey() throws Exception {
      start();
      FileLoader maps = RegionData2.archives[MAPS];
      int group = maps.findGroup("l50_50");
      for (long end = System.currentTimeMillis() + 10000; !maps.isGroupReady(group) && System.currentTimeMillis() < end; Thread.sleep(5)) {
         RegionData2.processArchives(false);
      }
      // Another key leaves the container enciphered: no file comes out of it.
      int[] otherKeys = KEYS.clone();
      otherKeys[2]++;
      byte[] file = null;
      try {
         file = maps.loadFile(group, 0, otherKeys);
      } catch (RuntimeException | OutOfMemoryError expected) {
      }
      assertFalse(Arrays.equals(locations, file));
      assertArrayEquals(locations, maps.loadFile(group, 0, KEYS));
   }

   @Test
   public void clientVariablesSurviveASaveAndALoad() throws Exception {
      start();
      while (!RegionData2.archives[CONFIG].isGroupReady(19)) {
         RegionData2.processArchives(false);
         Thread.sleep(5);
      }
      RenderCache.renderer = GameVersion.oldscape;
      PersistentStore store = new PersistentStore();
      store.putInt(0, 1234);
      store.putInt(1, 99);
      assertTrue(store.dirty);
      store.save();
      assertFalse(store.dirty);
      assertTrue(new File(DecodeTables.cacheDirectory, "preferences2.dat").isFile());

      PersistentStore loaded = new PersistentStore();
      assertEquals(1234, loaded.getInt(0));
      // Variable 1 is not kept.
      assertEquals(-1, loaded.getInt(1));
      assertFalse(loaded.dirty);
   }

   /**
    * A start of the client's game data: the cache files in the temporary folder (as
    * CacheServiceFactory.setupCacheDirectories opens them), the index store and a new queue (as
    * the loading state and a client reset make them), the codebase naming the stand-in, and
    * RegionData2.openArchives; then the client cycle's processArchives until every archive has
    * its index and has checked its groups on disk.
    */
   private void start() throws Exception {
      File cache = folder.getRoot();
      ItemComparator.entityCount = GameData.ARCHIVE_COUNT;
      FeatureFlags.openedFiles.clear();
      FeatureFlags.baseDirectory = cache;
      FeatureFlags.initialized = true;
      DecodeTables.cacheDirectory = cache;
      DecodeTables.mainDataFile = new RandomAccessBuffer(new CappedFile(TlsTransport.openCacheFile("main_file_cache.dat2"), 1048576000), 5200);
      DecodeTables.masterIndexFile = new RandomAccessBuffer(new CappedFile(TlsTransport.openCacheFile("main_file_cache.idx255"), 1048576), 6000);
      DecodeTables.indexFiles = new RandomAccessBuffer[ItemComparator.entityCount];
      for (int i = 0; i < ItemComparator.entityCount; i++) {
         DecodeTables.indexFiles[i] = new RandomAccessBuffer(new CappedFile(TlsTransport.openCacheFile("main_file_cache.idx" + i), 1048576), 6000);
      }
      DecodeTables.fileStore = new BlockCache(255, DecodeTables.mainDataFile, DecodeTables.masterIndexFile, 500000);
      WorldMapSectionType.typeRegistry = new RangeStreamEncoder();
      PriorityEntry.codeBase = "http://127.0.0.1:" + service.port() + "/";
      RegionData2.openArchives();
      long end = System.currentTimeMillis() + 10000;
      while (RegionData2.archiveProgress() < 100 && System.currentTimeMillis() < end) {
         RegionData2.processArchives(false);
         Thread.sleep(5);
      }
      assertEquals("the archives' progress", 100, RegionData2.archiveProgress());
   }

   /** The client stops (its writes done, its files and connection closed) and starts again. */
   private void restart() throws Exception {
      settle();
      WorldMapSectionType.typeRegistry.out.release();
      closeFiles();
      service.connections.clear();
      start();
   }

   /** The background fetch of every group ends, and what it fetched is on disk. */
   private static void settle() throws Exception {
      RangeStreamEncoder queue = WorldMapSectionType.typeRegistry;
      long end = System.currentTimeMillis() + 10000;
      while (queue.promotedCount + queue.deferredCount + queue.flushedCount + queue.queuedCount > 0 && System.currentTimeMillis() < end) {
         RegionData2.processArchives(false);
         Thread.sleep(5);
      }
      waitForDiskWrites();
   }

   /** A file by group name, as the loading state asks for one: each cycle until it is there. */
   private byte[] file(int archive, String name) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end) {
         byte[] file = RegionData2.archives[archive].getFileByName(name, "");
         if (file != null) {
            return file;
         }
         RegionData2.processArchives(false);
         Thread.sleep(5);
      }
      throw new AssertionError("no " + name + " in archive " + archive);
   }

   private static BlockCache diskStore(int archive) {
      return new BlockCache(archive, DecodeTables.mainDataFile, DecodeTables.indexFiles[archive], 1000000);
   }

   private static byte[] withRevision(byte[] container) {
      byte[] record = Arrays.copyOf(container, container.length + 2);
      record[record.length - 1] = (byte) GameData.REVISION;
      return record;
   }

   private static void waitForDiskWrites() throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end) {
         synchronized (LoaderThread.pending) {
            if (LoaderThread.pending.sentinel.next == LoaderThread.pending.sentinel) {
               return;
            }
         }
         Thread.sleep(5);
      }
      throw new AssertionError("the disk writes did not finish");
   }

   private static void closeFiles() throws IOException {
      if (DecodeTables.mainDataFile != null) {
         DecodeTables.mainDataFile.file.close(false);
         DecodeTables.masterIndexFile.file.close(false);
         for (RandomAccessBuffer index : DecodeTables.indexFiles) {
            index.file.close(false);
         }
         DecodeTables.mainDataFile = null;
      }
   }

   /**
    * The stand-in's update service on a free port of 127.0.0.1, keeping what each connection
    * sent so that a test can tell which groups were asked for; it can spoil the first reply of
    * one archive, as a bad line would.
    */
   private static final class Service implements Runnable {
      final UpdateService updates;
      final ServerSocket listener;
      final List<Tap> connections = java.util.Collections.synchronizedList(new ArrayList<Tap>());
      volatile int corrupt = -1;

      Service(GameData data) throws IOException {
         updates = new UpdateService(data);
         listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) {
            @Override
            public Socket accept() throws IOException {
               Tap socket = new Tap();
               implAccept(socket);
               return socket;
            }
         };
         Thread thread = new Thread(this, "update service");
         thread.setDaemon(true);
         thread.start();
      }

      int port() {
         return listener.getLocalPort();
      }

      /** The groups asked for on every connection, as "archive,group". */
      List<String> asked() {
         List<String> all = new ArrayList<String>();
         for (int i = 0; i < connections.size(); i++) {
            all.addAll(asked(i));
         }
         return all;
      }

      /** The groups asked for on one connection; its first 5 bytes are the handshake. */
      List<String> asked(int connection) {
         byte[] sent = connections.get(connection).sent.toByteArray();
         List<String> groups = new ArrayList<String>();
         for (int at = 5; at + 4 <= sent.length; at += 4) {
            if (sent[at] == 0 || sent[at] == 1) {
               groups.add((sent[at + 1] & 0xff) + "," + ((sent[at + 2] & 0xff) << 8 | sent[at + 3] & 0xff));
            }
         }
         return groups;
      }

      @Override
      public void run() {
         while (true) {
            final Tap socket;
            try {
               socket = (Tap) listener.accept();
            } catch (IOException e) {
               return;
            }
            connections.add(socket);
            Thread thread = new Thread(new Runnable() {
               @Override
               public void run() {
                  try {
                     if (socket.getInputStream().read() == 15) {
                        updates.serve(socket);
                     }
                  } catch (IOException e) {
                     // the client dropped the connection
                  } finally {
                     try {
                        socket.close();
                     } catch (IOException ignored) {
                     }
                  }
               }
            });
            thread.setDaemon(true);
            thread.start();
         }
      }

      void stop() throws IOException {
         listener.close();
         synchronized (connections) {
            for (Tap socket : connections) {
               socket.close();
            }
         }
      }

      /** An accepted connection that keeps the bytes the client sent. */
      final class Tap extends Socket {
         final ByteArrayOutputStream sent = new ByteArrayOutputStream();
         private InputStream in;
         private OutputStream out;

         @Override
         public synchronized InputStream getInputStream() throws IOException {
            if (in == null) {
               in = new FilterInputStream(super.getInputStream()) {
                  @Override
                  public int read() throws IOException {
                     int b = super.read();
                     if (b >= 0) {
                        sent.write(b);
                     }
                     return b;
                  }

                  @Override
                  public int read(byte[] b, int off, int len) throws IOException {
                     int n = super.read(b, off, len);
                     if (n > 0) {
                        sent.write(b, off, n);
                     }
                     return n;
                  }
               };
            }
            return in;
         }

         @Override
         public synchronized OutputStream getOutputStream() throws IOException {
            if (out == null) {
               out = new FilterOutputStream(super.getOutputStream()) {
                  @Override
                  public void write(byte[] b, int off, int len) throws IOException {
                     // A reply is written whole; its first byte is the archive.
                     if (len > 8 && (b[off] & 0xff) == corrupt) {
                        corrupt = -1;
                        b = Arrays.copyOfRange(b, off, off + len);
                        off = 0;
                        b[len - 1] ^= 1;
                     }
                     out.write(b, off, len);
                  }
               };
            }
            return out;
         }
      }
   }
}
