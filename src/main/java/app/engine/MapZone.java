/*
 * Decodes object definitions from opcode streams, runs game-state transitions, and maps
 * coordinates between two areas as a MapSource. loadDefinition first checks a shared cache, then
 * fills defaults, then lets each opcode record override them, then derives a few values, then
 * caches the result. setGameState compares against the old state throughout and stores the new one
 * only at the end. The instance methods read fields that readFrom fills. Each instance's type,
 * fixed at construction, chooses between whole 64-unit chunk rectangles (type 0) and single 8-unit
 * cells (any other type).
 */
package app.engine;

import app.view.ViewUtils;

public final class MapZone implements MapSource {
	/**
	 * plane and span give the accepted zoom range, plane inclusive to plane + span exclusive. For
	 * type 0, minChunk/maxChunk bound the area isWalkable tests and base/max bound the one
	 * isBlocked tests. Otherwise minChunk+base and maxChunk+max each name one cell.
	 */
	public int plane;
	public int span;
	public int minChunkX;
	public int minChunkY;
	public int maxChunkX;
	public int maxChunkY;
	public int baseX;
	public int baseY;
	public int maxX;
	public int maxY;
	public final int type;

	/**
	 * Returns the cached definition if present; otherwise it decodes one, stores it under id, and
	 * returns it. It is cached even when no file data exists.
	 */
	public static ObjectDefinition loadDefinition(int id) {
		ObjectDefinition definition = (ObjectDefinition) ObjectDefinition.modelCache.get(id);
		if (definition != null) {
			return definition;
		}
		// When data is null, the definition keeps only the defaults below plus the derived values
		// at the end.
		byte data[] = ObjectDefinition.sequenceStore.loadFile(6, id, null);
		definition = new ObjectDefinition();

		// Defaults are set before decoding, so each field keeps its default unless an opcode
		// writes it.
		definition.name = "null";
		definition.sizeXZ = 1;
		definition.heightOffset = 1;
		definition.minimumHeight = 2;
		definition.castsShadow = true;
		definition.lightIntensity = -1;
		definition.rotation = -1;
		definition.dynamic = false;
		definition.enabled = false;
		definition.maxAnimation = -1;
		definition.offsetX = 16;
		definition.lightingX = 0;
		definition.lightingZ = 0;
		definition.actions = new String[5];
		definition.width = -1;
		definition.length = -1;
		definition.mirrored = false;
		definition.clipped = true;
		definition.scaleX = 128;
		definition.scaleY = 128;
		definition.scaleZ = 128;
		definition.translateX = 0;
		definition.translateY = 0;
		definition.translateZ = 0;
		definition.hasTransparency = false;
		definition.lightMode = -1;
		definition.varbitId = -1;
		definition.varpId = -1;
		definition.transformVarbitId = -1;
		definition.transformDefault = 0;
		definition.renderPriority = 0;
		definition.shadowLevel = 0;
		definition.interactive = true;

		definition.modelKey = id;
		if (data != null) {
			Reader buffer = new Reader(data);
			// Each record starts with an opcode byte, and opcode 0 ends the stream.
			do {
				int opcode = buffer.readUnsignedByte();
				if (opcode == 0) {
					break;
				}
				if (opcode == 1) {
					int length = buffer.readUnsignedByte();
					if (length > 0) {
						// Only the first model list is kept. A later list is skipped as length * 3
						// bytes, a 2-byte id plus a 1-byte type each, so length 4 skips 12 bytes.
						if ((definition.modelIds != null)) {
							buffer.position += length * 3;
						} else {
							definition.types = new int[length];
							definition.modelIds = new int[length];
							for (int index = 0; index < length; index++) {
								definition.modelIds[index] = buffer.readUnsignedShort();
								definition.types[index] = buffer.readUnsignedByte();
							}
						}
					}
				} else if (opcode == 2) {
					definition.name = buffer.readCString();
				} else if (opcode == 5) {
					int length = buffer.readUnsignedByte();
					if (length > 0) {
						if ((definition.modelIds != null)) {
							// These entries have no type byte, so the skip is length * 2 bytes.
							buffer.position += length * 2;
						} else {
							// Null types later counts as qualifying in the lightIntensity check.
							definition.types = null;
							definition.modelIds = new int[length];
							for (int index = 0; index < length; index++) {
								definition.modelIds[index] = buffer.readUnsignedShort();
							}
						}
					}
				} else if (opcode == 14) {
					definition.sizeXZ = buffer.readUnsignedByte();
				} else if (opcode == 15) {
					definition.heightOffset = buffer.readUnsignedByte();
				} else if (opcode == 17) {
					definition.minimumHeight = 0;
					definition.castsShadow = false;
				} else if (opcode == 18) {
					definition.castsShadow = false;
				} else if (opcode == 19) {
					definition.lightIntensity = buffer.readUnsignedByte();
				} else if (opcode == 21) {
					definition.rotation = 0;
				} else if (opcode == 22) {
					definition.dynamic = true;
				} else if (opcode == 23) {
					definition.enabled = true;
				} else if (opcode == 24) {
					definition.maxAnimation = buffer.readUnsignedShort();
					// 65535 is read as "none" and stored as -1. The same mapping is used for
					// varbit, varp and morph ids.
					if (definition.maxAnimation == 65535) {
						definition.maxAnimation = -1;
					}
				} else if (opcode == 27) {
					definition.minimumHeight = 1;
				} else if (opcode == 28) {
					definition.offsetX = buffer.readUnsignedByte();
				} else if (opcode == 29) {
					definition.lightingX = buffer.readByte();
				} else if (opcode == 39) {
					// The signed byte is scaled by 25, so -2 becomes -50.
					definition.lightingZ = buffer.readByte() * 25;
				} else if (opcode >= 30 && opcode < 35) {
					// Opcodes 30 to 34 map to action slots 0 to 4, so opcode 32 writes slot 2. The
					// text "Hidden", in any letter case, leaves the slot null.
					final int slot = opcode - 30;
					final String value = buffer.readCString();
					definition.actions[slot] = value;
					if (value.equalsIgnoreCase("Hidden")) {
						definition.actions[slot] = null;
					}
				} else if (opcode == 40) {
					int length = buffer.readUnsignedByte();
					definition.retextureFrom = new short[length];
					definition.retextureTo = new short[length];
					for (int index = 0; index < length; index++) {
						// The casts keep the low 16 bits, so values above 32767 become negative
						// shorts.
						definition.retextureFrom[index] = (short) buffer.readUnsignedShort();
						definition.retextureTo[index] = (short) buffer.readUnsignedShort();
					}
				} else if (opcode == 41) {
					int length = buffer.readUnsignedByte();
					definition.recolorFrom = new short[length];
					definition.recolorTo = new short[length];
					for (int index = 0; index < length; index++) {
						definition.recolorFrom[index] = (short) buffer.readUnsignedShort();
						definition.recolorTo[index] = (short) buffer.readUnsignedShort();
					}
				} else if (opcode == 61) {
					// The value is read and discarded so the next opcode starts at the right byte.
					// Opcode 69 does the same with one byte.
					buffer.readUnsignedShort();
				} else if (opcode == 62) {
					definition.mirrored = true;
				} else if (opcode == 64) {
					definition.clipped = false;
				} else if (opcode == 65) {
					definition.scaleX = buffer.readUnsignedShort();
				} else if (opcode == 66) {
					definition.scaleY = buffer.readUnsignedShort();
				} else if (opcode == 67) {
					definition.scaleZ = buffer.readUnsignedShort();
				} else if (opcode == 68) {
					definition.length = buffer.readUnsignedShort();
				} else if (opcode == 69) {
					buffer.readUnsignedByte();
				} else if (opcode == 70) {
					definition.translateX = buffer.readSignedShort();
				} else if (opcode == 71) {
					definition.translateY = buffer.readSignedShort();
				} else if (opcode == 72) {
					definition.translateZ = buffer.readSignedShort();
				} else if (opcode == 73) {
					// carries no data, ignored
				} else if (opcode == 74) {
					definition.hasTransparency = true;
				} else if (opcode == 75) {
					definition.lightMode = buffer.readUnsignedByte();
				} else if (opcode == 77 || opcode == 92) {
					definition.varbitId = buffer.readUnsignedShort();
					if (definition.varbitId == 65535) {
						definition.varbitId = -1;
					}
					definition.varpId = buffer.readUnsignedShort();
					if (definition.varpId == 65535) {
						definition.varpId = -1;
					}
					int useVarp = -1;
					if (opcode == 92) {
						useVarp = buffer.readUnsignedShort();
						if (useVarp == 65535) {
							useVarp = -1;
						}
					}
					// The stream holds height + 1 ids. The array gets one extra slot for useVarp,
					// which stays -1 for opcode 77. For example, height 3 gives 5 entries: ids at
					// 0 to 3 and useVarp at 4.
					int height = buffer.readUnsignedByte();
					definition.morphIds = new int[height + 2];
					for (int mask = 0; mask <= height; mask++) {
						definition.morphIds[mask] = buffer.readUnsignedShort();
						if (definition.morphIds[mask] == 65535) {
							definition.morphIds[mask] = -1;
						}
					}
					definition.morphIds[height + 1] = useVarp;
				} else if (opcode == 78) { 
					definition.transformVarbitId = buffer.readUnsignedShort();
					definition.transformDefault = buffer.readUnsignedByte();
				} else if (opcode == 79) {
					definition.renderPriority = buffer.readUnsignedShort();
					definition.shadowLevel = buffer.readUnsignedShort();
					// This overwrites any transformDefault set earlier by opcode 78.
					definition.transformDefault = buffer.readUnsignedByte();
					int height = buffer.readUnsignedByte();
					definition.transformIds = new int[height];
					for (int mask = 0; mask < height; mask++) {
						definition.transformIds[mask] = buffer.readUnsignedShort();
					}
				} else if (opcode == 81) {
					// The stored byte is scaled by 256, so 3 becomes 768.
					definition.rotation = buffer.readUnsignedByte() * 256;
				} else if (opcode == 82) {
					definition.width = buffer.readUnsignedShort();
				} else if (opcode == 89) {
					definition.interactive = false;
				} else if (opcode == 249) {
					definition.params = ParamSetReader.readParams(buffer, definition.params);
				}
			} while (true);
		}

		// When opcode 19 never set it, the intensity becomes 1 if there are models whose first
		// type is 10 (or that have no types), or if any action slot is non-null. Otherwise it is
		// 0.
		if (definition.lightIntensity == -1) {
			definition.lightIntensity = 0;

			if ((definition.modelIds != null)
					&& (definition.types == null || definition.types[0] == 10)) {
				definition.lightIntensity = 1;
			}

			for (int index = 0; index < 5; index++) {
				if (definition.actions[index] != null) {
					definition.lightIntensity = 1;
				}
			}
		}
		if (definition.lightMode == -1) {
			// This must run before the transparency step, because that step zeroes minimumHeight.
			definition.lightMode = definition.minimumHeight == 0 ? 0 : 1;
		}
		if (definition.hasTransparency) {
			definition.minimumHeight = 0;
			definition.castsShadow = false;
		}

		// Arguments are value then key.
		ObjectDefinition.modelCache.put(definition, id);
		return definition;
	}

