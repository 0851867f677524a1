// Part of the stand-in game server (not game code): the map element its loc shows on the
// minimap. One map element definition (config group 35, as GameObject.load reads it: its sprite
// and its name) with its placeholder sprite (archive 8: a small disc of its own colour); the loc
// names it with opcode 82 (DataSet.locDefinition).
package server;

public final class MapElementData {

	/** The map element's id (file 0 of config group 35). */
	public static final int ELEMENT = 0;
	/** Its sprite: a disc of SIZE pixels across in COLOUR. */
	public static final int SIZE = 9;
	public static final int COLOUR = 0x00e0a0;

	private MapElementData() {
	}

	/** Adds the sprite and the definition to the data set. */
	static void add(GameData data) {
		int sprite = data.groupCount(DataSet.SPRITES);
		data.add(DataSet.SPRITES, "stand-in map element", PlaceholderArt.sprite(PlaceholderArt.Shape.ROUND, SIZE, SIZE, COLOUR));
		// The sprite (opcode 1, a short), the name (2).
		data.add(DataSet.CONFIG, 35, "", new byte[] {1, (byte) (sprite >> 8), (byte) sprite, 2, 'S', 't', 'o', 'r', 'e', 0, 0});
	}
}
