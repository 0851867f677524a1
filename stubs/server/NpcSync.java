// Part of the stand-in game server (not game code): writes the NPC info packet each tick as the
// client's MoveMode.readActorUpdates reads it (5-bit offsets), for one NPC (definition 0 of the
// data set, DataSet.NPC) that walks a small square near the player: the first packet adds it two
// tiles north-east of the player's tile, facing south; every later one lists it and takes one step
// of the square (east, east, north, north, west, west, south, south), with no update blocks.
package server;

public final class NpcSync {

	/** The NPC's index in the client's NPC list. */
	static final int INDEX = 1;

	/** The walk's step direction codes (QueryState.pushHistory: 1 north, 3 west, 4 east, 6 south). */
	private static final int[] SQUARE = {4, 4, 1, 1, 3, 3, 6, 6};

	private boolean added;
	private int step;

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
			// One NPC known: listed, one step (op 1), its direction, no update block.
			bits.write(8, 1);
			bits.write(1, 1);
			bits.write(2, 1);
			bits.write(3, SQUARE[step]);
			bits.write(1, 0);
			step = (step + 1) % SQUARE.length;
		}
		return bits.toByteArray();
	}
}
