package util;

/**
 * Integer arithmetic shared by the drawing code.
 */
public final class IntMath {
    private IntMath() {
    }

    /**
     * (base - index) * stride + add: the start of row index counted down from base, plus add. The
     * minimap's wall lines use (103 - y) * 2048 + x * 4, four 512-pixel rows per tile with the
     * tiles' rows flipped.
     */
    public static int offset(int base, int index, int stride, int add) {
        return (base - index) * stride + add;
    }
}
