package app.engine;

/**
 * A loc change waiting in GameState.pendingLocations for its tile; the tile moves with the map
 * when the scene base shifts. The loc menu (ClickHandler) offers only the options in flags for
 * the loc id at the change's tile, and a rebuilt scene (RegionType.loadScene) places the changes
 * again (LocPlacer.schedule, LocPlacer.update), since the map files it is built from do not hold
 * them.
 */
public final class PendingLocation extends LinkedNode {
	public int plane;
	public int tileX;
	public int tileY;
	/** The loc put in the slot, or -1 to leave the slot empty. */
	public int id;
	/** The scene slot (0 to 3) that LocPlacer.updateLoc clears and fills. */
	public int slot;
	public int type;
	public int rotation;
	/** Bit n set: the loc's option n is offered. */
	public int flags;
	/** The cycle at which the change ends, or -1 for a change that stays. */
	public int expiry;
	/** Cycles since the change was last placed; zeroed when it is placed again. */
	public int phase;
}
