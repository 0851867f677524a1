/*
 * Chooses a writable on-disk cache directory, then opens the random file, the main data file, the
 * master index and the per-archive index files, publishing each through static fields of other
 * classes, so code reading those fields needs setupCacheDirectories to have run first. Directory
 * choice reads a small location record per slot, probes writability, falls back to known roots or
 * a default path, and rewrites the record when the choice changed. Separately, get() assembles a
 * CacheService from the injected provider fields, which must be set before it is called.
 */
package client.cache;

import android.content.Context;

import audio.MusicPlayer;
import audio.MusicPlayerFactory;
import buffer.ByteBufferQueue;
import display.CacheProvider;
import app.engine.CappedFile;
import engine.ChildViewHost;
import engine.ClientAlignmentRect;
import app.engine.DecodeTables;
import app.engine.ItemComparator;
import app.engine.Zone;
import engine.LayerArtifact;
import app.engine.Reader;
import app.engine.RandomAccessBuffer;
import app.engine.ItemDefinition;
import engine.StoragePaths;
import app.engine.FeatureFlags;
import factory.InstanceFactory;
import provider.InstanceProvider;
import service.CacheService;
import service.ServiceCache;
import app.shape.FeatureFactory;
import store.FileStore;
import supply.SoundPoolRunnableFactory;
import app.tls.TlsTransport;
import app.ui.MainThreadHolder;
import util.Concat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Executor;

public final class CacheServiceFactory implements InstanceFactory {
    /**
     * Each provider is held as Object and cast in get(), so each field must hold the exact
     * provider type that get() expects or the call fails with ClassCastException.
     */
    public Object threadProvider;
    public Object contextHolder;
    public Object fileStoreProvider;
    public Object clientProvider;
    public Object cacheProvider;
    public Object executorProvider;
    public Object configProvider;

