// Part of the stand-in game server (not game code): writes the player info packet each tick as
// the client's RegionLoader.decodeLocs reads it, for a world whose only player is the client's
// own. It keeps the same per-index state the client keeps (the flags and the lists of shown and
// hidden indexes) so both walk the same four passes: the first packet finds the lists empty, the
// second adds the player from the hidden list at its tile (EntitySync.readEntityUpdate) with an
// update block holding its appearance (the kits of the data set, DataSet.kitDefinition, and its
// idle and walk sequences), and from then on every index is skipped, the player standing where
// it is, but while a walk request (walkTo) has the player walking: then each packet takes it one
// step toward the asked tile, straight or diagonal (no path search), as
// HttpMethod.readPlayerUpdate reads a walk step. A public chat message the player sent (say) goes
// into its next update block (mask 2048), as a game server shows a player's chat to the players
// around it: here the player itself, overhead and in its chat box.
package server;

import java.io.ByteArrayOutputStream;

public final class PlayerSync {

	private final int localIndex;
	/** The player's world tile, which its walk steps move. */
	private int tileX;
	private int tileY;
	/** The world tile a walk request asked for (the player's own tile when none). */
	private int targetX;
	private int targetY;
	private final byte[] flags = new byte[2048];
	private final boolean[] present = new boolean[2048];
	private int[] shown = new int[0];
	private int[] hidden = new int[0];
	/** Set when the packet being written added the local player: its appearance block follows. */
	private boolean appearanceDue;
	/** The chat block of the public message said since the last packet (null for none). */
	private byte[] chat;
	/** The chat block the packet being written carries. */
	private byte[] chatDue;
	/** The public chat text code, as the client has it from the data set. */
	final ChatText chatText = new ChatText(DataSet.chatCode());

	/** The kits the player wears by appearance slot (-1 none): head 2 in 8, torso 1 in 4, legs 0 in 7. */
	static final int[] KITS = {-1, -1, -1, -1, 1, -1, -1, 0, 2, -1, -1, -1};
	/** The body colours' indices into the client's palettes (hair, torso, legs, feet, skin). */
	static final int[] COLOURS = {0, 1, 0, 0, 0};
	static final String NAME = "Player";
	/** The walk step's direction code by (dy + 1) * 3 + dx + 1 (none for no step). */
	private static final int[] STEPS = {0, 1, 2, 3, -1, 4, 5, 6, 7};

	public PlayerSync(int localIndex, int tileX, int tileY) {
		this.localIndex = localIndex;
		this.tileX = tileX;
		this.tileY = tileY;
		targetX = tileX;
		targetY = tileY;
	}

	/** The player walks to the world tile, one step a packet. */
	public synchronized void walkTo(int x, int y) {
		targetX = x;
		targetY = y;
	}

	/**
	 * The player says a public message, in the colour and effect the client sent with it, and a
	 * pattern colour's (13 to 20) digits.
	 */
	public synchronized void say(int colour, int effect, byte[] pattern, String text) {
		chat = chatBlock(colour, effect, pattern, chatText.pack(text));
	}

	/**
	 * The chat block as RegionLoader.decodeLocs reads mask 2048: the colour and effect as a short
	 * (the effect first, plus 128), the sender's rights (0, the account's, as the login's reply
	 * gives them) plus 128, not bold, the packed text's size and its bytes each plus 128, and a
	 * pattern colour's digits.
	 */
	static byte[] chatBlock(int colour, int effect, byte[] pattern, byte[] text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(effect + 128);
		out.write(colour);
		out.write(0 + 128);
		out.write(0);
		out.write(text.length);
		for (byte b : text) {
			out.write(b + 128);
		}
		out.write(pattern, 0, pattern.length);
		return out.toByteArray();
	}

	/** The next packet's payload. */
	public synchronized byte[] next() {
		BitWriter bits = new BitWriter();
		pass(bits, shown, false);
		pass(bits, shown, true);
		pass(bits, hidden, true);
		pass(bits, hidden, false);
		// The client's end of packet: the skipped bit becomes next time's pass bit, and the lists
		// are made again from the players it holds.
		int shownCount = 0;
		for (int i = 1; i < 2048; i++) {
			flags[i] = (byte) (flags[i] >> 1);
			if (present[i]) {
				shownCount++;
			}
		}
		shown = new int[shownCount];
		hidden = new int[2047 - shownCount];
		int s = 0;
		int h = 0;
		for (int i = 1; i < 2048; i++) {
			if (present[i]) {
				shown[s++] = i;
			} else {
				hidden[h++] = i;
			}
		}
		// The update blocks: only the local player's, its mask (with 128, a second mask byte
		// follows: bits 8 to 15), then the blocks in the client's order: the chat (mask 2048),
		// and the added player's appearance (mask 2): its size (plus 128, as readUnsignedByteA
		// takes it off) and its bytes in reverse order.
		if (appearanceDue || chatDue != null) {
			bits.align();
			int mask = (appearanceDue ? 2 : 0) | (chatDue != null ? 2048 | 128 : 0);
			bits.write(8, mask & 0xff);
			if ((mask & 128) != 0) {
				bits.write(8, mask >> 8);
			}
			for (int i = 0; chatDue != null && i < chatDue.length; i++) {
				bits.write(8, chatDue[i] & 0xff);
			}
			if (appearanceDue) {
				byte[] block = appearance();
				bits.write(8, block.length + 128 & 0xff);
				for (int i = block.length - 1; i >= 0; i--) {
					bits.write(8, block[i] & 0xff);
				}
			}
			appearanceDue = false;
			chatDue = null;
		}
		return bits.toByteArray();
	}

