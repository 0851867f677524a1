/*
 * Holds two request-method constants with a code, a label and a body flag, together with static
 * helpers for the client. parseRect reads four floats and falls back to defaults. resetState
 * either resets the handshake or stops activity timing and parks the session scene.
 * readPlayerUpdate decodes per-tick moves, removals and plane changes of tracked players from a
 * bit stream, and hands re-adds to EntitySync.readEntityUpdate through the shared RegionData
 * arrays. setDisplayMode sets the frame size limits and, on newer servers, reports the mode in a
 * packet.
 */
package app.engine;

import parsing.Expression;
import parsing.ParseException;
import parsing.Parser;

public final class HttpMethod implements Indexed {
	/**
	 * POST has code 0 and carries a body, while GET has code 1 and carries none; getIndex returns
	 * the code.
	 */
	public static final HttpMethod POST = new HttpMethod(0, "POST", true);
	public static final HttpMethod GET = new HttpMethod(1, "GET", false);

	public final int code;
	public final String label;
	public final boolean hasBody;

	public HttpMethod(int code, String label, boolean hasBody) {
		this.code = code;
		this.label = label;
		this.hasBody = hasBody;
	}

	/**
	 * Returns left, top, right and bottom. Each value that valueAt fails to give keeps its default
	 * of 0, 0, 1 or 1, so a failure only at index 2 yields [left, top, 1, bottom], and a
	 * ParseException yields the whole unit rectangle.
	 */
	public static float[] parseRect(Parser parser, String source) {
		float[] rect = new float[4];

		try {
			Expression values = parser.parse(source);
			float left = 0.0F;
			float top = 0.0F;
			float right = 1.0F;
			float bottom = 1.0F;

			try {
				left = (float) values.valueAt(0);
			} catch (Exception ignored) {
			}

			rect[0] = left;

			try {
				top = (float) values.valueAt(1);
			} catch (Exception ignored) {
			}

			rect[1] = top;

			try {
				right = (float) values.valueAt(2);
			} catch (Exception ignored) {
			}

			rect[2] = right;

			try {
				bottom = (float) values.valueAt(3);
			} catch (Exception ignored) {
			}

			rect[3] = bottom;
			return rect;
		} catch (ParseException e) {
			rect[0] = 0.0F;
			rect[1] = 0.0F;
			rect[2] = 1.0F;
			rect[3] = 1.0F;
			return rect;
		}
	}

	public static final void resetState() {
		// While a handshake is in progress only the handshake is reset, and the timing and scene
		// below stay as they are.
		if (GameState.handshakeState > 0) {
			ClientHandshake.resetHandshake();
		} else {
			ActivityStats stats = GameState.activityStats;
			// startTime is -1 when no interval is running; clearing it after the total is stored
			// means a repeat call keeps that total.
			if (stats.startTime != -1L) {
				stats.totalTime = Clock.nextTimestamp() - stats.startTime;
				stats.startTime = -1L;
			}

			MapZone.setGameState(40);
			PacketSender session = GameState.session;
			DecodeTables.savedScene = session.scene;
			session.scene = null;
		}
	}

