package app.engine;

/**
 * A disk request for the LoaderThread: type 0 writes data as group's record of store, type 1
 * reads that record into data and moves the request to LoaderThread.finished, from where the
 * client cycle hands it back to archive.
 */
public final class FrameTimer extends LinkedNode {
	public int type;
	public int group;
	public BlockCache store;
	public FileLoader archive;
	public byte[] data;

	/**
	 * Script ops 4100 to 4199. Nothing in the program shows what any op of this range does (no
	 * setter elsewhere mirrors one, and no caller or comment names one), so every op answers 2
	 * (not handled, which aborts the script), as the dispatcher does for 3700 and 6900 to 7100.
	 */
	public static int runTimerOp(int op) {
		return 2;
	}

	/**
	 * Adds the menu entries for the player with index at the tile, as Opcode.drawExamineMenu does
	 * for an NPC: in target mode one "use on" entry (opcode 15), offered when flag value 8 of
	 * DownloadResult.flags is set (1, 2 and 4 being the other target kinds the menus test);
	 * otherwise one entry for each option in GameState.playerOptions, slots 0 to 7 as opcodes 44
	 * to 51, walked from 7 down as the NPC and loc slots are.
	 */
	public static final void drawPlayerMenu(Player player, int index, int tileX, int tileY) {
		if (player == null || player.position == null || GameState.loadProgress >= 400) {
			return;
		}

		String name = player.position.rawName;
		if (player.combatLevel != 0) {
			name = name + CharsetTable.describeLevel(player.combatLevel, SharedState.lastEvent.combatLevel) + "  (level-" + player.combatLevel + ")";
		}

		String target = ColourUtil.colourTag(16777215) + name;
		if (GameState.targetMode) {
			if ((DownloadResult.flags & 8) == 8) {
				WorldMapSectionType.openMapSection(GameState.actionVerb, GameState.actionTarget + " -> " + target, 15, index, tileX, tileY);
			}
		} else {
			for (int slot = 7; slot >= 0; --slot) {
				String option = GameState.playerOptions[slot];
				if (option != null) {
					WorldMapSectionType.openMapSection(option, target, 44 + slot, index, tileX, tileY);
				}
			}
		}
	}
}
