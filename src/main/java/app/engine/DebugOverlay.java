package app.engine;

/**
 * The staff debug switches the "::" commands flip (TlsSocket.runCommand op 5020): "showcoord"
 * toggles whether the tile coordinates are shown.
 */
public final class DebugOverlay {

	/** The one set of switches of the running client. */
	public static final DebugOverlay current = new DebugOverlay();

	public boolean showCoordinates;
}
