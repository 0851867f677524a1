// Stand-in for the outside font-table library's writable font data: one table's bytes (in codec),
// read as big-endian values, with the byte ranges its checksum covers. Only the members
// app.layout.TextRun and the other font stand-ins use.
package fontdata;

public class TableCodec {
    public final ByteSink codec;
    // The size the data was made for.
    public final int capacity;
    // Start offsets of the ranges the checksum covers, alternately included and left out.
    public int[] checksumRanges;

    public TableCodec(ByteSink codec, int capacity) {
        this.codec = codec;
        this.capacity = capacity;
    }

    public static TableCodec create(int size) {
        return new TableCodec(new ByteSink(size), size);
    }

    /**
     * Sets the checksum ranges: with (0, 8, 12) bytes 0 to 7 are covered, 8 to 11 are not, and
     * from 12 on they are again.
     */
    public void writeRange(int... offsets) {
        this.checksumRanges = offsets.clone();
    }

    /**
     * The unsigned 16-bit value at offset.
     */
    public int readValue(int offset) {
        int high = codec.get(offset);
        int low = codec.get(offset + 1);
        if (high < 0 || low < 0) {
            throw new IndexOutOfBoundsException("Index attempted to be read from is out of bounds: " + Integer.toHexString(offset));
        }
        return high << 8 | low;
    }

    /**
     * The signed 16-bit value at offset.
     */
    public int lookup(int offset) {
        return (short) readValue(offset);
    }

    /**
     * Writes value as an unsigned 32-bit number at offset.
     */
    public void writeInt(int offset, long value) {
        byte[] b = {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
        codec.write(b, offset, 4);
    }

    /**
     * The size the data was made for.
     */
    public int size() {
        return capacity;
    }

    /**
     * One past the last byte written.
     */
    public int end() {
        return codec.length;
    }
}
