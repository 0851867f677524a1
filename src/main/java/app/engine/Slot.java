package app.engine;

/**
 * Holds the fourth of the 104-entry column tables the region load (RegionType) makes while it
 * lays out the tiles and drops afterwards: LandscapeLoc sums the underlays' hue weights
 * (PolynomialRoots.slotK) into it, one entry per column.
 */
public final class Slot {

	public static int[] columns;

	private Slot() {
	}
}
