/*
 * Maps int keys to their position in the key array passed to the constructor. The table is built
 * once and then only read: find returns that position, or -1 when the key is absent.
 */
package app.engine;

// Open addressing: the table holds key/index pairs, an index of -1 marks an empty slot.
public final class IntHashTable {
    public final int[] table;

    public IntHashTable() {
        table = new int[4096];
        java.util.Arrays.fill(table, -1);
    }

    public IntHashTable(int[] keys, int n) {

        if (n != 1) {
            int cap;
            // cap becomes the smallest power of two above 1.5 times the key count, so probing
            // always finds a free slot. For example, 10 keys give a limit of 15, so cap is 16 and
            // the array holds 32 ints.
            for (cap = 1; cap <= (keys.length >> 1) + keys.length; cap <<= 1) ;

            int len = cap + cap;
            table = new int[len];
            for (int i = 0; i < len; ++i) {
                table[i] = -1;
            }

            int idx = 0;
            while (idx < keys.length) {
                int slot = keys[idx];
                int mask = cap - 1;
                int ka;

                // Linear probing wraps through the mask. A duplicate key takes a later slot, so
                // find returns the index of its first occurrence.
                while (true) {
                    slot = slot & mask;
                    ka = slot + slot;

                    if (table[ka + 1] == -1) {
                        break;
                    }

                    ++slot;
                }

                table[ka] = keys[idx];

                table[ka + 1] = idx;

                ++idx;
            }

        } else {
            // With n equal to 1 the array becomes the table as it stands, so find reads it as key
            // and index pairs.
            table = keys;
        }
    }

    public int find(final int key) {
        int[] tab = table;

        // The pair count is half the array length, and the mask works only when that count is a
        // power of two.
        int mask = (tab.length >> 1) - 1;

        int slot = key & mask;

        while (true) {
            int base = slot + slot;
            int idx = tab[base + 1];

            if (idx == -1) {
                return -1;
            }

            if (tab[base] == key) {
                return idx;
            }

            ++slot;
            slot &= mask;
        }
    }
}
