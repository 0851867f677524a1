package app.platform;

import android.content.Context;

/**
 * Accumulates a polynomial hash and exposes it through {@link IntProvider}.
 */
public final class HashAccumulator implements IntProvider {

    public final int kind;
    public int hash;

    public HashAccumulator() {
        // Kind 2 makes hashCode() return the accumulated hash, which starts at 0.
        kind = 2;
    }

    /**
     * Returns the accumulated hash when {@code kind} is 2, otherwise the
     * default object hash.
     */
    @Override
    public int hashCode() {
        switch (kind) {
            case 2:
                return this.hash;
            default:
                return super.hashCode();
        }
    }

    /**
     * Mixes a double into the accumulator using polynomial hash.
     *
     * @param value the value to mix in
     */
    public void addDouble(double value) {
        long doubleBits = Double.doubleToLongBits(value);
        // Folds the 64-bit pattern to 32 bits by XOR of its halves, so 0.0 and -0.0 mix in
        // different values.
        hash = mix(hash, (int) (doubleBits ^ (doubleBits >>> 32)));
    }

    /**
     * Applies the polynomial hash mixing step.
     *
     * @param hash      the current hash state
     * @param value     the value to mix in
     * @return the updated hash
     */
    public static int mix(int hash, int value) {
        // Overflow wraps silently; e.g. mix(1, 5) gives 36.
        return hash * 31 + value;
    }

    @Override
    public int getInt(Context context, String key) {
        return this.hash;
    }

    @Override
    public int getIntWithFlag(Context context, String key, boolean useLegacy) {
        // Always 0, whatever the key or flag.
        return 0;
    }

    public HashAccumulator(int hash, int kind) {
        this.kind = kind;
        this.hash = hash;
    }
}
