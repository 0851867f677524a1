// Stand-in for the outside font-table library's readable font data: a window of c bytes starting
// at b in the byte array a, read as big-endian values relative to the window's start.
package j2;

public class c_2 {
    public final b a;
    // Start of the window in a.
    public final int b;
    // Length of the window.
    public final int c;

    public c_2(b array, int offset, int length) {
        this.a = array;
        this.b = offset;
        this.c = length;
    }

    /**
     * The unsigned 16-bit value at offset within the window.
     */
    public int l(int offset) {
        if (offset < 0 || offset + 2 > c) {
            throw new IndexOutOfBoundsException("Index attempted to be read from is out of bounds: " + Integer.toHexString(offset));
        }
        int high = a.get(b + offset);
        int low = a.get(b + offset + 1);
        if (high < 0 || low < 0) {
            throw new IndexOutOfBoundsException("Index attempted to be read from is out of bounds: " + Integer.toHexString(offset));
        }
        return high << 8 | low;
    }

    /**
     * The window from offset to the end of this one.
     */
    public c_2 slice(int offset) {
        if (offset < 0 || offset > c) {
            throw new IndexOutOfBoundsException("Attempt to bind data outside of its limits.");
        }
        return new c_2(a, b + offset, c - offset);
    }
}