	/**
	 * Does nothing when next equals the current state. Every test of GameState.state below sees
	 * the old state, because the new value is stored last.
	 */
	public static void setGameState(int next) {
		if (next == GameState.state) {
			return;
		}
		// Leaving state 30 resets the timer.
		if (GameState.state == 30) {
			Timing.timer.reset();
		}
		if (GameState.state == 0) {
			// getClass() is used only as a null check: it throws NullPointerException if
			// gameInstance is null.
			Zone.gameInstance.getClass();
		}
		// Entering 20, 40, 45 or 50 resets player mode and selection and stamps the activity
		// stats. Flags are updated for all of these except 20.
		if (next == 20 || next == 40 || next == 45 || next == 50) {
			RequestTask.setPlayerMode(0);
			GameState.selectedX = 0;
			GameState.selectedY = 0;

			final ActivityStats activityStats = GameState.activityStats;
			activityStats.getClass();
			activityStats.lastMark = Clock.nextTimestamp();
			activityStats.frameCount = next;
			if (next != 20) {
				Alignment.updateFlags(false);
			}
		}
		// The active listener is released for any target other than 20 and 40, and only when one
		// exists.
		if (next != 20 && next != 40 && DecodeTables.activeListener != null) {
			DecodeTables.activeListener.release();
			DecodeTables.activeListener = null;
		}

		// Leaving state 25 resets the camera fields.
		if (GameState.state == 25) {
			GameState.camX = 0;
			GameState.camY = 0;
			GameState.camZoom = 1;
			GameState.camAngle = 0;
			GameState.camPitch = 1;
		}
		if (next == 5 || next == 10) {
			// The last argument is 12 when the volume setting is below GameState.threshold, else
			// 0.
			ViewUtils.loadTitleScreen(ViewUtils.screenState, SortComparator2.cache, true,
					AudioSettings.settings.volume < GameState.threshold ? 12 : 0);
		} else if (next == 20) {
			// Moving to 20 from state 11 passes 4, and from any other state passes 0.
			ViewUtils.loadTitleScreen(ViewUtils.screenState, SortComparator2.cache, false,
					GameState.state == 11 ? 4 : 0);
		} else if (next == 11) {
			ViewUtils.loadTitleScreen(ViewUtils.screenState, SortComparator2.cache, false,
					4);
		} else if (next == 50) {
			SceneLoader.setConfig("", "Updating date of birth...", "");
			ViewUtils.loadTitleScreen(ViewUtils.screenState, SortComparator2.cache, false,
					7);
		} else if (Cache.ready) {
			DataDirectory.titleBox = null;
			DataDirectory.titleButton = null;
			RangeTask.cellBuffer = null;
			CharsetTable.radioButtons = null;
			DataDirectory.radioButtonsAlt = null;
			CharsetTable.titleImage = null;
			NodeCache.instance = null;
			ActionKind.kindTable = null;
			RegionLoadTask.pendingTasks = null;
			ByteSetting.arrowSprites = null;
			Gait.steps = null;
			BitTables.sprite = null;

			// The shared queue object is kept, and its fields are cleared in place.
			final NodeQueue queue = ConfigDefinition.nodeQueue;
			{
				queue.head = null;
				queue.tail = null;
				queue.cursor = 0;
				queue.buffer = null;
				queue.front = null;
				queue.back = null;
				queue.pending = null;
				queue.spare = null;
				queue.readIndex = 0;
				queue.writeIndex = 0;
			}

			MapRegion2.resetScene(0, 100);
			WorldMapSectionType.typeRegistry.flush(true);

			Cache.ready = false;
		}

		GameState.state = next;
	}