	/**
	 * One pass over the indexes of the list whose flag bit 1 is set (or clear): the local player
	 * is added when hidden; every other index is skipped in runs.
	 */
	private void pass(BitWriter bits, int[] list, boolean flagSet) {
		int run = 0;
		for (int id : list) {
			if (((flags[id] & 1) != 0) != flagSet) {
				continue;
			}
			if (id == localIndex && !present[id] && list == hidden) {
				skip(bits, run);
				run = 0;
				bits.write(1, 1);
				// Added: update type 0, nothing nested, the tile (13 bits each), an update block.
				bits.write(2, 0);
				bits.write(1, 0);
				bits.write(13, tileX);
				bits.write(13, tileY);
				bits.write(1, 1);
				appearanceDue = true;
				chatDue = chat;
				chat = null;
				present[id] = true;
				flags[id] |= 2;
			} else if (id == localIndex && present[id] && list == shown && tileX == targetX && tileY == targetY && chat != null) {
				skip(bits, run);
				run = 0;
				// Updated in place: an update block (the chat), type 0.
				bits.write(1, 1);
				bits.write(1, 1);
				bits.write(2, 0);
				chatDue = chat;
				chat = null;
			} else if (id == localIndex && present[id] && list == shown && (tileX != targetX || tileY != targetY)) {
				skip(bits, run);
				run = 0;
				// Updated: an update block when a chat is due (the step then waits for the
				// blocks), a walk (type 1) and the step's direction code (0 to 7 row by row from
				// y - 1 to y + 1, 3 and 4 the same row).
				int dx = Integer.signum(targetX - tileX);
				int dy = Integer.signum(targetY - tileY);
				bits.write(1, 1);
				bits.write(1, chat != null ? 1 : 0);
				chatDue = chat;
				chat = null;
				bits.write(2, 1);
				bits.write(3, STEPS[(dy + 1) * 3 + dx + 1]);
				tileX += dx;
				tileY += dy;
			} else {
				flags[id] |= 2;
				run++;
			}
		}
		skip(bits, run);
		bits.align();
	}

	/**
	 * The appearance as Player.decode reads it (a client of revision 213 on): gender 0, no head
	 * icons, the 12 slots (0 empty, else a two-byte 256 + kit), the 12 slots of the second list
	 * (all empty), the five colour indices, the sequences (the data set's idle; none for turning, 65535; its walk
	 * for walking forward, back, left and right and for running), the name, combat level, skill
	 * total, not muted, no recolour records, three empty strings and tier 0.
	 */
	static byte[] appearance() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0xff);
		out.write(0xff);
		for (int kit : KITS) {
			if (kit < 0) {
				out.write(0);
			} else {
				out.write(256 + kit >> 8);
				out.write(256 + kit & 0xff);
			}
		}
		out.write(new byte[12], 0, 12);
		for (int colour : COLOURS) {
			out.write(colour);
		}
		int[] sequences = {DataSet.IDLE, 65535, DataSet.WALK, DataSet.WALK, DataSet.WALK, DataSet.WALK, DataSet.WALK};
		for (int sequence : sequences) {
			out.write(sequence >> 8);
			out.write(sequence & 0xff);
		}
		byte[] name = NAME.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		out.write(name, 0, name.length);
		out.write(0);
		out.write(3);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		return out.toByteArray();
	}

	/** A run of count skipped indexes: a 0 bit and the run length after the first. */
	private static void skip(BitWriter bits, int count) {
		if (count == 0) {
			return;
		}
		bits.write(1, 0);
		int more = count - 1;
		if (more == 0) {
			bits.write(2, 0);
		} else if (more < 32) {
			bits.write(2, 1);
			bits.write(5, more);
		} else if (more < 256) {
			bits.write(2, 2);
			bits.write(8, more);
		} else {
			bits.write(2, 3);
			bits.write(11, more);
		}
	}

	/** Bits written most significant first, as BitStream.readBits reads them. */
	static final class BitWriter {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int current;
		private int used;

		void write(int count, int value) {
			for (int i = count - 1; i >= 0; i--) {
				current = current << 1 | value >> i & 1;
				if (++used == 8) {
					out.write(current);
					current = 0;
					used = 0;
				}
			}
		}

		void align() {
			if (used > 0) {
				out.write(current << 8 - used);
				current = 0;
				used = 0;
			}
		}

		byte[] toByteArray() {
			align();
			return out.toByteArray();
		}
	}
}
