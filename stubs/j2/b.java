// Stand-in for the outside font-table library's byte array: a backing array of which the first
// b bytes are in use. Only the members TableIterator and the other font stand-ins use.
package j2;

public class b {
    public final byte[] a;
    // Number of bytes in use.
    public int b;

    public b(byte[] data) {
        this.a = data;
        this.b = data.length;
    }

    /**
     * The byte at index as 0 to 255, or -1 past the bytes in use.
     */
    public int get(int index) {
        if (index < 0 || index >= b) {
            return -1;
        }
        return a[index] & 0xFF;
    }

    /**
     * Copies up to length bytes from index into dst from its start; returns how many were copied,
     * or -1 when index is past the bytes in use.
     */
    public int b(byte[] dst, int index, int length) {
        if (index < 0 || index >= b) {
            return -1;
        }
        int count = Math.min(Math.min(length, b - index), dst.length);
        if (count < 0) {
            return -1;
        }
        System.arraycopy(a, index, dst, 0, count);
        return count;
    }
}
