// Part of the stand-in game server (not game code): the one interface group of its data set, the
// root the server opens after the login. Archive 3 holds the interfaces, one group each, a file an
// element, in the layout the client's LevelLoader.ensureLoaded reads after a leading -1: the kind,
// the content type, the position and size with their modes, the parent, the kind's own fields,
// and then the click mask, the tooltip, the actions, the handlers and the triggers (all empty
// here). The root layer fills the frame and holds the 3D view (content type 1337), filling the
// layer, the minimap (1338) in the top right corner, the compass (1339) left of it, and below the
// minimap a panel of the world map (1400); the minimap's and the compass's shapes are their mask
// sprites'. Below them on the left is the chat box (ChatBox): its lines in a scroll layer and the
// input field that the root's load script makes.
package server;

import java.io.ByteArrayOutputStream;

public final class InterfaceData {

	public static final int INTERFACES = 3;

	/** The root interface's group. */
	public static final int ROOT = 0;

	/** The minimap's size in pixels. */
	static final int MINIMAP_SIZE = 152;

	/** The compass's distance from the root's right edge: left of the minimap. */
	public static final int COMPASS_X = 8 + MINIMAP_SIZE + 4;

	/** Size and position modes (TransformNode.updateBounds, DownloadResult.alignedPosition). */
	static final int ABSOLUTE = 0;
	static final int MINUS_PARENT = 1;
	static final int FROM_END = 2;

	private InterfaceData() {
	}

	/** Adds the minimap's mask sprite, the chat box's font and scripts and the root group to the data set. */
	public static void add(GameData data) {
		// A fully drawn square: every row of the mask is the whole width.
		int mask = data.groupCount(DataSet.SPRITES);
		data.add(DataSet.SPRITES, "minimap_mask", PlaceholderArt.sprite(PlaceholderArt.Shape.BOX, MINIMAP_SIZE, MINIMAP_SIZE, 0x202020));

		// The root's load handler (the layout's first list) makes the chat box's input field, its
		// timer handler (the ninth, run every frame) fills the chat box's lines.
		int[][] handlers = new int[18][];
		handlers[0] = new int[] {ChatBox.LOAD};
		handlers[8] = new int[] {ChatBox.LINES};
		byte[] root = element(0, 0, 0, MINUS_PARENT, 0, MINUS_PARENT, 0, ABSOLUTE, 0, ABSOLUTE, -1, null, handlers);
		byte[] view = element(0, 1337, 0, MINUS_PARENT, 0, MINUS_PARENT, 0, ABSOLUTE, 0, ABSOLUTE, 0, null);
		ByteArrayOutputStream sprite = new ByteArrayOutputStream();
		GameData.writeInt(sprite, mask);
		// The angle, the tiling flag, the transparency, the outline, the tint and the two mirrors.
		sprite.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 11);
		byte[] minimap = element(5, 1338, MINIMAP_SIZE, ABSOLUTE, MINIMAP_SIZE, ABSOLUTE, 8, FROM_END, 8, ABSOLUTE, 0,
				sprite.toByteArray());
		byte[] worldMap = element(0, 1400, MINIMAP_SIZE, ABSOLUTE, MINIMAP_SIZE, ABSOLUTE, 8, FROM_END, 16 + MINIMAP_SIZE, ABSOLUTE,
				0, null);
		// The compass (1339) left of the minimap, its mask a fully drawn square of its size.
		int compassMask = data.groupCount(DataSet.SPRITES);
		data.add(DataSet.SPRITES, "compass_mask", PlaceholderArt.sprite(PlaceholderArt.Shape.BOX, DataSet.COMPASS_SIZE, DataSet.COMPASS_SIZE, 0x202020));
		ByteArrayOutputStream compassSprite = new ByteArrayOutputStream();
		GameData.writeInt(compassSprite, compassMask);
		compassSprite.write(new byte[11], 0, 11);
		byte[] compass = element(5, 1339, DataSet.COMPASS_SIZE, ABSOLUTE, DataSet.COMPASS_SIZE, ABSOLUTE, COMPASS_X, FROM_END, 8, ABSOLUTE,
				0, compassSprite.toByteArray());
		byte[][] files = {root, view, minimap, worldMap, compass};
		data.addFiles(INTERFACES, ROOT, "", ChatBox.add(data, files));
	}

	/**
	 * One element: its kind and content type, its width and height with their modes, its x and y
	 * with theirs, its parent's file (-1 for none) and the kind's own fields (a layer's are its
	 * scroll size, none, and whether it is hidden from the input, no).
	 */
	static byte[] element(int kind, int contentType, int width, int widthMode, int height, int heightMode, int x, int xMode,
			int y, int yMode, int parent, byte[] kindFields) {
		return element(kind, contentType, width, widthMode, height, heightMode, x, xMode, y, yMode, parent, kindFields, new int[18][]);
	}

	/** An element with handlers: of the layout's 18 lists, each a script id and its int args, or null. */
	static byte[] element(int kind, int contentType, int width, int widthMode, int height, int heightMode, int x, int xMode,
			int y, int yMode, int parent, byte[] kindFields, int[][] handlers) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(-1);
		out.write(kind);
		GameData.writeShort(out, contentType);
		GameData.writeShort(out, x);
		GameData.writeShort(out, y);
		GameData.writeShort(out, width);
		GameData.writeShort(out, height);
		out.write(widthMode);
		out.write(heightMode);
		out.write(xMode);
		out.write(yMode);
		GameData.writeShort(out, parent == -1 ? 65535 : parent);
		// Not hidden.
		out.write(0);
		if (kind == 0) {
			GameData.writeShort(out, 0);
			GameData.writeShort(out, 0);
			out.write(0);
		}
		if (kindFields != null) {
			out.write(kindFields, 0, kindFields.length);
		}
		// The click mask (3 bytes), the tooltip, no actions, the style index and count, the trim
		// flag and the font name.
		out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 9);
		// The 18 handler lists (a count, then each value an int, tag 0) and 3 trigger lists, empty.
		for (int[] handler : handlers) {
			out.write(handler == null ? 0 : handler.length);
			for (int i = 0; handler != null && i < handler.length; i++) {
				out.write(0);
				GameData.writeInt(out, handler[i]);
			}
		}
		out.write(new byte[3], 0, 3);
		return out.toByteArray();
	}
}
