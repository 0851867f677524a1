package app.engine;

/**
 * Reports an error that the client survives: the context text (may be null) and the throwable
 * are printed, and the client carries on.
 */
public final class ErrorReporter {

	public static void report(String context, Throwable error) {
		StringBuilder line = new StringBuilder("Error: ");
		if (context != null) {
			line.append(context).append(' ');
		}
		line.append(error);
		System.out.println(line);
		if (error != null) {
			error.printStackTrace();
		}
	}
}