	public static void readPlayerUpdate(BitStream stream, int index) {
		// The leading bit both queues the index in updateIds and makes moves store their target
		// instead of pathing to it now.
		boolean deferred = stream.readBits(1) == 1;
		if (deferred) {
			RegionData.updateIds[RegionData.updateCount++] = index;
		}

		int updateType = stream.readBits(2);
		Player player = GameState.players[index];
		if (updateType == 0) {
			if (deferred) {
				player.flagF = false;
			} else {
				// A non-deferred type 0 removes the player; the local player may not be removed,
				// so that case throws.
				if (GameState.localPlayerIndex == index) {
					throw new RuntimeException();
				}

				// Packed as plane << 28 | regionX << 14 | regionY
				RegionData.packedPositions[index] = ((player.planeIndex << 28) + (CharsetTable.baseY + player.slotTimes[0] >> 13)) + ((PersistentStore.count + player.slotIds[0] >> 13) << 14);
				// faceYaw -1 means no facing is set, so the plain yaw is kept; readEntityUpdate
				// copies this value back into yaw on a re-add.
				if (player.faceYaw != -1) {
					RegionData.entityIds[index] = player.faceYaw;
				} else {
					RegionData.entityIds[index] = player.yaw;
				}

				RegionData.entityFlags[index] = player.targetId;
				GameState.players[index] = null;
				// A set bit lets the emptied slot be filled again at once by a new add record.
				if (stream.readBits(1) != 0) {
					EntitySync.readEntityUpdate(stream, index);
				}
			}
		} else {
			int data;
			byte slot;
			int x;
			int y;
			byte plane;
			if (updateType == 1) {
				// The 3-bit direction steps one tile using the same eight-way mapping as
				// EntitySync's region step.
				data = stream.readBits(3);
				slot = 0;
				x = player.slotIds[slot];
				y = player.slotTimes[slot];
				if (data == 0) {
					x--;
					--y;
				} else if (data == 1) {
					--y;
				} else if (data == 2) {
					x++;
					--y;
				} else if (data == 3) {
					--x;
				} else if (data == 4) {
					x++;
				} else if (data == 5) {
					--x;
					y++;
				} else if (data == 6) {
					y++;
				} else if (data == 7) {
					x++;
					y++;
				}

				// A local player with x or y outside 1536..11775 is placed directly on the target
				// tile instead of walking to it.
				if (GameState.localPlayerIndex == index && (player.x < 1536 || player.y < 1536 || player.x >= 11776 || player.y >= 11776)) {
					player.setPosition(x, y);
					player.flagF = false;
					return;
				}

				// Deferred moves keep the target in moveSpeed and moveAccum with flagF set, and no
				// path is found here.
				if (deferred) {
					player.flagF = true;
					player.moveSpeed = x;
					player.moveAccum = y;
				} else {
					player.flagF = false;
					player.findPath(x, y, RegionData.pathTables[index]);
				}
			} else if (updateType == 2) {
				// The 4-bit code picks one of the 16 tiles on the border of the 5 by 5 square
				// around the current tile; for example 1 is (-1, -2) and 10 is (+2, +1).
				data = stream.readBits(4);
				slot = 0;
				x = player.slotIds[slot];
				y = player.slotTimes[slot];
				if (data == 0) {
					x -= 2;
					y -= 2;
				} else if (data == 1) {
					--x;
					y -= 2;
				} else if (data == 2) {
					y -= 2;
				} else if (data == 3) {
					++x;
					y -= 2;
				} else if (data == 4) {
					x += 2;
					y -= 2;
				} else if (data == 5) {
					x -= 2;
					--y;
				} else if (data == 6) {
					x += 2;
					--y;
				} else if (data == 7) {
					x -= 2;
				} else if (data == 8) {
					x += 2;
				} else if (data == 9) {
					x -= 2;
					++y;
				} else if (data == 10) {
					x += 2;
					++y;
				} else if (data == 11) {
					x -= 2;
					y += 2;
				} else if (data == 12) {
					--x;
					y += 2;
				} else if (data == 13) {
					y += 2;
				} else if (data == 14) {
					++x;
					y += 2;
				} else if (data == 15) {
					x += 2;
					y += 2;
				}

				if (GameState.localPlayerIndex == index && (player.x < 1536 || player.y < 1536 || player.x >= 11776 || player.y >= 11776)) {
					player.setPosition(x, y);
					player.flagF = false;
					return;
				}

				if (deferred) {
					player.flagF = true;
					player.moveSpeed = x;
					player.moveAccum = y;
				} else {
					player.flagF = false;
					player.findPath(x, y, RegionData.pathTables[index]);
				}
			} else {
				int xCoord;
				int yCoord;
				byte newPlane;
				if (stream.readBits(1) == 0) {
					// Short jump: signed 5-bit offsets from the current tile
					data = stream.readBits(12);
					// 12 bits hold a 2-bit plane delta and then two 5-bit fields read as signed,
					// so a field of 30 becomes 30 - 32 = -2.
					int planeDelta = data >> 10;
					x = data >> 5 & 31;
					if (x > 15) {
						x -= 32;
					}

					y = data & 31;
					if (y > 15) {
						y -= 32;
					}

					xCoord = x + player.slotIds[0];
					yCoord = y + player.slotTimes[0];
					if (GameState.localPlayerIndex == index && (player.x < 1536 || player.y < 1536 || player.x >= 11776 || player.y >= 11776)) {
						player.setPosition(xCoord, yCoord);
						player.flagF = false;
					} else if (deferred) {
						player.flagF = true;
						player.moveSpeed = xCoord;
						player.moveAccum = yCoord;
					} else {
						player.flagF = false;
						player.findPath(xCoord, yCoord, RegionData.pathTables[index]);
					}

					// The plane changes after the move, modulo 4, and the local player's plane is
					// mirrored into SceneNode.currentPlane.
					player.planeIndex = plane = (byte) (player.planeIndex + planeDelta & 3);
					if (GameState.localPlayerIndex == index) {
						SceneNode.currentPlane = plane;
					}
				} else {
					// Long jump: 14-bit offsets wrapped around the map base
					data = stream.readBits(30);
					// 30 bits hold a 2-bit plane delta and two 14-bit offsets. Each offset is
					// added to base plus current tile and masked to 14 bits, and the base is then
					// removed, so 0x3FFF moves back one tile.
					int planeDelta = data >> 28;
					x = data >> 14 & 0x3FFF;
					y = data & 0x3FFF;
					// xCoord holds the X base here; destX is the target X.
					xCoord = PersistentStore.count;
					yCoord = (y + CharsetTable.baseY + player.slotTimes[0] & 0x3FFF) - CharsetTable.baseY;
					int destX = (xCoord + x + player.slotIds[0] & 0x3FFF) - xCoord;
					if (GameState.localPlayerIndex != index || player.x >= 1536 && player.y >= 1536 && player.x < 11776 && player.y < 11776) {
						if (deferred) {
							player.flagF = true;
							player.moveSpeed = destX;
							player.moveAccum = yCoord;
						} else {
							player.flagF = false;
							player.findPath(destX, yCoord, RegionData.pathTables[index]);
						}
					} else {
						player.setPosition(destX, yCoord);
						player.flagF = false;
					}

					player.planeIndex = newPlane = (byte) (player.planeIndex + planeDelta & 3);
					if (GameState.localPlayerIndex == index) {
						SceneNode.currentPlane = newPlane;
					}
				}
			}

		}
	}

