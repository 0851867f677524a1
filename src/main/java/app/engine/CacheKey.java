/*
 * Holds a key made of an int index and an optional payload object, so it can be used in hashed
 * collections. Two keys are equal when their indices match and their payloads are both null or
 * equal.
 */
package app.engine;

public final class CacheKey {
    public CacheKey(int index) {
        this.index = index;
    }

    public CacheKey(int index, Object value) {
        this.index = index;
        this.payload = value;
    }

    @Override // Object
    public final boolean equals(Object other) {
        if (!(other instanceof CacheKey)) {
            return false;
        } else {
            CacheKey key = (CacheKey) other;
            Object theirs = key.payload;
            // A null payload only matches another null payload, and this check comes before
            // theirs.equals is called.
            if (theirs == null && payload != null) {
                return false;
            }
            if (payload == null && theirs != null) {
                return false;
            }
            return index == key.index && (theirs == null || theirs.equals(payload));
        }
    }

    @Override // Object
    public final int hashCode() {
        // For example, index 3 with a null payload hashes to 93.
        return 31 * index + (payload == null ? 0 : payload.hashCode());
    }

    public final int index;

    public Object payload;

}
