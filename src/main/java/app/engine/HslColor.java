package app.engine;

import app.engine.Cache.LruCache;

/**
 * A varp definition (config group 16 of MinimapRegion.region, which holds MinimapRegion.level of
 * them): extraA is the client setting the varp drives (Projectile.applySetting), 0 for none.
 */
public final class HslColor extends BaseWidget {
	public static final LruCache lruCache = new LruCache(64, 2);

	public int extraA;

	/**
	 * Returns the cached varp definition, or decodes it from entry id: opcode 5 gives the setting
	 * type (two bytes); 0 ends the record.
	 */
	public static HslColor lookupDefinition(int id) {
		HslColor definition = (HslColor) lruCache.get((long) id);
		if (definition != null) {
			return definition;
		}

		byte[] data = MinimapRegion.region.loadFile(16, id, null);
		definition = new HslColor();
		if (data != null) {
			Reader buffer = new Reader(data);

			while (true) {
				int opcode = buffer.readUnsignedByte();
				if (opcode == 0) {
					break;
				}

				if (opcode == 5) {
					definition.extraA = buffer.readUnsignedShort();
				}
			}
		}

		lruCache.put(definition, (long) id);
		return definition;
	}
}
