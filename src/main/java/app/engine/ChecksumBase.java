/*
 * Computes a table-driven checksum over data[start, end), seeded with all ones and inverted at the
 * end, beside a shared LruCache and loader slot.
 */
package app.engine;

import app.engine.Cache.LruCache;

public abstract class ChecksumBase extends BaseWidget {

    public static final LruCache cache = new LruCache(64, 2);
    public static Slot activeLoader;

    public static int crc32(byte[] data, int start, int end) {
        int crc = -1;
        for (int i = start; i < end; i++) {
            // Each byte is folded in through Reader.crcTable.
            crc = Reader.crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
        return crc ^ -1;
    }

}
