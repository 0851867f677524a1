/*
 * Tears down the client's runtime state and rebuilds the parts needed to start again. It saves and
 * drops the persistent store, stops the sampler, closes the linked file handle, stops and joins
 * the loader thread, then clears caches, sprites and collision maps. Next it replaces the type
 * registry and the request queue and sets up the cache directories and a new block cache. It ends
 * with a fresh thread controller, loaded set to true and game state 0. The static block only fills
 * bufferSizes.
 */
package app.engine;

import client.cache.CacheServiceFactory;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import runtime.ops.Defs;

public abstract class ClientReset {

    public static final Object LOCK = new Object();
    public static int frameCounter = 0;
    public static int cycleCounter = 0;
    public static int tickCounter = 0;
    public static int lastTick = 0;
    /**
     * Four pools of buffer slots, with room for 1000, 250, 100 and 50 arrays.
     */
    public static final byte[][] largeBuffers = new byte[1000][];
    public static final byte[][] mediumBuffers = new byte[250][];
    public static final byte[][] smallBuffers = new byte[100][];
    public static final byte[][] tinyBuffers = new byte[50][];
    /**
     * Filled in ascending order: 100, 5000, 10000, 30000.
     */
    public static final ArrayList bufferSizes = new ArrayList();

    static {
        bufferSizes.clear();
        bufferSizes.add(Integer.valueOf(100));
        bufferSizes.add(Integer.valueOf(5000));
        bufferSizes.add(Integer.valueOf(10000));
        bufferSizes.add(Integer.valueOf(30000));
        new HashMap<>();
    }

    public static void resetState() {
        // PersistentStore.current is dereferenced without a check, so it must be non-null on
        // entry. This method sets it to null further down.
        PersistentStore store = PersistentStore.current;
        if (store.dirty) {
            store.save();
        }

        AudioResetter.resetState();
        // Clearing running before dropping the reference lets a sampler that is still looping see
        // that it should stop.
        MouseSampler sampler = TrackEntry.sampler;
        if (sampler != null) {
            sampler.running = false;
        }

        TrackEntry.sampler = null;
        LinkedRef linkedRef = GameState.linkedRef;
        if (linkedRef.handle != null) {
            // Flushed and closed before the reference is dropped, so buffered output is written out first.
            try {
                try {
                    linkedRef.handle.flush();
                } finally {
                    // close runs in finally, so the file is closed even when flush throws. Any
                    // IOException from either call is swallowed and the handle is still set to
                    // null.
                    linkedRef.handle.file.close(false);
                }
            } catch (IOException ex) {
            }
            linkedRef.handle = null;
        }

        // Ask the loader thread to stop and wait for it; failures are ignored.
        Defs.ThreadController loader = GameLoop.threadController;
        if (loader != null) {
            try {
                // The flag is set and waiters are woken while holding the controller's monitor, so
                // a thread waiting on it sees stopRequested when it wakes.
                synchronized (loader) {
                    loader.stopRequested = true;
                    loader.notifyAll();
                }

                try {
                    ((Thread) loader.thread).join();
                } catch (InterruptedException ex) {
                }
            } catch (Exception ex) {
            }
        }

        GameLoop.threadController = null;
        SoundSystem.resetAll();
        SceneNode.defaultLoader = null;
        SharedState.instance = null;
        MinimapRegion.tiles = null;
        DownloadResult.sprites = null;
        CharClassifier.charSprites = null;
        Widgets.Layout.layoutCache = null;
        RenderCache.cached = null;
        MinimapRegion.objects = null;
        ImageCache.images = null;
        CharsetTable.scrollbarArrows = null;
        SpriteCache.sprites = null;
        // The map sprite cache is cleared in place, while the other caches above are dropped by
        // nulling their references.
        MapRenderer.mapSprite.clearCache();

        // The four planes' collision maps are reset, so all four must exist.
        for (int i = 0; i < 4; ++i) {
            GameState.collisionMaps[i].reset();
        }

        PersistentStore.current = null;
        MapRegion2.resetScene(0, 0);
        ResourceRegistry.secondList.clear();
        GameState.resetRequested = false;
        WorldMapSectionType.clearCache();
        if (AudioMixer.timing != null) {
            AudioMixer.timing.shutdown();
        }

        // The old registry's output is released before the registry is replaced at the next step.
        if (WorldMapSectionType.typeRegistry.out != null) {
            WorldMapSectionType.typeRegistry.out.release();
        }

        Buffers.pauseLoop();
        if (Widgets.Layout.requestQueue != null) {
            Widgets.Layout.requestQueue.stop();
        }

        SoundSystem.stopAllSounds();
        DecodeTables.mainDataFile = null;
        DecodeTables.masterIndexFile = null;
        DecodeTables.indexFiles = null;
        FeatureFlags.flags.clear();
        DecodeTables.fileStore = null;
        GameState.pending.clear();
        GameState.pendingCount = 0;
        // A fresh registry replaces the one whose output was released above.
        WorldMapSectionType.typeRegistry = new RangeStreamEncoder();
        // Zone.gameInstance.requestLimit says whether the new queue fetches over https.
        Widgets.Layout.requestQueue = new RequestQueue(Zone.gameInstance.requestLimit);

        try {
            // An IOException is rethrown unchecked and ends the reset here, with
            // GameLoop.threadController still null.
            CacheServiceFactory.setupCacheDirectories((String) SongSwap.swapHandler.label);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        // The new block cache is built after the directory setup, from the data and index files
        // DecodeTables holds at that point, with 255 and 500000 passed as its size arguments.
        DecodeTables.fileStore = new BlockCache(255, DecodeTables.mainDataFile, DecodeTables.masterIndexFile, 500000);

        // The new controller is created and published, but no thread is started for it here.
        Defs.ThreadController tc = new Defs.ThreadController();
        GameLoop.threadController = tc;
        Zone.gameInstance.loaded = true;
        // Game state 0 is set only after the reset succeeds, so it is never reached when the
        // directory setup fails.
        MapZone.setGameState(0);
    }
}
