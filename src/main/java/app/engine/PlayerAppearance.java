/*
 * Holds one player's look and turns it into a cached, lit model, and also draws one frame of the
 * 3D viewport. The appearance lives in twelve slot values (colorsB), five colour indices
 * (wearIndices), a gender and an optional overrideId. update() stores these and then calls
 * rehash(), which packs them into the 64-bit hashKey and evicts the model cached under the
 * previous key. getModel() uses hashKey to find or build a model in the shared modelCache, and
 * getHashId() maps the same key to a small id through keyCache. renderScene() is static and reads
 * and writes global game, camera and text state, saving the camera values before its shake pass
 * and restoring them at the end of the frame.
 */
package app.engine;

import app.engine.Cache.LruCache;
import util.ClientState;
import app.view.ViewUtils;
import runtime.ops.OpcodeTask;

public final class PlayerAppearance {
   /**
    * Five palettes, one per wear index; getModel recolours with entry wearIndices[i] of row i, and
    * skips the row when the index is past its length.
    */
   public static short[][] recolorTable;
   public static final int[] tierSizes;
   /**
    * Lit models shared by all appearances, keyed by hashKey or by a key adjusted for animation
    * overrides; rehash removes the entry for a key that is no longer current.
    */
   public static final LruCache modelCache;
   /**
    * Maps a 64-bit appearance key to a small Integer id handed out by getHashId; keyCounter
    * supplies the next id.
    */
   public static final ClientState keyCache;
   public static int keyCounter;
   /**
    * Five colour indices; rehash packs each into 3 bits, and getModel uses each one to pick a
    * colour from two palettes.
    */
   public int[] wearIndices;
   public int animStage;
   public int gender;
   /**
    * Optional per-slot tables: keys replace an item's target colours and values replace its target
    * textures, used only when their lengths match the item's arrays.
    */
   public ShortTable[] recolors;
   public int[] colorsA;
   /**
    * Twelve slot values: 256..511 selects a kit definition (value - 256), 512 and up selects an
    * item (value - 512), and lower values add no model part.
    */
   public int[] colorsB;
   /**
    * When true, rehash evicts the cached model under the previous key even if the key did not
    * change.
    */
   public boolean dirty;
   public long hashKey;
   /**
    * Key of the last model built and cached; getModel falls back to that model while the files for
    * a new look are still loading.
    */
   public long hashKeyAlt;
   /**
    * -1 means the model is built from the slots; any other value takes the model from that
    * definition and gives getHashId a separate key space.
    */
   public int overrideId;


   static {
      tierSizes = new int[]{SizeTier.SIZE_8.size, SizeTier.SIZE_11.size, SizeTier.SIZE_4.size, SizeTier.SIZE_6.size, SizeTier.SIZE_9.size, SizeTier.SIZE_7.size, SizeTier.SIZE_10.size};
      modelCache = new LruCache(260, 2);
      keyCache = new ClientState(16);
      keyCounter = 0;
   }

   /**
    * Starts with no animation stage (-1), gender 0 and no forced eviction.
    */
   public PlayerAppearance() {
      this.animStage = -1;
      this.gender = 0;
      this.dirty = false;
   }


