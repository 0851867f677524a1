package app.engine;

import app.layout.TextRun;
import app.support.Listener;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static state read by many parts of the client: the cache files and folder, the tile and
 * collision tables of the loaded scene, the sprite decoder's tables, and assorted values of the
 * client cycle.
 */
public final class DecodeTables {

	/** The folder that holds the cache files, chosen by CacheServiceFactory.setupCacheDirectories. */
	public static File cacheDirectory;

	/** The file that records the chosen cache folder. */
	public static File locationFile;

	/** random.dat: 24 bytes sent with each login. */
	public static RandomAccessBuffer randomDataFile;

	/** main_file_cache.dat2: the 520-byte sectors of every archive. */
	public static RandomAccessBuffer mainDataFile;

	/** main_file_cache.idx255: the master index's entries. */
	public static RandomAccessBuffer masterIndexFile;

	/** main_file_cache.idx0 and on: one index file per archive. */
	public static RandomAccessBuffer[] indexFiles;

	/** The disk store of the archive indexes (archive 255). */
	public static BlockCache fileStore;

	/**
	 * Per plane, x and y (105 by 105): the heights of the tiles' highest blocking objects, which
	 * darken the ground around them (LandscapeLoc); 127 on a region with no terrain. Made for
	 * each build (RegionType.loadScene), written as the locs are placed (RegionLoader.placeObject)
	 * and dropped after the ground is built.
	 */
	public static byte[][][] blocked;

	/**
	 * Per plane, x and y (105 by 105): the flags by which the scene build merges the faces that
	 * hide what is behind them (three kinds of face a plane, set by the walls and the flat
	 * ground); made for each build and dropped after it (RegionType.loadScene).
	 */
	public static int[][][] flags;

	/**
	 * The public chat text code, made from the code lengths of the "huffman" file of the binary
	 * archive once the archives are open; null before.
	 */
	public static HuffmanCodec codec;

	/** The sprite decoder's tables: frame count, sizes, offsets and palette of the last group. */
	public static int count;

	public static int groupCount;

	public static int originWidth;

	public static int[] widths;

	public static int[] offsetsX;

	public static int[] offsetsY;

	public static int[] palette;

	public static short[] recolorSourcesB;

	/** The key the next interface action packet carries. */
	public static int key;

	/**
	 * The chat channel slot script op 3851 selected last (GameState.items); -1 until then, when op
	 * 3859 acts on the guest channel (Selection.item).
	 */
	public static int selectedIndex = -1;

	/** The open option menu's box (see ActionKind.processMenu). */
	public static int menuX;

	public static int menuY;

	public static int menuWidth;

	public static int menuHeight;

	public static Language language;

	public static VarTypeCache varTypes;

	public static TextRun mixRate;

	/** The world list download while it runs (CharsetTable.canSubmit). */
	public static DownloadResult pendingLogin;

	/** The login connection while it is being set up. */
	public static Listener activeListener;

	/** The game connection kept while the session is handed over. */
	public static Listener savedScene;

	/**
	 * Writes the 24 bytes of random.dat to buffer. When the file cannot be read, or holds only
	 * zeros, 24 bytes of 0xFF are written instead.
	 */
	public static void appendRandom(Reader buffer) {
		byte[] bytes = new byte[24];

		try {
			randomDataFile.seek(0L);
			randomDataFile.read(24, bytes);
			int i;
			for (i = 0; i < 24 && bytes[i] == 0; ++i) {
			}

			if (i >= 24) {
				throw new IOException();
			}
		} catch (Exception e) {
			for (int i = 0; i < 24; ++i) {
				bytes[i] = -1;
			}
		}

		buffer.writeBytes(24, bytes);
	}

	/**
	 * Sets the first length values of samples to zero.
	 */
	public static void clearRange(int[] samples, int length) {
		for (int i = 0; i < length; ++i) {
			samples[i] = 0;
		}
	}

	/**
	 * Makes the given screen area the 3D view of this frame: its corner, its size and the
	 * projection scale ValueType.projectToScreen uses, the one the models are drawn with
	 * (Canvas.ZOOM). With clear set the area is first filled black, so where no face is drawn
	 * nothing of the last frame shows.
	 */
	public static void renderFrame(boolean clear, int x, int y, int width, int height) {
		GameState.regionOriginX = x;
		GameState.regionOriginY = y;
		GameState.viewWidth = width;
		GameState.viewHeight = height;
		GameState.projectionScale = Canvas.ZOOM;
		if (clear) {
			Rasterizer.fillRect(x, y, width, height, 0);
		}
	}

	/**
	 * The camera distance for a view height. The scale the scene is projected with is fixed, so
	 * a taller view would show more of the scene: the distance is scaled by the classic view's
	 * 334 rows over the view's rows, which shows the scene the classic view shows at any height.
	 */
	/**
	 * The date of birth typed on the login screen: the eight digits DataDirectory.digits holds,
	 * DDMMYYYY. Null while a digit is missing; a date that does not exist (31/02/2000) throws.
	 */
	public static Date parseDate() throws ParseException {
		String[] digits = DataDirectory.digits;
		if (digits == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 8; ++i) {
			if (i >= digits.length || digits[i] == null) {
				return null;
			}
			text.append(digits[i]);
		}
		SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
		format.setLenient(false);
		return format.parse(text.toString());
	}

