/*
 * Gait tags each queued path step with a speed, and the class also runs the per-tick actor update.
 * updateActors sends the local player, the listed players and the active NPCs through
 * updateMovement, which works on one actor in a fixed order. It counts down overhead text, moves
 * the actor by forced-move interpolation, a timed slide or path stepping, and resets actors that
 * leave the allowed bounds. It then resolves facing, turns yaw toward it, and advances the
 * movement animation, the spot animations and the sequence. findSlot is a separate lookup that
 * fills a wear slot table from kit definitions.
 */
package app.engine;

import client.cache.Interp;
import app.view.ViewUtils;

/**
 * Movement speed of a single path step.
 */
public enum Gait implements Indexed {
    NONE((byte) -1), SLOW((byte) 0), NORMAL((byte) 1), FAST((byte) 2);

    public static String encodedTypes;
    public static SpriteRasteriser[] steps;
    public final byte value;

    private Gait(byte value) {
        this.value = value;
    }

    /**
     * Returns the byte widened to int, so NONE gives -1.
     */
    @Override
    public final int getIndex() {
        return value;
    }

    /**
     * Stores the first record of the given kind and slot, offset by 256,
     * in the wear slot table.
     */
    public static void findSlot(int kind, int slot, int[] wearSlots) {
        // Linear scan that stops at the first match; if no record matches, wearSlots is left
        // untouched.
        for (int i = 0; i < DecodeTables.count; i++) {
            ModelData loaded = runtime.ops.OpcodeTask.getKitDefinition(i);

            // Kind 1 shifts the required vertexCount up by 7, so kind 1 with slot 2 matches a
            // record whose vertexCount is 9; other kinds need vertexCount equal to slot.
            if (!loaded.hasAlpha && loaded.vertexCount == slot + (kind == 1 ? 7 : 0)) {
                wearSlots[PlayerAppearance.tierSizes[slot]] = i + 256;
                break;
            }
        }
    }

	/**
	 * One game tick for every actor in view: the local player, the other listed players and the
	 * listed NPCs each go through updateMovement once.
	 */
	public static final void updateActors() {
		if (SharedState.lastEvent != null) {
			updateMovement(SharedState.lastEvent);
		}

		for (int i = 0; i < RegionData.count; ++i) {
			int index = RegionData.indices[i];
			Player player = GameState.players[index];
			if (index != GameState.localPlayerIndex && player != null) {
				updateMovement(player);
			}
		}

		for (int i = 0; i < GameState.activeCount; ++i) {
			// activeIds maps each active position to an index in GameState.states; null entries
			// are skipped.
			Actor npc = GameState.states[GameState.activeIds[i]];
			if (npc != null) {
				updateMovement(npc);
			}
		}
	}

