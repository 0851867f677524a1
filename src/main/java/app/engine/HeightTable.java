package app.engine;

/**
 * One of the 104-entry column tables the region load (RegionType) makes while it lays out the
 * tiles and drops afterwards; the logout reset (AudioResetter.resetState) drops it too.
 */
public final class HeightTable {

	public static int[] heights;

	private HeightTable() {
	}
}
