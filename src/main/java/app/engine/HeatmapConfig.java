package app.engine;

/**
 * Whether the world map's heat overlay is switched on (read as its kernels are built).
 */
public final class HeatmapConfig {

	public static boolean enabled;
}