   /**
    * Advances projectiles and animated scene objects by GameState.frameStep, places the camera,
    * picks the highest plane to draw, applies camera shake, draws the scene and then the entities,
    * overhead text and hint arrow inside the viewport rectangle given by GameState.regionOriginX/Y
    * and viewWidth/Height. The camera globals are saved before the shake and restored at the end,
    * so the shake changes only this frame's draw and the next call starts from the unshaken
    * values.
    */
   public static final void renderScene(int areaX, int areaY, int areaWidth, int areaHeight) {
      // frameTick drives the 10-on/10-off text blinking further down.
      // It also marks the tiles whose centre an actor takes in this frame (CappedFile).
      ++GameState.frameTick;
      // Clears the minimap's destination flag once the local player stands on it. Positions are in
      // 128-unit steps.
      if(SharedState.lastEvent.x >> 7 == GameState.selectedX && SharedState.lastEvent.y >> 7 == GameState.selectedY) {
         GameState.selectedX = 0;
      }

      // The local player and the followed player are updated first; the loop below skips both
      // indices so neither is updated twice.
      if(GameState.examineOpen) {
         CappedFile.updateEntityMovement(SharedState.lastEvent, false);
      }

      if(GameState.selectedNpc >= 0) {
         Player followed = GameState.players[GameState.selectedNpc];
         if(followed != null) {
            CappedFile.updateEntityMovement(followed, false);
         }
      }

      CappedFile.addNpcs(true);
      int playerCount = RegionData.count;
      int[] playerIndices = RegionData.indices;

      for(int i = 0; i < playerCount; ++i) {
         int index = playerIndices[i];
         if(index != GameState.selectedNpc && index != GameState.localPlayerIndex) {
            CappedFile.updateEntityMovement(GameState.players[index], true);
         }
      }

      CappedFile.addNpcs(false);

      // The list is walked from popLast through nextNode. A projectile on another plane or past
      // endCycle is unlinked; one whose startCycle has not come yet stays listed but is neither
      // moved nor drawn.
      for(Projectile projectile = (Projectile)GameState.projectiles.popLast(); projectile != null; projectile = (Projectile)GameState.projectiles.nextNode()) {
         int plane = SceneNode.currentPlane;
         int projectilePlane = projectile.level;
         int tick;
         if(projectilePlane == plane && (tick = GameState.cycle) <= projectile.endCycle) {
            if(tick >= projectile.startCycle) {
               // On the first active frame the start point may be taken from an actor: a positive
               // variant is an NPC index + 1 and a negative variant is -(player index + 1), so -3
               // means player 2; 0 keeps the preset start.
               if(!projectile.initialized) {
                  int source = projectile.variant;
                  if(source != 0) {
                     if(source > 0) {
                        --source;
                        Actor npc = GameState.states[source];
                        if(npc != null) {
                           int npcX = npc.x;
                           // 13312 is 104 tiles of 128 units, so only actors inside the loaded
                           // area are used as anchors.
                           if(npcX >= 0 && npcX < 13312) {
                              int npcY = npc.y;
                              if(npcY >= 0 && npcY < 13312) {
                                 projectile.startX = npcX;
                                 projectile.startY = npcY;
                                 // Re-aims from the new start at the current cycle so the flight
                                 // is still timed from now.
                                 projectile.setTarget(projectile.targetX, projectile.targetY, projectile.targetZ, GameState.cycle);
                              }
                           }
                        }
                     } else {
                        int index = -source - 1;
                        Actor player;
                        if(index == GameState.localPlayerIndex) {
                           player = SharedState.lastEvent;
                        } else {
                           player = GameState.players[index];
                        }

                        if(player != null) {
                           int playerX = player.x;
                           if(playerX >= 0 && playerX < 13312) {
                              int playerY = player.y;
                              if(playerY >= 0 && playerY < 13312) {
                                 projectile.startX = playerX;
                                 projectile.startY = playerY;
                                 projectile.setTarget(projectile.targetX, projectile.targetY, projectile.targetZ, GameState.cycle);
                              }
                           }
                        }
                     }
                  }
               }

               // The target uses the same encoding as the source and is followed on every frame,
               // so the projectile homes on a moving actor; the aim height is the ground height
               // under the target minus the speed field.
               int heightOffset = projectile.speed;
               int target = projectile.yaw;
               if(target > 0) {
                  Actor npc = GameState.states[target - 1];
                  if(npc != null) {
                     int npcX = npc.x;
                     if(npcX >= 0 && npcX < 13312) {
                        int npcY = npc.y;
                        if(npcY >= 0 && npcY < 13312) {
                           projectile.setTarget(npcX, npcY, ViewUtils.interpolateHeight(npcX, npcY, projectilePlane) - heightOffset, GameState.cycle);
                        }
                     }
                  }
               }

               if(target < 0) {
                  int index = -target - 1;
                  Actor player;
                  if(index == GameState.localPlayerIndex) {
                     player = SharedState.lastEvent;
                  } else {
                     player = GameState.players[index];
                  }

                  if(player != null) {
                     int playerX = player.x;
                     if(playerX >= 0 && playerX < 13312) {
                        int playerY = player.y;
                        if(playerY >= 0 && playerY < 13312) {
                           projectile.setTarget(playerX, playerY, ViewUtils.interpolateHeight(playerX, playerY, projectilePlane) - heightOffset, GameState.cycle);
                        }
                     }
                  }
               }

               // Integrates over frameStep cycles: x and y move linearly, z moves by 0.5*a*t^2 +
               // vz*t, and vz gains a*t. For example t = 2, vz = 1, a = 0.5 moves z by 3 and
               // leaves vz at 2.
               int frameStep = GameState.frameStep;
               projectile.initialized = true;
               double currentX = projectile.currentX;
               double step = frameStep;
               double speedX = projectile.velocityX;
               projectile.currentX = step * speedX + currentX;
               double currentY = projectile.currentY;
               double speedY = projectile.velocityY;
               projectile.currentY = step * speedY + currentY;
               double currentZ = projectile.currentZ;
               double speedZ = projectile.verticalOffset;
               double accelZ = projectile.gravity;
               projectile.currentZ = step * step * 0.5 * accelZ + step * speedZ + currentZ;
               projectile.verticalOffset = accelZ * step + speedZ;
               // 325.949 is 2048 / (2*pi), which turns radians into the 2048-step angle; +1024
               // turns the result by half a circle and & 0x7ff wraps it into 0..2047.
               projectile.rotation = (int)(Math.atan2(speedX, speedY) * 325.949) + 1024 & 0x7ff;
               projectile.frame = (int)(Math.atan2(projectile.verticalOffset, projectile.horizontalSpeed) * 325.949) & 0x7ff;
               PathState animation = projectile.spotAnimation;
               // Without an entity the animation is timed by frame lengths: tick collects cycles,
               // and each full length in slots moves to the next frame. For lengths {3, 4}, tick 5
               // on frame 0 leaves tick 2 on frame 1.
               animate: {
                  if(animation != null) {
                     if(!animation.hasEntity()) {
                        projectile.tick += frameStep;

                        while(true) {
                           int cycle = projectile.tick;
                           int[] lengths = animation.slots;
                           int frame = projectile.sequence;
                           int length = lengths[frame];
                           if(cycle <= length) {
                              break animate;
                           }

                           projectile.tick = cycle - length;
                           ++frame;
                           projectile.sequence = frame;
                           int[] ids = animation.codes;
                           // Past the last frame the sequence loops back by animation.count
                           // frames, and it restarts at frame 0 if that still falls outside the
                           // codes.
                           if(frame >= ids.length) {
                              int looped = frame - animation.count;
                              projectile.sequence = looped;
                              if(looped >= 0 && looped < ids.length) {
                                 continue;
                              }

                              projectile.sequence = 0;
                           }
                        }
                     }

                     // With an entity the frame counter moves on directly by frameStep and is held
                     // at getRange() - count once it reaches the range.
                     projectile.sequence += frameStep;
                     int frameCount = animation.getRange();
                     if(projectile.sequence >= frameCount) {
                        projectile.sequence = frameCount - animation.count;
                     }
                  }
               }

               // The projectile is added to the scene at its position, with each coordinate cast
               // to int (truncated toward zero).
               MapRenderer.mapSprite.addEntity(SceneNode.currentPlane, (int)projectile.currentX, (int)projectile.currentY, (int)projectile.currentZ, 60, projectile, projectile.rotation, -1L, false);
            }
         } else {
            projectile.unlink();
         }
      }

      // An object is unlinked when it is on another plane or when its animation has ended (dynamic
      // set); an object before its start cycle is kept but not drawn.
      for(SceneObject object = (SceneObject)GameState.sceneObjects.popLast(); object != null; object = (SceneObject)GameState.sceneObjects.nextNode()) {
         if(object.plane == SceneNode.currentPlane) {
            boolean done = object.dynamic;
            if(!done) {
               // Objects whose expiry (start cycle) has not arrived stay listed but are not drawn.
               if(GameState.cycle >= object.expiry) {
                  int frameStep = GameState.frameStep;
                  advance: {
                     if(!done) {
                        object.frameTick += frameStep;
                        PathState animation = object.sequence;
                        if(!animation.hasEntity()) {
                           int frame;
                           // Frame lengths are used up as for projectiles, but reaching the end of
                           // the codes marks the object finished instead of looping.
                           do {
                              int cycle = object.frameTick;
                              int[] lengths = animation.slots;
                              frame = object.frame;
                              int length = lengths[frame];
                              if(cycle <= length) {
                                 break advance;
                              }

                              object.frameTick = cycle - length;
                              ++frame;
                              object.frame = frame;
                           } while(frame < animation.codes.length);

                           object.dynamic = true;
                        } else if((object.frame += frameStep) >= animation.getRange()) {
                           object.dynamic = true;
                        }
                     }
                  }

                  // A finished object is removed in the same frame its last frame ran out, so it
                  // is never drawn after that point.
                  if(object.dynamic) {
                     object.unlink();
                     continue;
                  }

                  MapRenderer.mapSprite.addEntity(object.plane, object.tileX, object.tileY, object.orientation, 60, object, 0, -1L, false);
               }

               continue;
            }
         }

         object.unlink();
      }

      DecodeTables.renderFrame(true, areaX, areaY, areaWidth, areaHeight);
      int viewX = GameState.regionOriginX;
      int viewY = GameState.regionOriginY;
      int viewWidth = GameState.viewWidth;
      int viewHeight = GameState.viewHeight;
      int viewRight = viewX + viewWidth;
      int viewBottom = viewHeight + viewY;
      // Clips drawing to the viewport rectangle before the clip state is updated and reset.
      Rasterizer.setClip(viewX, viewY, viewRight, viewBottom);
      RenderUtil.updateClip();
      Rasterizer.resetClip();
      // Pitch is the largest of pitch, zoom / 256, and zoomOffset[4] + 128 while axis-4 shake
      // runs. The sine part of that shake can subtract up to zoomOffset[4], which keeps it from
      // taking pitch below 128.
      int pitch = GameState.pitch;
      int targetPitch = GameState.zoom / 256;
      if(targetPitch > pitch) {
         pitch = targetPitch;
      }

      if(GameState.zoomActive[4]) {
         int shaken = GameState.zoomOffset[4] + 128;
         if(shaken > pitch) {
            pitch = shaken;
         }
      }

      // Yaw is wrapped to 0..2047 before the trig tables are indexed.
      int yaw = GameState.cameraYaw & 2047;
      int focusX = NodeQueue.cameraX;
      int focusHeight = TlsSocket.nextCounter;
      int focusY = ChatMessages.cameraY;
      // The orbit distance grows with pitch (3 * pitch + 600) and is scaled by the view height.
      int distance = DecodeTables.scaleHeight(pitch * 3 + 600, viewHeight);
      int pitchAngle = 2048 - pitch & 2047;
      int yawAngle = 2048 - yaw & 2047;
      int offsetHeight;
      // The tables are used as 16-bit fixed-point fractions (>> 16). Pitch rotation splits the
      // distance into a height offset and a horizontal remainder, and yaw then splits that
      // remainder into x and y; an angle of 0 leaves the distance whole.
      if(pitchAngle != 0) {
         int sin = RenderUtil.sinTable[pitchAngle];
         int cos = RenderUtil.cosTable[pitchAngle];
         offsetHeight = 0 - sin * distance >> 16;
         distance = cos * distance >> 16;
      } else {
         offsetHeight = 0;
      }

      int offsetX;
      if(yawAngle != 0) {
         int sin = RenderUtil.sinTable[yawAngle];
         int cos = RenderUtil.cosTable[yawAngle];
         offsetX = sin * distance >> 16;
         distance = cos * distance >> 16;
      } else {
         offsetX = 0;
      }

      // The alternate camera writes its own set of globals; otherwise the main camera globals are
      // set, and the roof check and the draw below read those.
      if(GameState.useAltCamera) {
         Projectile.altCameraX = focusX - offsetX;
         OpcodeTask.altCameraY = focusHeight - offsetHeight;
         Projectile.altCameraZ = focusY - distance;
         Minimap.lastX = pitch;
         SharedState.altCameraYaw = yaw;
      } else {
         CharsetTable.position = focusX - offsetX;
         SecureRandomLoader.counter = focusHeight - offsetHeight;
         MapRenderer.cameraZ = focusY - distance;
         GameState.cameraPitch = pitch;
         Defaults.cameraYaw = yaw;
      }

      // In mode 1, every 50 cycles and with at least two players in the region, the camera's tile
      // is sent when it differs from the local player's tile: token int, world x and y as shorts
      // (tile plus region base), then the player's planeIndex as a byte.
      if(GameState.mode == 1 && RegionData.count >= 2 && GameState.cycle % 50 == 0) {
         int tileX = NodeQueue.cameraX >> 7;
         Player local = SharedState.lastEvent;
         if(tileX != local.x >> 7 || ChatMessages.cameraY >> 7 != local.y >> 7) {
            int movementMode = local.planeIndex;
            int worldX = tileX + PersistentStore.count;
            int worldY = (ChatMessages.cameraY >> 7) + CharsetTable.baseY;
            Opcode kind = Opcode.OPCODE_12;
            PacketSender session = GameState.session;
            ClickHandler packet = RequestQueue.createBuffer(kind, session.textSource);
            packet.packet.writeInt(GameState.packetToken);
            packet.packet.writeShort(worldX);
            packet.packet.writeShort(worldY);
            packet.packet.writeByte(movementMode);
            session.enqueue(packet);
         }
      }

      // Find the highest plane to draw so that roofs blocking the view are left out.
      int renderPlane;
      roof: {
         if(!GameState.useAltCamera) {
            if(AudioSettings.settings.removeRoofs) {
               renderPlane = SceneNode.currentPlane;
            } else {
               int topPlane;
               // A low camera pitch (< 310) traces tiles from the camera to the focus tile; a
               // steeper camera skips the trace and starts from plane 3.
               if(GameState.cameraPitch < 310) {
                  int targetX;
                  int targetY;
                  if(GameState.mode == 1) {
                     targetX = NodeQueue.cameraX >> 7;
                     targetY = ChatMessages.cameraY >> 7;
                  } else {
                     Actor local = SharedState.lastEvent;
                     targetX = local.x >> 7;
                     targetY = local.y >> 7;
                  }

                  int cameraTileX = CharsetTable.position >> 7;
                  int cameraTileY = MapRenderer.cameraZ >> 7;
                  // A camera or focus tile outside the 104x104 area falls back to the current
                  // plane.
                  if(cameraTileX < 0 || cameraTileY < 0 || cameraTileX >= 104 || cameraTileY >= 104) {
                     renderPlane = SceneNode.currentPlane;
                     break roof;
                  }

                  if(targetX < 0 || targetY < 0 || targetX >= 104 || targetY >= 104) {
                     renderPlane = SceneNode.currentPlane;
                     break roof;
                  }

                  byte[][][] settings = MapTables.tileFlags;
                  topPlane = SceneNode.currentPlane;
                  // If bit 4 is clear on the camera's own tile, the search starts from plane 3;
                  // any tile along the line with bit 4 set brings it down to the current plane.
                  if((settings[topPlane][cameraTileX][cameraTileY] & 4) == 0) {
                     topPlane = 3;
                  }

                  int deltaX;
                  if(targetX > cameraTileX) {
                     deltaX = targetX - cameraTileX;
                  } else {
                     deltaX = cameraTileX - targetX;
                  }

                  int deltaY = targetY > cameraTileY ? targetY - cameraTileY : cameraTileY - targetY;
                  // The line walk steps one tile on the long axis per loop and adds a 16.16 slope
                  // to an accumulator that starts at one half, stepping the short axis at each
                  // overflow. For deltaX 4 and deltaY 2 the slope is 32768, so y steps on the
                  // first and third x steps.
                  int accumulator = 32768;
                  if(deltaX > deltaY) {
                     int slope = deltaY * 65536 / deltaX;

                     while(targetX != cameraTileX) {
                        if(cameraTileX < targetX) {
                           ++cameraTileX;
                        } else if(cameraTileX > targetX) {
                           --cameraTileX;
                        }

                        byte[][][] tiles = MapTables.tileFlags;
                        int plane = SceneNode.currentPlane;
                        byte[] column = tiles[plane][cameraTileX];
                        if((column[cameraTileY] & 4) != 0) {
                           topPlane = plane;
                        }

                        accumulator += slope;
                        if(accumulator >= 65536) {
                           accumulator -= 65536;
                           if(cameraTileY < targetY) {
                              ++cameraTileY;
                           } else if(cameraTileY > targetY) {
                              --cameraTileY;
                           }

                           if((column[cameraTileY] & 4) != 0) {
                              topPlane = plane;
                           }
                        }
                     }
                  } else if(deltaY > 0) {
                     int slope = deltaX * 65536 / deltaY;

                     while(targetY != cameraTileY) {
                        if(cameraTileY < targetY) {
                           ++cameraTileY;
                        } else if(cameraTileY > targetY) {
                           --cameraTileY;
                        }

                        byte[][][] tiles = MapTables.tileFlags;
                        int plane = SceneNode.currentPlane;
                        byte[][] planeTiles = tiles[plane];
                        if((planeTiles[cameraTileX][cameraTileY] & 4) != 0) {
                           topPlane = plane;
                        }

                        accumulator += slope;
                        if(accumulator >= 65536) {
                           accumulator -= 65536;
                           if(cameraTileX < targetX) {
                              ++cameraTileX;
                           } else if(cameraTileX > targetX) {
                              --cameraTileX;
                           }

                           if((planeTiles[cameraTileX][cameraTileY] & 4) != 0) {
                              topPlane = plane;
                           }
                        }
                     }
                  }
               } else {
                  topPlane = 3;
               }

               Actor local = SharedState.lastEvent;
               int localX = local.x;
               int localY;
               // If the local player's own tile has bit 4 set, the current plane is drawn
               // regardless of the trace.
               if(localX >= 0 && (localY = local.y) >= 0 && localX < 13312 && localY < 13312) {
                  byte[][][] settings = MapTables.tileFlags;
                  int plane = SceneNode.currentPlane;
                  byte[][] planeSettings = settings[plane];
                  Actor player = SharedState.lastEvent;
                  renderPlane = (planeSettings[player.x >> 7][player.y >> 7] & 4) != 0 ? plane : topPlane;
               } else {
                  renderPlane = SceneNode.currentPlane;
               }
            }
         } else if(AudioSettings.settings.removeRoofs) {
            renderPlane = SceneNode.currentPlane;
         } else if(ViewUtils.interpolateHeight(CharsetTable.position, MapRenderer.cameraZ, SceneNode.currentPlane) - SecureRandomLoader.counter < 800 && (MapTables.tileFlags[SceneNode.currentPlane][CharsetTable.position >> 7][MapRenderer.cameraZ >> 7] & 4) != 0) {
            renderPlane = SceneNode.currentPlane;
         } else {
            renderPlane = 3;
         }
      }

      // Saved unshaken values, written back after the draw so the shake does not build up over
      // frames.
      int savedCameraX = CharsetTable.position;
      int savedCameraY = SecureRandomLoader.counter;
      int savedCameraZ = MapRenderer.cameraZ;
      int savedPitch = GameState.cameraPitch;
      int savedYaw = Defaults.cameraYaw;

      // Each of the five axes adds sin(speed / 100 * phase) * offset plus a random jitter in
      // [-jitter, jitter + 1), truncated toward zero: axis 0 moves x, 1 height, 2 y, 3 yaw
      // (wrapped) and 4 pitch (clamped to 128..383).
      for(int axis = 0; axis < 5; ++axis) {
         if(GameState.zoomActive[axis]) {
            double random = Math.random();
            int jitter = GameState.zoomJitter[axis];
            double phase = GameState.zoomPhase[axis];
            int shake = (int)(Math.sin(GameState.zoomSpeed[axis] / 100.0D * phase) * GameState.zoomOffset[axis] + (random * (jitter * 2 + 1) - jitter));
            if(axis == 0) {
               CharsetTable.position += shake;
            }

            if(axis == 1) {
               SecureRandomLoader.counter += shake;
            }

            if(axis == 2) {
               MapRenderer.cameraZ += shake;
            }

            if(axis == 3) {
               Defaults.cameraYaw = Defaults.cameraYaw + shake & 2047;
            }

            if(axis == 4) {
               if((GameState.cameraPitch += shake) < 128) {
                  GameState.cameraPitch = 128;
               }

               if(GameState.cameraPitch > 383) {
                  GameState.cameraPitch = 383;
               }
            }
         }
      }

      int mouseX = ValueType.mouseX;
      int mouseY = ValueType.mouseY;
      // When eventType is nonzero, the pointer position is used in place of the mouse position for
      // hover testing.
      if(ValueType.eventType != 0) {
         mouseX = ValueType.pointerX;
         mouseY = ValueType.pointerY;
      }

      // The hover position is stored relative to the viewport, and hoverCount is reset whether or
      // not the pointer is inside.
      if(mouseX >= viewX && mouseX < viewRight && mouseY >= viewY && mouseY < viewBottom) {
         Region.viewportMouseX = mouseX - viewX;
         Region.viewportMouseY = mouseY - viewY;
         Region.mouseInViewport = true;
         Region.hoverCount = 0;
      } else {
         Region.mouseInViewport = false;
         Region.hoverCount = 0;
      }

      // The viewport is cleared to black before the scene is drawn.
      Rasterizer.fillRect(viewX, viewY, viewWidth, viewHeight, 0);
      RenderState state = RenderUtil.state;
      int savedDistance = state.viewDistance;
      // The second canvas is used only for software rendering with a depth buffer present, and the
      // main canvas is restored right after the draw.
      if(Zone.gameInstance.useSoftwareRendering && Rasterizer.depth != null) {
         RenderUtil.activeCanvas = RenderUtil.secondCanvas;
      } else {
         RenderUtil.activeCanvas = RenderUtil.mainCanvas;
      }

      // The view distance is overridden only for this draw; the saved value is put back after it.
      state.viewDistance = GameState.viewDistance;
      MapRenderer.mapSprite.draw(CharsetTable.position, SecureRandomLoader.counter, MapRenderer.cameraZ, GameState.cameraPitch, Defaults.cameraYaw, renderPlane);
      RenderUtil.activeCanvas = RenderUtil.mainCanvas;
      // The tile the draw found under a "Walk here" click, if any, is asked for once.
      if(Region.resolvedX != -1) {
         GameState.walkTo(Region.resolvedX, Region.resolvedY);
         Region.resolvedX = -1;
         Region.resolvedY = -1;
      }
      if(GameState.showDepth) {
         float[] depth = Rasterizer.depth;
         if(depth != null) {
            int length = depth.length;

            // Show the depth buffer as grey shades on the left half of the view.
            for(int pixel = 0; pixel < length; ++pixel) {
               int rowWidth = Rasterizer.width;
               // pixel % rowWidth is the column, so only columns in the left half of each row are
               // replaced.
               if(pixel % rowWidth < rowWidth / 2) {
                  float value = Rasterizer.depth[pixel];
                  if(value > 0.0F) {
                     int shade = (int)((750000.0F / (10000.0F - value * 9925.0F) - 75.0F) / 9925.0F * 255.0F);
                     // The same shade is written into all three colour channels, which gives a
                     // grey pixel.
                     Rasterizer.pixels[pixel] = shade | (shade << 16 | shade << 8);
                  }
               }
            }
         }
      }

      RenderUtil.state.viewDistance = savedDistance;
      Region region = MapRenderer.mapSprite;

      // Temporary objects are removed after the draw, so each one is shown for a single frame.
      for(int i = 0; i < region.tempCount; ++i) {
         GameObject2[] temps = region.tempObjects;
         region.removeObject(temps[i]);
         temps[i] = null;
      }

      region.tempCount = 0;
      // Reset before the entity pass; the text loop below reads textCount entries after that pass.
      GameState.textCount = 0;
      int playersInRegion = RegionData.count;
      int[] regionIndices = RegionData.indices;
      int localSlot = -1;
      int followedSlot = -1;
      boolean followedFound = false;

      // Slots below playersInRegion are region players and the rest index activeIds for NPCs. The
      // followed player is always drawn after the others and keeps its slot number; the local
      // player is drawn only while examineOpen is set.
      for(int slot = 0; slot < GameState.activeCount + playersInRegion; ++slot) {
         Actor entity;
         if(slot < playersInRegion) {
            Player[] players = GameState.players;
            int index = regionIndices[slot];
            entity = players[index];
            if(index == GameState.selectedNpc) {
               followedSlot = slot;
               followedFound = true;
               continue;
            }

            if(entity == SharedState.lastEvent) {
               localSlot = slot;
               continue;
            }
         } else {
            entity = GameState.states[GameState.activeIds[slot - playersInRegion]];
         }

         SceneRenderer.drawEntity(entity, slot, viewX, viewY, viewWidth, viewHeight);
      }

      if(GameState.examineOpen && localSlot != -1) {
         SceneRenderer.drawEntity(SharedState.lastEvent, localSlot, viewX, viewY, viewWidth, viewHeight);
      }

      if(followedFound) {
         SceneRenderer.drawEntity(GameState.players[GameState.selectedNpc], followedSlot, viewX, viewY, viewWidth, viewHeight);
      }

      // Texts are placed in order, and each one rises until it overlaps none of the texts placed
      // before it.
      for(int text = 0; text < GameState.textCount; ++text) {
         int textX = GameState.textX[text];
         int textY = GameState.textY[text];
         int halfWidth = GameState.textHalfWidth[text];
         int textHeight = GameState.textHeight[text];
         boolean moved = true;

         // Push the text up until it no longer overlaps any text drawn before it.
         while(moved) {
            moved = false;

            for(int other = 0; other < text; ++other) {
               int otherY = GameState.textY[other];
               int otherTop = otherY - GameState.textHeight[other];
               // Rows overlap when the spans, each widened by 2 pixels, cross; boxes overlap when
               // the x spans given by the half-widths cross and the other text's top is above this
               // baseline, and the text then moves up to that top.
               if(textY + 2 > otherTop && textY - textHeight < otherY + 2) {
                  int otherHalfWidth = GameState.textHalfWidth[other];
                  int otherX = GameState.textX[other];
                  if(textX - halfWidth < otherHalfWidth + otherX && halfWidth + textX > otherX - otherHalfWidth && otherTop < textY) {
                     textY = otherTop;
                     moved = true;
                  }
               }
            }
         }

         GameState.drawX = GameState.textX[text];
         GameState.textY[text] = textY;
         GameState.drawY = textY;
         String message = GameState.textStrings[text];
         // Indices below 6 use the colour table. 6, 7 and 8 switch between two colours every 10
         // frames (red/yellow, blue/cyan, dark/light green); any other index starts at yellow.
         if(GameState.textMode == 0) {
            int colorIndex = GameState.textColors[text];
            int color;
            if(colorIndex < 6) {
               color = GameState.textColorTable[colorIndex];
            } else {
               color = 16776960;
            }

            if(colorIndex == 6) {
               if(GameState.frameTick % 20 < 10) {
                  color = 16711680;
               } else {
                  color = 16776960;
               }
            }

            if(colorIndex == 7) {
               if(GameState.frameTick % 20 < 10) {
                  color = 255;
               } else {
                  color = 65535;
               }
            }

            if(colorIndex == 8) {
               if(GameState.frameTick % 20 < 10) {
                  color = 45056;
               } else {
                  color = 8454016;
               }
            }

            // Index 9 fades over the text's 150 cycles, with elapsed = 150 - cycles: red to yellow
            // as green rises by 5 per cycle (1280 = 5 << 8), then yellow to green as red falls by
            // 5 per cycle (327680 = 5 << 16).
            if(colorIndex == 9) {
               int cycles = GameState.textCycles[text];
               int elapsed = 150 - cycles;
               if(elapsed < 50) {
                  color = elapsed * 1280 + 16711680;
               } else if(elapsed < 100) {
                  color = 16776960 - (100 - cycles) * 327680;
               } else if(elapsed < 150) {
                  color = StringUtil.interpolateColor(50, cycles, 5, 65280);
               }
            }

            if(colorIndex == 10) {
               int cycles = GameState.textCycles[text];
               int elapsed = 150 - cycles;
               if(elapsed < 50) {
                  color = elapsed * 5 + 16711680;
               } else if(elapsed < 100) {
                  color = 16711935 - (100 - cycles) * 327680;
               } else if(elapsed < 150) {
                  int remaining = 50 - cycles;
                  color = remaining * 327680 + 255 - remaining * 5;
               }
            }

            if(colorIndex == 11) {
               int cycles = GameState.textCycles[text];
               int elapsed = 150 - cycles;
               if(elapsed < 50) {
                  color = 16777215 - elapsed * 327685;
               } else if(elapsed < 100) {
                  color = StringUtil.interpolateColor(100, cycles, 327685, 65280);
               } else if(elapsed < 150) {
                  color = 16777215 - (50 - cycles) * 327680;
               }
            }

            // Index 12 builds the per-character colours once per text: each character's position
            // as a fraction of the length, scaled to 0..63, sets the upper bits of a palette
            // index.
            if(colorIndex == 12) {
               int[][] colorArrays = GameState.textColorArrays;
               if(colorArrays[text] == null) {
                  int length = message.length();
                  colorArrays[text] = new int[length];

                  for(int c = 0; c < length; ++c) {
                     GameState.textColorArrays[text][c] = RenderUtil.palette[(int)((float)c / length * 64.0F) << 10 | 0x3c0];
                  }
               }
            }

            int[] effects = GameState.textEffects;
            if(effects[text] == 0) {
               SortComparator.canvas.drawCentered(message, viewX + GameState.drawX, GameState.drawY + viewY, color, GameState.textColorArrays[text]);
            }

            // Effect 1 shifts each character vertically by 5 * sin(frameTick / 5 + c / 2), so the
            // wave moves with time and along the string.
            if(effects[text] == 1) {
               Font font = SortComparator.canvas;
               int waveX = GameState.drawX + viewX;
               int waveY = GameState.drawY + viewY;
               int tick = GameState.frameTick;
               int[] colors = GameState.textColorArrays[text];
               if(message != null) {
                  Font.setColors(color, 0);
                  int[] charColors = colors != null ? Font.copyColors(colors, message.length()) : null;
                  int[] offsets = new int[message.length()];

                  for(int c = 0; c < message.length(); ++c) {
                     offsets[c] = (int)(Math.sin(tick / 5.0D + c / 2.0D) * 5.0D);
                  }

                  font.drawText(message, waveX - font.stringWidth(message) / 2, waveY, charColors, null, offsets);
               }
            }

            effects = GameState.textEffects;
            if(effects[text] == 2) {
               SortComparator.canvas.drawWave(message, viewX + GameState.drawX, GameState.drawY + viewY, color, GameState.frameTick, GameState.textColorArrays[text]);
            }

            if(effects[text] == 3) {
               SortComparator.canvas.drawShake(message, viewX + GameState.drawX, GameState.drawY + viewY, color, GameState.frameTick, 150 - GameState.textCycles[text], GameState.textColorArrays[text]);
            }

            // Effect 4 scrolls the text leftward through a 100-pixel window centred on the text.
            // For a 100-pixel-wide string at elapsed 75, scroll is 100, so the text begins 50
            // pixels left of centre.
            if(effects[text] == 4) {
               int elapsed = 150 - GameState.textCycles[text];
               int scroll = (SortComparator.canvas.stringWidth(message) + 100) * elapsed / 150;
               int centerX = GameState.drawX + viewX;
               Rasterizer.clipTo(centerX - 50, viewY, centerX + 50, viewBottom);
               Font font = SortComparator.canvas;
               int scrollX = GameState.drawX + viewX + 50 - scroll;
               int scrollY = GameState.drawY + viewY;
               int[] colors = GameState.textColorArrays[text];
               if(message != null) {
                  Font.setColors(color, 0);
                  font.drawText(message, scrollX, scrollY, colors != null ? Font.copyColors(colors, message.length()) : null, null, null);
               }

               // The full viewport clip is restored after each clipped effect so later texts are
               // not cut.
               Rasterizer.setClip(viewX, viewY, viewRight, viewBottom);
            }

            if(effects[text] == 5) {
               int cycles = GameState.textCycles[text];
               int elapsed = 150 - cycles;
               // Effect 5 slides the text down into place over the first 25 cycles (offset -25 up
               // to 0) and down out of place after cycle 125, clipped to one line above the
               // baseline.
               int offset = elapsed < 25 ? 125 - cycles : (elapsed > 125 ? 25 - cycles : 0);
               int baseline = GameState.drawY + viewY;
               Rasterizer.clipTo(viewX, baseline - SortComparator.canvas.lineHeight - 1, viewRight, baseline + 5);
               SortComparator.canvas.drawCentered(message, GameState.drawX + viewX, offset + GameState.drawY + viewY, color, GameState.textColorArrays[text]);
               Rasterizer.setClip(viewX, viewY, viewRight, viewBottom);
            }
         } else {
            // Any textMode other than 0 draws every text in plain yellow, ignoring colour and
            // effect.
            SortComparator.canvas.drawCentered(GameState.drawX + viewX, GameState.drawY + viewY, 16776960, 0, message);
         }
      }

      // Hint type 2 projects the hint tile, given relative to the region base in 128-unit steps
      // plus an offset, at twice the hint height; the icon shows only when the point is on screen
      // and blinks 10 of every 20 cycles.
      if(GameState.hintType == 2) {
         ValueType.projectToScreen((GameState.hintTileX - PersistentStore.count << 7) + GameState.hintOffsetX, (GameState.hintTileY - CharsetTable.baseY << 7) + GameState.hintOffsetY, GameState.hintHeight * 2);
         if(GameState.screenX > -1 && GameState.cycle % 20 < 10) {
            Widgets.Layout.layoutCache[0].draw(GameState.screenX + viewX - 12, GameState.screenY + viewY - 28);
         }
      }

      RenderUtil.state.textures.advance(GameState.frameStep);
      // specialArea is 1 inside either of two world rectangles, but 0 again where the first
      // rectangle overlaps a third one.
      GameState.specialArea = 0;
      Actor local = SharedState.lastEvent;
      int worldX = (local.x >> 7) + PersistentStore.count;
      int worldY = (local.y >> 7) + CharsetTable.baseY;
      if(worldX >= 3053 && worldX <= 3156 && worldY >= 3056 && worldY <= 3136) {
         GameState.specialArea = 1;
      }

      if(worldX >= 3072 && worldX <= 3118 && worldY >= 9492 && worldY <= 9535) {
         GameState.specialArea = 1;
      }

      if(GameState.specialArea == 1 && worldX >= 3139 && worldX <= 3199 && worldY >= 3008 && worldY <= 3062) {
         GameState.specialArea = 0;
      }

      CharsetTable.position = savedCameraX;
      SecureRandomLoader.counter = savedCameraY;
      MapRenderer.cameraZ = savedCameraZ;
      GameState.cameraPitch = savedPitch;
      Defaults.cameraYaw = savedYaw;
      // The loading notice is cleared once no requests are flushed or queued; while it stays set,
      // the viewport is blacked out and the message is shown over the frame.
      if(GameState.loadingShown) {
         RangeStreamEncoder requests = WorldMapSectionType.typeRegistry;
         if(requests.flushedCount + requests.queuedCount == 0) {
            GameState.loadingShown = false;
         }
      }

      if(GameState.loadingShown) {
         Rasterizer.fillRect(viewX, viewY, viewWidth, viewHeight, 0);
         ResourceType.showTooltip("Loading - please wait.", false);
      }

   }

