/*
 * Draws the overhead decorations of one actor for a frame, stacking them upward from its projected
 * screen point. Each stage calls ValueType.projectToScreen at its own height, which writes the
 * shared GameState.screenX and screenY, and then reads them back. A screenX of -1 or less means
 * off screen. The running yOffset carries the stack height from stage to stage in a fixed order:
 * queued overhead text, health bars from the actor's effect queue, the player name, status icons,
 * head icons, target markers, and then up to four timed overlay slots. Along the way it unlinks
 * expired bar entries and writes -1 into finished overlay slots, so calling it also changes actor
 * state.
 */
package app.engine;

import client.cache.Interp;
import util.ClientState;

public abstract class SceneRenderer extends BaseWidget {

	public static final Cache.LruCache cache = new Cache.LruCache(64, 2);

	/**
	 * offsetX and offsetY are the viewport origin added to every projected point; clipWidth and
	 * clipHeight are used only to restore the clip after sprite health bars. An index below
	 * RegionData.count means a player; any higher index is treated as a QueryState, and index
	 * minus that count selects its entry in GameState.targetEntries.
	 */
	public static final void drawEntity(Actor actor, int index, int offsetX, int offsetY, int clipWidth, int clipHeight) {
		// Nothing is drawn for a missing or unready actor, or for a QueryState whose target lists
		// parentIds but resolves to no parent.
		if (actor == null || !actor.isReady()) {
			return;
		} else if (actor instanceof QueryState && ((QueryState)actor).target.parentIds != null && ((QueryState)actor).target.getParent() == null) {
			return;
		}
		final int playerCount = RegionData.count;
		final boolean isPlayer = index < playerCount;
		// yOffset starts at -2, so a value still at -2 after the health bars means no text or bar
		// was stacked.
		int yOffset = -2;
		if (actor.text != null) {
			boolean hidden = false;
			// Only players can have their text suppressed. If textHidden is set it is hidden
			// outright. Otherwise mode 4 always shows it; textBold hides it in any other mode;
			// mode 0 or 3 shows it; mode 1 shows it only while the player is in combat; every
			// other mode hides it. Example: mode 1 with the player out of combat hides the text.
			if (isPlayer) {
				if (actor.textHidden) {
					hidden = true;
				} else {
					final int interactMode = GameState.interactMode;
					if (interactMode != 4 && (actor.textBold || interactMode != 0 && interactMode != 3 && (interactMode != 1 || !((Player)actor).isInCombat()))) {
						hidden = true;
					}
				}
			}
			if (!hidden) {
				int projectionHeight = actor.animSpeed;
				ValueType.projectToScreen(actor.x, actor.y, projectionHeight);
				// Text is not drawn here but queued into the parallel GameState arrays; once
				// textCount reaches textCapacity further text is dropped for this frame. The first
				// text gets screenY + 2 (yOffset -2), and yOffset then becomes 10.
				if (GameState.screenX > -1 && GameState.textCount < GameState.textCapacity) {
					GameState.textHalfWidth[GameState.textCount] = SortComparator.canvas.stringWidth(actor.text) / 2;
					GameState.textHeight[GameState.textCount] = SortComparator.canvas.lineHeight;
					GameState.textX[GameState.textCount] = GameState.screenX;
					GameState.textY[GameState.textCount] = GameState.screenY - yOffset;
					GameState.textColors[GameState.textCount] = actor.textColor;
					GameState.textEffects[GameState.textCount] = actor.textEffect;
					GameState.textCycles[GameState.textCount] = actor.textDuration;
					GameState.textColorArrays[GameState.textCount] = actor.textWords;
					GameState.textStrings[GameState.textCount] = actor.text;
					GameState.textCount++;
					yOffset += 12;
				}
			}
		}
		// Health bars
		LinkedNodeList effects = actor.effectQueue;
		// The ternary is true only when the sentinel points to itself, so this block runs only for
		// a non-empty effect queue.
		if ((effects.sentinel.next == effects.sentinel ? 1 : 0) == 0) {
			// Bars project 15 units higher than the text point and share that one projection.
			int projectionHeight = actor.animSpeed + 15;
			ValueType.projectToScreen(actor.x, actor.y, projectionHeight);
			for (EventQueue2 bar = (EventQueue2)effects.removeFirst(); bar != null; bar = (EventQueue2)effects.nextNode()) {
				int tick = GameState.cycle;
				LinkedNodeList splats = bar.list;
				HitSplat next = (HitSplat)splats.removeFirst();
				SoundSystem definition = bar.sound;
				HitSplat current;
				if (next != null && next.startTick <= tick) {
					// Keep only the latest started entry, dropping older ones
					while (true) {
						HitSplat following = (HitSplat)splats.nextNode();
						current = next;
						next = following;
						if (next == null || next.startTick > tick) {
							break;
						}
						current.unlink();
					}

					// The entry expires once start + duration + the definition's duration is at or before the
					// current tick. It is then unlinked and nothing is drawn for it.
					if (definition.duration + current.startTick + current.duration <= tick) {
						current.unlink();
						current = null;
					}
				} else {
					current = null;
				}

				// A bar whose entry list has become empty is itself unlinked, so the queue shrinks
				// as bars run out.
				if (current == null) {
					LinkedNode sentinel = splats.sentinel;
					if (sentinel.next == sentinel) {
						bar.unlink();
					}
				} else {
					int backId = definition.primarySprite;
					Pixmap back;
					// A negative sprite id means no sprite. On a cache miss the sprite is loaded
					// through FriendList.loadTable, and only a non-null result is cached, so a
					// failed load is tried again on the next call.
					if (backId < 0) {
						back = null;
					} else {
						back = (Pixmap)SoundSystem.largeCache.get(backId);
						if (back == null) {
							FileLoader loader = ScriptCommands.context;
							back = FriendList.loadTable(definition.primarySprite, loader);
							if (back != null) {
								SoundSystem.largeCache.put(back, definition.primarySprite);
							}
						}
					}

					int frontId = definition.secondarySprite;
					Pixmap front;
					if (frontId < 0) {
						front = null;
					} else {
						front = (Pixmap)SoundSystem.largeCache.get(frontId);
						if (front == null) {
							FileLoader loader = ScriptCommands.context;
							front = FriendList.loadTable(definition.secondarySprite, loader);
							if (front != null) {
								SoundSystem.largeCache.put(front, definition.secondarySprite);
							}
						}
					}

					int padding;
					int barWidth;
					// Sprite mode needs both sprites. Otherwise width serves as the plain bar's
					// width.
					if (back != null && front != null) {
						padding = definition.padding;
						int frontWidth = front.width;
						// Padding that would consume the whole front sprite is dropped. Example: a
						// front width of 30 with padding 15 gives padding 0 and barWidth 30;
						// padding 3 gives barWidth 24.
						if (padding * 2 >= frontWidth) {
							padding = 0;
						}

						barWidth = frontWidth - padding * 2;
					} else {
						barWidth = definition.width;
						padding = 0;
					}

					int elapsed = GameState.cycle - current.startTick;
					int value = current.value;
					// definition.width is both the plain bar's pixel width and the value scale.
					// Example: barWidth 24, value 15 and width 30 give a fill of 12.
					int maxValue = definition.width;
					int fillWidth = barWidth * value / maxValue;
					int duration = current.duration;
					int alpha;
					// While the entry is still in its transition, the fill moves linearly from
					// startValue to value. Example: barWidth 30, width 30, startValue 30, value
					// 15, duration 10, elapsed 4 give startFill 30 and a fill of (15-30)*4/10+30 =
					// 24.
					if (duration > elapsed) {
						int startFill = current.startValue * barWidth / maxValue;
						fillWidth = (fillWidth - startFill) * elapsed / duration + startFill;
						alpha = 255;
					} else {
						// After the transition the bar fades: alpha is remaining * 256 / (lifetime
						// - fadeStart). Example: lifetime 70, fadeStart 40 and remaining 15 give
						// 128. While remaining is at least lifetime - fadeStart, alpha is 256 or
						// more and the opaque path is used.
						int lifetime = definition.duration;
						int remaining = duration + lifetime - elapsed;
						int fadeStart = definition.delay;
						if (fadeStart >= 0) {
							alpha = (remaining << 8) / (lifetime - fadeStart);
						} else {
							alpha = 255;
						}
					}

					// Any positive value keeps at least one filled pixel, even when the scaled
					// width rounds down to 0.
					if (value > 0 && fillWidth < 1) {
						fillWidth = 1;
					}

					if (back != null && front != null) {
						int clipRight;
						// A full bar's clip also takes in the right-hand padding; a partial bar's
						// clip covers the left padding plus the fill.
						if (fillWidth == barWidth) {
							clipRight = padding * 2 + fillWidth;
						} else {
							clipRight = fillWidth + padding;
						}
						int barHeight = back.height;
						// yOffset grows by the sprite height before barY is computed, so the bar
						// sits above whatever was stacked before it; the later 2 adds a gap.
						yOffset += barHeight;
						// barWidth >> 1 centres the bar on the projected x; the sprites start
						// padding pixels further left.
						int barX = GameState.screenX + offsetX - (barWidth >> 1);
						int barY = GameState.screenY + offsetY - yOffset;
						int left = barX - padding;
						if (alpha >= 0 && alpha < 255) {
							back.drawAlpha(left, barY, alpha);
							// The front sprite is drawn after clipTo spans 0 to clipRight of the
							// bar. The clip is then reset to the viewport from the arguments.
							Rasterizer.clipTo(left, barY, clipRight + left, barHeight + barY);
							front.drawAlpha(left, barY, alpha);
						} else {
							back.draw(left, barY);
							Rasterizer.clipTo(left, barY, clipRight + left, barHeight + barY);
							front.draw(left, barY);
						}

						Rasterizer.setClip(offsetX, offsetY, offsetX + clipWidth, offsetY + clipHeight);
						yOffset += 2;
					} else {
						// Plain bars are 5 pixels tall, with the filled part and the remainder in
						// two fixed colours. They are skipped off screen, but yOffset still
						// advances by 7, which is 5 plus a 2 pixel gap.
						int barTop = yOffset + 5;
						int screenX = GameState.screenX;
						if (screenX > -1) {
							int barX = screenX + offsetX - (barWidth >> 1);
							int barY = GameState.screenY + offsetY - barTop;
							Rasterizer.fillRect(barX, barY, fillWidth, 5, 65280);
							Rasterizer.fillRect(barX + fillWidth, barY, barWidth - fillWidth, 5, 16711680);
						}

						yOffset += 7;
					}
				}
			}
		}

		// With nothing stacked, yOffset moves from -2 to 5 so later elements start clear of the
		// actor's point.
		if (yOffset == -2) {
			yOffset += 7;
		}

		// The name label is considered only for players seen on this exact cycle. For players
		// other than SharedState.lastEvent, bit 4 shows every name, bit 1 shows players in combat,
		// and bit 2 shows players for which canInteract holds; bit 8 shows the lastEvent player.
		// Example: flags 1 with the player in combat shows the name.
		if (isPlayer && actor.lastSeen == GameState.cycle) {
			final Player player = (Player)actor;
			boolean showName = false;
			if (GameState.interactFlags != 0) {
				if (player != SharedState.lastEvent) {
					if ((GameState.interactFlags & 4) != 0) {
						showName = true;
					} else if ((GameState.interactFlags & 1) != 0 && player.isInCombat()) {
						showName = true;
					}

					if (!showName && (GameState.interactFlags & 2) != 0 && player.canInteract()) {
						showName = true;
					}
				} else if ((GameState.interactFlags & 8) != 0) {
					showName = true;
				}
			}

			if (showName && isPlayer) {
				int projectionHeight = actor.animSpeed + 15;
				ValueType.projectToScreen(actor.x, actor.y, projectionHeight);
				Font font = (Font)GameState.fontMap.get(SharedState.p12Font);
				String string = player.position.rawName;
				// The name's baseline sits 4 pixels above the current stack, and the stack then
				// grows by 22.
				font.drawLeft(offsetX + GameState.screenX, offsetY + GameState.screenY - (yOffset + 4), 16777215, 0, string);
				yOffset += 22;
			}
		}

		if (isPlayer) {
			final Player player = (Player)actor;
			// A muted player returns here, which also skips the target arrow and all four timed
			// overlay slots below.
			if (player.isMuted) {
				return;
			}

			// Each present status icon raises the stack by 25 before it is drawn, so icon B sits
			// above icon A. Both are drawn 12 pixels left of the projected x, from two different
			// sprite arrays.
			if (player.lastTickA != -1 || player.lastTickB != -1) {
				int projectionHeight = actor.animSpeed + 15;
				ValueType.projectToScreen(actor.x, actor.y, projectionHeight);
				int screenX = GameState.screenX;
				if (screenX > -1) {
					int spriteA = player.lastTickA;
					if (spriteA != -1) {
						yOffset += 25;
						DownloadResult.sprites[spriteA].draw(offsetX + screenX - 12, offsetY + GameState.screenY - yOffset);
					}

					int spriteB = player.lastTickB;
					if (spriteB != -1) {
						yOffset += 25;
						CharClassifier.charSprites[spriteB].draw(offsetX + GameState.screenX - 12, offsetY + GameState.screenY - yOffset);
					}
				}
			}

			// The player target arrow is drawn only when targetType is 10 and this player's
			// RegionData index matches targetIndex. It sits on top of the stack and does not
			// advance yOffset.
			if (index >= 0 && GameState.targetType == 10 && RegionData.indices[index] == GameState.targetIndex) {
				int projectionHeight = actor.animSpeed + 15;
				ValueType.projectToScreen(actor.x, actor.y, projectionHeight);
				if (GameState.screenX > -1) {
					Pixmap arrow = Widgets.Layout.layoutCache[1];
					int arrowY = yOffset + arrow.height;
					arrow.draw(offsetX + GameState.screenX - 12, offsetY + GameState.screenY - arrowY);
				}
			}
		} else {
			final QueryState queryState = (QueryState)actor;
			ModelOverrides override = queryState.table;
			int[] groupIds;
			// A ModelOverrides table, when present, replaces both the archive ids and the sprite
			// indexes; the two arrays are read pairwise by position.
			if (override != null) {
				groupIds = override.replacements;
			} else {
				groupIds = queryState.target.headIconArchiveIds;
			}

			short[] spriteIndexes;
			if (override != null) {
				spriteIndexes = override.priorities;
			} else {
				spriteIndexes = queryState.target.headIconSpriteIds;
			}

			if (spriteIndexes != null && groupIds != null) {
				for(int i = 0; i < spriteIndexes.length; ++i) {
					short spriteIndex = spriteIndexes[i];
					if (spriteIndex >= 0) {
						int groupId = groupIds[i];
						if (groupId >= 0) {
							// The cache key packs the group id above the low 8 bits holding the
							// sprite index. Example: group 5 with sprite 3 gives key 1283.
							long key = ((long)groupId << 8) | spriteIndex;
							ClientState spriteCache = GameState.spriteCache;
							Pixmap icon = (Pixmap)spriteCache.get(key);
							if (icon == null) {
								// Only a sprite found in the loaded group is cached, so a missing
								// group or an out-of-range index is looked up again on the next
								// call.
								Pixmap[] sprites = Rect2.loadSprites(SortComparator2.cache, groupIds[i], 0);
								if (sprites != null && spriteIndexes[i] < sprites.length) {
									icon = sprites[spriteIndexes[i]];
									spriteCache.put(key, icon);
								}
							}

							if (icon != null) {
								int projectionHeight = actor.animSpeed + 15;
								ValueType.projectToScreen(actor.x, actor.y, projectionHeight);
								int screenX = GameState.screenX;
								if (screenX > -1) {
									// Head icons do not use yOffset. Each one is centred with its
									// bottom 4 pixels above the projected point, so several icons
									// land in the same spot and later ones draw over earlier ones.
									int iconX = screenX + offsetX - (icon.width >> 1);
									int screenY = GameState.screenY;
									icon.draw(iconX, offsetY - icon.height + screenY - 4);
								}
							}
						}
					}
				}
			}

			// The NPC target marker blinks: with cycle % 20 < 10 it is shown for 10 cycles of
			// every 20, at a fixed 28 pixels above the point.
			if (GameState.targetType == 1 && GameState.targetEntries[index - playerCount] == GameState.targetId && GameState.cycle % 20 < 10) {
				int projectionHeight = actor.animSpeed + 15;
				ValueType.projectToScreen(actor.x, actor.y, projectionHeight);
				int screenX = GameState.screenX;
				if (screenX > -1) {
					Widgets.Layout.layoutCache[0].draw(screenX + offsetX - 12, GameState.screenY + offsetY - 28);
				}
			}
		}

		// Timed overlays, up to four slots per actor
		for(int slot = 0; slot < 4; ++slot) {
			// channelPriorities holds each slot's end tick. -1 marks a slot that has been cleared,
			// and a slot with a definition is ignored once its end tick has passed.
			int[] endTicks = actor.channelPriorities;
			int endTick = endTicks[slot];
			int definitionId = actor.channelIds[slot];
			Base37 definition;
			int startDelay;
			if (definitionId >= 0) {
				if (endTick <= GameState.cycle) {
					continue;
				}

				definition = ItemLoader.getDefinition(definitionId);
				startDelay = definition.sizeIndex;
				if (definition.modelIndexes != null) {
					// A definition with modelIndexes is swapped for its linked item. If none
					// exists, the slot is cleared for good.
					definition = definition.getLinkedItem();
					if (definition == null) {
						endTicks[slot] = -1;
						continue;
					}
				}
			} else {
				// A slot without a definition but with a non-negative end tick waits until that
				// tick and is then cleared without drawing.
				if (endTick < 0) {
					continue;
				}

				definition = null;
				startDelay = 0;
			}

			int extraId = actor.channelSounds[slot];
			Base37 extraDefinition;
			if (extraId >= 0) {
				extraDefinition = ItemLoader.getDefinition(extraId);
				if (extraDefinition.modelIndexes != null) {
					extraDefinition = extraDefinition.getLinkedItem();
				}
			} else {
				extraDefinition = null;
			}

			// An overlay stays hidden until cycle reaches endTick minus sizeIndex. Example:
			// endTick 150 with sizeIndex 50 is visible from cycle 100 through 149.
			if (endTick - startDelay > GameState.cycle) {
				continue;
			}

			if (definition == null) {
				endTicks[slot] = -1;
				continue;
			}

			// Overlays project at half height. Slots 1 to 3 then nudge the shared screen point:
			// slot 1 up 20, slot 2 left 15 and up 10, slot 3 right 15 and up 10. Because every
			// slot projects again, these nudges never add up.
			int projectionHeight = actor.animSpeed / 2;
			ValueType.projectToScreen(actor.x, actor.y, projectionHeight);
			if (GameState.screenX <= -1) {
				continue;
			}

			if (slot == 1) {
				GameState.screenY -= 20;
			}

			if (slot == 2) {
				GameState.screenX -= 15;
				GameState.screenY -= 10;
			}

			if (slot == 3) {
				GameState.screenX += 15;
				GameState.screenY -= 10;
			}

			// A missing piece counts as zero width and zero offset, so it takes no room in the
			// layout.
			Pixmap tertiary = definition.getTertiaryModel();
			int tertiaryWidth;
			int tertiaryOffsetX;
			if (tertiary != null) {
				tertiaryWidth = tertiary.width;
				tertiaryOffsetX = tertiary.offsetX;
			} else {
				tertiaryWidth = 0;
				tertiaryOffsetX = 0;
			}

			Pixmap primary = definition.getPrimaryModel();
			int primaryWidth;
			int primaryOffsetX;
			if (primary != null) {
				primaryWidth = primary.width;
				primaryOffsetX = primary.offsetX;
			} else {
				primaryOffsetX = 0;
				primaryWidth = 0;
			}

			Pixmap secondary = definition.getSecondaryModel();
			int secondaryWidth;
			int secondaryOffsetX;
			if (secondary != null) {
				secondaryWidth = secondary.width;
				secondaryOffsetX = secondary.offsetX;
			} else {
				secondaryWidth = 0;
				secondaryOffsetX = 0;
			}

			Pixmap quaternary = definition.getQuaternaryModel();
			int quaternaryWidth;
			int quaternaryOffsetX;
			if (quaternary != null) {
				quaternaryWidth = quaternary.width;
				quaternaryOffsetX = quaternary.offsetX;
			} else {
				quaternaryOffsetX = 0;
				quaternaryWidth = 0;
			}

			int extraTertiaryOffsetX;
			int extraPrimaryWidth;
			int extraPrimaryOffsetX;
			int extraSecondaryWidth;
			int extraSecondaryOffsetX;
			int extraQuaternaryWidth;
			int extraTertiaryWidth;
			int extraQuaternaryOffsetX;
			Pixmap extraQuaternary;
			Pixmap extraTertiary;
			Pixmap extraSecondary;
			Pixmap extraPrimary;
			if (extraDefinition != null) {
				extraTertiary = extraDefinition.getTertiaryModel();
				if (extraTertiary != null) {
					extraTertiaryWidth = extraTertiary.width;
					extraTertiaryOffsetX = extraTertiary.offsetX;
				} else {
					extraTertiaryWidth = 0;
					extraTertiaryOffsetX = 0;
				}

				extraPrimary = extraDefinition.getPrimaryModel();
				if (extraPrimary != null) {
					extraPrimaryWidth = extraPrimary.width;
					extraPrimaryOffsetX = extraPrimary.offsetX;
				} else {
					extraPrimaryOffsetX = 0;
					extraPrimaryWidth = 0;
				}

				extraSecondary = extraDefinition.getSecondaryModel();
				if (extraSecondary != null) {
					extraSecondaryWidth = extraSecondary.width;
					extraSecondaryOffsetX = extraSecondary.offsetX;
				} else {
					extraSecondaryOffsetX = 0;
					extraSecondaryWidth = 0;
				}

				extraQuaternary = extraDefinition.getQuaternaryModel();
				if (extraQuaternary != null) {
					extraQuaternaryWidth = extraQuaternary.width;
					extraQuaternaryOffsetX = extraQuaternary.offsetX;
				} else {
					extraQuaternaryWidth = 0;
					extraQuaternaryOffsetX = 0;
				}
			} else {
				extraSecondary = null;
				extraQuaternary = null;
				extraPrimary = null;
				extraTertiary = null;
				extraQuaternaryOffsetX = 0;
				extraTertiaryOffsetX = 0;
				extraTertiaryWidth = 0;
				extraPrimaryWidth = 0;
				extraPrimaryOffsetX = 0;
				extraSecondaryWidth = 0;
				extraSecondaryOffsetX = 0;
				extraQuaternaryWidth = 0;
			}

			Font font = definition.getTexture();
			if (font == null) {
				font = TileSettings.defaultRegion;
			}

			Font extraFont;
			if (extraDefinition != null) {
				extraFont = extraDefinition.getTexture();
				if (extraFont == null) {
					extraFont = TileSettings.defaultRegion;
				}
			} else {
				extraFont = TileSettings.defaultRegion;
			}

			String string = definition.formatName(actor.channelDurations[slot]);
			int textWidth = font.stringWidth(string);
			int extraTextWidth;
			String extraString;
			if (extraDefinition != null) {
				extraString = extraDefinition.formatName(actor.channelVolumes[slot]);
				extraTextWidth = extraFont.stringWidth(extraString);
			} else {
				extraString = null;
				extraTextWidth = 0;
			}

			// When the primary piece is framed by a secondary or quaternary piece, it is tiled
			// enough times to cover the text. Example: text width 40 and primary width 16 give
			// 40/16+1 = 3 copies, or 48 pixels. Without those pieces a single copy is drawn.
			int repeatCount;
			if (primaryWidth > 0) {
				if (secondary == null && quaternary == null) {
					repeatCount = 1;
				} else {
					repeatCount = textWidth / primaryWidth + 1;
				}
			} else {
				repeatCount = 0;
			}

			int extraRepeatCount;
			if (extraDefinition != null && extraPrimaryWidth > 0) {
				if (extraSecondary == null && extraQuaternary == null) {
					extraRepeatCount = 1;
				} else {
					extraRepeatCount = extraTextWidth / extraPrimaryWidth + 1;
				}
			} else {
				extraRepeatCount = 0;
			}

			if (tertiaryWidth <= 0) {
				tertiaryWidth = 0;
			}

			// Pieces are laid out left to right: tertiary at 0, a 2 pixel gap, secondary, the
			// primary run, then quaternary. Example: tertiary 10 and secondary 4 give secondaryX
			// 12 and primaryX 16; a span of 48 gives quaternaryX 64; a quaternary of 4 gives
			// totalWidth 68.
			int secondaryX = tertiaryWidth + 2;
			int primaryX;
			if (secondaryWidth > 0) {
				primaryX = secondaryWidth + secondaryX;
			} else {
				primaryX = secondaryX;
			}

			int quaternaryX;
			int textX;
			if (primaryWidth > 0) {
				int span = primaryWidth * repeatCount;
				quaternaryX = primaryX + span;
				textX = Interp.layoutSpan(span, textWidth, 2, primaryX);
			} else {
				quaternaryX = primaryX + textWidth;
				textX = primaryX;
			}

			int totalWidth;
			if (quaternaryWidth > 0) {
				totalWidth = quaternaryX + quaternaryWidth;
			} else {
				totalWidth = quaternaryX;
			}

			int extraSecondaryX;
			int extraTertiaryX;
			int extraQuaternaryX;
			int extraTextX;
			int extraPrimaryX;
			if (extraDefinition != null) {
				// The extra group follows after a 2 pixel gap, with another 2 pixels after its
				// tertiary piece, and totalWidth is extended to its right edge so that both groups
				// are centred together.
				extraTertiaryX = totalWidth + 2;
				extraSecondaryX = (extraTertiaryWidth > 0 ? extraTertiaryX + extraTertiaryWidth : extraTertiaryX) + 2;
				if (extraSecondaryWidth > 0) {
					extraPrimaryX = extraSecondaryX + extraSecondaryWidth;
				} else {
					extraPrimaryX = extraSecondaryX;
				}

				if (extraPrimaryWidth > 0) {
					int span = extraPrimaryWidth * extraRepeatCount;
					extraQuaternaryX = extraPrimaryX + span;
					extraTextX = Interp.layoutSpan(span, extraTextWidth, 2, extraPrimaryX);
				} else {
					extraQuaternaryX = extraTextWidth + extraPrimaryX;
					extraTextX = extraPrimaryX;
				}

				totalWidth = extraQuaternaryWidth > 0 ? extraQuaternaryX + extraQuaternaryWidth : extraQuaternaryX;
			} else {
				extraTextX = 0;
				extraPrimaryX = 0;
				extraSecondaryX = 0;
				extraTertiaryX = 0;
				extraQuaternaryX = 0;
			}

			// Over the visible window remaining falls from duration to 0, so shiftX moves from 0
			// to moveX and shiftY moves from 0 to -moveY. Example: moveX 20, duration 50 and
			// remaining 25 give shiftX 20 - 25*20/50 = 10.
			int remaining = endTicks[slot] - GameState.cycle;
			int moveX = definition.lightingId;
			int duration = definition.sizeIndex;
			int shiftX = moveX - remaining * moveX / duration;
			int moveY = definition.widthTile;
			int shiftY = remaining * moveY / duration + -moveY;
			// The whole row is centred on totalWidth and placed 12 pixels above the point; each
			// text line sits 15 plus its definition's maxStack below baseY.
			int baseX = offsetX + GameState.screenX - (totalWidth >> 1) + shiftX;
			int baseY = offsetY + GameState.screenY - 12 + shiftY;
			int textY = definition.maxStack + baseY + 15;
			int extraTextY;
			if (extraDefinition != null) {
				extraTextY = extraDefinition.maxStack + baseY + 15;
				int lineHeight = extraFont.lineHeight;
			} else {
				extraTextY = 0;
			}

			// Fading uses the same formula as the bars, with heightTile as the fade start.
			// Example: duration 50, heightTile 20 and remaining 15 give 15*256/30 = 128; values of
			// 255 or more take the opaque path.
			int fadeStart = definition.heightTile;
			int alpha;
			if (fadeStart >= 0) {
				alpha = (remaining << 8) / (duration - fadeStart);
			} else {
				alpha = 255;
			}

			if (alpha >= 0 && alpha < 255) {
				if (tertiary != null) {
					tertiary.drawAlpha(baseX - tertiaryOffsetX, baseY, alpha);
				}

				if (secondary != null) {
					secondary.drawAlpha(secondaryX + baseX - secondaryOffsetX, baseY, alpha);
				}

				if (primary != null) {
					for(int i = 0; i < repeatCount; ++i) {
						primary.drawAlpha(primaryX + baseX - primaryOffsetX + i * primaryWidth, baseY, alpha);
					}
				}

				if (quaternary != null) {
					quaternary.drawAlpha(baseX + quaternaryX - quaternaryOffsetX, baseY, alpha);
				}

				int drawX = textX + baseX;
				// Font colours and alpha are static state shared by every font, so they are set
				// again just before each translucent string.
				Font.setColors(definition.colorTableId, 0);
				Font.alpha = alpha;
				font.drawString(drawX, textY, string);
				if (extraDefinition != null) {
					if (extraTertiary != null) {
						extraTertiary.drawAlpha(extraTertiaryX + baseX - extraTertiaryOffsetX, baseY, alpha);
					}

					if (extraSecondary != null) {
						extraSecondary.drawAlpha(baseX + extraSecondaryX - extraSecondaryOffsetX, baseY, alpha);
					}

					if (extraPrimary != null) {
						for(int i = 0; i < extraRepeatCount; ++i) {
							extraPrimary.drawAlpha(extraPrimaryX + baseX - extraPrimaryOffsetX + i * extraPrimaryWidth, baseY, alpha);
						}
					}

					if (extraQuaternary != null) {
						extraQuaternary.drawAlpha(extraQuaternaryX + baseX - extraQuaternaryOffsetX, baseY, alpha);
					}

					int extraDrawX = extraTextX + baseX;
					int extraColor = extraDefinition.colorTableId;
					if (extraString != null) {
						Font.setColors(extraColor, 0);
						Font.alpha = alpha;
						extraFont.drawString(extraDrawX, extraTextY, extraString);
					}
				}
			} else {
				if (tertiary != null) {
					tertiary.draw(baseX - tertiaryOffsetX, baseY);
				}

				if (secondary != null) {
					secondary.draw(secondaryX + baseX - secondaryOffsetX, baseY);
				}

				if (primary != null) {
					for(int i = 0; i < repeatCount; ++i) {
						primary.draw(primaryX + baseX - primaryOffsetX + i * primaryWidth, baseY);
					}
				}

				if (quaternary != null) {
					quaternary.draw(baseX + quaternaryX - quaternaryOffsetX, baseY);
				}

				// The opaque path passes the colour through drawLeft with its top eight bits set
				// by the OR, instead of using the static alpha.
				font.drawLeft(baseX + textX, textY, definition.colorTableId | -16777216, 0, string);
				if (extraDefinition != null) {
					if (extraTertiary != null) {
						extraTertiary.draw(baseX + extraTertiaryX - extraTertiaryOffsetX, baseY);
					}

					if (extraSecondary != null) {
						extraSecondary.draw(extraSecondaryX + baseX - extraSecondaryOffsetX, baseY);
					}

					if (extraPrimary != null) {
						for(int i = 0; i < extraRepeatCount; ++i) {
							extraPrimary.draw(extraPrimaryX + baseX - extraPrimaryOffsetX + i * extraPrimaryWidth, baseY);
						}
					}

					if (extraQuaternary != null) {
						extraQuaternary.draw(extraQuaternaryX + baseX - extraQuaternaryOffsetX, baseY);
					}

					extraFont.drawLeft(baseX + extraTextX, extraTextY, extraDefinition.colorTableId | -16777216, 0, extraString);
				}
			}
		}
	}
}
