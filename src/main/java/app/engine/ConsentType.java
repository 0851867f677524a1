package app.engine;

/**
 * The private-chat setting a script chooses with op 5001 and reads back with op 5005 (held in
 * SessionState.consent); its id goes out in the chat-mode packet. An id that matches none of the
 * three reads as FALLBACK.
 */
public enum ConsentType {
	PRIMARY(0),
	SECONDARY(1),
	FALLBACK(2);

	/** The value the scripts and the server know the setting by. */
	public final int id;

	private ConsentType(int id) {
		this.id = id;
	}
}
