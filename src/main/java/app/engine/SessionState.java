package app.engine;

/**
 * The chat setting of the session that has no GameState field of its own: the private-chat
 * setting (TlsSocket.runCommand ops 5001 and 5005). Null until a script has chosen one.
 */
public final class SessionState {

	public static ConsentType consent;

	private SessionState() {
	}
}
