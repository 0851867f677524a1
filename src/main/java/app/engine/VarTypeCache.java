package app.engine;

import app.layout.ClientState;
import app.view.ViewUtils;
import java.util.Iterator;

// Loads and caches VarType definitions from an archive
public final class VarTypeCache implements Iterable {


	public final int archiveId;
	public final FileLoader archive;
	public int size;
	public final BlockCache cache;

	/*
	 * Moves the loaded scene so that it is based on the given region. Everything already loaded
	 * (npcs, players, ground items and pending location changes) is shifted by the change in base tile,
	 * and whatever falls outside the 104x104 tile area is dropped.
	 */
	public static final void shiftRegion(int regionX, int regionZ, boolean force) {
		// Returns early only when `force` is true and both region coordinates match the current
		// ones; otherwise the scene is always rebuilt.
		if (force && regionX == CharsetTable.baseX && KeyboardBuffer.regionZ == regionZ) {
			return;
		}
		CharsetTable.baseX = regionX;
		KeyboardBuffer.regionZ = regionZ;
		MapZone.setGameState(25);
		ResourceType.showTooltip("Loading - please wait.", true);
		// The old base is kept so the shift can be worked out after the new base is set; e.g.
		// region 50 gives base (50 - 6) * 8 = 352, so moving to region 51 shifts everything by 8
		// tiles.
		int previousX = PersistentStore.count;
		int previousZ = CharsetTable.baseY;
		// base tile of the loaded area
		PersistentStore.count = (regionX - 6) * 8;
		CharsetTable.baseY = (regionZ - 6) * 8;
		// Update npcs and players to ensure they appear in the correct place after the scene reloads
		// `deltaX` and `deltaZ` are the tile offsets between the old and the new base;
		// fine positions move by 128 units per tile.
		final int deltaX = PersistentStore.count - previousX;
		final int deltaZ = CharsetTable.baseY - previousZ;
		// All 65536 npc slots and their 10 path steps are shifted, not just visible ones, so none
		// is left at a stale offset.
		for (int i = 0; i < 65536; i++) {
			Actor actor = GameState.states[i];
			if (actor != null) {
				for (int k = 0; k < 10; k++) {
					actor.slotIds[k] -= deltaX;
					actor.slotTimes[k] -= deltaZ;
				}
				actor.x -= deltaX * 128;
				actor.y -= deltaZ * 128;
			}
		}
		for (int i = 0; i < 2048; i++) {
			Actor player = GameState.players[i];
			if (player != null) {
				for (int k = 0; k < 10; k++) {
					player.slotIds[k] -= deltaX;
					player.slotTimes[k] -= deltaZ;
				}
				player.x -= deltaX * 128;
				player.y -= deltaZ * 128;
			}
		}
		// Shift the map
		int startX = 0;
		int stopX = 104;
		int increment = 1;
		// Each cell copies from x + deltaX. With a positive delta that source lies ahead, so
		// walking upward reads it before it is overwritten. A negative delta walks downward for
		// the same reason.
		if (deltaX < 0) {
			startX = 103;
			stopX = -1;
			increment = -1;
		}
		int startZ = 0;
		int stopZ = 104;
		int incrementZ = 1;
		if (deltaZ < 0) {
			startZ = 103;
			stopZ = -1;
			incrementZ = -1;
		}
		for (int x = startX; x != stopX; x += increment) {
			for (int z = startZ; z != stopZ; z += incrementZ) {
				int otherX = x + deltaX;
				int otherZ = z + deltaZ;
				for (int level = 0; level < 4; level++) {
					// Cells whose source lies outside the 104x104 area are cleared rather than
					// kept.
					if (otherX >= 0 && otherZ >= 0 && otherX < 104 && otherZ < 104) {
						GameState.groundItems[level][x][z] = GameState.groundItems[level][otherX][otherZ];
					} else {
						GameState.groundItems[level][x][z] = null;
					}
				}
			}
		}
		// Shift pending location changes, dropping those now outside the map
		for (PendingLocation pendingLoc = (PendingLocation) GameState.pendingLocations.popLast(); pendingLoc != null; pendingLoc = (PendingLocation) GameState.pendingLocations.nextNode()) {
			pendingLoc.tileX -= deltaX;
			pendingLoc.tileY -= deltaZ;
			if (pendingLoc.tileX < 0 || pendingLoc.tileY < 0 || pendingLoc.tileX >= 104 || pendingLoc.tileY >= 104) {
				pendingLoc.unlink();
			}
		}
		// A destination of 0 is left alone, so an unset destination is not turned into a real
		// tile.
		if (GameState.selectedX != 0) {
			GameState.selectedX -= deltaX;
			GameState.selectedY -= deltaZ;
		}
		GameState.actionCount = 0;
		GameState.cameraLocked = false;
		GameState.newSceneId = -1;
		// Shift the stored world positions by the same amount
		CharsetTable.position -= deltaX << 7;
		MapRenderer.cameraZ -= deltaZ << 7;
		NodeQueue.cameraX -= deltaX << 7;
		ChatMessages.cameraY -= deltaZ << 7;
		GameState.toggles.clear();
		GameState.decorations.clear();
		for (int loc = 0; loc < 4; loc++) {
			GameState.collisionMaps[loc].reset();
		}
	}

