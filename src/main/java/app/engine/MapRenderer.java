package app.engine;

import app.view.ViewUtils;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public abstract class MapRenderer {
   public static Region mapSprite;
   public static LinkedNodeList loader = new LinkedNodeList();
   /** The camera's z (north) position in fine units; x and y are kept with the other camera state. */
   public static int cameraZ;
   /**
    * The minimap image of the current plane: 512 by 512, 4 pixels a tile, with tile x, y at
    * 48 + 4x across and 48 + 4 (103 - y) down, so north is up.
    */
   public static Pixmap minimap;

   /**
    * Draws the minimap image of a plane: each tile's ground colour (its overlay's when it has
    * one; a shaped overlay only on its shape's mask, the underlay on the rest), then walls and
    * map scenery through ValueType.placeObjects, and lists the plane's map elements for
    * drawMinimap (listIcon). The raster target and clip are kept.
    */
   public static final void buildMinimap(int plane) {
      if (minimap == null) {
         minimap = new Pixmap(512, 512);
      }
      int[] savedPixels = Rasterizer.pixels;
      int savedWidth = Rasterizer.width;
      int savedHeight = Rasterizer.height;
      float[] savedDepth = Rasterizer.depth;
      int[] clip = new int[4];
      Rasterizer.saveClip(clip);
      RenderUtil.bindTarget(minimap.pixels, 512, 512, null);
      Rasterizer.clearState();
      int[] pixels = minimap.pixels;
      MaskSet shapes = MaskSet.build(4);
      for (int y = 1; y < 103; ++y) {
         int row = 24624 + (103 - y) * 2048;
         for (int x = 1; x < 103; ++x) {
            Tile tile = mapSprite.tiles[plane][x][y];
            if (tile != null && tile.path != null) {
               TileDecor ground = tile.path;
               int colour = ground.hasOverlay() ? ground.minimapOverlay : ground.minimapUnderlay;
               // placeTile's shape is the map's shape plus one; shapes 1 to 8 pick their mask by
               // rotation as Region.drawGround and the world map (MapSquare.drawOverlay) do.
               int shape = ground.hasOverlay() ? ground.shape - 1 : 0;
               byte[] mask = shape >= 1 && shape <= shapes.masks.length ? shapes.masks[shape - 1][ground.rotation & 3] : null;
               for (int dy = 0; dy < 4; ++dy) {
                  for (int dx = 0; dx < 4; ++dx) {
                     int pixel = mask == null || mask[dy * 4 + dx] != 0 ? colour : ground.minimapUnderlay;
                     if (pixel != 0) {
                        pixels[row + x * 4 + dx + dy * 512] = pixel;
                     }
                  }
               }
            }
         }
      }
      GameState.iconCount = 0;
      for (int y = 1; y < 103; ++y) {
         for (int x = 1; x < 103; ++x) {
            // Walls in white; ones whose tag is flagged in red.
            ValueType.placeObjects(plane, x, y, 0xeeeeee, 0xee0000);
            Tile tile = mapSprite.tiles[plane][x][y];
            if (tile != null) {
               listIcon(mapSprite.getBaseFlags(plane, x, y), x, y);
               listIcon(tile.wallDecoration != null ? tile.wallDecoration.tag : 0L, x, y);
               listIcon(mapSprite.getSceneSpriteB(plane, x, y), x, y);
               listIcon(mapSprite.getSceneSpriteC(plane, x, y), x, y);
            }
         }
      }
      RenderUtil.bindTarget(savedPixels, savedWidth, savedHeight, savedDepth);
      Rasterizer.restoreClip(clip);
   }

   /**
    * Lists the map element of the loc tagged tag (0 for none) at tile x, y for drawMinimap: its
    * definition's element (ObjectDefinition.width, of its current form as MapLocElement takes it)
    * and that element's sprite. A loc without one, or past the list's 1000, lists nothing.
    */
   private static void listIcon(long tag, int x, int y) {
      if (tag == 0L) {
         return;
      }
      ObjectDefinition definition = MapZone.loadDefinition(CharsetTable.decodeIndex(tag));
      if (definition.morphIds != null) {
         definition = definition.getOverrideDefinition();
      }
      if (definition == null || definition.width == -1) {
         return;
      }
      if (GameState.iconX == null) {
         GameState.iconX = new int[1000];
         GameState.iconY = new int[1000];
         GameState.iconSprites = new Pixmap[1000];
      }
      int index = GameState.iconCount;
      if (index < GameState.iconX.length) {
         GameState.iconX[index] = x;
         GameState.iconY[index] = y;
         GameState.iconSprites[index] = ItemLoader.lookup(definition.width).getPixmap();
         GameState.iconCount = index + 1;
      }
   }

   /**
    * Draws a sprite on the minimap: dx, dy is its place in minimap pixels from the local player
    * (y north), turned with the minimap and centred on the box at x, y; it is drawn only when
    * that point lies inside the minimap's mask.
    */
   public static final void drawIcon(int x, int y, int dx, int dy, Pixmap sprite, Zone zone) {
      if (sprite == null) {
         return;
      }
      int angle = GameState.cameraYaw & 2047;
      int sin = RenderUtil.sinTable[angle];
      int cos = RenderUtil.cosTable[angle];
      int px = (dx * cos + dy * sin >> 16) + zone.width / 2;
      int py = (dx * sin - dy * cos >> 16) + zone.height / 2;
      if (py < 0 || py >= zone.height || py >= zone.lineStarts.length) {
         return;
      }
      int start = zone.lineStarts[py];
      if (px < start || px >= start + zone.lineWidths[py]) {
         return;
      }
      sprite.draw(x + px - sprite.maxWidth / 2, y + py - sprite.maxHeight / 2);
   }


   /**
    * A click on the minimap drawn at x, y: the point inside its mask, turned back with the
    * minimap (the turn drawIcon applies is its own inverse), gives the offset in minimap pixels
    * from the local player, 4 to a tile, and that tile becomes the destination whose flag the
    * minimap shows, and the walk to it is asked for (GameState.walkTo).
    */
   public static final void clickMinimap(Element element, int x, int y) {
      if (ValueType.eventType != 1 || ValueType.eventButton != 0) {
         return;
      }
      Zone zone = element.buildMask(SoundSystem.sceneManager, false);
      if (zone == null) {
         return;
      }
      int px = ValueType.pointerX - x;
      int py = ValueType.pointerY - y;
      if (py < 0 || py >= zone.height || py >= zone.lineStarts.length) {
         return;
      }
      int start = zone.lineStarts[py];
      if (px < start || px >= start + zone.lineWidths[py]) {
         return;
      }
      int angle = GameState.cameraYaw & 2047;
      int sin = RenderUtil.sinTable[angle];
      int cos = RenderUtil.cosTable[angle];
      int rx = px - zone.width / 2;
      int ry = py - zone.height / 2;
      int dx = rx * cos + ry * sin >> 16;
      int dy = rx * sin - ry * cos >> 16;
      Actor self = SharedState.lastEvent;
      int tileX = self.x / 32 + dx >> 2;
      int tileY = self.y / 32 + dy >> 2;
      if (tileX >= 0 && tileY >= 0 && tileX < 104 && tileY < 104) {
         GameState.walkTo(tileX, tileY);
      }
   }

   /**
    * Draws the minimap into the clipped box at (x, y). It does nothing when buildMask returns
    * null, and then frameDrawn[frameIndex] stays unset.
    */
   public static final void drawMinimap(int x, int y, int frameIndex, Element element) {
      // The minimap image of the current plane, made again when the plane changes or when a
      // region load or a logout has cleared lastPlane.
      if (minimap == null || GameState.lastPlane != SceneNode.currentPlane) {
         buildMinimap(SceneNode.currentPlane);
         GameState.lastPlane = SceneNode.currentPlane;
      }
      Zone zone = element.buildMask(SoundSystem.sceneManager, false);
      if (zone != null) {
         int width = zone.width;
         int height = zone.height;
         Rasterizer.clipTo(x, y, width + x, y + height);
         int mode = GameState.minimapState;
         int[] xCoords = zone.lineWidths;
         int[] yCoords = zone.lineStarts;
         // Render modes 2 and 5 only draw the mask, with no tiles or markers.
         if (mode != 2 && mode != 5) {
            // Masking with 2047 keeps the rotation in 0..2047, even for negative values.
            int rotation = GameState.cameraYaw & 2047;
            Actor self = SharedState.lastEvent;
            // World coordinates divided by 32 give minimap pixels. The y axis is flipped, so
            // worldX 3200 and worldY 3200 give tileX 148 and tileY 364.
            int tileX = self.x / 32 + 48;
            int tileY = 464 - self.y / 32;
            minimap.drawRotatedMasked(x, y, zone.width, zone.height, tileX, tileY, rotation, yCoords, xCoords);

            for(int index = 0; index < GameState.iconCount; ++index) {
               // tile * 4 + 2 is the centre of a 4-pixel tile. Subtracting the local pixel
               // position makes it relative to the local player.
               int iconX = GameState.iconX[index] * 4 + 2 - SharedState.lastEvent.x / 32;
               int iconY = GameState.iconY[index] * 4 + 2 - SharedState.lastEvent.y / 32;
               Pixmap icon = GameState.iconSprites[index];
               drawIcon(x, y, iconX, iconY, icon, zone);
            }

            // This scans the 104 x 104 grid of the current plane only.
            for(int column = 0; column < 104; ++column) {
               for(int row = 0; row < 104; ++row) {
                  if (GameState.groundItems[SceneNode.currentPlane][column][row] != null) {
                     Actor current = SharedState.lastEvent;
                     drawIcon(x, y, 2 + column * 4 - current.x / 32, 2 + row * 4 - current.y / 32, Alignment2.pendingNodes[0], zone);
                  }
               }
            }

            for(int index = 0; index < GameState.activeCount; ++index) {
               QueryState npc = GameState.states[GameState.activeIds[index]];
               if (npc != null && npc.isReady()) {
                  ModelDefinition definition = npc.target;
                  // The parent definition is used when parentIds is set, and only stackable
                  // shadow-casting definitions get a dot.
                  if (definition != null && definition.parentIds != null) {
                     definition = definition.getParent();
                  }

                  if (definition != null && definition.drawMapDot && definition.interactable) {
                     int npcX = npc.x / 32;
                     int npcY = npc.y / 32;
                     Actor current = SharedState.lastEvent;
                     drawIcon(x, y, npcX - current.x / 32, npcY - current.y / 32, Alignment2.pendingNodes[1], zone);
                  }
               }
            }

            int playerCount = RegionData.count;
            int[] playerIndexes = RegionData.indices;

            for(int index = 0; index < playerCount; ++index) {
               Player player = GameState.players[playerIndexes[index]];
               if (player != null && player.isReady() && !player.isMuted) {
                  Actor current = SharedState.lastEvent;
                  // Muted players and the local player never get a dot here.
                  if (player != current) {
                     int playerX = player.x / 32 - current.x / 32;
                     int playerY = player.y / 32 - current.y / 32;
                     // Combat takes priority. Sharing a non-zero pathSteps value with the local
                     // player comes next, and the remaining players fall back to interact, visible
                     // or default icons.
                     if (player.isInCombat()) {
                        drawIcon(x, y, playerX, playerY, Alignment2.pendingNodes[3], zone);
                     } else {
                        int ownSteps = SharedState.lastEvent.pathSteps;
                        if (ownSteps == 0 || player.pathSteps == 0 || player.pathSteps != ownSteps) {
                           if (player.canInteract()) {
                              drawIcon(x, y, playerX, playerY, Alignment2.pendingNodes[5], zone);
                           } else if (player.isVisible()) {
                              drawIcon(x, y, playerX, playerY, Alignment2.pendingNodes[6], zone);
                           } else {
                              drawIcon(x, y, playerX, playerY, Alignment2.pendingNodes[2], zone);
                           }
                        } else {
                           drawIcon(x, y, playerX, playerY, Alignment2.pendingNodes[4], zone);
                        }
                     }
                  }
               }
            }

            // The hint marker blinks: drawn during the first half of every 20 ticks
            if (GameState.hintType != 0 && GameState.cycle % 20 < 10) {
               // The index is range-checked before it is used to read npcs.
               if (GameState.hintType == 1 && GameState.hintNpcIndex >= 0 && GameState.hintNpcIndex < GameState.states.length) {
                  Actor hintNpc = GameState.states[GameState.hintNpcIndex];
                  if (hintNpc != null) {
                     int hintX = hintNpc.x / 32;
                     Actor current = SharedState.lastEvent;
                     drawIcon(x, y, hintX - current.x / 32, hintNpc.y / 32 - current.y / 32, TlsSocket.modelPool[1], zone);
                  }
               }

               if (GameState.hintType == 2) {
                  int offsetX = GameState.hintX * 4;
                  int offsetY = GameState.hintY * 4;
                  int spriteX = ViewUtils.computeOffset(PersistentStore.count, 4, offsetX, 2) - SharedState.lastEvent.x / 32;
                  int spriteY = ViewUtils.computeOffset(CharsetTable.baseY, 4, offsetY, 2) - SharedState.lastEvent.y / 32;
                  drawIcon(x, y, spriteX, spriteY, TlsSocket.modelPool[1], zone);
               }

               if (GameState.hintType == 10 && GameState.hintPlayerIndex >= 0 && GameState.hintPlayerIndex < GameState.players.length) {
                  Actor hintPlayer = GameState.players[GameState.hintPlayerIndex];
                  if (hintPlayer != null) {
                     int hintX = hintPlayer.x / 32;
                     Actor current = SharedState.lastEvent;
                     drawIcon(x, y, hintX - current.x / 32, hintPlayer.y / 32 - current.y / 32, TlsSocket.modelPool[1], zone);
                  }
               }
            }

            // A destinationX of 0 means no destination is set.
            if (GameState.selectedX != 0) {
               int destinationX = GameState.selectedX * 4 + 2 - SharedState.lastEvent.x / 32;
               int destinationY = GameState.selectedY * 4 + 2 - SharedState.lastEvent.y / 32;
               drawIcon(x, y, destinationX, destinationY, TlsSocket.modelPool[0], zone);
            }

            if (!SharedState.lastEvent.isMuted) {
               // A 3 x 3 white square centred on the box marks the local player. The -1 makes it
               // straddle the centre pixel.
               int centerX = width / 2;
               int centerY = height / 2;
               Rasterizer.fillRect(x + centerX - 1, y + centerY - 1, 3, 3, 16777215);
            }
         } else {
            Rasterizer.fillMask(x, y, yCoords, xCoords);
         }

         // This is set for both render paths, but only when a zone was built.
         GameState.pendingFlags[frameIndex] = true;
      }
   }

   /**
    * Returns false on a parse failure or a date that is too early, setting mode 7 and an error
    * message. A null date also returns false but shows no message.
    */
   public static boolean validateBirthDate() {
      Date birthDate;
      try {
         birthDate = DecodeTables.parseDate();
      } catch (ParseException exception) {
         ItemComparator.setMode(7);
         SceneLoader.setConfig("Date not valid.", "Please ensure date follows the format", "DD/MM/YYYY and is after 01/01/1900");
         return false;
      }

      if (birthDate == null) {
         return false;
      } else {
         Calendar calendar = Calendar.getInstance();
         // Calendar field 1 is YEAR and 5 is DAY_OF_MONTH, and 11 to 14 clear the time. The cutoff
         // is midnight ending today's date 13 years ago, so a birthday exactly 13 years back
         // counts as old enough.
         calendar.set(1, calendar.get(1) - 13);
         calendar.set(5, calendar.get(5) + 1);
         calendar.set(11, 0);
         calendar.set(12, 0);
         calendar.set(13, 0);
         calendar.set(14, 0);
         boolean oldEnough = birthDate.before(calendar.getTime());
         calendar = Calendar.getInstance();
         // The 1900 bound keeps the current time of day, so the date has to be strictly later than
         // that moment.
         calendar.set(2, 0);
         calendar.set(5, 1);
         calendar.set(1, 1900);
         if (!birthDate.after(calendar.getTime())) {
            ItemComparator.setMode(7);
            SceneLoader.setConfig("Date not valid.", "Please ensure date follows the format", "DD/MM/YYYY and is after 01/01/1900");
            return false;
         } else {
            // Dates less than 13 years back get a fixed marker instead of a day count
            if (!oldEnough) {
               Widget.count = 8388607;
            } else {
               // Whole days since the epoch, shifted by 11745. A time 11745 days after the epoch
               // gives 0, and the division truncates toward zero.
               Widget.count = (int)(birthDate.getTime() / 86400000L - 11745L);
            }

            return true;
         }
      }
   }
}
