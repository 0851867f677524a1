// Stand-in for the outside services library's argument checks. Only the member that
// runtime.ops.OpcodeTask calls.
package support;

public final class Checks {
    private Checks() {
    }

    /**
     * Returns value when it has at least one character; null or empty throws.
     */
    public static String requireNonEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }
}
