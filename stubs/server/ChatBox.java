// Part of the stand-in game server (not game code): the chat box of its root interface
// (InterfaceData), as a game's own data would hold one. The root's load script (LOAD) makes the
// input field as a child of the root (script op 100, kind 12) in the chat font, Enter submitting
// to SUBMIT, a tap on it running FOCUS, focused, brings up the soft keyboard (op 6520) and lets a
// drag on the 3D view turn the camera (op 3110 with 1). SUBMIT sends the field's text as public
// chat (op 5008), empties the field, keeps its focus (Enter let it go) and puts the keyboard away
// (op 6521); FOCUS focuses the field and brings the keyboard up again. Above the field, the lines
// sit in a scroll layer of the client's other layout (no leading -1), which the client gives its
// own scroll bar and wheel (a pinch): the root's timer script (LINES, every frame) writes the newest public lines
// (message type 2, "name: text") and friends' notices (type 5) into them, newest at the top, with
// the message ops (5003, 5004, 5017, 5019), and marks the box to be drawn again. Nothing in the
// client says which of its update counters (GameState.updateCycleA to H) a chat box's handler
// waits on, so none is used.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ChatBox {

	static final int SCRIPTS = 12;
	/** The scripts (archive 12). */
	static final int LOAD = 0;
	static final int SUBMIT = 1;
	static final int LINES = 2;
	static final int FOCUS = 3;
	/** The lines: how many, how tall, and how many show at once. */
	static final int LINE_COUNT = 20;
	static final int LINE_HEIGHT = 15;
	static final int SHOWN = 6;
	/** Where the box sits in the 1090 by 500 frame: the field at the bottom, the lines above it. */
	static final int X = 8;
	static final int WIDTH = 384;
	static final int FIELD_Y = 462;
	static final int FIELD_HEIGHT = 30;
	static final int LINES_Y = FIELD_Y - 4 - SHOWN * LINE_HEIGHT;
	static final int TEXT_COLOUR = 0xffffff;

	private ChatBox() {
	}

	/**
	 * Adds the chat font (its glyphs and metrics under one id, as a component's font is read) and
	 * the scripts, and returns the root group's files with the box's after them: its background,
	 * its lines' layer and the lines.
	 */
	static byte[][] add(GameData data, byte[][] root) {
		try {
			int font = data.groupCount(DataSet.SPRITES);
			PlaceholderArt.FontFiles files = PlaceholderArt.font(PlaceholderArt.DEFAULT_FONT, 12f);
			data.add(DataSet.SPRITES, "chat_font", files.glyphs);
			data.add(DataSet.FONTS, font, "", files.metrics);
			int layer = root.length + 1;
			data.add(SCRIPTS, LOAD, "", load(font));
			data.add(SCRIPTS, SUBMIT, "", submit());
			data.add(SCRIPTS, LINES, "", lines(layer + 1));
			data.add(SCRIPTS, FOCUS, "", focus());

			byte[][] all = java.util.Arrays.copyOf(root, layer + 1 + LINE_COUNT);
			// A dark box behind the lines and the field, half see-through.
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			back.write(1);
			for (int i = 0; i < 4; i++) {
				GameData.writeInt(back, 0);
			}
			all[root.length] = element(3, X - 4, LINES_Y - 4, WIDTH + 24, 500 - 4 - LINES_Y + 4, 128, 0, back.toByteArray());
			ByteArrayOutputStream scroll = new ByteArrayOutputStream();
			GameData.writeShort(scroll, LINE_COUNT * LINE_HEIGHT);
			scroll.write(0);
			all[layer] = element(0, X, LINES_Y, WIDTH, SHOWN * LINE_HEIGHT, 0, 0, scroll.toByteArray());
			for (int line = 0; line < LINE_COUNT; line++) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				// Left, centred in its height, no line height of its own, the font, shadowed, no
				// text yet (nor an active one), and the colour in all four states.
				text.write(new byte[] {0, 1, 0}, 0, 3);
				GameData.writeShort(text, font);
				text.write(new byte[] {1, 0, 0}, 0, 3);
				for (int i = 0; i < 4; i++) {
					GameData.writeInt(text, TEXT_COLOUR);
				}
				all[layer + 1 + line] = element(4, 0, line * LINE_HEIGHT, WIDTH, LINE_HEIGHT, 0, layer, text.toByteArray());
			}
			return all;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An element of the other layout: its kind, no button, no content type, its position, size and
	 * transparency, its parent's file, no hover sibling, conditions or scripts, then the kind's own
	 * fields.
	 */
	private static byte[] element(int kind, int x, int y, int width, int height, int transparency, int parent, byte[] kindFields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(kind);
		out.write(0);
		GameData.writeShort(out, 0);
		GameData.writeShort(out, x);
		GameData.writeShort(out, y);
		GameData.writeShort(out, width);
		GameData.writeShort(out, height);
		out.write(transparency);
		GameData.writeShort(out, parent);
		GameData.writeShort(out, 65535);
		out.write(0);
		out.write(0);
		out.write(kindFields, 0, kindFields.length);
		return out.toByteArray();
	}

	/** The root's load script: the input field, the keyboard and the camera drag. */
	static byte[] load(int font) throws IOException {
		Script load = new Script(0, 0, 0, 0);
		load.op(0, InterfaceData.ROOT << 16).op(0, 12).op(0, 0).op(100, 1);
		load.op(0, X).op(0, FIELD_Y).op(0, 0).op(0, 0).op(1000, 1);
		load.op(0, WIDTH).op(0, FIELD_HEIGHT).op(0, 0).op(0, 0).op(1001, 1);
		load.op(0, font).op(1113, 1).op(0, 1).op(1145, 1);
		load.op(0, SUBMIT).op(0, -2147483645).op(0, -2147483643).string("ii").op(1438, 1);
		load.op(0, FOCUS).op(0, -2147483645).op(0, -2147483643).string("ii").op(1400, 1);
		load.op(0, 1).op(1140, 1).op(6520, 0);
		load.op(0, 1).op(3110, 0).op(21, 0);
		return load.bytes();
	}

	/** The field's submit script (its parent's id, its index): public chat, then an empty field. */
	static byte[] submit() throws IOException {
		Script submit = new Script(2, 0, 2, 0);
		submit.op(33, 0).op(33, 1).op(200, 1).op(38, 0);
		submit.op(0, 0).op(1602, 1).op(5008, 0);
		submit.string("").op(1112, 1).op(0, 1).op(1140, 1).op(6521, 0).op(21, 0);
		return submit.bytes();
	}

	/** The field's click script (its parent's id, its index): the focus and the keyboard. */
	static byte[] focus() throws IOException {
		Script focus = new Script(2, 0, 2, 0);
		focus.op(33, 0).op(33, 1).op(200, 1).op(38, 0);
		return focus.op(0, 1).op(1140, 1).op(6520, 0).op(21, 0).bytes();
	}

	/**
	 * The timer script. Int locals: 1 the message id to show next (-1 none), 2 the newest notice's
	 * id, 3 a message's type; string locals: 0 its sender, 1 the line's text. It starts at the
	 * newer of the newest public line and the newest notice, and walks to older messages (5019),
	 * skipping other types; a line with no message left is emptied. A jump's operand is the
	 * number of ops it skips.
	 */
	static byte[] lines(int firstLine) throws IOException {
		Script lines = new Script(4, 2, 0, 0);
		lines.op(0, -1).op(34, 1);
		// The newest public line, if there is one.
		lines.op(0, 2).op(5017, 0).op(0, 0).op(31, 9);
		lines.op(0, 2).op(0, 0).op(5003, 0).op(38, 0).op(38, 0).op(34, 1).op(39, 0).op(39, 0).op(39, 0);
		// The newest notice, if there is one and it is newer.
		lines.op(0, 5).op(5017, 0).op(0, 0).op(31, 14);
		lines.op(0, 5).op(0, 0).op(5003, 0).op(38, 0).op(38, 0).op(34, 2).op(39, 0).op(39, 0).op(39, 0);
		lines.op(33, 2).op(33, 1).op(31, 2).op(33, 2).op(34, 1);
		for (int line = 0; line < LINE_COUNT; line++) {
			// The text starts empty; with no message left the line is set so.
			lines.string("").op(36, 1).op(33, 1).op(0, -1).op(8, 23);
			// The message's type, text and sender; the next one is the older.
			lines.op(33, 1).op(5004, 0).op(38, 0).op(38, 0).op(34, 3).op(36, 1).op(39, 0).op(36, 0);
			lines.op(33, 1).op(5019, 0).op(34, 1);
			// A public line is named, a notice is not, any other type is skipped.
			lines.op(33, 3).op(0, 2).op(8, 4).op(33, 3).op(0, 5).op(8, 6).op(6, -23);
			lines.op(35, 0).string(": ").op(35, 1).op(37, 3).op(36, 1);
			lines.op(35, 1).op(0, InterfaceData.ROOT << 16 | firstLine + line).op(2112, 0);
		}
		// The client draws a component again only once it is marked (ViewRefresher.refresh), and
		// the 3D view under the box is drawn every frame: setting the layer's colour marks the box.
		lines.op(0, 0).op(0, InterfaceData.ROOT << 16 | firstLine - 1).op(2101, 0);
		return lines.op(21, 0).bytes();
	}
}
