package solver;

/**
 * Small shared helpers that several files reach through one holder: a string builder started
 * from a text, and the int codes that stand for enum constants (constant n of a type has code n,
 * counted from 1; 0 stands for none).
 */
public final class Hasher {
    private Hasher() {
    }

    /**
     * A builder that already holds text.
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * The codes of a type with count constants, in declaration order: 1, 2, ..., count.
     */
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    /**
     * The stored value of an index-format code: 1 is the short format (0), 2 the long one (1).
     */
    public static int hash(int code) {
        return code - 1;
    }

    /**
     * The position of a view-state code among its constants, as a switch over it counts them:
     * REMOVED (1) is 0, VISIBLE (2) is 1, GONE (3) is 2 and INVISIBLE (4) is 3.
     */
    public static int stateOf(int code) {
        return code - 1;
    }
}
