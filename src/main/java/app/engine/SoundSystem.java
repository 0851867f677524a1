/*
 * Pairs a decoded record of nine int fields with static cache handling: two LruCaches built with
 * the same arguments, the file loader, the scene manager, and a routine that flushes and closes
 * the cache data files. resetAll empties both caches together.
 */
package app.engine;

import app.engine.Cache.LruCache;

public final class SoundSystem extends BaseWidget {

    public static final LruCache smallCache;

    public static final LruCache largeCache;

    /* ======================== Static Fields ======================== */

    public static FileLoader fileLoader;

    /**
     * Used by ItemComparator to look up elements by id and to reach elements by key >> 16.
     */
    public static LevelLoader sceneManager;

    /* ======================== Instance Fields ======================== */
    // A health-bar definition (config group 33), decoded by ValueType.loadTileFlags.

    public int key;

    public int startValue;

    public int endValue;

    public int delay;

    public int duration;

    public int secondarySprite;

    public int primarySprite;

    public int width;

    public int padding;

    /* ======================== Static Methods ======================== */

    public static void stopAllSounds() {
        // One catch covers the whole sequence, so the first exception ends it and later files are
        // not flushed or closed.
        try {
            RandomAccessBuffer buffer = DecodeTables.mainDataFile;
            buffer.flush();
            buffer.file.close(false);

            // Each file is flushed before it is closed; ItemComparator.entityCount sets how many
            // index files are handled.
            for (int index = 0; index < ItemComparator.entityCount; index++) {
                RandomAccessBuffer entry = DecodeTables.indexFiles[index];
                entry.flush();
                entry.file.close(false);
            }

            buffer = DecodeTables.masterIndexFile;
            buffer.flush();
            buffer.file.close(false);
            buffer = DecodeTables.randomDataFile;
            buffer.flush();
            buffer.file.close(false);
        } catch (Exception ignored) {
        }
    }

    /** Empties the health-bar definition cache and the cache of their sprites (the client reset). */
    public static void resetAll() {
        smallCache.clear();
        largeCache.clear();
    }

    static {
        // Built in the static initializer, so both caches exist before any use of the class.
        smallCache = new LruCache(64, 2);
        largeCache = new LruCache(64, 2);
    }
}
