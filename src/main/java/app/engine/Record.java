/*
 * Reads a record from a Reader: two C strings, an unsigned short id and a long timestamp, then two
 * ints. The ints become the price and total quantity of a new RecordNode, whose current quantity
 * and price start at zero and whose item id is parent.
 */
package app.engine;

public final class Record {
    public final String name;
    public final String value;
    public final int id;
    public final long timestamp;
    public final RecordNode offer;

    public static byte[][] buffers;

    public Record(Reader rd, byte writeable, int parent) {
        name = rd.readCString();
        value = rd.readCString();
        id = rd.readUnsignedShort();
        timestamp = rd.readLong();

        // These reads must follow the stream's field order.
        int index = rd.readInt();
        int count = rd.readInt();

        offer = new RecordNode(0);
        // The low three bits are set to 2; bit 3 is set only when writeable is 1.
        offer.state &= ~(7);
        offer.state |= 2;
        offer.state &= ~(8);
        // For example, a state of 0xFF becomes 0xF2 here, then 0xFA if writeable is 1.
        if (writeable == 1) {
            offer.state |= 8;
        }
        offer.price = index;
        offer.totalQuantity = count;
        offer.currentQuantity = 0;
        offer.currentPrice = 0;
        offer.itemId = parent;
    }
}
