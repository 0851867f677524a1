/*
 * Holds a slot number and two tile positions. Its static helpers set ValueType.backgroundColor to
 * 14500 and unlink a cached SpriteCache entry by slot.
 */
package app.engine;

public final class SpriteSlot {
	public final int slot;
	@SuppressWarnings("unused")
	public final TilePosition modelA;
	@SuppressWarnings("unused")
	public final TilePosition modelB;

	public SpriteSlot(int slot, TilePosition modelA, TilePosition modelB) {
		this.slot = slot;
		this.modelA = modelA;
		this.modelB = modelB;
	}

	public static void resetCacheLimit() {
		ValueType.backgroundColor = 14500;
	}

	public static void releaseSlot(int slot) {
		LinkedNode existing = (SpriteCache) SpriteCache.cache.get(slot);
		if (existing != null) {
			existing.unlink();
		}
	}

}
