/*
 * Holds float constants derived from the ulp of 1.0, scratch arrays, and a helper that forwards
 * the last input event to the minimap store.
 */
package app.engine;

public abstract class FloatUtil {
	public static final float epsilon = Math.ulp(1.0F);

	public static final float twoEpsilon = epsilon * 2.0F;

	public static int epsilonCount;

	public static int markerCount;

	public static int tmpCount;

	public static final float[] tmpVec4 = new float[4];

	public static final float[] tmpVec5 = new float[5];

	public static void updateMinimapMarker() {
		if (PersistentStore.store != null) {
			// Coordinates are shifted right by 7, so 1280 becomes 10, before the offsets are
			// added.
			PersistentStore.store.onTap(SceneNode.currentPlane, (SharedState.lastEvent.x >> 7) + PersistentStore.count, (SharedState.lastEvent.y >> 7) + CharsetTable.baseY, false);
			PersistentStore.store.viewState.reset();
		}

	}
}
