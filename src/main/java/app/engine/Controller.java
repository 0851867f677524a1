package app.engine;

/**
 * The game session's reset as the logout names it (ClientHandshake.resetHandshake): the same reset
 * the full client reset runs first (ClientReset.resetState), AudioResetter.resetState.
 */
public final class Controller {

	private Controller() {
	}

	/** Drops the session's state: queued packets, chat, players, NPCs, interfaces, variables. */
	public static void reset() {
		AudioResetter.resetState();
	}
}
