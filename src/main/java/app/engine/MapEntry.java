/*
 * Reads a 16-bit key, one skipped byte and, unless the next byte is 255, an 8-byte long starting
 * at that byte; render then removes the key from the table's entries and drops its sortedOrder.
 */
package app.engine;

public final class MapEntry extends Widget {
    public int key;

    @Override
    public final void read(Reader buf) {
        this.key = buf.readUnsignedShort();
        buf.readUnsignedByte();
        if(buf.readUnsignedByte() != 255) {
            --buf.position;
            buf.readLong();
        }

    }

    @Override
    public final void render(ItemDefinition table) {
        table.entries.remove(this.key);
        table.sortedOrder = null;
    }
}
