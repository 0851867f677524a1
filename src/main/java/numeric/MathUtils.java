package numeric;

/**
 * Integer arithmetic shared by the view code.
 */
public final class MathUtils {
    private MathUtils() {
    }

    /** value modulo modulus, never negative for a positive modulus: modulo(-1, 4) is 3. */
    public static int modulo(int value, int modulus) {
        return Math.floorMod(value, modulus);
    }
}