    /**
     * Tries up to four location slots and keeps the first whose directory passes the write probe.
     * It throws RuntimeException if the final directory does not exist.
     */
    public static void setupCacheDirectories(final String name) throws IOException {
        // This count sets how many index files are opened at the end, idx0 through idx22.
        ItemComparator.entityCount = 23;
        try {
            // Reading a system property can throw, for example SecurityException, and then
            // "Unknown" is used.
            ClientAlignmentRect.label = System.getProperty("os.name");
        } catch (Exception ex) {
            ClientAlignmentRect.label = "Unknown";
        }
        ItemDefinition.tag = ClientAlignmentRect.label.toLowerCase();
        // Zone.gameInstance.activity must already be set, or this throws NullPointerException.
        ChildViewHost.filesPath = Zone.gameInstance.activity.getFilesDir().getAbsolutePath();
        StoragePaths.roots = new String[]{Zone.gameInstance.activity.getFilesDir().getAbsolutePath()};
        LayerArtifact.cacheFolderNames = new String[]{".acme_cache_0", ".file_store_0"};
        for (int index = 0; index < 4; ++index) {
            // Slot 0 uses no suffix, so its record and default directory keep the bare name; later
            // slots get a suffix built from the index.
            String suffix = (index == 0) ? "" : Concat.join("", index);
            File preferenceFile;
            String previousDirectory = null;
            String candidateDirectory = null;
            DecodeTables.locationFile = new File(ChildViewHost.filesPath, "acme_cl_oldschool_" + name + suffix + ".dat");
            // Despite the name, true means the location record must be rewritten with the
            // directory chosen below.
            boolean selectionFailed = false;
            if (DecodeTables.locationFile.exists()) {
                try {
                    CappedFile cachedFile = new CappedFile(DecodeTables.locationFile, 10000);
                    try {
                    Reader packetBuffer = new Reader((int) cachedFile.file.length());
                    // read may return fewer bytes than asked, so it loops until the buffer sized
                    // to the file is full; -1 first means the file is truncated.
                    while (packetBuffer.position < packetBuffer.data.length) {
                        int bytesRead = cachedFile.read(packetBuffer.data, packetBuffer.position, packetBuffer.data.length - packetBuffer.position);
                        if (bytesRead == -1) {
                            throw new IOException();
                        }
                        packetBuffer.position += bytesRead;
                    }
                    packetBuffer.position = 0;
                    int headerVersion = packetBuffer.readUnsignedByte();
                    // Accepts versions 1 to 3. Version 1 has no flag byte, so the flag is treated
                    // as 0; versions 1 and 2 store paths with readPrefixedCString, and version 3
                    // uses UTF-8.
                    if (headerVersion < 1 || headerVersion > 3) {
                        throw new IOException("" + headerVersion);
                    }
                    int storedValue = headerVersion > 1 ? packetBuffer.readUnsignedByte() : 0;
                    if (headerVersion <= 2) {
                        previousDirectory = packetBuffer.readPrefixedCString();
                        // A flag of 1 means a second path follows, naming an older location whose
                        // files are moved below.
                        if (storedValue == 1) {
                            candidateDirectory = packetBuffer.readPrefixedCString();
                        }
                    } else {
                        previousDirectory = packetBuffer.readUtf8();
                        if (storedValue == 1) {
                            candidateDirectory = packetBuffer.readUtf8();
                        }
                    }
                    } finally {
                        cachedFile.close(false);
                    }
                } catch (IOException ioException) {
                    // Parse errors are only logged, and any path read before the error is still
                    // used.
                    ioException.printStackTrace();
                }
                // A recorded directory that no longer exists is discarded, which leads to a
                // fallback search or the default path.
                if (previousDirectory != null && !new File(previousDirectory).exists()) {
                    previousDirectory = null;
                }
                if (previousDirectory != null) {
                    // Write probe: read the first byte and write the same value back. On a new
                    // empty file read returns -1, and write keeps its low 8 bits. Any exception
                    // rejects the directory.
                    File testFile = new File(previousDirectory, "test.dat");
                    try {
                        RandomAccessFile randomAccessFile = new RandomAccessFile(testFile, "rw");
                        int byteValue = randomAccessFile.read();
                        randomAccessFile.seek(0L);
                        randomAccessFile.write(byteValue);
                        randomAccessFile.seek(0L);
                        randomAccessFile.close();
                        testFile.delete();
                    } catch (Exception ex) {
                        previousDirectory = null;
                    }
                }
            }
            // Only slot 0 scans the known roots under each cache folder name; later slots go
            // straight to their default path.
            if (previousDirectory == null && index == 0) {
                for (int i = 0; i < LayerArtifact.cacheFolderNames.length; i++) {
                    for (int j = 0; j < StoragePaths.roots.length; j++) {
                        preferenceFile = new File(StoragePaths.roots[j] + File.separatorChar + LayerArtifact.cacheFolderNames[i] + File.separatorChar + "oldschool" + File.separatorChar);
                        if (preferenceFile.exists()) {
                            File testFile = new File(preferenceFile, "test.dat");
                            boolean writable = false;
                            try {
                                RandomAccessFile randomAccessFile = new RandomAccessFile(testFile, "rw");
                                int byteValue = randomAccessFile.read();
                                randomAccessFile.seek(0L);
                                randomAccessFile.write(byteValue);
                                randomAccessFile.seek(0L);
                                randomAccessFile.close();
                                testFile.delete();
                                writable = true;
                            } catch (Exception ex) {
                                writable = false;
                            }
                            if (writable) {
                                previousDirectory = preferenceFile.toString();
                                selectionFailed = true;
                                // Setting both counters to their limits ends both loops after the
                                // first writable match.
                                i = LayerArtifact.cacheFolderNames.length;
                                j = StoragePaths.roots.length;
                            }
                        }
                    }
                }
            }
            if (previousDirectory == null) {
                // Default for slot 0 is filesPath/acmecache/oldschool/<name>/; other slots insert
                // their suffix after "acmecache".
                previousDirectory = ChildViewHost.filesPath + File.separatorChar + "acmecache" + suffix + File.separatorChar + "oldschool" + File.separatorChar + name + File.separatorChar;
                selectionFailed = true;
            }
            if (candidateDirectory != null) {
                // Move the files of the recorded older location into the chosen directory
                File source = new File(candidateDirectory);
                File destination = new File(previousDirectory.toString());
                try {
                    // If listFiles returns null, the NullPointerException is caught and logged. A
                    // failed rename stops the move, leaving the remaining files in the old
                    // location.
                    File[] contents = source.listFiles();
                    for (int i = 0; i < contents.length; i++) {
                        File fileEntry = contents[i];
                        File renamedFile = new File(destination, fileEntry.getName());
                        if (!fileEntry.renameTo(renamedFile)) {
                            throw new IOException();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The record is rewritten even after a partial move, and the new record has no
                // older location, so the move is not retried.
                selectionFailed = true;
            }
            if (selectionFailed) {
                // Record the chosen directory: version 3, no older location, then the path
                File directoryFile = new File(previousDirectory.toString());
                try {
                    CappedFile cachedFile = new CappedFile(DecodeTables.locationFile, 10000);
                    Reader packetBuffer = new Reader(500);
                    packetBuffer.writeByte(3);
                    packetBuffer.writeByte(0);
                    packetBuffer.writeString(directoryFile.getPath());
                    cachedFile.write(packetBuffer.data, 0, packetBuffer.position);
                    cachedFile.close(false);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
            DecodeTables.cacheDirectory = new File(previousDirectory.toString());
            if (!DecodeTables.cacheDirectory.exists()) {
                DecodeTables.cacheDirectory.mkdirs();
            }
            // A null listing means the path is not a readable directory; the loop stops and keeps
            // it, and the existence check below decides whether setup fails.
            File[] filesToTest = DecodeTables.cacheDirectory.listFiles();
            if (filesToTest == null) {
                break;
            }
            boolean writable = true;
            // Every existing file must pass the read/write-back probe; unlike the earlier probe,
            // these files are not deleted. An empty directory passes.
            for (int i = 0; i < filesToTest.length; i++) {
                File fileToTest = filesToTest[i];
                boolean testWrite = false;
                try {
                    RandomAccessFile randomAccessFile2 = new RandomAccessFile(fileToTest, "rw");
                    int byteValue = randomAccessFile2.read();
                    randomAccessFile2.seek(0L);
                    randomAccessFile2.write(byteValue);
                    randomAccessFile2.seek(0L);
                    randomAccessFile2.close();

                    testWrite = true;

                } catch (Exception ex) {
                    testWrite = false;
                }
                if (!testWrite) {
                    writable = false;
                    break;
                }
            }
            // If all four slots fail the probe, the loop ends with the last slot's directory in
            // place.
            if (writable) {
                break;
            }
        }
        FeatureFlags.baseDirectory = DecodeTables.cacheDirectory;
        if (FeatureFlags.baseDirectory.exists()) {
            FeatureFlags.initialized = true;
        } else {
            throw new RuntimeException("");
        }
        try {
            File randomFile = new File(ChildViewHost.filesPath, "random.dat");
            // random.dat is looked up first under filesPath, otherwise under each root's cache
            // folders, and the first match wins.
            if (!randomFile.exists()) {
                label123:
                for (int i = 0; i < LayerArtifact.cacheFolderNames.length; i++) {
                    for (int j = 0; j < StoragePaths.roots.length; j++) {
                        File ancestorDirectory = new File(StoragePaths.roots[j] + File.separatorChar + LayerArtifact.cacheFolderNames[i] + File.separatorChar + "random.dat");
                        if (ancestorDirectory.exists()) {
                            // The file is capped at 25 bytes and wrapped with a 24-byte buffer.
                            DecodeTables.randomDataFile = new RandomAccessBuffer(new CappedFile(ancestorDirectory, 25), 24);
                            break label123;
                        }
                    }
                }
            } else {
                DecodeTables.randomDataFile = new RandomAccessBuffer(new CappedFile(randomFile, 25), 24);
            }
            if (DecodeTables.randomDataFile == null) {
                // When no copy exists, the probe's "rw" open creates the file before it is
                // wrapped.
                RandomAccessFile randomAccessFile = new RandomAccessFile(randomFile, "rw");
                int byteValue = randomAccessFile.read();
                randomAccessFile.seek(0L);
                randomAccessFile.write(byteValue);
                randomAccessFile.seek(0L);
                randomAccessFile.close();
                DecodeTables.randomDataFile = new RandomAccessBuffer(new CappedFile(randomFile, 25), 24);
            }
        } catch (IOException ioException) {
        }
        File mainDat2 = TlsTransport.openCacheFile("main_file_cache.dat2");
        // The data file is capped at 1048576000 bytes (1000 MiB) with a 5200-byte buffer; each
        // index file is capped at 1048576 bytes (1 MiB).
        DecodeTables.mainDataFile = new RandomAccessBuffer(new CappedFile(mainDat2, 1048576000), 5200);
        File mainIdx255 = TlsTransport.openCacheFile("main_file_cache.idx255");
        DecodeTables.masterIndexFile = new RandomAccessBuffer(new CappedFile(mainIdx255, 1048576), 6000);

        DecodeTables.indexFiles = new RandomAccessBuffer[ItemComparator.entityCount];
        for (int i = 0; i < ItemComparator.entityCount; i++) {
            File indexFile = TlsTransport.openCacheFile("main_file_cache.idx" + i);
            DecodeTables.indexFiles[i] = new RandomAccessBuffer(new CappedFile(indexFile, 1048576), 6000);
        }
    }

    /**
     * Builds a new CacheService on every call, with a fresh FeatureFactory and ByteBufferQueue
     * each created with argument 1; the other dependencies come from the providers.
     */
    @Override
    public Object get() {
        Context context = (Context) ((MainThreadHolder) this.contextHolder).value;
        FileStore fileStore = (FileStore) ((InstanceProvider) this.fileStoreProvider).get();
        MusicPlayer musicPlayer = (MusicPlayer) ((InstanceProvider) this.clientProvider).get();
        ServiceCache cache = (ServiceCache) ((CacheProvider) this.cacheProvider).get();
        Executor executor = (Executor) ((InstanceProvider) this.executorProvider).get();
        SoundPoolRunnableFactory soundPoolRunnableFactory = (SoundPoolRunnableFactory) ((InstanceProvider) this.threadProvider).get();
        FeatureFactory androidPaintFactory = new FeatureFactory(1);
        ByteBufferQueue byteBufferStoreFactory = new ByteBufferQueue(1);
        MusicPlayerFactory musicPlayerFactory = (MusicPlayerFactory) ((InstanceProvider) this.configProvider).get();

        return new CacheService(context, fileStore, musicPlayer, cache, executor, soundPoolRunnableFactory, androidPaintFactory, byteBufferStoreFactory, musicPlayerFactory);
    }
}