	public MapZone(int type) {
		this.type = type;
	}

	/**
	 * Widens the region's bounds so they cover this zone. Type 0 adds the rectangle baseX..maxX by
	 * baseY..maxY. Other types add only the point (maxChunkX, maxChunkY). For example, region.minX
	 * 10 with baseX 7 becomes 7.
	 */
	@Override
	public void setCallback(MapRegion region) {
		switch (type) {
		case 0: {
			if (region.minX > baseX) {
				region.minX = baseX;
			}
			if (region.maxX < maxX) {
				region.maxX = maxX;
			}
			if (region.minY > baseY) {
				region.minY = baseY;
			}
			if (region.maxY < maxY) {
				region.maxY = maxY;
			}
			break;
		}
		default: {
			if (region.minX > maxChunkX) {
				region.minX = maxChunkX;
			}
			if (region.maxX < maxChunkX) {
				region.maxX = maxChunkX;
			}
			if (region.minY > maxChunkY) {
				region.minY = maxChunkY;
			}
			if (region.maxY < maxChunkY) {
				region.maxY = maxChunkY;
			}
			break;
		}
		}
	}

	@Override
	public int[] getColors(int zoom, int x, int y) {
		int[] colors = null;
		switch (type) {
		case 0: {
			if (isWalkable(zoom, x, y)) {
				colors = new int[2];
				colors[0] = ViewUtils.computeOffset(minChunkX, 64, baseX * 64, x);
				colors[1] = ViewUtils.computeOffset(minChunkY, 64, baseY * 64, y);
			}
			break;
		}
		default: {
			if (isWalkable(zoom, x, y)) {
				colors = new int[2];
				x = ViewUtils.computeOffset(minChunkX, 64, maxChunkX * 64, x);
				colors[0] = ViewUtils.computeOffset(baseX, 8, maxX * 8, x);
				y = ViewUtils.computeOffset(minChunkY, 64, maxChunkY * 64, y);
				colors[1] = ViewUtils.computeOffset(baseY, 8, maxY * 8, y);
			}
			break;
		}
		}
		return colors;
	}

