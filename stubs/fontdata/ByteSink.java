// Stand-in for the outside font-table library's growable byte array that a table's data is written
// into. Only the members app.layout.TextRun and the other font stand-ins use.
package fontdata;

import java.util.Arrays;

public class ByteSink {
    public byte[] bytes;
    // One past the highest byte written.
    public int length;

    public ByteSink(int capacity) {
        this.bytes = new byte[capacity];
    }

    /**
     * Writes the first count bytes of src at index, growing the array when needed; returns the
     * number of bytes written.
     */
    public int write(byte[] src, int index, int count) {
        if (index < 0 || count < 0 || count > src.length) {
            throw new IndexOutOfBoundsException("Attempt to write outside the bounds of the data.");
        }
        if (index + count > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(index + count, bytes.length * 2));
        }
        System.arraycopy(src, 0, bytes, index, count);
        length = Math.max(length, index + count);
        return count;
    }

    /**
     * The byte at index as 0 to 255, or -1 past the bytes written.
     */
    public int get(int index) {
        if (index < 0 || index >= length) {
            return -1;
        }
        return bytes[index] & 0xFF;
    }
}