   /**
    * Returns the same small id for a key while keyCache still holds it, and hands out a new one
    * otherwise. An overrideId key has its top 48 bits set, which keeps it apart from slot-built
    * keys. Ids come from keyCounter, which is taken modulo 65535 after each use, so ids stay in
    * 0..65534: id 65534 is followed by 0.
    */
   public final int getHashId() {
      long key = this.hashKey;
      if(this.overrideId != -1) {
         key = 0xffffffffffff0000L | (long)this.overrideId;
      }

      Long boxedKey = Long.valueOf(key);
      ClientState cache = keyCache;
      Integer id = (Integer)cache.get(boxedKey);
      if(id == null) {
         id = Integer.valueOf(keyCounter++);
         cache.put(key, id);
         keyCounter %= 65535;
      }

      return id.intValue();
   }

   /**
    * A null colour array is replaced by a 12-entry array filled by Gait.findSlot for parts 0..6 of
    * the given gender. The arrays are stored by reference, and rehash runs last so hashKey matches
    * the new values. wearIndices needs at least five entries, and colorsB needs twelve for
    * getModel.
    */
   public final void update(int gender, int overrideId, int[] colorsA, int[] colorsB, int[] wearIndices) {
      if(colorsA == null) {
         colorsA = new int[12];

         for(int part = 0; part < 7; ++part) {
            Gait.findSlot(gender, part, colorsA);
         }
      }

      if(colorsB == null) {
         colorsB = new int[12];

         for(int part = 0; part < 7; ++part) {
            Gait.findSlot(gender, part, colorsB);
         }
      }

      this.colorsA = colorsA;
      this.colorsB = colorsB;
      this.wearIndices = wearIndices;
      this.gender = gender;
      this.overrideId = overrideId;
      this.rehash();
   }

