package app.engine;

import app.engine.Cache.LruCache;

public final class SoundSystem extends BaseWidget {

    public static final LruCache smallCache;

    public static final LruCache largeCache;

    /* ======================== Static Fields ======================== */

    public static FileLoader fileLoader;

    public static LevelLoader sceneManager;

    /* ======================== Instance Fields ======================== */

    public int viewX;

    public int viewY;

    public int viewWidth;

    public int viewHeight;

    public int rotation;

    public int zoom;

    public int offsetX;

    public int offsetY;

    public int lastSetting;

    /* ======================== Static Methods ======================== */

    public static void stopAllSounds() {
        // Flushes and closes the primary buffer, then the first entityCount archive buffers, then
        // the secondary and auxiliary buffers. The first exception silently stops the sequence and
        // leaves the remaining buffers as they were.
        try {
            RandomAccessBuffer buffer = DecodeTables.mainDataFile;
            buffer.flush();
            buffer.file.close(false);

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

    static {
        smallCache = new LruCache(64, 2);
        largeCache = new LruCache(64, 2);
    }
}
