/*
 * Decodes a record from a Reader in a fixed order: a format byte, an optional version byte, the
 * uid and stamp longs, a label, a skipped boolean, the mode and flags bytes, then a counted list
 * of ConfigEntry values. Which fields each entry carries depends on the format bits and the
 * version. Static helpers scale a packed colour's low bits, test bit 22, size a string and relay
 * out a loaded interface slot.
 */
package app.engine;

import java.util.ArrayList;
import java.util.BitSet;

public final class ItemDefinition extends LinkedNode {
    public static String tag;

    static {
        new BitSet(65536);
    }

    /** The channel's id, read before its stamp. */
    public long uid;

    public long stamp;

    public String label;

    public byte mode;

    public byte flags;

    public ArrayList entries;

    public int[] sortedOrder;

    public boolean hasExtra = true;

    public boolean hasTags;

    public ItemDefinition(final Reader stream) {
        label = null;

        int formatFlags = stream.readUnsignedByte();
        // With format bit 1 set, each entry is preceded by a long that is read and discarded.
        if ((formatFlags & 1) != 0) {
            hasTags = true;
        }

        if ((formatFlags & 2) != 0) {
            hasExtra = true;
        }

        // The version stays 2 unless format bit 4 supplies it. Version 3 or higher adds a skipped
        // boolean after each entry.
        int version = 2;
        if ((formatFlags & 4) != 0) {
            version = stream.readUnsignedByte();
        }

        uid = stream.readLong();
        stamp = stream.readLong();
        label = stream.readCString();

        stream.readBoolean();
        mode = stream.readByte();
        flags = stream.readByte();

        int count = stream.readUnsignedShort();
        // A count of 0 leaves entries null, so callers that index into entries need a nonzero
        // count.
        if (count > 0) {
            entries = new ArrayList(count);

            for (int i = 0; i < count; ++i) {
                ConfigEntry entry = new ConfigEntry();

                if (hasTags) {
                    stream.readLong();
                }

                if (hasExtra) {
                    entry.label = new DisplayName(stream.readCString());
                }

                entry.kind = stream.readByte();
                entry.value = stream.readUnsignedShort();

                if (version >= 3) {
                    stream.readBoolean();
                }

                entries.add(i, entry);
            }

        }
    }

    /** Lays the loaded interface group out again at the frame's size, without queuing resize scripts. */
    static public final void refreshSlot(final int slot) {
        if (SoundSystem.sceneManager.ensureLoaded(slot)) {
            DownloadResult.update(SoundSystem.sceneManager.elements[slot], -1, Language.count, Language.height, false);
        }
    }

    static public final int adjustColour(int colour, final int slot) {
        if (colour == -1) {
            return 12345678;
        }

        // The low 7 bits are scaled by slot/128 and clamped to 2..126, and the mask 65408 keeps
        // bits 7 to 15. Example: colour 200 with slot 64 gives 72*64/128 = 36, plus 128, which
        // returns 164.
        int light = (colour & 127) * slot / 128;

        if (light < 2) {
            light = 2;
        } else if (light > 126) {
            light = 126;
        }

        colour = (colour & 65408) + light;
        return colour;
    }

    public static boolean isBit22Set(final int i) {
        return (i >> 22 & 1) != 0;
    }

    public static int stringSize(final String string) {
        // One unit is counted beyond the characters, so "abc" gives 4.
        return string.length() + 1;
    }
}
