package engine;

/**
 * The os.name system property as read at cache setup, or "Unknown" when it cannot be read.
 */
public final class ClientAlignmentRect {
    public static String label;
}
