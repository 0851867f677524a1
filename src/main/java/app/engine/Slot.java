package app.engine;

/**
 * Holds the fourth of the 104-entry column tables the region load (RegionType) makes while it
 * lays out the tiles and drops afterwards: LandscapeLoc sums the underlays' hue weights
 * (PolynomialRoots.slotK) into it, one entry per column.
 */
public final class Slot {

	public static int[] columns;

	/** jav_config param 9 (VallafenActivity); nothing else in this program reads it. */
	public static String param9;

	/*
	 * An instance is a copy of the last option of the menu, taken when a drag starts on an element
	 * (Alignment2.applyPlacement, kept in ChecksumBase.activeLoader): its id, opcode, the two
	 * params and the item id, the target text and the option label.
	 */
	public int id;
	public int op;
	public int arg1;
	public int arg2;
	public int arg3;
	public String name;
	public String text;

	public final void setName(String name) {
		this.name = name;
	}
}