   /**
    * An overrideId builds the model from that definition. Otherwise the slot model is looked up in
    * modelCache, built when missing, and then animated. It returns null when some model file is
    * not ready and no earlier model is cached, so the caller can try again on a later frame.
    */
   public final AnimatedModel getModel(PathState primary, int primaryFrame, PathState secondary, int secondaryFrame) {
      if(this.overrideId != -1) {
         return Alignment.loadDefinition(this.overrideId).getRenderedModel(primary, primaryFrame, secondary, secondaryFrame, null);
      } else {
         long key = this.hashKey;
         int[] kits = this.colorsB;
         // An animation with lowY or highX set replaces slot 5 or slot 3 in a copy, and adds the
         // difference to the key at bit 40 or 48 so the result is cached separately. For example,
         // lowY 600 over slot value 580 adds 20 << 40.
         if(primary != null && (primary.lowY >= 0 || primary.highX >= 0)) {
            int[] copy = new int[12];

            for(int slot = 0; slot < 12; ++slot) {
               copy[slot] = this.colorsB[slot];
            }

            int shield = primary.lowY;
            if(shield >= 0) {
               key += (long)(shield - this.colorsB[5]) << 40;
               copy[5] = shield;
            }

            int weapon = primary.highX;
            if(weapon >= 0) {
               key += (long)(weapon - this.colorsB[3]) << 48;
               copy[3] = weapon;
            }

            kits = copy;
         }

         LruCache cache = modelCache;
         AnimatedModel model = (AnimatedModel)cache.get(key);
         if(model == null) {
            boolean missing = false;

            // Checks every kit and item model file before building, so a model is never built from
            // only some of its parts.
            for(int slot = 0; slot < 12; ++slot) {
               int kit = kits[slot];
               if(kit >= 256 && kit < 512) {
                  ModelData data = OpcodeTask.getKitDefinition(kit - 256);
                  boolean ready = true;
                  if(data.modelIds != null) {
                     for(int part = 0; part < data.modelIds.length; ++part) {
                        if(!ModelData.fallbackLoader.isFileReady(data.modelIds[part], 0)) {
                           ready = false;
                        }
                     }
                  }

                  if(!ready) {
                     missing = true;
                  }
               }

               if(kit >= 512) {
                  kit -= 512;
                  ItemType item = DefinitionLoader.decode(kit);
                  int gender = this.gender;
                  int model1 = item.maleModel2;
                  int model2 = item.maleModel3;
                  int model3 = item.maleModel4;
                  if(gender == 1) {
                     model1 = item.femaleModel2;
                     model2 = item.femaleModel3;
                     model3 = item.femaleModel4;
                  }

                  boolean ready;
                  if(model1 == -1) {
                     ready = true;
                  } else {
                     boolean first = ItemType.modelArchive.isFileReady(model1, 0);
                     // The item is ready only when the first, second and third model files are all
                     // ready, counting each -1 as ready.
                     ready = model2 != -1 && !ItemType.modelArchive.isFileReady(model2, 0) ? false : first;
                     if(model3 != -1 && !ItemType.modelArchive.isFileReady(model3, 0)) {
                        ready = false;
                     }
                  }

                  if(!ready) {
                     missing = true;
                  }
               }
            }

            // While files load, the last built model (hashKeyAlt) is shown instead; it is not
            // cached under the new key, so the build is tried again on the next call.
            if(missing) {
               long previousKey = this.hashKeyAlt;
               if(previousKey != -1L) {
                  model = (AnimatedModel)cache.get(previousKey);
               }

               if(model == null) {
                  return null;
               }
            }

            if(model == null) {
               Mask[] parts = new Mask[12];
               int partCount = 0;

               for(int slot = 0; slot < 12; ++slot) {
                  int kit = kits[slot];
                  if(kit >= 256 && kit < 512) {
                     ModelData data = OpcodeTask.getKitDefinition(kit - 256);
                     Mask part;
                     if(data.modelIds != null) {
                        int count = data.modelIds.length;
                        Mask[] pieces = new Mask[count];

                        for(int i = 0; i < data.modelIds.length; ++i) {
                           ArchiveStore archive = ModelData.fallbackLoader;
                           pieces[i] = Mask.load(data.modelIds[i], archive);
                        }

                        // A kit with one model is used as is; several models are merged into one
                        // part before the kit's recolours and retextures.
                        if(count == 1) {
                           part = pieces[0];
                        } else {
                           part = new Mask(pieces, count);
                        }

                        if(data.recolorFrom != null) {
                           for(int i = 0; i < data.recolorFrom.length; ++i) {
                              part.recolor(data.recolorFrom[i], data.recolorTo[i]);
                           }
                        }

                        if(data.retextureFrom != null) {
                           for(int i = 0; i < data.retextureFrom.length; ++i) {
                              part.retexture(data.retextureFrom[i], data.retextureTo[i]);
                           }
                        }
                     } else {
                        part = null;
                     }

                     if(part != null) {
                        parts[partCount++] = part;
                     }
                  }

                  if(kit >= 512) {
                     kit -= 512;
                     ItemType item = DefinitionLoader.decode(kit);
                     int gender = this.gender;
                     int model1 = item.maleModel2;
                     int model2 = item.maleModel3;
                     int model3 = item.maleModel4;
                     if(gender == 1) {
                        model1 = item.femaleModel2;
                        model2 = item.femaleModel3;
                        model3 = item.femaleModel4;
                     }

                     Mask part;
                     // An item gives up to three models for the wearer's gender, merged into one
                     // part, moved vertically by that gender's offset, then recoloured and
                     // retextured from the item definition.
                     if(model1 == -1) {
                        part = null;
                     } else {
                        part = Mask.load(model1, ItemType.modelArchive);
                        if(model2 != -1) {
                           Mask second = Mask.load(model2, ItemType.modelArchive);
                           if(model3 != -1) {
                              Mask[] pieces = new Mask[]{part, second, Mask.load(model3, ItemType.modelArchive)};
                              part = new Mask(pieces, 3);
                           } else {
                              Mask[] pieces = new Mask[]{part, second};
                              part = new Mask(pieces, 2);
                           }
                        }

                        if(gender == 0) {
                           int offset = item.maleOffset;
                           if(offset != 0) {
                              part.translate(0, offset, 0);
                           }
                        }

                        if(gender == 1) {
                           int offset = item.femaleOffset;
                           if(offset != 0) {
                              part.translate(0, offset, 0);
                           }
                        }

                        if(item.modelColorsFrom != null) {
                           for(int i = 0; i < item.modelColorsFrom.length; ++i) {
                              part.recolor(item.modelColorsFrom[i], item.modelColorsTo[i]);
                           }
                        }

                        if(item.textureFrom != null) {
                           for(int i = 0; i < item.textureFrom.length; ++i) {
                              part.retexture(item.textureFrom[i], item.textureTo[i]);
                           }
                        }
                     }

                     if(part != null) {
                        // Per-slot overrides recolour the item's already-replaced colours
                        // (modelColorsTo) to this player's values, only when the override array
                        // has the same length.
                        if(this.recolors != null) {
                           ShortTable table = this.recolors[slot];
                           if(table != null) {
                              if(table.keys != null && item.modelColorsFrom != null && table.keys.length == item.modelColorsTo.length) {
                                 for(int i = 0; i < item.modelColorsFrom.length; ++i) {
                                    part.recolor(item.modelColorsTo[i], table.keys[i]);
                                 }
                              }

                              if(table.values != null && item.textureFrom != null && item.textureTo.length == table.values.length) {
                                 for(int i = 0; i < item.textureFrom.length; ++i) {
                                    part.retexture(item.textureTo[i], table.values[i]);
                                 }
                              }
                           }
                        }

                        parts[partCount++] = part;
                     }
                  }
               }

               Mask combined = new Mask(parts, partCount);

               // Each of the five wear indices recolours the combined model twice, from two source
               // tables, skipping any palette the index falls outside.
               for(int i = 0; i < 5; ++i) {
                  int colorIndex = this.wearIndices[i];
                  short[] palette = MoveMode.lookupTable[i];
                  if(colorIndex < palette.length) {
                     combined.recolor(Opcode.shortBuffer[i], palette[colorIndex]);
                  }

                  int altIndex = this.wearIndices[i];
                  short[] altPalette = recolorTable[i];
                  if(altIndex < altPalette.length) {
                     combined.recolor(DecodeTables.recolorSourcesB[i], altPalette[altIndex]);
                  }
               }

               model = combined.light(64, 850, -30, -50, -30);
               // Caches the lit model under the possibly adjusted key and records that key as the
               // fallback for later loads.
               cache.put(model, key);
               this.hashKeyAlt = key;
            }
         }

         // The cached model is passed on through copy(true) or the animation calls rather than
         // being returned itself; with one animation only that one is applied.
         if(primary == null && secondary == null) {
            return model.copy(true);
         } else if(primary != null && secondary != null) {
            return primary.combine(model, primaryFrame, secondary, secondaryFrame);
         } else {
            return primary != null?primary.applyTo(model, primaryFrame):secondary.applyTo(model, secondaryFrame);
         }
      }
   }

