// Part of the stand-in game server (not game code): writes the NPC info packet each tick as the
// client's MoveMode.readActorUpdates reads it (5-bit offsets), for one NPC (definition 0 of the
// data set, DataSet.NPC) that walks a small square near the player: the first packet adds it two
// tiles north-east of the player's tile, facing south; every later one lists it, and every fourth
// takes one step of the square (east, east, north, north, west, west, south, south): between its
// steps it stands for three ticks, so that a long press can find it. The first listing carries
// an update block that starts the data set's spot animation (DataSet.GRAPHIC) on the NPC; of the
// others every fourth carries a hit with its health bar (HitData), the rest none.
package server;

public final class NpcSync {

	/** The NPC's index in the client's NPC list. */
	static final int INDEX = 1;

	/** The walk's step direction codes (QueryState.pushHistory: 1 north, 3 west, 4 east, 6 south). */
	private static final int[] SQUARE = {4, 4, 1, 1, 3, 3, 6, 6};

	/** The spot animation's height above the NPC's feet: over its head (its box is 180 tall). */
	static final int GRAPHIC_HEIGHT = 190;

	/** The ticks the NPC stands between two steps. */
	static final int STAND = 3;

	private boolean added;
	private int tick;
	private boolean graphicSent;
	private int step;
	/** The NPC's hits and health (HitData). */
	private final HitData hits = new HitData();

	/** The next packet's payload. */
	public byte[] next() {
		PlayerSync.BitWriter bits = new PlayerSync.BitWriter();
		if (!added) {
			// No NPC known yet; then the add: index, no teleport, facing south, the offset from
			// the player's tile (x, then the skipped-bits flag and the update flag, then y), the
			// definition. Fewer than 28 bits are left after it, which ends the adds.
			bits.write(8, 0);
			bits.write(16, INDEX);
			bits.write(1, 0);
			bits.write(3, 6);
			bits.write(5, 2);
			bits.write(1, 0);
			bits.write(1, 0);
			bits.write(5, 2);
			bits.write(14, DataSet.NPC);
			added = true;
		} else {
			// One NPC known: listed, one step (op 1), its direction, whether an update block
			// follows; standing, an update block alone (op 0) or nothing (a clear bit).
			// The first listing starts the spot animation, later ones now and then carry a hit.
			byte[] block = graphicSent ? hits.next() : spotAnimationBlock(DataSet.GRAPHIC, GRAPHIC_HEIGHT, 0);
			bits.write(8, 1);
			if (tick++ % (STAND + 1) == 0) {
				bits.write(1, 1);
				bits.write(2, 1);
				bits.write(3, SQUARE[step]);
				bits.write(1, block == null ? 0 : 1);
				step = (step + 1) % SQUARE.length;
			} else {
				bits.write(1, block == null ? 0 : 1);
				if (block != null) {
					bits.write(2, 0);
				}
			}
			if (block != null) {
				// The block's bytes would be read as adds: an id of 65535 ends them first.
				bits.write(16, 65535);
				graphicSent = true;
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] head = bits.toByteArray();
				out.write(head, 0, head.length);
				out.write(block, 0, block.length);
				return out.toByteArray();
			}
		}
		return bits.toByteArray();
	}

	/**
	 * An update block with the spot animations (mask 0x20000) as MoveMode.readActorUpdates reads
	 * it: the mask in three bytes (0x10 and 0x100 say that a second and a third follow), the
	 * count (one), then the slot (0), the graphic and, as a middle-endian int, height << 16 |
	 * delay.
	 */
	static byte[] spotAnimationBlock(int graphic, int height, int delay) {
		int packed = height << 16 | delay;
		return new byte[] {0x10, 0x01, 0x02, 1, 0, (byte) (graphic >> 8), (byte) graphic, (byte) (packed >> 8), (byte) packed,
				(byte) (packed >> 24), (byte) (packed >> 16)};
	}
}
