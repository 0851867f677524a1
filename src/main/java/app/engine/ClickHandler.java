/*
 * Builds the right-click menu for the tiles and entities under the mouse. It offers "Walk here"
 * first unless target mode is on. It then walks Region.hovered and decodes each tag into a tile, a
 * kind and an id, adding entries for objects, NPC query states, players and ground items through
 * WorldMapSectionType.openMapSection. The local player's own entry is held back until every other
 * tag has been handled.
 */
package app.engine;

public final class ClickHandler extends LinkedNode {

   public static final ClickHandler[] pool = new ClickHandler[300];
   public static int clickCount;
   public int size;
   public Opcode opcode;
   public BitStream packet;


  public static final void handleClick(int mouseX, int mouseY, int offsetX, int offsetY) {
    // The walk entry's coordinates are the mouse position relative to the given offset.
    if(!GameState.targetMode) {
      WorldMapSectionType.openMapSection("Walk here", "", 23, 0, mouseX - offsetX, mouseY - offsetY);
    }

    // Stays -1 unless a tag for the local player is seen.
    long localTag = -1L;
    long previousTag = -1L;

    // Only a tag equal to the one just before it is skipped, so the same tag can still recur
    // further down the list.
    for(int entry = 0; entry < Region.hoverCount; ++entry) {
      long tag = Region.hovered[entry];
      // consecutive duplicate tags are handled once
      if(tag != previousTag) {
        // tag layout: bits 0-6 tile x, bits 7-13 tile y, bits 14-15 entity kind
        int tileX = (int)(tag & 127L);
        int tileY = (int)(tag >>> 7 & 127L);
        int kind = (int)(tag >>> 14 & 3L);
        int id = CharsetTable.decodeIndex(tag);
        // A break out of this labelled block skips the rest of that tag's entries, but previousTag
        // is still updated.
        entryOptions: {
          // An object tag counts only if the map sprite finds it on the current plane at this
          // tile.
          if(kind == 2 && MapRenderer.mapSprite.indexOf(SceneNode.currentPlane, tileX, tileY, tag) >= 0) {
            ObjectDefinition definition = MapZone.loadDefinition(id);
            // When morphIds is set, the override definition replaces the base one, and a null
            // result ends this tag.
            if(definition.morphIds != null) {
              definition = definition.getOverrideDefinition();
            }

            PendingLocation particle;
            if(definition != null) {
              // Searches the pending locations for one that matches plane, tile and id. particle
              // stays null when none matches.
              particle = (PendingLocation)GameState.pendingLocations.popLast();

              while(true) {
                if(particle == null) {
                  particle = null;
                  break;
                }

                if(particle.plane == SceneNode.currentPlane && tileX == particle.tileX && tileY == particle.tileY && id == particle.id) {
                  break;
                }

                particle = (PendingLocation)GameState.pendingLocations.nextNode();
              }

              if(GameState.targetMode) {
                // In target mode, an object gets a single entry, with opcode 2, and only when bit
                // 4 of DownloadResult.flags is set.
                if((DownloadResult.flags & 4) == 4) {
                  WorldMapSectionType.openMapSection(GameState.actionVerb, GameState.actionTarget + " -> " + ColourUtil.colourTag(65535) + definition.name, 2, id, tileX, tileY);
                }
              } else {
                String[] actions = definition.actions;
                if(actions != null) {
                  // Options are added from index 4 down to 0.
                  for(int option = 4; option >= 0; --option) {
                    // With no matching pending location, every non-null action is offered.
                    // Otherwise option n needs bit n of particle.flags, so flags 0b00101 allows
                    // options 0 and 2.
                    if(particle == null || option < 0 || option > 4 || (particle.flags & 1 << option) != 0) {
                      final String action = actions[option];
                      if(action != null) {
                        // Options 0 to 4 map to opcodes 3, 4, 5, 6 and 1001.
                        int opcode = 0;
                        if(option == 0) {
                          opcode = 3;
                        }

                        if(option == 1) {
                          opcode = 4;
                        }

                        if(option == 2) {
                          opcode = 5;
                        }

                        if(option == 3) {
                          opcode = 6;
                        }

                        if(option == 4) {
                          opcode = 1001;
                        }

                        WorldMapSectionType.openMapSection(action, ColourUtil.colourTag(65535) + definition.name, opcode, id, tileX, tileY);
                      }
                    }
                  }
                }

                // Examine is always added last and carries modelKey instead of the object id.
                WorldMapSectionType.openMapSection("Examine", ColourUtil.colourTag(65535) + definition.name, 1002, definition.modelKey, tileX, tileY);
              }
            } else {
              break entryOptions;
            }
          }

          // Kind 1 indexes GameState.states by id, and an empty slot ends the tag.
          if(kind == 1) {
            QueryState query = GameState.states[id];
            if(query == null) {
              break entryOptions;
            }

            // When a size-1 state stands at 64 in both low 7-bit coordinates, the other states and
            // players at exactly the same x and y get entries before this one.
            if(query.target.size == 1 && (query.x & 127) == 64 && (query.y & 127) == 64) {
              for(int i = 0; i < GameState.activeCount; i++) {
                final QueryState other = GameState.states[GameState.activeIds[i]];
                if(other != null && other != query && other.target.size == 1 && other.x == query.x && other.y == query.y) {
                  Opcode.drawExamineMenu(other, GameState.activeIds[i], tileX, tileY);
                }
              }

              for(int i = 0; i < RegionData.count; i++) {
                final Player player = GameState.players[RegionData.indices[i]];
                if(player != null && player.x == query.x && player.y == query.y) {
                  FrameTimer.drawPlayerMenu(player, RegionData.indices[i], tileX, tileY);
                }
              }
            }

            // The hovered state's own entry comes after the ones that share its position.
            Opcode.drawExamineMenu(query, id, tileX, tileY);
          }

          if(kind == 0) {
            Player player = GameState.players[id];
            if(player == null) {
              break entryOptions;
            }

            // A player at 64 in both low 7-bit coordinates first lists the size-1 states, then the
            // other players at the same position.
            if((player.x & 127) == 64 && (player.y & 127) == 64) {
              for(int i = 0; i < GameState.activeCount; i++) {
                final QueryState q = GameState.states[GameState.activeIds[i]];
                if(q != null && q.target.size == 1 && player.x == q.x && player.y == q.y) {
                  Opcode.drawExamineMenu(q, GameState.activeIds[i], tileX, tileY);
                }
              }

              for(int i = 0; i < RegionData.count; i++) {
                final Player other = GameState.players[RegionData.indices[i]];
                if(other != null && player != other && player.x == other.x && other.y == player.y) {
                  FrameTimer.drawPlayerMenu(other, RegionData.indices[i], tileX, tileY);
                }
              }
            }

            // The local player is not added here. Its tag is kept so it is added after the loop,
            // below every other entry.
            if(id != GameState.localPlayerId) {
              FrameTimer.drawPlayerMenu(player, id, tileX, tileY);
            } else {
              localTag = tag;
            }
          }

          // Kind 3 lists every ground item on this tile of the current plane.
          if(kind == 3) {
            NodeList2 look = GameState.groundItems[SceneNode.currentPlane][tileX][tileY];
            if(look != null) {
              for(GroundItem object = (GroundItem)look.popLast(); object != null; object = (GroundItem)look.nextNode()) {
                ItemType definition = DefinitionLoader.decode(object.id);
                if(GameState.targetMode) {
                  // In target mode an item gets one entry, with opcode 17, only when bit 1 of
                  // DownloadResult.flags is set.
                  if((DownloadResult.flags & 1) == 1) {
                    WorldMapSectionType.openMapSection(GameState.actionVerb, GameState.actionTarget + " -> " + ColourUtil.colourTag(16748608) + definition.name, 17, object.id, tileX, tileY);
                  }
                } else {
                  String[] actions = definition.groundOptions;

                  for(int option = 4; option >= 0; --option) {
                    // Option n is shown only when bit n of the item's flags is set.
                    if(option >= 0 && option <= 4 && (object.flags & 1 << option) == 0) {
                      continue;
                    }

                    if(actions != null) {
                      final String action = actions[option];
                      if(action != null) {
                        // Options 0 to 4 map to opcodes 18 to 22.
                        int opcode = 0;
                        if(option == 0) {
                          opcode = 18;
                        }

                        if(option == 1) {
                          opcode = 19;
                        }

                        if(option == 2) {
                          opcode = 20;
                        }

                        if(option == 3) {
                          opcode = 21;
                        }

                        if(option == 4) {
                          opcode = 22;
                        }

                        WorldMapSectionType.openMapSection(action, ColourUtil.colourTag(16748608) + definition.name, opcode, object.id, tileX, tileY);
                        continue;
                      }
                    }

                    // When slot 2 has no action, a default "Take" with opcode 20 stands in for it.
                    if(option == 2) {
                      WorldMapSectionType.openMapSection("Take", ColourUtil.colourTag(16748608) + definition.name, 20, object.id, tileX, tileY);
                    }
                  }

                  // Examine uses opcode 1004 and the item id.
                  WorldMapSectionType.openMapSection("Examine", ColourUtil.colourTag(16748608) + definition.name, 1004, object.id, tileX, tileY);
                }
              }
            }
          }
        }

        previousTag = tag;
      }
    }

    // The local player's tile comes from the saved tag's low 14 bits, decoded the same way as in
    // the loop.
    if(-1L != localTag) {
      FrameTimer.drawPlayerMenu(GameState.players[GameState.localPlayerId], GameState.localPlayerId, (int)(localTag & 127L), (int)(localTag >>> 7 & 127L));
    }

  }

}
