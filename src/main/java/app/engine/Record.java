package app.engine;

public final class Record {
    public final String name;
    public final String value;
    public final int id;
    public final long timestamp;
    public final RecordNode node;

    public static byte[][] buffers;

    /**
     * The fields are read in stream order: two C strings, an unsigned short, a long, then index
     * and count as ints. The order must match the writer.
     */
    public Record(Reader rd, byte writeable, int parent) {
        name = rd.readCString();
        value = rd.readCString();
        id = rd.readUnsignedShort();
        timestamp = rd.readLong();

        int index = rd.readInt();
        int count = rd.readInt();

        node = new RecordNode(0);
        // The low three bits are set to 2; bit 3 is set only when writeable is 1.
        node.flags &= ~(7);
        node.flags |= 2;
        node.flags &= ~(8);
        if (writeable == 1) {
            node.flags |= 8;
        }
        node.index = index;
        node.count = count;
        node.position = 0;
        node.progress = 0;
        node.parent = parent;
    }
}
