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

	/**
	 * The ten client packets of eight bytes that no other code sends, in opcode order: one for
	 * each interface action 1 to 10 (an element's first ten options, its key slots 0 to 9, and the
	 * actions scripts ask for).
	 */
	static final Opcode[] ACTION_PACKETS = {Opcode.OPCODE_5, Opcode.OPCODE_17, Opcode.OPCODE_19, Opcode.OPCODE_20, Opcode.OPCODE_21, Opcode.OPCODE_27, Opcode.OPCODE_31, Opcode.OPCODE_49, Opcode.OPCODE_70, Opcode.OPCODE_79};

	/**
	 * Tells the server that interface action (1 to 10) was used on the element id's child, with
	 * the element's item: the element id as an int, then the child index and the item as shorts.
	 * Other actions send nothing; the option text is not sent.
	 */
	public static void sendAction(int action, int id, int child, int item, String option) {
		if (action < 1 || action > ACTION_PACKETS.length) {
			return;
		}

		PacketSender session = GameState.session;
		ClickHandler handler = RequestQueue.createBuffer(ACTION_PACKETS[action - 1], session.textSource);
		handler.packet.writeInt(id);
		handler.packet.writeShort(child);
		handler.packet.writeShort(item);
		session.enqueue(handler);
	}
}
