// Stand-in for the outside font-table library's table header: the table's id, where it starts in
// the file, its size and its checksum.
package fonttable;

import runtime.ops.KeyOrder;

public class TableKey {
    public static final KeyOrder ORDER = new KeyOrder();

    public final int id;
    public final int offset;
    public final int size;
    public final long checksum;

    public TableKey(int id, int offset, int size, long checksum) {
        this.id = id;
        this.offset = offset;
        this.size = size;
        this.checksum = checksum;
    }

    /**
     * A header for a table not read from a file: offset and checksum 0.
     */
    public TableKey(int id, int size) {
        this(id, 0, size, 0L);
    }

    @Override
    public String toString() {
        return "[" + id + ", " + Long.toHexString(checksum) + ", 0x" + Integer.toHexString(offset) + ", 0x" + Integer.toHexString(size) + "]";
    }
}
