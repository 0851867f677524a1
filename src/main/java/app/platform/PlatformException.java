package app.platform;

/**
 * Checked exception with a detail message and an optional cause.
 */
public final class PlatformException extends Exception {

    /**
     * Creates a new {@link PlatformException} with the given message.
     *
     * @param msg the detail message
     */
    public PlatformException(final String msg) {
        // The cause is left unset, so getCause() returns null unless initCause is called later.
        super(msg);
    }

    /**
     * Creates a new {@link PlatformException} wrapping the specified cause.
     *
     * @param msg   the detail message
     * @param cause the cause that triggered this exception
     */
    public PlatformException(final String msg, final Throwable cause) {
        // A null cause is accepted; getCause() then returns null.
        super(msg, cause);
    }
}
