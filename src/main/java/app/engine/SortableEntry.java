/*
 * Pairs a payload with a priority, a size and a key: compareTo orders by priority alone, while
 * equals and hashCode use only the key.
 */
package app.engine;

public final class SortableEntry implements Comparable {

    public Object payload;
    public long priority;
    public long size;
    public Object key;

    @Override
    public int compareTo(Object o) {
        SortableEntry e = (SortableEntry) o;
        return this.priority < e.priority ? -1 : this.priority > e.priority ? 1 : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SortableEntry)) {
            // Comparing with a non-entry throws instead of returning false, and a null key throws
            // in equals or hashCode.
            throw new IllegalArgumentException();
        }
        Object k = ((SortableEntry) obj).key;
        return this.key.equals(k);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }
}
