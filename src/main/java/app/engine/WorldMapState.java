package app.engine;

/**
 * World map state shared beyond the map view: the heat overlay shown over it, or null for none.
 */
public final class WorldMapState {

	public static Heatmap heatmap;
}
