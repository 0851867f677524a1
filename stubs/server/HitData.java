// Part of the stand-in game server (not game code): the hits its NPC takes now and then (NpcSync).
// One hitsplat definition (config group 32, as ItemLoader.getDefinition reads it: a sprite and
// the damage as its text) and one health bar definition (config group 33, as
// ValueType.loadTileFlags reads it: a back and a front sprite and the health scale), with the
// placeholder sprites they name (archive 8: a red bar, a green bar, a magenta disc), and the NPC
// update block that carries a hit and the health bar after it (mask 2, as
// MoveMode.readActorUpdates reads it).
package server;

public final class HitData {

	/** The hitsplat (config group 32) and health bar (config group 33) definitions' ids. */
	public static final int HITSPLAT = 0;
	public static final int HEALTH_BAR = 0;
	/** Health is sent from 0 to SCALE (the health bar's opcode 14); a hit takes DAMAGE. */
	public static final int SCALE = 30;
	public static final int DAMAGE = 6;
	/** The sprites: the bar's back (red, the health lost) and front (green), and the splat's disc. */
	public static final int BAR_WIDTH = 40;
	public static final int BAR_HEIGHT = 5;
	public static final int BACK = 0xe00000;
	public static final int FRONT = 0x00e000;
	public static final int SPLAT = 0xc020c0;
	public static final int SPLAT_SIZE = 20;
	/** A hit every this many NPC infos. */
	static final int EVERY = 4;

	private int count;
	private int health = SCALE;

	/** Adds the sprites and the two definitions to the data set. */
	static void add(GameData data) {
		int back = data.groupCount(DataSet.SPRITES);
		data.add(DataSet.SPRITES, "stand-in health bar back", PlaceholderArt.sprite(PlaceholderArt.Shape.BOX, BAR_WIDTH, BAR_HEIGHT, BACK));
		data.add(DataSet.SPRITES, "stand-in health bar front", PlaceholderArt.sprite(PlaceholderArt.Shape.BOX, BAR_WIDTH, BAR_HEIGHT, FRONT));
		data.add(DataSet.SPRITES, "stand-in hitsplat", PlaceholderArt.sprite(PlaceholderArt.Shape.ROUND, SPLAT_SIZE, SPLAT_SIZE, SPLAT));
		int front = back + 1;
		int splat = back + 2;
		// The hitsplat: its middle sprite (opcode 5), its text "%1", the damage (8, a string
		// after a zero byte).
		data.add(DataSet.CONFIG, 32, "", new byte[] {5, (byte) (splat >> 8), (byte) splat, 8, 0, '%', '1', 0, 0});
		// The health bar: its back (7) and front (8) sprites, its scale (14).
		data.add(DataSet.CONFIG, 33, "", new byte[] {7, (byte) (back >> 8), (byte) back, 8, (byte) (front >> 8), (byte) front, 14, SCALE, 0});
	}

	/**
	 * The next NPC info's update block: every EVERY-th call a hit of DAMAGE, the health left
	 * after it (back to SCALE once it would reach 0), else null.
	 */
	byte[] next() {
		if (++count % EVERY != 0) {
			return null;
		}
		health = health > DAMAGE ? health - DAMAGE : SCALE;
		return hitBlock(DAMAGE, health);
	}

	/**
	 * Mask 2: the hit count (byte + 128), the hitsplat, its damage and delay (smarts); the bar
	 * count (128 - byte), the bar, its change's duration (0: none, so no end health follows) and
	 * delay (smarts), then the health (a byte).
	 */
	static byte[] hitBlock(int damage, int health) {
		return new byte[] {2, (byte) (1 + 128), HITSPLAT, (byte) damage, 0, (byte) (128 - 1), HEALTH_BAR, 0, 0, (byte) health};
	}
}