	/**
	 * Advances an actor by one game tick: position along its path, facing,
	 * and its animation, spot animation and sequence timers.
	 */
	public static final void updateMovement(Actor actor)
	{
		// The overhead text's cycles count down from what its update block set (the draw's colour
		// and motion effects run over them); at 0 the text is gone.
		if (actor.textDuration > 0 && --actor.textDuration == 0) {
			actor.text = null;
		}
		// startTick and endTick split time into three phases: up to startTick the actor glides to
		// the start tile, up to endTick it slides from start to end, and after that it follows its
		// queued path.
		int moveTime = actor.startTick;
		int now = GameState.cycle;
		int[] pathY = actor.slotTimes;
		int[] pathX = actor.slotIds;

		if(moveTime >= now) {
			// Clamped to at least 1, so the tick where moveTime equals now still counts as one
			// tick left.
			int remaining = Math.max(1, moveTime - now);
			// Tile to fine units: 128 per tile, plus size*64 to centre the footprint, e.g. startX
			// 10 with size 1 gives 1344.
			int xInTile = actor.startX * 128 + actor.size * 64;
			int yInTile = actor.startY * 128 + actor.size * 64;
			actor.x = Interp.interpolate(xInTile, actor.x, remaining, actor.x);
			actor.y = Interp.interpolate(yInTile, actor.y, remaining, actor.y);
			actor.pauseTicks = 0;
			actor.targetFacing = actor.moveDirection;
		} else {
			int moveStart = actor.endTick;
			if(moveStart >= now)
			{
				// Sliding is allowed on the exact end tick, with no sequence, or while lockTicks
				// is set; otherwise only once the sequence has an entity or its current frame has
				// outlasted its slot duration.
				boolean canSlide = moveStart == now || actor.seqId == -1 || actor.lockTicks != 0;
				if(!canSlide) {
					PathState sequence = SequenceNode.loadSequence(actor.seqId);
					canSlide = sequence.hasEntity() || actor.frameTicks + 1 > sequence.slots[actor.frameIndex];
				}
				if(canSlide) {
					int duration = actor.endTick - actor.startTick;
					int elapsed = GameState.cycle - actor.startTick;
					int fromX = actor.startX * 128 + actor.size * 64;
					int fromY = actor.startY * 128 + actor.size * 64;
					int toX = actor.endX * 128 + actor.size * 64;
					int toY = actor.endY * 128 + actor.size * 64;
					// Here startTick < now <= endTick, so duration is at least 1; e.g. duration 4,
					// elapsed 1, from 1344 to 1856 gives (1344*3 + 1856) / 4 = 1472.
					actor.x = (fromX * (duration - elapsed) + toX * elapsed) / duration;
					actor.y = (fromY * (duration - elapsed) + toY * elapsed) / duration;
				}
				actor.pauseTicks = 0;
				actor.yaw = actor.targetFacing = actor.moveDirection;
			} else {
				// Reset to idle every tick; the stepping and turning code below may replace it.
				actor.animId = actor.idleAnim;

				if(actor.pathLength == 0) {
					actor.pauseTicks = 0;
				} else {
					stepping: {
						if(actor.seqId != -1 && actor.lockTicks == 0) {
							PathState sequence = SequenceNode.loadSequence(actor.seqId);

							// the sequence holds the actor in place while it plays
							if(actor.blockedTicks > 0 && sequence.posX == 0) {
								// Each held tick is counted here, and the stepping code later
								// spends one count per tick by moving at speed 8 to catch up.
								actor.pauseTicks++;
								break stepping;
							}

							if(actor.blockedTicks <= 0 && sequence.posY == 0) {
								actor.pauseTicks++;
								break stepping;
							}
						}

						int curX = actor.x;
						int curY = actor.y;
						// The path is consumed from its end: index pathLength-1 is the next
						// waypoint, and decrementing pathLength pops it.
						int step = actor.pathLength - 1;
						int dstX = pathX[step] * 128 + actor.size * 64;
						int dstY = pathY[step] * 128 + actor.size * 64;

						// Facing uses 2048 units per turn: 0 when y decreases, 512 when x
						// decreases, 1024 when y increases, 1536 when x increases, with diagonals
						// in between; if both axes match, the old facing stays.
						if(curX < dstX) {
							if(curY < dstY)
								actor.targetFacing = 1280;
							else if(curY > dstY)
								actor.targetFacing = 1792;
							else
								actor.targetFacing = 1536;
						} else if(curX > dstX) {
							if(curY < dstY)
								actor.targetFacing = 768;
							else if(curY > dstY)
								actor.targetFacing = 256;
							else
								actor.targetFacing = 512;
						} else if(curY < dstY)
							actor.targetFacing = 1024;
						else if(curY > dstY)
							actor.targetFacing = 0;

						Gait gait = actor.slotModels[step];

						// A waypoint within 256 units (two tiles) on both axes is walked to; a
						// farther one is jumped to at once in the else branch.
						if(dstX - curX <= 256 && dstX - curX >= -256 && dstY - curY <= 256 && dstY - curY >= -256) {
							// Masking, then subtracting 2048 above 1024, wraps the turn into
							// -1024..1024; e.g. target 512 with yaw 0 gives 512, which picks
							// walkRightAnim, while anything beyond ±768 keeps walkBackAnim.
							int turn = actor.targetFacing - actor.yaw & 0x7ff;

							if(turn > 1024)
								turn -= 2048;

							int moveAnim = actor.walkBackAnim;

							if(turn >= -256 && turn <= 256)
								moveAnim = actor.walkAnim;
							else if(turn >= 256 && turn < 768)
								moveAnim = actor.walkRightAnim;
							else if(turn >= -768 && turn <= -256)
								moveAnim = actor.walkLeftAnim;

							if(moveAnim == -1)
								moveAnim = actor.walkAnim;

							actor.animId = moveAnim;
							int speed = 4;
							// Actors that are not QueryState always take the first speed table;
							// QueryState actors take it only when target.follower is set.
							boolean isPlayer = actor instanceof QueryState ? ((QueryState) actor).target.follower : true;

							// Base 4 units per tick; later assignments override earlier ones, so a
							// long path or the pause catch-up wins over the slow turning speed of
							// 2.
							if(isPlayer) {
								if(actor.yaw != actor.targetFacing && actor.targetId == -1 && actor.walkSpeed != 0)
									speed = 2;

								if(actor.pathLength > 2)
									speed = 6;

								if(actor.pathLength > 3)
									speed = 8;

								if(actor.pauseTicks > 0 && actor.pathLength > 1) {
									speed = 8;
									actor.pauseTicks--;
								}
							} else {
								if(actor.pathLength > 1)
									speed = 6;

								if(actor.pathLength > 2)
									speed = 8;

								if(actor.pauseTicks > 0 && actor.pathLength > 1) {
									speed = 8;
									actor.pauseTicks--;
								}
							}

							// FAST doubles and SLOW halves, e.g. 8 becomes 16, and 4 becomes 2,
							// which then selects the crawl animations below.
							if(gait == FAST)
								speed <<= 1;
							else if(gait == SLOW)
								speed >>= 1;

							// At 8 or more the matching run variant replaces the chosen walk
							// animation, at 2 or less the crawl variant, each only if it is
							// defined (not -1).
							if(speed >= 8) {
								if(actor.walkAnim == moveAnim && actor.runAnim != -1)
									actor.animId = actor.runAnim;
								else if(moveAnim == actor.walkBackAnim && actor.runBackAnim != -1)
									actor.animId = actor.runBackAnim;
								else if(moveAnim == actor.walkLeftAnim && actor.runLeftAnim != -1)
									actor.animId = actor.runLeftAnim;
								else if(actor.walkRightAnim == moveAnim && actor.runRightAnim != -1)
									actor.animId = actor.runRightAnim;
							} else if(speed <= 2) {
								if(actor.walkAnim == moveAnim && actor.crawlAnim != -1)
									actor.animId = actor.crawlAnim;
								else if(actor.walkBackAnim == moveAnim && actor.crawlBackAnim != -1)
									actor.animId = actor.crawlBackAnim;
								else if(actor.walkLeftAnim == moveAnim && actor.crawlLeftAnim != -1)
									actor.animId = actor.crawlLeftAnim;
								else if(actor.walkRightAnim == moveAnim && actor.crawlRightAnim != -1)
									actor.animId = actor.crawlRightAnim;
							}

							// Each axis moves independently by speed and is clamped at the
							// waypoint, so a diagonal step moves speed on both axes without
							// overshooting.
							if(curX != dstX || curY != dstY) {
								if(curX < dstX) {
									actor.x += speed;
									if(actor.x > dstX)
										actor.x = dstX;
								} else if(curX > dstX) {
									actor.x -= speed;
									if(actor.x < dstX)
										actor.x = dstX;
								}

								if(curY < dstY) {
									actor.y += speed;
									if(actor.y > dstY)
										actor.y = dstY;
								} else if(curY > dstY) {
									actor.y -= speed;
									if(actor.y < dstY)
										actor.y = dstY;
								}
							}

							// The waypoint counts as reached only when both axes match; each
							// consumed step also counts blockedTicks down toward 0.
							if(dstX == actor.x && dstY == actor.y) {
								actor.pathLength--;
								if(actor.blockedTicks > 0)
									actor.blockedTicks--;
							}
						} else {
							actor.x = dstX;
							actor.y = dstY;
							actor.pathLength--;
							if(actor.blockedTicks > 0)
								actor.blockedTicks--;
						}
					}
				}
			}
		}

		// Leaving the 128..13184 range (tiles 1 to 102) cancels the sequence and forced move,
		// drops all spot animations and snaps the actor to the tile at path index 0 with an empty
		// path.
		if(actor.x < 128 || actor.y < 128 || actor.x >= 13184 || actor.y >= 13184) {
			actor.seqId = -1;
			actor.startTick = 0;
			actor.endTick = 0;
			LongHashMap spots = actor.spotAnimCache;
			int bucket = 0;
			// Each bucket is a circular list headed by a sentinel; next is read before unlink so
			// the walk continues past the removed node.
			do {
				LinkedNode sentinel = spots.buckets[bucket];
				for(LinkedNode node = sentinel.next; node != sentinel; ) {
					LinkedNode next = node.next;
					node.unlink();
					node = next;
				}
			} while(++bucket < spots.size);
			actor.spotAnimCount = 0;
			actor.x = pathX[0] * 128 + actor.size * 64;
			actor.y = pathY[0] * 128 + actor.size * 64;
			actor.pathLength = 0;
			actor.blockedTicks = 0;
		}

		// The actor held in lastEvent gets a stricter window, tiles 12 to 91, with the same reset.
		if(SharedState.lastEvent == actor && (actor.x < 1536 || actor.y < 1536 || actor.x >= 11776 || actor.y >= 11776)) {
			actor.seqId = -1;
			actor.startTick = 0;
			actor.endTick = 0;
			LongHashMap spots = actor.spotAnimCache;
			int bucket = 0;
			do {
				LinkedNode sentinel = spots.buckets[bucket];
				for(LinkedNode node = sentinel.next; node != sentinel; ) {
					LinkedNode next = node.next;
					node.unlink();
					node = next;
				}
			} while(++bucket < spots.size);
			actor.spotAnimCount = 0;
			actor.x = pathX[0] * 128 + actor.size * 64;
			actor.y = pathY[0] * 128 + actor.size * 64;
			actor.pathLength = 0;
			actor.blockedTicks = 0;
		}

		// IDs below 65536 index NPC states; higher IDs index players after subtracting 65536, e.g.
		// 65540 selects players[4].
		if(actor.targetId != -1) {
			Actor other;

			if(actor.targetId < 65536)
				other = GameState.states[actor.targetId];
			else
				other = GameState.players[(actor.targetId - 65536)];
			if(other != null) {
				int dx = actor.x - other.x;
				int dy = actor.y - other.y;
				if(dx != 0 || dy != 0) {
					// 325.949... is 2048 / 2π, converting atan2 radians to facing units; the mask
					// wraps negative angles, and a zero offset keeps the old facing.
					actor.targetFacing = (int)(Math.atan2(dx, dy) * 325.94932345220167) & 0x7ff;
				}
			}
		}
		// Face-tile and face-yaw requests apply only while the actor is idle or paused, and are
		// cleared once applied.
		if(actor.pathLength == 0 || actor.pauseTicks > 0) {
			int facing;

			if(actor.targetTileX != -1 && actor.targetTileY != -1) {
				int faceX = ViewUtils.computeOffset(PersistentStore.count, 128, actor.targetTileX * 128, 64);
				int faceY = ViewUtils.computeOffset(CharsetTable.baseY, 128, actor.targetTileY * 128, 64);
				int dx = actor.x - faceX;
				int dy = actor.y - faceY;
				// Standing exactly on the face point gives -1, which leaves targetFacing
				// unchanged.
				if(dx == 0 && dy == 0)
					facing = -1;
				else {
					facing = (int)(Math.atan2(dx, dy) * 325.94932345220167) & 0x7ff;
				}
			} else {
				facing = actor.faceYaw;
				if(facing == -1)
					facing = -1;
			}
			if(facing != -1) {
				actor.targetFacing = facing;
				// pendingFace snaps yaw at once instead of turning gradually.
				if(actor.pendingFace) {
					actor.yaw = actor.targetFacing;
				}
			}
			actor.pendingFace = false;
			actor.faceYaw = -1;
			actor.targetTileX = -1;
			actor.targetTileY = -1;
		}

		// turnDelta lies in 0..2047; above 1024 the shorter way is negative. E.g. yaw 0, target
		// 1900, walkSpeed 32: direction -1, yaw becomes -32, which masks to 2016.
		int turnDelta = actor.targetFacing - actor.yaw & 0x7ff;
		if(turnDelta != 0) {
			actor.turnCount++;
			int direction = 1;

			if(turnDelta > 1024)
				direction = -1;

			int turnSpeed = actor.walkSpeed;
			actor.yaw += turnSpeed * direction;
			boolean turning = true;

			// Within one walkSpeed of the target, yaw snaps to it, so it never overshoots or
			// oscillates.
			if(turnDelta < turnSpeed || turnDelta > 2048 - turnSpeed) {
				actor.yaw = actor.targetFacing;
				turning = false;
			}

			// Only an idle actor shows turning animations, and only while still turning or after
			// more than 25 consecutive ticks with a nonzero turnDelta.
			if(turnSpeed > 0 && actor.animId == actor.idleAnim && (actor.turnCount > 25 || turning)) {
				if(direction == -1 && actor.turnLeftAnim != -1)
					actor.animId = actor.turnLeftAnim;
				else if(direction == 1 && actor.turnRightAnim != -1)
					actor.animId = actor.turnRightAnim;
				else
					actor.animId = actor.walkAnim;
			}

			actor.yaw &= 0x7ff;
		} else {
			actor.turnCount = 0;
		}
		// busy is cleared every tick and set again only by a frame-timed sequence further down.
		actor.busy = false;

		// Two modes: entity animations advance one frame per tick up to getRange, and frame-coded
		// ones hold each frame for slots[frame] ticks; at the end they step back count frames, and
		// isSolid caps the loops at highY.
		if(actor.animId != -1) {
			PathState anim = SequenceNode.loadSequence(actor.animId);

			if(anim.hasEntity() || anim.codes == null) {
				if(anim.hasEntity()) {
					actor.animFrame++;
					int length = anim.getRange();

					if(actor.animFrame < length)
						SequenceNode.queueAction(anim, actor.animFrame, actor.x, actor.y, actor);
					else {
						if(anim.count > 0) {
							actor.animFrame -= anim.count;

							if(anim.isSolid)
								actor.loopCount++;

							if(actor.animFrame < 0 || actor.animFrame >= length || anim.isSolid && actor.loopCount >= anim.highY) {
								actor.animFrame = 0;
								actor.animTicks = 0;
								actor.loopCount = 0;
							}
						} else {
							actor.animTicks = 0;
							actor.animFrame = 0;
						}

						SequenceNode.queueAction(anim, actor.animFrame, actor.x, actor.y, actor);
					}
				} else {
					// An animation with neither an entity nor frame codes is dropped.
					actor.animId = -1;
				}
			} else {
				actor.animTicks++;
				// animTicks counts ticks on the current frame; e.g. with slots[0] = 3, ticks 1 to
				// 3 hold and tick 4 advances the frame and restarts the count at 1.
				if(actor.animFrame < anim.codes.length && actor.animTicks > anim.slots[actor.animFrame]) {
					actor.animTicks = 1;
					actor.animFrame++;

					SequenceNode.queueAction(anim, actor.animFrame, actor.x, actor.y, actor);
				}

				if(actor.animFrame >= anim.codes.length) {
					if(anim.count > 0) {
						actor.animFrame -= anim.count;

						if(anim.isSolid)
							actor.loopCount++;

						if(actor.animFrame < 0 || actor.animFrame >= anim.codes.length || anim.isSolid && actor.loopCount >= anim.highY) {
							actor.animTicks = 0;
							actor.animFrame = 0;
							actor.loopCount = 0;
						}
					} else {
						actor.animTicks = 0;
						actor.animFrame = 0;
					}

					SequenceNode.queueAction(anim, actor.animFrame, actor.x, actor.y, actor);
				}
			}
		}

		// advance every spot animation queued on the actor
		LongHashMap spots = actor.spotAnimCache;
		int bucket = 0;
		do {
			LinkedNode sentinel = spots.buckets[bucket];
			for(LinkedNode node = sentinel.next; node != sentinel; ) {
				LinkedNode next = node.next;
				DelayedNode spot = (DelayedNode) node;
				int spotAnimId = spot.spotAnimId;

				// A spot whose startCycle is still ahead waits untouched; a definition with
				// groupId -1 removes it.
				if(spotAnimId != -1 && GameState.cycle >= spot.startCycle) {
					int spotAnim = GraphicDefinition.load(spotAnimId).groupId;

					if(spotAnim == -1) {
						spot.unlink();
						actor.spotAnimCount--;
					} else {
						// A negative frame (not started) is clamped to 0 before use as an index.
						spot.frame = Math.max(spot.frame, 0);
						PathState anim = SequenceNode.loadSequence(spotAnim);

						if(anim.codes != null && !anim.hasEntity()) {
							spot.frameCycle++;

							if(spot.frame < anim.codes.length && spot.frameCycle > anim.slots[spot.frame]) {
								spot.frameCycle = 1;
								spot.frame++;

								SequenceNode.queueAction(anim, spot.frame, actor.x, actor.y, actor);
							}

							// Spot animations never loop; they are removed after their last frame.
							if(spot.frame >= anim.codes.length) {
								spot.unlink();
								actor.spotAnimCount--;
							}
						} else if(anim.hasEntity()) {
							spot.frame++;
							int length = anim.getRange();

							if(spot.frame < length)
								SequenceNode.queueAction(anim, spot.frame, actor.x, actor.y, actor);
							else {
								spot.unlink();
								actor.spotAnimCount--;
							}
						} else {
							spot.unlink();
							actor.spotAnimCount--;
						}
					}
				}
				node = next;
			}
		} while(++bucket < spots.size);

		if(actor.seqId != -1 && actor.lockTicks <= 1) {
			PathState sequence = SequenceNode.loadSequence(actor.seqId);

			// With posX 1, blocked steps left and the forced move finished, lockTicks is set to 1
			// and the method returns, skipping the sequence advance and the lockTicks countdown
			// below.
			if(sequence.posX == 1 && actor.blockedTicks > 0 && actor.startTick <= GameState.cycle && actor.endTick < GameState.cycle) {
				actor.lockTicks = 1;
				return;
			}
		}

		// Unlike the movement animation, a sequence ends once playCount reaches highY or its
		// loop-back frame falls out of range.
		if(actor.seqId != -1 && actor.lockTicks == 0) {
			PathState sequence = SequenceNode.loadSequence(actor.seqId);

			if(sequence.hasEntity() || sequence.codes == null) {
				if(sequence.hasEntity()) {
					actor.frameIndex++;
					int length = sequence.getRange();

					if(actor.frameIndex < length)
						SequenceNode.queueAction(sequence, actor.frameIndex, actor.x, actor.y, actor);
					else {
						actor.frameIndex -= sequence.count;
						actor.playCount++;

						if(actor.playCount >= sequence.highY)
							actor.seqId = -1;
						else if(actor.frameIndex < 0 || actor.frameIndex >= length)
							actor.seqId = -1;
						else 
							SequenceNode.queueAction(sequence, actor.frameIndex, actor.x, actor.y, actor);
					}
				} else {
					actor.seqId = -1;
				}
			} else {
				actor.frameTicks++;

				if(actor.frameIndex < sequence.codes.length && actor.frameTicks > sequence.slots[actor.frameIndex]) {
					actor.frameTicks = 1;
					actor.frameIndex++;

					SequenceNode.queueAction(sequence, actor.frameIndex, actor.x, actor.y, actor);
				}

				if(actor.frameIndex >= sequence.codes.length) {
					actor.frameIndex -= sequence.count;
					actor.playCount++;

					if(actor.playCount >= sequence.highY)
						actor.seqId = -1;
					else if(actor.frameIndex < 0 || actor.frameIndex >= sequence.codes.length)
						actor.seqId = -1;
					else
						SequenceNode.queueAction(sequence, actor.frameIndex, actor.x, actor.y, actor);
				}

				// busy mirrors the flagged bit only for frame-coded sequences; entity sequences
				// leave it false.
				actor.busy = sequence.flagged;
			}
		}

		// lockTicks counts down one per tick, and while it is nonzero the sequence above is
		// frozen.
		if(actor.lockTicks > 0) {
			actor.lockTicks--;
		}
	}

}