	/**
	 * Modes 2 and up select wide limits of 7680 by 2160, and lower modes select 765 by 503.
	 * needsResize is set only when the limits change, and it is not cleared here.
	 */
	public static void setDisplayMode(int mode) {
		int frame = GameState.frameNumber;
		GameState.wideMode = mode >= 2;
		if (GameState.wideMode) {
			GameLoop gameLoop = Zone.gameInstance;
			if (gameLoop.maxWidth != 7680 || 2160 != gameLoop.maxHeight) {
				gameLoop.needsResize = true;
			}

			gameLoop.maxWidth = 7680;
			gameLoop.maxHeight = 2160;
		} else {
			GameLoop gameLoop = Zone.gameInstance;
			if (gameLoop.maxWidth != 765 || 503 != gameLoop.maxHeight) {
				gameLoop.needsResize = true;
			}

			gameLoop.maxWidth = 765;
			gameLoop.maxHeight = 503;
		}

		// Servers at version 25 or later get a packet with 2 for wide or 1 otherwise, then
		// Language.count and Language.height; the packet is skipped when there is no session or
		// text source.
		if (GameState.serverVersion >= 25) {
			PacketSender session = GameState.session;
			if (session != null) {
				HuffmanTable textSource = session.textSource;
				if (textSource != null) {
					ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_0, textSource);
					packet.packet.writeByte(GameState.wideMode ? 2 : 1);
					packet.packet.writeShort(Language.count);
					packet.packet.writeShort(Language.height);
					session.enqueue(packet);
				}
			}
		}

	}

	@Override
	public final int getIndex() {
		return this.code;
	}
}
