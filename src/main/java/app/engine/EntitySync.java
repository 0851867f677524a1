/*
 * Reads one add-or-move record for a player index from a bit stream into the packed plane and
 * region positions in RegionData, and creates the Player when the record is an add.
 * HttpMethod.readPlayerUpdate calls it after dropping a player. The yaw, target and path table
 * stored for that index are copied into the new Player. The method returns true only for the add,
 * and false for the three move kinds.
 */
package app.engine;

public abstract class EntitySync extends CacheEntry2 {
	public int index = -1;
	public int sceneX;
	public int sceneY;
	// The keys ItemComparator's modes 0, 4 and 7 order entries by.
	public int rank;
	public String sortKey;

	public static boolean readEntityUpdate(BitStream stream, int index) {
		int updateType = stream.readBits(2);
		if (updateType == 0) {
			// A set bit reads one more record for the same index before this one, so any move it
			// carries is written to packedPositions before the position is unpacked below.
			boolean hasNested = stream.readBits(1) != 0;
			if (hasNested) {
				readEntityUpdate(stream, index);
			}

			// Offsets within the region, 0..8191 each, which fill the low 13 bits of the
			// coordinate handed to setPosition.
			int offsetX = stream.readBits(13);
			int offsetY = stream.readBits(13);
			boolean pending = stream.readBits(1) == 1;
			if (pending) {
				RegionData.updateIds[RegionData.updateCount++] = index;
			}

			// An add for a slot that already holds a Player throws instead of replacing it.
			if (GameState.players[index] != null) {
				throw new RuntimeException();
			}

			// Packed as plane << 28 | regionX << 14 | regionY
			int packed = RegionData.packedPositions[index];
			int plane = packed >> 28;
			int regionX = packed >> 14 & 0xFF;
			int regionY = packed & 255;
			Player player = GameState.players[index] = new Player();
			player.stepCount = index;
			Reader appearance = RegionData.buffers[index];
			if (appearance != null) {
				player.decode(appearance);
			}

			player.yaw = RegionData.entityIds[index];
			player.targetId = RegionData.entityFlags[index];
			player.slotModels[0] = RegionData.pathTables[index];
			player.planeIndex = (byte) plane;
			// The absolute coordinate is region << 13 plus the offset, less the base; for example
			// regionX 2, offsetX 100 and PersistentStore.count 16000 give 16384 + 100 - 16000 =
			// 484.
			player.setPosition((regionX << 13) + offsetX - PersistentStore.count, (regionY << 13) + offsetY - CharsetTable.baseY);
			player.flagF = false;
			// The client's own index (GameConnection.enterGame) enters the list like any other
			// player; that player is the local one the camera, the scene and the minimap follow.
			if (index == GameState.localPlayerIndex) {
				SharedState.lastEvent = player;
			}
			return true;
		} else {
			if (updateType == 1) {
				int planeDelta = stream.readBits(2);
				int packed = RegionData.packedPositions[index];
				// Only the plane in bits 28 and up changes; the delta is added and masked with 3,
				// so plane 3 with delta 2 becomes 1.
				RegionData.packedPositions[index] = (0xFFFFFFF & packed) + (((packed >> 28) + planeDelta & 3) << 28);
				return false;
			} else if (updateType == 2) {
				// The low 3 bits pick one of eight neighbouring regions (0 is x-1,y-1, 1 is y-1, 2
				// is x+1,y-1, 3 is x-1, 4 is x+1, 5 is x-1,y+1, 6 is y+1, 7 is x+1,y+1), and the
				// top 2 bits are a plane delta.
				int data = stream.readBits(5);
				int direction = data & 7;
				int packed = RegionData.packedPositions[index];
				int plane = packed >> 28;
				int planeDelta = data >> 3;
				plane = (plane + planeDelta) & 3;
				int regionX = packed >> 14 & 0xFF;
				int regionY = packed & 255;
				if (direction == 0) {
					--regionX;
					--regionY;
				}

				if (direction == 1) {
					--regionY;
				}

				if (direction == 2) {
					++regionX;
					--regionY;
				}

				if (direction == 3) {
					--regionX;
				}

				if (direction == 4) {
					++regionX;
				}

				if (direction == 5) {
					--regionX;
					++regionY;
				}

				if (direction == 6) {
					++regionY;
				}

				if (direction == 7) {
					++regionX;
					++regionY;
				}

				RegionData.packedPositions[index] = regionY + (regionX << 14) + (plane << 28);
				return false;
			} else {
				// 18 bits hold 2 plane-delta bits and then 8-bit x and y deltas, which are added
				// modulo 256, so 255 acts as -1: regionX 50 with deltaX 255 becomes 49.
				int data = stream.readBits(18);
				int planeDelta = data >> 16;
				int deltaX = data >> 8 & 255;
				int deltaY = data & 255;
				int packed = RegionData.packedPositions[index];
				int plane = packed >> 28;
				int regionX = packed >> 14 & 255;
				int regionY = packed & 255;
				plane = (plane + planeDelta) & 3;
				regionX = (regionX + deltaX) & 255;
				regionY = (regionY + deltaY) & 255;
				RegionData.packedPositions[index] = (regionX << 14) + regionY + (plane << 28);
				return false;
			}
		}
	}
}
