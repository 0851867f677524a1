package app.engine;

/**
 * A loc change waiting in GameState.pendingLocations for its tile; the tile moves with the map
 * when the scene base shifts.
 */
public final class PendingLocation extends LinkedNode {
	public int tileX;
	public int tileY;
}