	@Override
	public TilePosition getTile(int x, int y) {
		TilePosition tile = null;
		switch (type) {
		case 0: {
			if (isBlocked(x, y)) {
				x = ViewUtils.computeOffset(baseX, 64, minChunkX * 64, x);
				y = ViewUtils.computeOffset(baseY, 64, minChunkY * 64, y);
				tile = new TilePosition(plane, x, y);
			}
			break;
		}
		default: {
			if (isBlocked(x, y)) {
				// x is shifted inline by the chunk and cell differences. For example, minChunkX
				// 50, maxChunkX 48, baseX 2 and maxX 5 give x + 104 (128 - 24).
				int offset = minChunkX * 64 - maxChunkX * 64;
				x = baseX * 8 - maxX * 8 + offset + x;
				y = ViewUtils.computeOffset(maxChunkY, 64, minChunkY * 64, y);
				y = ViewUtils.computeOffset(maxY, 8, baseY * 8, y);
				tile = new TilePosition(plane, x, y);
			}
			break;
		}
		}
		return tile;
	}

	@Override
	public boolean isBlocked(int x, int y) {
		switch (type) {
		case 0: {
			x >>= 6;
			if (x >= baseX && x <= maxX) {
				y >>= 6;
				if (y >= baseY && y <= maxY) {
					return true;
				}
			}
			break;
		}
		default: {
			if (x >= (maxChunkX << 6) + (maxX << 3) && x <= (maxChunkX << 6) + (maxX << 3) + 7) {
				if (y >= (maxChunkY << 6) + (maxY << 3) && y <= (maxChunkY << 6) + (maxY << 3) + 7) {
					return true;
				}
			}
			break;
		}
		}
		return false;
	}

