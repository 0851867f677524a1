/*
 * Keeps the variable coefficients of one owner row as a singly linked list threaded through
 * parallel arrays. variableIds, values and nextIndices share a slot index, head starts the chain
 * and a next index of -1 ends it. add and put link each new slot after the last visited smaller
 * id, so a list built through them stays in ascending id order. Every insert and removal also
 * updates the variable's usageCount and its membership in the owner row. Ids are turned back into
 * variables through solverCache.indexedVariables.
 */
package solver;

import cache.Cache;
import java.util.Arrays;
import client.cache.Interp;

public final class ArrayLinkedVariables {
    public final SolverRow owner;
    public final Cache solverCache;
    public int[] variableIds;
    public int[] nextIndices;
    public float[] values;
    public int head;
    /**
     * tail is the last slot handed out in order; once it reaches the array end, full is set and
     * tail then points at a slot freed by a removal.
     */
    public int tail;
    public int capacity;
    public boolean full;
    public int size;

    public ArrayLinkedVariables(SolverRow parent, Cache cache) {
        size = 0;
        capacity = 8;
        variableIds = new int[capacity];
        nextIndices = new int[capacity];
        values = new float[capacity];
        head = -1;
        tail = -1;
        full = false;
        owner = parent;
        solverCache = cache;
    }

    public final void add(SolverVariable sv, float value, boolean isMutable) {
        // Coefficients within 0.001 of zero are treated as zero and never stored.
        if (value > -0.001f && value < 0.001f) {
            return;
        }
        // An empty list restarts in slot 0.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = sv.id;
            nextIndices[head] = -1;
            sv.usageCount++;
            sv.addToRow(owner);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        // Walks at most size nodes, and a matching id has the new value added to it. A sum within
        // 0.001 of zero unlinks the entry; for example, 0.5 plus -0.4995 gives 0.0005, which
        // becomes 0 and is dropped.
        int current = head;
        int prev = -1;
        int i = 0;
        while (current != -1 && i < size) {
            if (variableIds[current] == sv.id) {
                float val = values[current] + value;
                if (val > -0.001f && val < 0.001f) {
                    val = 0.0f;
                }
                values[current] = val;
                if (val == 0.0f) {
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[prev] = nextIndices[current];
                    }
                    if (isMutable) {
                        sv.removeFromRow(owner);
                    }
                    if (full) {
                        tail = current;
                    }
                    sv.usageCount--;
                    size--;
                }
                return;
            }
            // prev ends as the last visited node with a smaller id; with ids 2, 5 and 9, inserting
            // 7 links it after 5.
            if (variableIds[current] < sv.id) {
                prev = current;
            }
            current = nextIndices[current];
            i++;
        }
        // Picks a free slot in this order: the slot after tail; when full, tail itself if its id
        // was cleared to -1; a scan for the first -1 slot while size leaves room; and finally
        // doubled arrays. Example: with all 8 slots used, the entry goes to index 8 of 16.
        int idx = tail + 1;
        if (full) {
            idx = variableIds[tail] != -1 ? variableIds.length : tail;
        }
        if (idx >= variableIds.length && size < variableIds.length) {
            for (int j = 0; j < variableIds.length; j++) {
                if (variableIds[j] == -1) {
                    idx = j;
                    break;
                }
            }
        }
        if (idx >= variableIds.length) {
            idx = variableIds.length;
            capacity *= 2;
            full = false;
            tail = idx - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[idx] = sv.id;
        values[idx] = value;
        // No smaller id was seen, so the new entry becomes the head.
        if (prev != -1) {
            nextIndices[idx] = nextIndices[prev];
            nextIndices[prev] = idx;
        } else {
            nextIndices[idx] = head;
            head = idx;
        }
        sv.usageCount++;
        sv.addToRow(owner);
        size++;
        if (!full) {
            tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Detaches each listed variable from the owner row and resets the chain; the arrays keep their
     * contents, which later inserts overwrite.
     */
    public final void clear() {
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            SolverVariable sv = ((SolverVariable[]) solverCache.indexedVariables)[variableIds[current]];
            if (sv != null) {
                sv.removeFromRow(owner);
            }
            current = nextIndices[current];
            i++;
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    /**
     * An absent variable yields 0, the same as a zero coefficient.
     */
    public final float getValue(SolverVariable variable) {
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            if (variableIds[current] == variable.id) {
                return values[current];
            }
            current = nextIndices[current];
            i++;
        }
        return 0.0f;
    }

    public final int getSize() {
        return size;
    }

    /**
     * Looks up entries by position in list order and gives null when the index is out of range.
     * Each call walks from head, so looping over every index costs quadratic time.
     */
    public final SolverVariable getVariable(int index) {
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            if (i == index) {
                return ((SolverVariable[]) solverCache.indexedVariables)[variableIds[current]];
            }
            current = nextIndices[current];
            i++;
        }
        return null;
    }

    public final float getValueAt(int index) {
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            if (i == index) {
                return values[current];
            }
            current = nextIndices[current];
            i++;
        }
        return 0.0f;
    }