	/**
	 * Reads a short id and then a payload whose encoding follows the type's value class. Integer,
	 * Long and String are read directly; any other class not assignable to this one throws
	 * IllegalStateException.
	 */
	public final CacheKey readValue(Reader buffer) {
		int id = buffer.readUnsignedShort();
		VarType type = this.getVarType(id);
		CacheKey action = new CacheKey(id);
		Class<?> byType = type.type.valueClass;
		if (byType == Integer.class) {
			action.payload = buffer.readInt();
		} else if (byType == Long.class) {
			action.payload = buffer.readLong();
		} else if (byType == String.class) {
			action.payload = buffer.readPrefixedCString();
		} else if (VarTypeCache.class.isAssignableFrom(byType)) {
			try {
				Object nullPayload = byType.newInstance();
				if (nullPayload != null)
					throw new ClassCastException();
			} catch (InstantiationException | IllegalAccessException e) {
				return action;
			}
			throw null;
		} else {
			throw new IllegalStateException();
		}
		return action;
	}

	/**
	 * Reads opcodes until a 0 byte. Missing data gives a VarType with default fields. A
	 * ScriptVarType id that cannot be resolved throws.
	 */
	public final VarType decodeVarType(int id) {
		byte[] data = archive.loadFile(this.archiveId, id, null);
		VarType definition = new VarType();
		if (data != null) {
			Reader buffer = new Reader(data);
			while (true) {
				int opcode = buffer.readUnsignedByte();
				if (opcode == 0) {
					break;
				}
				InputGesture key = (InputGesture) TlsSocket.findById(new InputGesture[] {InputGesture.TAP, InputGesture.HOLD, InputGesture.DRAG, InputGesture.FLICK}, opcode);
				if (key != null) {
					switch (key.code) {
						case 0:
							// The kind byte is read to keep the stream aligned; its result is
							// discarded.
							TlsSocket.findById(new ParamKind[] {ParamKind.INT, ParamKind.LONG, ParamKind.STRING, ParamKind.OBJECT}, buffer.readUnsignedByte());
							continue;
						case 1:
							int typeId = buffer.readUnsignedByte();
							definition.type = (ValueType) TlsSocket.findById(new ValueType[] {ValueType.INTEGER, ValueType.LONG, ValueType.STRING}, typeId);
							if (definition.type == null) throw new IllegalStateException(ViewUtils.concatInt("Unknown ScriptVarType ID in VarType.decode: ", typeId));
							continue;
						case 2:
							// Read unused string
							buffer.readPrefixedCString();
							continue;
						default:
							throw new IllegalStateException("Unrecognised VarTypeEncodingKey - " + key);
					}
				}
			}
		}
		return definition;
	}

	public final VarType getVarType(int id) {
		VarType php;
		// Lookup and decode happen under the cache lock, so two threads asking for the same id
		// decode it only once.
		synchronized (this.cache) {
			php = (VarType) cache.get(id);
			if (php == null) {
				php = decodeVarType(id);
				cache.put(php, id, 1);
			}
		}
		return php;
	}

	@Override
	public final Iterator iterator() {
		return new IndexIterator(this);
	}

	public VarTypeCache(int archiveId, FileLoader archive) {
		// An absent archive gives a size of 0 rather than failing.
		this.size = archive != null ? archive.getFileCount(archiveId) : 0;
		this.cache = new BlockCache(64, 64);
		this.archive = archive;
		this.archiveId = archiveId;
	}
}