	public static int scaleHeight(int distance, int viewHeight) {
		if (viewHeight <= 0) {
			return distance;
		}
		return distance * 334 / viewHeight;
	}

	/**
	 * Adds the menu options of the interface element under the pointer (SceneNode2, for every
	 * element but the 3D view and the world map). Entries carry the element id as their second
	 * parameter and its child index as the first, as ActionKind.dispatchAction reads them.
	 *
	 * The modern layout offers its actions (fileNames; action i when bit i + 1 of the click mask
	 * is set, as interface action i + 1: menu action 57, 1007 from the sixth on) on its tooltip
	 * text, its target option (Tier.getLabel, menu action 25) and, with bit 0, "Continue" (30).
	 * The legacy layout offers what its button type gives: 1 "Ok" (24), 2 its target option (25),
	 * 3 "Close" (26), 4 a toggle (28), 5 a select (29), 6 "Continue" (30); types 1, 4, 5 and 6
	 * show their button text. Target mode offers none of these.
	 */
	public static void handleCollision(Element element) {
		if (GameState.targetMode) {
			return;
		}

		int id = element.lastFrame;
		int child = element.currentFrame;
		int mask = ItemTable.getDepth(element);
		if (element.dirty) {
			if ((mask & 1) != 0) {
				WorldMapSectionType.openMapSection("Continue", "", 30, 0, child, id);
			}

			String verb = Tier.getLabel(element);
			if (verb != null) {
				SortComparator.recordDebugLine(verb, element.tooltip + ColourUtil.colourTag(16777215), 25, 0, child, id, element.selectedIndex, false);
			}

			String[] actions = element.fileNames;
			if (actions != null) {
				for (int index = actions.length - 1; index >= 0; --index) {
					String action = actions[index];
					if (index < 10 && action != null && action.length() > 0 && (mask >> index + 1 & 1) != 0) {
						SortComparator.recordDebugLine(action, element.tooltip, index < 5 ? 57 : 1007, index + 1, child, id, element.selectedIndex, false);
					}
				}
			}
			return;
		}

		switch (element.buttonType) {
			case 1:
				WorldMapSectionType.openMapSection(element.buttonText, "", 24, 0, 0, id);
				break;
			case 2:
				String verb = Tier.getLabel(element);
				if (verb != null) {
					SortComparator.recordDebugLine(verb, ColourUtil.colourTag(65280) + element.hintText, 25, 0, child, id, element.selectedIndex, false);
				}
				break;
			case 3:
				WorldMapSectionType.openMapSection("Close", "", 26, 0, 0, id);
				break;
			case 4:
				WorldMapSectionType.openMapSection(element.buttonText, "", 28, 0, 0, id);
				break;
			case 5:
				WorldMapSectionType.openMapSection(element.buttonText, "", 29, 0, 0, id);
				break;
			case 6:
				WorldMapSectionType.openMapSection(element.buttonText, "", 30, 0, child, id);
				break;
		}
	}

	/**
	 * Script ops 1200 to 1299, on the current element (activeSlot when dot is set, else
	 * EventQueue2.shared), and 2200 to 2299, the same ops on an element whose id is popped first,
	 * as in the other element-setter ranges (1000, 1100, 1300, 1400). The getters of 1700/2700 read
	 * element state that no other range sets (selectedIndex and itemQuantity, which
	 * UiController draws as an item sprite), so those setters belong here; but nothing in the
	 * program fixes which op number sets which field or in what operand order, so every op answers
	 * 2 (not handled, which aborts the script), as the dispatcher does for 3700 and 6900 to 7100.
	 */
	public static int runDecodeOpA(int op, boolean dot) {
		if (op >= 2000) {
			// The by-id form pops the element id before the op is looked at, as
			// Opcode.executeWidgetCommand does, so an unhandled op leaves the stack as it does there.
			--ScriptCounters.intStackPointer;
		}

		return 2;
	}

	/**
	 * Script ops 3300 to 3399. Nothing in the program shows what any op of this range does (no
	 * setter elsewhere mirrors one, and no caller or comment names one), so every op answers 2
	 * (not handled), as the dispatcher does for the ranges it leaves unhandled (3700, 6900 to 7100).
	 */
	public static int runDecodeOpB(int op) {
		return 2;
	}

	/**
	 * Script ops 3600 to 3699. Nothing in the program shows what any op of this range does, so
	 * every op answers 2 (not handled), as the dispatcher does for 3700 and 6900 to 7100.
	 */
	public static int runDecodeOpC(int op) {
		return 2;
	}

	/**
	 * Script ops 4000 to 4099. Nothing in the program shows what any op of this range does, so
	 * every op answers 2 (not handled), as the dispatcher does for 3700 and 6900 to 7100.
	 */
	public static int runDecodeOpD(int op) {
		return 2;
	}

	/**
	 * Script ops 6700 to 6799. Nothing in the program shows what any op of this range does, so
	 * every op answers 2 (not handled), as the dispatcher does for 3700 and 6900 to 7100.
	 */
	public static int runDecodeOpE(int op) {
		return 2;
	}
}
