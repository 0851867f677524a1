package app.engine;

/**
 * The placer's flag that the logout reset (AudioResetter.resetState) sets back to true. Nothing
 * else in this program reads or writes it.
 */
public final class EntityPlacer {

	public static boolean lastTarget;

	private EntityPlacer() {
	}
}
