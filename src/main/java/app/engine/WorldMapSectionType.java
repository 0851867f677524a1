package app.engine;

/**
 * The kinds of world-map section a map area is made of (MapRegion reads one id per section; the
 * type's index picks the section class). Also holds the update-service request queue of the
 * running client.
 */
public enum WorldMapSectionType implements Indexed {
	WORLDMAPSECTIONTYPE0(0),
	WORLDMAPSECTIONTYPE1(1),
	WORLDMAPSECTIONTYPE2(2),
	WORLDMAPSECTIONTYPE3(3);

	/** The update-service queue every archive asks through (ClientReset makes a new one). */
	public static RangeStreamEncoder typeRegistry;

	/**
	 * Empties the caches of location models built for the current scene: the raw model parts, the
	 * built renderables and the models fitted to the ground (ObjectDefinition); the location
	 * definitions stay. Run when a scene is built (RegionType.loadScene), at logout
	 * (ClientHandshake.resetHandshake) and at the full reset (ClientReset).
	 */
	public static void clearCache() {
		ObjectDefinition.modelPartCache.clear();
		ObjectDefinition.renderableCache.clear();
		ObjectDefinition.heightmapCache.clear();
	}

	public final int index;

	private WorldMapSectionType(int index) {
		this.index = index;
	}

	@Override
	public final int getIndex() {
		return this.index;
	}

	/**
	 * Adds an option to the menu being built (see SortComparator.recordDebugLine) with no item
	 * and no flag: the option text, the target text, the action opcode, the id and two arguments
	 * that ActionKind.dispatchAction gets back when the option is chosen.
	 */
	public static void openMapSection(String option, String target, int opcode, int id, int arg1, int arg2) {
		SortComparator.recordDebugLine(option, target, opcode, id, arg1, arg2, -1, false);
	}
}
