/*
 * Unpacks a byte array whose header names one of three storage modes: stored as is, bzip2 through
 * the shared Bzip2Decoder state, or gzip through one pooled Inflater. Each shared decoder is used
 * only inside a synchronized block on its holder and is cleared or reset before the block ends, so
 * the next caller starts fresh.
 */
package app.engine;

import java.util.zip.Inflater;

public abstract class CompressionUtil {

    public static FileLoader bufferCache;

    static {
        // Touches StaticHolder.instance so its class initializes first; a null instance would make
        // this class's initialization fail.
        v2.StaticHolder.instance.getClass();
    }

    /**
     * Decompresses a packed byte array.
     * <p>
     * The data starts with a compression type (0 = none, 1 = bzip2,
     * otherwise gzip) and the stored length; compressed data also carries
     * the uncompressed length before the payload.
     */
    public static final byte[] decompress(byte[] src) {
        Reader buf = new Reader(src);
        int compression = buf.readUnsignedByte();
        int compressedLength = buf.readInt();

        // A negative length from a corrupt header throws before any array is allocated.
        if (compressedLength < 0) {
            throw new RuntimeException();
        }

        if (compression != 0) {
            int uncompressedLength = buf.readInt();
            if (uncompressedLength < 0) {
                throw new RuntimeException();
            }
            byte[] output = new byte[uncompressedLength];
            if (compression == 1) {
                // Bzip2 decompression
                ImageState state = Bzip2Decoder.STATE;
                synchronized (state) {
                    state.data = src;
                    // The payload starts at byte 9: one type byte, then the four-byte stored
                    // length, then the four-byte uncompressed length.
                    state.offset = 9;
                    state.buffer = output;
                    state.length = 0;
                    state.bitPosition = uncompressedLength;
                    state.originY = 0;
                    state.width = 0;
                    Bzip2Decoder.decodeBlock(state);
                    // Drops the input and output references so the shared state does not keep them
                    // after the call.
                    state.data = null;
                    state.buffer = null;
                }
            } else {
                // Gzip decompression
                SharedState pool = ArchiveStore.pool;
                // Requires the two gzip magic bytes at the payload start, otherwise throws.
                if (buf.data[buf.position] != 31 || buf.data[buf.position + 1] != -117) {
                    throw new RuntimeException("");
                }
                synchronized (pool) {
                if ((Inflater) pool.data == null) {
                    // Inflater(true) expects raw deflate data with no gzip wrapper, which is why
                    // the header is skipped by hand below.
                    pool.data = new Inflater(true);
                }
                try {
                    Inflater inflater = (Inflater) pool.data;
                    // Skips the 10-byte gzip header and leaves out the last 8 bytes of the whole
                    // array (the gzip trailer); with position 9 the input starts at offset 19 and
                    // runs for the array length minus 27 bytes.
                    inflater.setInput(buf.data, buf.position + 10, buf.data.length - (buf.position + 18));
                    ((Inflater) pool.data).inflate(output);
                } catch (Exception e) {
                    ((Inflater) pool.data).reset();
                    // The inflater is reset on failure as well, so one bad archive does not leave
                    // the pooled instance unusable.
                    throw new RuntimeException("");
                }
                ((Inflater) pool.data).reset();
                }
            }
            return output;
        } else {
            // Stored data: exactly compressedLength bytes follow the five-byte header.
            byte[] output = new byte[compressedLength];
            buf.readBytes(compressedLength, output);
            return output;
        }
    }
}