	@Override
	public boolean isWalkable(int zoom, int x, int y) {
		switch (type) {
		case 0: {
			if (zoom >= plane && zoom < plane + span && (x >>= 6) >= minChunkX && x <= maxChunkX && (y >>= 6) >= minChunkY && y <= maxChunkY) {
				return true;
			}
			break;
		}
		default: {
			if (zoom >= plane && zoom < plane + span
					&& x >= (minChunkX << 6) + (baseX << 3) && x <= (minChunkX << 6) + (baseX << 3) + 7) {
				if (y >= (minChunkY << 6) + (baseY << 3) && y <= (minChunkY << 6) + (baseY << 3) + 7) {
					return true;
				}
			}
			break;
		}
		}
		return false;
	}

	@Override
	public void readFrom(Reader stream) {
		switch (type) {
		case 0: {
			plane = stream.readUnsignedByte();
			span = stream.readUnsignedByte();
			minChunkX = stream.readUnsignedShort();
			minChunkY = stream.readUnsignedShort();
			maxChunkX = stream.readUnsignedShort();
			maxChunkY = stream.readUnsignedShort();
			baseX = stream.readUnsignedShort();
			baseY = stream.readUnsignedShort();
			maxX = stream.readUnsignedShort();
			maxY = stream.readUnsignedShort();
			break;
		}
		default: {
			plane = stream.readUnsignedByte();
			span = stream.readUnsignedByte();
			minChunkX = stream.readUnsignedShort();
			baseX = stream.readUnsignedByte();
			minChunkY = stream.readUnsignedShort();
			baseY = stream.readUnsignedByte();
			maxChunkX = stream.readUnsignedShort();
			maxX = stream.readUnsignedByte();
			maxChunkY = stream.readUnsignedShort();
			maxY = stream.readUnsignedByte();
			break;
		}
		}
	}

}
