// Part of the stand-in game server (not game code): what goes into its small game data set, by
// archive, under the names the client reads: the title image (archive 10), the title screen,
// world list and font sprites (archive 8), the font metrics (archive 13), the stand-in sounds
// (AudioData: sound effects and the instrument tone in 4, the song in 6, the patch in 15), one
// floor colour (config group 1), the player's kits (config group 3), one loc (config group 6) and one NPC (config group 9) with their box models (archive 7), a spot animation (config group 13) and its box model, an idle and a walk animation (sequences: config group 12; frames and their base: archives 0 and 1), two client variables (config group 19) and the map files of the regions around the start tile (archive
// 5): flat ground, and location lists (one loc beside the start tile) enciphered with the keys the map rebuild hands out. The root interface
// and the minimap's mask come from InterfaceData (archives 3 and 8). Every other archive the client opens gets an index with no groups.
package server;

import standin.AudioData;

public final class DataSet {

	/** The animation frames (frame sets, one group each) and the frame bases they name. */
	public static final int FRAMES = 0;
	public static final int FRAME_BASES = 1;
	public static final int CONFIG = 2;
	/** The two sequences (config group 12) the player and the NPC stand and walk with. */
	public static final int IDLE = 0;
	public static final int WALK = 1;
	public static final int SOUND_EFFECTS = 4;
	public static final int MAPS = 5;
	public static final int MUSIC = 6;
	public static final int MODELS = 7;
	/** The NPC the session shows (NpcSync): definition 0 of config group 9, model 0. */
	public static final int NPC = 0;
	/** The loc the map places three tiles west of the start tile: definition 0 of config group 6, model 1. */
	public static final int LOC = 0;
	/**
	 * The spot animation the NPC plays once (NpcSync) and projectiles fly as: definition 0 of
	 * config group 13, model 5 played by the walk sequence.
	 */
	public static final int GRAPHIC = 0;
	public static final int SPRITES = 8;
	/** The compass's size in pixels (the client turns it about its pixel 25, 25). */
	public static final int COMPASS_SIZE = 51;
	/** The colour of the compass's north pointer. */
	public static final int COMPASS_POINTER = 0xe02020;
	/**
	 * The minimap's dot colours: a ground item (red), an NPC (yellow), and players: others
	 * (grey), in combat (orange), on the same path (blue), interacting (green), visible (purple).
	 */
	public static final int[] MAP_DOT_COLOURS = {0xff0000, 0xffff00, 0xd0d0d0, 0xff8000, 0x0080ff, 0x00ff00, 0xc040ff};
	public static final int TITLE = 10;
	public static final int FONTS = 13;
	public static final int PATCHES = 15;

	/** The fonts the client names (SharedState), their pixel sizes and whether bold. */
	static final String[] FONT_NAMES = {"p11_full", "p12_full", "b12_full", "verdana_11pt_regular", "verdana_13pt_regular",
			"verdana_15pt_regular"};
	static final float[] FONT_SIZES = {11f, 12f, 12f, 11f, 13f, 15f};
	static final boolean[] FONT_BOLD = {false, false, true, false, false, false};

