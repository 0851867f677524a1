// Stand-in for the outside font-table library's font input stream: a forward-only big-endian reader
// that counts its position and can be limited to a length. Only the members app.layout.TextRun
// uses.
package fontdata;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DataStream extends InputStream {
    public final InputStream in;
    // Bytes left before the limit, or -1 without a limit.
    public long remaining;
    public long position;

    public DataStream(InputStream in) {
        this.in = in;
        this.remaining = -1;
    }

    /**
     * Reads at most length bytes of in.
     */
    public DataStream(InputStream in, int length) {
        this.in = in;
        this.remaining = length;
    }

    @Override
    public int read() throws IOException {
        if (remaining == 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            position++;
            if (remaining > 0) {
                remaining--;
            }
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining == 0) {
            return -1;
        }
        if (remaining > 0 && length > remaining) {
            length = (int) remaining;
        }
        int count = in.read(buffer, offset, length);
        if (count > 0) {
            position += count;
            if (remaining > 0) {
                remaining -= count;
            }
        }
        return count;
    }

    @Override
    public long skip(long count) throws IOException {
        long skipped = in.skip(count);
        if (skipped > 0) {
            position += skipped;
            if (remaining > 0) {
                remaining = Math.max(0, remaining - skipped);
            }
        }
        return skipped;
    }

    public int readUnsignedByte() throws IOException {
        int b = read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public int readUnsignedShort() throws IOException {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public int readInt() throws IOException {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }
}
