package app.engine;

/**
 * World map state shared beyond the map view: the heat overlay shown over it, or null for none.
 */
public final class WorldMapState {

	public static Heatmap heatmap;

	/**
	 * The world map's archives (RegionData2.openArchives hands them out; GameState.loadGameData
	 * sets the map up with them): the areas (the "details", "compositemap" and
	 * "compositetexture" groups, a file each by area key), the squares' tile data (group and file
	 * as a square's data names them) and their ground images (a group a square).
	 */
	public static FileLoader areas;
	public static FileLoader squares;
	public static FileLoader ground;
}