	/**
	 * A region's terrain as the client's tile decoder reads it: per plane, per 64 by 64 tiles, a
	 * list of short opcodes ending with 0. Plane 0 has underlay 1 (opcode 82) everywhere and the
	 * height the client works out itself; the planes above are empty.
	 */
	static byte[] terrain() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int plane = 0; plane < 4; plane++) {
			for (int tile = 0; tile < 64 * 64; tile++) {
				if (plane == 0) {
					GameData.writeShort(out, 82);
				}
				GameData.writeShort(out, 0);
			}
		}
		return out.toByteArray();
	}

	private DataSet() {
	}

	/** A loc definition with model 1 as an object on its tile (type 10), a name and a first option. */
	static byte[] locDefinition(String name, String option) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(1);
		out.write(1);
		GameData.writeShort(out, 1);
		out.write(10);
		writeText(out, 2, name);
		writeText(out, 30, option);
		// Its map element (opcode 82, MapElementData).
		out.write(82);
		GameData.writeShort(out, MapElementData.ELEMENT);
		out.write(0);
		return out.toByteArray();
	}

	private static void writeText(java.io.ByteArrayOutputStream out, int opcode, String text) {
		out.write(opcode);
		byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	/**
	 * A region's location list as the scene build reads it (RegionType.loadScene): loc id deltas
	 * from -1 (large smarts), each followed by its positions as deltas plus one (smarts; 0 ends
	 * them; plane << 12 | x << 6 | y) with a byte of type << 2 | rotation; a 0 delta ends the list.
	 * The region of the start tile holds loc 0 as an object (type 10) three tiles west of the
	 * start tile; the others hold none.
	 */
	static byte[] locations(int regionX, int regionY) {
		int x = startX() - 3;
		int y = startY();
		if (x >> 6 != regionX || y >> 6 != regionY) {
			return new byte[] {0};
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(LOC + 1);
		// Two-byte smart: the value plus 32768.
		GameData.writeShort(out, ((x & 63) << 6 | y & 63) + 1 + 32768);
		out.write(10 << 2);
		out.write(0);
		out.write(0);
		return out.toByteArray();
	}

	/** A frame of frame base 0: its one transform (a translation) moves label 1 by dy. */
	static byte[] frame(int dy) {
		return new byte[] {0, 0, 1, 2, (byte) (dy + 64)};
	}

	/**
	 * A sequence as SequenceNode.loadSequence reads it (opcode 1): four frames of frame set 0
	 * from firstFrame on, each length cycles long; it loops.
	 */
	static byte[] sequence(int firstFrame, int length) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(1);
		GameData.writeShort(out, 4);
		for (int i = 0; i < 4; i++) {
			GameData.writeShort(out, length);
		}
		for (int i = 0; i < 4; i++) {
			GameData.writeShort(out, firstFrame + i);
		}
		for (int i = 0; i < 4; i++) {
			GameData.writeShort(out, 0);
		}
		out.write(0);
		return out.toByteArray();
	}

	/** A kit definition: its body part and its one model. */
	static byte[] kitDefinition(int bodyPart, int model) {
		return new byte[] {1, (byte) bodyPart, 2, 1, (byte) (model >> 8), (byte) model, 0};
	}

	/**
	 * An NPC definition with model 0, the idle and walk sequences, a name, a first option and a
	 * combat level of 0 (opcode 95), which the menu shows none of.
	 */
	static byte[] npcDefinition(String name, String option) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(1);
		out.write(1);
		GameData.writeShort(out, 0);
		out.write(13);
		GameData.writeShort(out, IDLE);
		out.write(14);
		GameData.writeShort(out, WALK);
		writeText(out, 2, name);
		writeText(out, 30, option);
		out.write(95);
		GameData.writeShort(out, 0);
		out.write(0);
		return out.toByteArray();
	}

	/** The tile the player stands on (settings standin.tileX and standin.tileY). */
	public static int startX() {
		return Integer.getInteger("standin.tileX", 3232);
	}

	public static int startY() {
		return Integer.getInteger("standin.tileY", 3232);
	}

	/**
	 * The first and last 64-tile region on an axis that the client loads around a tile: the
	 * 8-tile zones 6 either side of the tile's zone (SortComparator.loadMapRegions).
	 */
	public static int firstRegion(int tile) {
		return ((tile >> 3) - 6) / 8;
	}

	public static int lastRegion(int tile) {
		return ((tile >> 3) + 6) / 8;
	}

	/** The public chat text code: 256 code lengths, 8 bits for every byte value, a complete code. */
	static byte[] chatCode() {
		byte[] huffman = new byte[256];
		java.util.Arrays.fill(huffman, (byte) 8);
		return huffman;
	}

	public static GameData build() {
		GameData data = new GameData();
		data.add(TITLE, "titlewide.jpg", PlaceholderArt.titleImage(765, 503, 0x102040, 0x2f6f3f));
		// The public chat text code (GameState.loadGameData reads "huffman" from the title archive).
		data.add(TITLE, "huffman", chatCode());

		// The title screen (ViewUtils.loadTitleScreen). Names with ",n" are read as whole group
		// names, so they are groups of their own beside the set they name a frame of.
		PlaceholderArt.Shape box = PlaceholderArt.Shape.BOX;
		PlaceholderArt.Shape round = PlaceholderArt.Shape.ROUND;
		data.add(SPRITES, "logo", PlaceholderArt.sprite(PlaceholderArt.Shape.DIAMOND, 480, 150, 0xc8a020));
		data.add(SPRITES, "logo_deadman_mode", PlaceholderArt.sprite(PlaceholderArt.Shape.DIAMOND, 480, 150, 0xa02020));
		data.add(SPRITES, "logo_seasonal_mode", PlaceholderArt.sprite(PlaceholderArt.Shape.DIAMOND, 480, 150, 0x2080a0));
		data.add(SPRITES, "logo_speedrunning", PlaceholderArt.sprite(PlaceholderArt.Shape.DIAMOND, 480, 150, 0x20a060));
		data.add(SPRITES, "titlebox", PlaceholderArt.sprite(box, 360, 200, 0x3c3428));
		data.add(SPRITES, "titlebutton", PlaceholderArt.sprite(box, 150, 40, 0x6a5a40));
		data.add(SPRITES, "titlebutton_large", PlaceholderArt.sprite(box, 200, 50, 0x7a6a48));
		data.add(SPRITES, "play_now_text", PlaceholderArt.sprite(box, 100, 20, 0xe0d0a0));
		data.add(SPRITES, "titlebutton_wide42", PlaceholderArt.spriteSet(box, 200, 42, 2, 0x5a4a38));
		data.add(SPRITES, "titlebutton_wide42,1", PlaceholderArt.sprite(box, 200, 42, 0x8a7a58));
		data.add(SPRITES, "runes", PlaceholderArt.spriteSet(PlaceholderArt.Shape.DIAMOND, 32, 32, 12, 0x40a0e0));
		data.add(SPRITES, "title_mute", PlaceholderArt.spriteSet(box, 32, 32, 4, 0x909090));
		data.add(SPRITES, "options_radio_buttons", PlaceholderArt.spriteSet(round, 15, 15, 8, 0xd0d0d0));
		for (int frame = 0; frame < 8; frame += 2) {
			data.add(SPRITES, "options_radio_buttons," + frame, PlaceholderArt.sprite(round, 15, 15, PlaceholderArt.shade(0xd0d0d0, frame)));
		}

		// The world list (WorldSelectScreen): the world cells, the flags by location, the sort arrows,
		// the stars and the page arrows.
		// sl_back holds the 88 by 19 world cells, one frame per kind value (0 to 11).
		data.add(SPRITES, "sl_back", PlaceholderArt.spriteSet(box, 88, 19, 12, 0x505050));
		data.add(SPRITES, "sl_flags", PlaceholderArt.spriteSet(box, 30, 20, 8, 0xb04040));
		data.add(SPRITES, "sl_arrows", PlaceholderArt.spriteSet(PlaceholderArt.Shape.DIAMOND, 11, 9, 4, 0xe0e040));
		data.add(SPRITES, "sl_stars", PlaceholderArt.spriteSet(PlaceholderArt.Shape.DIAMOND, 19, 19, 2, 0xf0c000));
		data.add(SPRITES, "leftarrow", PlaceholderArt.sprite(PlaceholderArt.Shape.LEFT, 15, 15, 0x40e040));
		data.add(SPRITES, "rightarrow", PlaceholderArt.sprite(PlaceholderArt.Shape.RIGHT, 15, 15, 0x40e0e0));

		// The game's own sprites (GameState.loadSprites), under the stand-in's own names.
		data.add(SPRITES, "compass", PlaceholderArt.compass(COMPASS_SIZE, 0x806040, COMPASS_POINTER));
		data.add(SPRITES, "map_scenery", PlaceholderArt.spriteSet(PlaceholderArt.Shape.DIAMOND, 8, 8, 4, 0x60a0a0));
		data.add(SPRITES, "head_icons_first", PlaceholderArt.spriteSet(round, 24, 24, 8, 0xc04040));
		data.add(SPRITES, "head_icons_second", PlaceholderArt.spriteSet(PlaceholderArt.Shape.DIAMOND, 24, 24, 8, 0x4040c0));
		data.add(SPRITES, "hint_arrows", PlaceholderArt.spritesInColours(PlaceholderArt.Shape.DOWN, 24, 24, 0xf0e040, 0xf08040));
		data.add(SPRITES, "click_crosses", PlaceholderArt.spritesInColours(PlaceholderArt.Shape.DIAMOND, 16, 16, 0xf0f000, 0xd0d000,
				0xb0b000, 0x909000, 0xf00000, 0xd00000, 0xb00000, 0x900000));
		data.add(SPRITES, "map_dots", PlaceholderArt.spritesInColours(box, 4, 4, MAP_DOT_COLOURS));
		data.add(SPRITES, "map_markers", PlaceholderArt.spritesInColours(PlaceholderArt.Shape.DOWN, 10, 12, 0xff2020, 0x20c0ff));
		data.add(SPRITES, "scrollbar_arrows", PlaceholderArt.sprites(16, 16, PlaceholderArt.shape(PlaceholderArt.Shape.UP, 16, 16, 0x8a7a58),
				PlaceholderArt.shape(PlaceholderArt.Shape.DOWN, 16, 16, 0x8a7a58)));

		// The fonts: glyph sprites in the sprite archive, metrics in the font archive.
		String regular = System.getProperty("standin.fontFile", PlaceholderArt.DEFAULT_FONT);
		String bold = System.getProperty("standin.boldFontFile", PlaceholderArt.DEFAULT_BOLD_FONT);
		for (int i = 0; i < FONT_NAMES.length; i++) {
			PlaceholderArt.FontFiles font = PlaceholderArt.font(FONT_BOLD[i] ? bold : regular, FONT_SIZES[i]);
			data.add(SPRITES, FONT_NAMES[i], font.glyphs);
			data.add(FONTS, FONT_NAMES[i], font.metrics);
		}

		// The sounds: effect 0, and the tone the patch of program 0 plays as sample 1.
		data.add(SOUND_EFFECTS, 0, "", AudioData.soundEffect());
		data.add(SOUND_EFFECTS, 1, "", AudioData.instrumentTone());
		data.add(PATCHES, 0, "", AudioData.patch(1));
		// The title music is looked up by name (Particle).
		data.add(MUSIC, "scape main", AudioData.song());

		// Underlay 0 (the floor terrain opcode 82 names): a grass green.
		data.add(CONFIG, 1, "", new byte[] {1, 0x3c, (byte) 0x8c, 0x28, 0});
		// NPC 0 (config group 9, as Alignment.loadDefinition reads it): model 0 (opcode 1), its
		// name (2) and one option (30); model 0 is a blue box a little under a tile wide.
		// Loc 0 (config group 6, as MapZone.loadDefinition reads it): model 1 as type 10, an
		// object on its tile (opcode 1), its name (2) and one option (30); model 1 is a brown box.
		// Three kits (config group 3, as OpcodeTask.getKitDefinition reads them): a body part
		// (opcode 1) and one model (2): legs (part 5, model 2), torso (part 2, model 3) and head
		// (part 0, model 4), which the player wears (PlayerSync). The boxes have the colours the
		// client's body colours replace for legs, torso and skin (MoveMode.lookupTable's sources).
		data.addFiles(CONFIG, 3, "", kitDefinition(5, 2), kitDefinition(2, 3), kitDefinition(0, 4));
		data.add(CONFIG, 6, "", locDefinition("Crate", "Search"));
		data.add(CONFIG, 9, "", npcDefinition("Guard", "Talk-to"));
		// The animations: frame base 0 (archive 1) moves label 1; frame set 0 (archive 0) holds
		// the idle frames 0 to 3 (a slow small bob) and the walk frames 4 to 7 (a quicker deeper
		// one), each lifting label 1 by its amount; sequences 0 (idle) and 1 (walk) of config
		// group 12 play them.
		data.add(FRAME_BASES, 0, "", new byte[] {1, 1, 1, 1});
		int[] lifts = {0, 3, 6, 3, 0, 10, 0, 10};
		byte[][] frames = new byte[lifts.length][];
		for (int i = 0; i < lifts.length; i++) {
			frames[i] = frame(-lifts[i]);
		}
		data.addFiles(FRAMES, 0, "", frames);
		data.addFiles(CONFIG, 12, "", sequence(0, 12), sequence(4, 8));
		// The models the animations move carry label 1 where the frames move them: the NPC's box
		// on its top corners (it stretches), the player's torso and head whole (they bob).
		data.add(MODELS, 0, "", PlaceholderArt.boxModel(48, 0, 180, (43 << 10) + (6 << 7) + 70, 0, 1));
		data.add(MODELS, 1, "", PlaceholderArt.boxModel(56, 100, (5 << 10) + (4 << 7) + 50));
		data.add(MODELS, 2, "", PlaceholderArt.boxModel(20, 0, 80, (21 << 10) + (4 << 7) + 50, 0, 0));
		data.add(MODELS, 3, "", PlaceholderArt.boxModel(32, 80, 160, (40 << 10) + (5 << 7) + 60, 1, 1));
		data.add(MODELS, 4, "", PlaceholderArt.boxModel(18, 160, 200, (8 << 10) + (3 << 7) + 90, 1, 1));
		// Graphic 0 (config group 13, as GraphicDefinition.load reads it): model 5 (opcode 1) played
		// by the walk sequence (2); model 5 is a small yellow box whose top the frames lift.
		data.add(CONFIG, 13, "", new byte[] {1, 0, 5, 2, 0, WALK, 0});
		data.add(MODELS, 5, "", PlaceholderArt.boxModel(16, 0, 32, (10 << 10) + (7 << 7) + 80, 0, 1));
		// Two client variables (config group 19): 0 is kept in the preferences file (opcode 2),
		// 1 is not.
		data.addFiles(CONFIG, 19, "", new byte[] {2, 0}, new byte[] {0});
		java.security.SecureRandom random = new java.security.SecureRandom();
		for (int x = firstRegion(startX()); x <= lastRegion(startX()); x++) {
			for (int y = firstRegion(startY()); y <= lastRegion(startY()); y++) {
				int[] keys = {random.nextInt(), random.nextInt(), random.nextInt(), random.nextInt()};
				data.mapKeys.put((x << 8) + y, keys);
				data.add(MAPS, "m" + x + "_" + y, terrain());
				data.addKeyed(MAPS, "l" + x + "_" + y, locations(x, y), keys);
			}
		}
		// The world map (WorldMapData, archives 18 to 20): one area over the squares of these regions.
		WorldMapData.add(data);

		// The root interface with the 3D view and the minimap (archive 3) and the minimap's mask.
		InterfaceData.add(data);
		// A hitsplat and a health bar with their sprites (HitData), for the hits the NPC takes.
		HitData.add(data);
		// The map element the loc shows on the minimap (MapElementData).
		MapElementData.add(data);
		data.build();
		return data;
	}
}
