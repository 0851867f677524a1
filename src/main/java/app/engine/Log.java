package app.engine;

/**
 * The client's warning log: a script that fails or runs past its op budget (Rect2.runScript) is
 * reported here, and the client carries on.
 */
public final class Log {

    /** Prints the message and, when there is one, the error that caused it. */
    public static void warn(String message, Throwable error) {
        System.out.println(message);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