    /**
     * Unlike add, this replaces an existing coefficient instead of summing, and an exact zero
     * removes the entry.
     */
    public final void put(SolverVariable key, float value) {
        if (value == 0.0f) {
            remove(key, true);
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = key.id;
            nextIndices[head] = -1;
            key.usageCount++;
            key.addToRow(owner);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int current = head;
        int prev = -1;
        int i = 0;
        while (current != -1 && i < size) {
            if (variableIds[current] == key.id) {
                values[current] = value;
                return;
            }
            if (variableIds[current] < key.id) {
                prev = current;
            }
            current = nextIndices[current];
            i++;
        }
        int freeIndex = tail + 1;
        if (full) {
            freeIndex = variableIds[tail] != -1 ? variableIds.length : tail;
        }
        if (freeIndex >= variableIds.length && size < variableIds.length) {
            for (int j = 0; j < variableIds.length; j++) {
                if (variableIds[j] == -1) {
                    freeIndex = j;
                    break;
                }
            }
        }
        if (freeIndex >= variableIds.length) {
            freeIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = freeIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[freeIndex] = key.id;
        values[freeIndex] = value;
        if (prev != -1) {
            nextIndices[freeIndex] = nextIndices[prev];
            nextIndices[prev] = freeIndex;
        } else {
            nextIndices[freeIndex] = head;
            head = freeIndex;
        }
        key.usageCount++;
        key.addToRow(owner);
        size++;
        if (!full) {
            tail++;
        }
        if (size >= variableIds.length) {
            full = true;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Returns the removed coefficient, or 0 when the variable is absent; isMutable decides whether
     * the variable is also detached from the owner row.
     */
    public final float remove(SolverVariable variable, boolean isMutable) {
        if (head == -1) {
            return 0.0f;
        }
        int current = head;
        int prev = -1;
        int i = 0;
        while (current != -1 && i < size) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[prev] = nextIndices[current];
                }
                if (isMutable) {
                    variable.removeFromRow(owner);
                }
                variable.usageCount--;
                size--;
                // Marks the slot free for reuse; when full, tail points here so the next insert
                // takes this slot first.
                variableIds[current] = -1;
                if (full) {
                    tail = current;
                }
                return values[current];
            }
            prev = current;
            current = nextIndices[current];
            i++;
        }
        return 0.0f;
    }

    @Override
    public final String toString() {
        // Each entry appends " -> coefficient : variable" in list order.
        String result = "";
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            result = Hasher.newBuilder(Hasher.newBuilder(Interp.concat(result, " -> ")).append(values[current]).append(" : ").toString())
                    .append(((SolverVariable[]) solverCache.indexedVariables)[variableIds[current]]).toString();
            current = nextIndices[current];
            i++;
        }
        return result;
    }
}
