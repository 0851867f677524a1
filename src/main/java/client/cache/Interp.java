package client.cache;

/**
 * Small integer and string steps shared by several files.
 */
public final class Interp {
    private Interp() {
    }

    /**
     * Moves current a c-th of the way toward target: (target - from) / c + current. With from equal
     * to current, interpolate(100, 20, 16, 20) gives 25. The division rounds toward zero.
     */
    public static int interpolate(int target, int from, int c, int current) {
        return (target - from) / c + current;
    }

    /**
     * The difference of a and b scaled by factor, added to base: (a - b) * factor + base. With
     * sample values, lerp(next, cur, frac, cur << 8) is cur << 8 plus frac 256ths of the step.
     */
    public static int lerp(int a, int b, int factor, int base) {
        return (a - b) * factor + base;
    }

    /**
     * Where content of width used starts inside span when divided evenly, from origin:
     * (span - used) / parts + origin. layoutSpan(100, 40, 2, 10) gives 40.
     */
    public static int layoutSpan(int span, int used, int parts, int origin) {
        return (span - used) / parts + origin;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * The platform id of a platform code (1 Unknown, 2 Unicode, 3 Macintosh, 4 ISO, 5 Windows,
     * 6 Custom): Unknown is -1 and the others count from 0.
     */
    public static int platformValue(int code) {
        return code - 2;
    }

    /**
     * The name id of a name code (1 Unknown, 2 CopyrightNotice, ... 24 WWSSubfamilyName): Unknown
     * is -1 and the others count from 0.
     */
    public static int nameValue(int code) {
        return code - 2;
    }
}
