/*
 * Reads an index and a byte value, then writes the value into a ConfigDefinition's keyBytes. It
 * asks the definition to recompute its best index only when the stored byte actually changes.
 */
package app.engine;

public final class ByteSetting extends ParamSetReader {
    public static SpriteRasteriser[] arrowSprites;

    public static int lastIndex;

    public int index;

    public byte value;

    @Override
    public final void apply(ConfigDefinition out) {
        int index = this.index;
        byte value = this.value;
        // Values 126 and 127 are never applied.
        if (value != 126 && value != 127) {
            // The byte at firstIndex may be overwritten only while maxIndex is set and the byte
            // stored there is at least 125.
            if (out.firstIndex == index) {
                int maxIndex = out.maxIndex;
                if (maxIndex == -1 || out.keyBytes[maxIndex] < 125) {
                    return;
                }
            }
            if (out.keyBytes[index] == value) return;
            out.keyBytes[index] = value;
            out.findBestIndex();
        }
    }

    @Override
    public final void read(final Reader stream) {
        // The wire order is an unsigned short index, then a signed byte.
        index = stream.readUnsignedShort();
        value = stream.readByte();
    }
}