   /**
    * Runs update with the current fields, which recomputes hashKey and evicts the entry for a
    * stale key.
    */
   public final void refresh() {
      int[] colorsA = this.colorsA;
      int[] colorsB = this.colorsB;
      int[] wearIndices = this.wearIndices;
      this.update(this.gender, this.overrideId, colorsA, colorsB, wearIndices);
   }

   /**
    * Builds the key from scratch. Slots 5 and 9 are swapped while hashing and swapped back
    * afterwards. Each of the twelve slots adds value - 256 after a 4-bit shift, and slots 0 and 1
    * also add their value shifted down by 4 and 8. Values above 15 spill into neighbouring bits,
    * and the first slot's upper bits move past bit 63.
    */
   public final void rehash() {
      long previousKey = this.hashKey;
      int slot5 = this.colorsB[5];
      int slot9 = this.colorsB[9];
      this.colorsB[5] = slot9;
      this.colorsB[9] = slot5;
      this.hashKey = 0L;

      int i;
      for(i = 0; i < 12; ++i) {
         this.hashKey <<= 4;
         if(this.colorsB[i] >= 256) {
            this.hashKey += (long)(this.colorsB[i] - 256);
         }
      }

      if(this.colorsB[0] >= 256) {
         this.hashKey += (long)(this.colorsB[0] - 256 >> 4);
      }

      if(this.colorsB[1] >= 256) {
         this.hashKey += (long)(this.colorsB[1] - 256 >> 8);
      }

      // The five wear indices take 3 bits each, and a final 1-bit shift precedes the gender term,
      // making 48 + 15 + 1 = 64 bits of shifting.
      for(i = 0; i < 5; ++i) {
         this.hashKey <<= 3;
         this.hashKey += (long)this.wearIndices[i];
      }

      this.hashKey <<= 1;
      this.hashKey += this.gender * -249993281 * -857831361L;
      this.colorsB[5] = slot5;
      this.colorsB[9] = slot9;
      // Eviction happens only when a nonzero previous key changed or dirty is set, so the first
      // hash (previous key 0) keeps the cache as it is unless dirty. The entry is unlinked from
      // the table and from the queue, and a free slot is counted.
      if(0L != previousKey && this.hashKey != previousKey || this.dirty) {
         LruCache cache = modelCache;
         AnimatedModel entry = (AnimatedModel)cache.table.get(previousKey);
         if(entry != null) {
            entry.unlink();
            entry.unlinkQueue();
            ++cache.freeSlots;
         }
      }

   }

   /**
    * Leaves every field at its Java default, so animStage is 0 here rather than -1; the argument
    * is not used.
    */
   public PlayerAppearance(int marker) {
   }
}
