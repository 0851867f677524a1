/*
 * Stores entries in parallel arrays appended by add, each tagged with a group number, and records
 * spans between two entries through addSpan. next walks one group's entries circularly using the
 * bounds in links. add does not fill links, so links must be set before next is called.
 */
package layout;

import sorting.BaseSorter;

public final class PathTable {
    public int count;
    public int capacity;
    public int size;

    public int[] positions;
    public int[] values;
    public int[] indexKeys;      // group << 16 | entry index
    public int[] weights;
    public int[] links;          // first entry index of each group, followed by the next group's

    public int[] order;
    public BaseSorter sorter;
    public float[] spanStarts;
    public int[] spanValues;
    public float[] spanRatios;
    public int spanCount;
    public boolean[] flags;
    public boolean[] spanFlags;

    public int[] sortedPositions;
    public int[] scratch;

    // Grows the array by 16 when it is full.
    public static int[] grow(int[] arr, int minCapacity) {
        // Growth happens only on exact equality, so callers must raise minCapacity one step at a
        // time, as add does with size; a length-8 array passed 8 becomes length 24 with its 8
        // values copied.
        if (minCapacity == arr.length) {
            int[] larger = new int[minCapacity + 16];
            System.arraycopy(arr, 0, larger, 0, arr.length);
            return larger;
        }
        return arr;
    }

    // Selection sort on keys, swapping values alongside.
    public static void sortParallel(int count, int[] keys, int[] values) {
        for (int i = 0; i < count - 1; i++) {
            int minKey = keys[i];
            int minIdx = i;
            for (int j = i + 1; j < count; j++) {
                if (keys[j] < minKey) {
                    minKey = keys[j];
                    minIdx = j;
                }
            }
            if (minIdx != i) {
                keys[minIdx] = keys[i];
                keys[i] = minKey;
                int tmp = values[minIdx];
                values[minIdx] = values[i];
                values[i] = tmp;
            }
        }
    }

    public final void addSpan(int start, int end, boolean negative) {
        // A negative span takes its weight from the end entry, negated; otherwise the weight comes
        // from the start entry, and a non-positive weight adds nothing. Example: positions 10 and
        // 30 with a start weight of 4 store start 10, ratio 20 / 4 = 5.0 and weight 4. The span
        // arrays must already have room at spanCount.
        int leadingEdge = negative ? -weights[end] : weights[start];
        if (leadingEdge <= 0) {
            return;
        }
        var displacement = positions[start];
        var range = positions[end] - displacement;
        spanStarts[spanCount] = displacement;
        spanValues[spanCount] = values[end];
        spanRatios[spanCount] = (float) range / leadingEdge;
        spanWeights[spanCount] = negative ? -leadingEdge : leadingEdge;
        spanFlags[spanCount] = negative ? flags[end] : flags[start];
        spanCount++;
    }

    public int[] spanWeights;

    public final void add(int index, int value, int link) {
        positions = grow(positions, size);
        this.values = grow(this.values, size);
        this.indexKeys = grow(this.indexKeys, size);
        positions[size] = index;
        this.values[size] = value;
        // The entry index sits in the low 16 bits that next reads back, so it can only be
        // recovered while size stays below 65536.
        this.indexKeys[size] = link << 16 | size;
        size++;
    }

    // Next entry within the same group, wrapping around to the group's first entry.
    public final int next(int codepointIndex) {
        int code = indexKeys[codepointIndex];
        int base = code >> 16;
        int next = (code & 0xFFFF) + 1;
        // Example: with links[2] = 5 and links[3] = 8, group 2 holds entries 5 to 7, so next(6) is
        // 7 and next(7) wraps to 5.
        return next == links[base + 1] ? links[base] : next;
    }
}
