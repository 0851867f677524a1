/*
 * Groups client UI routines that work on shared static game state. They reset the login prompt,
 * pick a frame clock, draw a widget tree into the rasterizer, mark overlapping screen regions,
 * clamp the volume, run camera script opcodes and, when run, update two timed buffers.
 * drawComponents is the core: it walks a flat widget array, draws the widgets whose mode matches
 * the requested parent id, and calls itself with a widget's lastFrame as the next parent id,
 * passing a narrower clip rectangle and a shifted scroll offset at each level. It records
 * top-level screen rectangles in GameState's bounds arrays, which markOverlapping scans to set
 * dirty flags. It also reads redrawAll and prevFlags to decide whether a widget is painted. The
 * script opcodes exchange values through RegionLoader.idBuffer, with
 * ScriptCounters.intStackPointer as the shared stack top.
 */
package app.engine;

import app.engine.Widgets.Layout;
import app.platform.ClientState;
import app.view.ViewUtils;
import java.util.HashSet;
import java.util.List;

/**
 * Mixes static helpers with one instance role: as a Runnable, each run call updates the first two
 * entries of slots unless stopped is set.
 */
public final class UiController implements Runnable {
    /**
     * run reads only indices 0 and 1 and skips null entries. The field is volatile, so run sees a
     * replacement array written by another thread.
     */
    public volatile TimedBuffer[] slots;

    /**
     * Resets the login prompt only while the player is neither logged in nor logging in. It writes
     * three message lines, optionally clears the username, refills it from the remembered setting
     * and opens the keyboard. Otherwise only the mode changes.
     */
    public static void resetLogin(boolean clearUsername) {
        if (!GameState.isLoggedIn() && !GameState.isLoggingIn()) {
            DataDirectory.line1 = "";
            DataDirectory.line2 = "Enter your email & password.";
            DataDirectory.line3 = "";
            ItemComparator.setMode(2);
            // clearUsername empties the username, so the remembered one below fills it.
            if (clearUsername) {
                DataDirectory.email = "";
            }
            // The remembered username is applied only when the current email is null or empty, so
            // a typed address survives unless clearUsername was passed. rememberUsername changes
            // only inside this branch and keeps its old value when an email is already present.
            if (DataDirectory.email == null || DataDirectory.email.length() <= 0) {
                String saved = AudioSettings.settings.rememberedUsername;
                if (saved != null) {
                    DataDirectory.email = saved;
                    GameState.rememberUsername = true;
                } else {
                    GameState.rememberUsername = false;
                }
            }
            TextOption.openKeyboard();
        } else {
            // While logged in or logging in, the message lines, the email and rememberUsername are
            // left untouched; only the mode is set.
            ItemComparator.setMode(10);
        }
    }

    /**
     * Returns a PrecisionEngine when one can be built and configured; otherwise it returns a
     * RateLimiter seeded with the current timestamp. Callers only ever see the Timing type.
     */
    public static Timing createClock() {
        // Any Throwable while building the PrecisionEngine falls back to the RateLimiter. Both are
        // returned as a Timing.
        try {
            PrecisionEngine engine = new PrecisionEngine();
            // nextTick starts at the creation moment, in the nanosecond units of System.nanoTime.
            engine.nextTick = System.nanoTime();
            return engine;
        } catch (Throwable error) {
            RateLimiter limiter = new RateLimiter();
            // The history holds ten timestamps; the loop below depends on this length when it
            // seeds every slot.
            limiter.timestamps = new long[10];
            limiter.sleepDelay = 256;
            limiter.burst = 1;
            limiter.phase = 0;
            // lastTime comes from Clock.nextTimestamp rather than System.nanoTime, so the fallback
            // works in Clock's units.
            limiter.lastTime = Clock.nextTimestamp();

            // Fills all ten history slots with the same start time, so no slot holds a zero before
            // the limiter records real ticks.
            for (int index = 0; index < 10; index++) {
                limiter.timestamps[index] = limiter.lastTime;
            }

            return limiter;
        }
    }

    /** Draws the widgets of the given parent and, recursively, their children. */
    public static final void drawComponents(Element[] widgets, int startChild, int clipMinX, int clipMinY, int clipMaxX, int clipMaxY, int scrollX, int scrollY, int depth) {
        // Sets the clip to this call's rectangle before any widget is drawn. startChild is the
        // parent id that widgets' mode must match. depth is -1 for a top-level call, which records
        // a new bounds rectangle per widget, or else a bounds index that child calls inherit from
        // their container.
        Rasterizer.setClip(clipMinX, clipMinY, clipMaxX, clipMaxY);
        RenderUtil.updateClip();

        // Scans the whole array on every call; nesting exists only because a matched container
        // calls back in with its own lastFrame as the new parent id.
        for (int index = 0; index < widgets.length; index++) {
            Element widget = widgets[index];
            // -1412584499 selects the pass that draws only the widget being dragged
            if (widget != null && (widget.mode == startChild || startChild == -1412584499 && widget == GameState.dragTarget)) {
                int boundsIndex;
                // A top-level widget appends its rectangle to the GameState bounds arrays. For
                // example, with boundsCount 3 the rectangle is written at index 3, boundsCount
                // becomes 4 and boundsIndex is 3. originY supplies the x offset and paddingLeft
                // the y offset, while paddingTop and paddingRight serve as width and height
                // throughout this method.
                if (depth == -1) {
                    GameState.boundsX[GameState.boundsCount] = widget.originY + scrollX;
                    GameState.boundsY[GameState.boundsCount] = scrollY + widget.paddingLeft;
                    GameState.boundsWidth[GameState.boundsCount] = widget.paddingTop;
                    GameState.boundsHeight[GameState.boundsCount] = widget.paddingRight;
                    GameState.boundsCount = GameState.boundsCount + 1;
                    boundsIndex = GameState.boundsCount - 1;
                } else {
                    boundsIndex = depth;
                }

                // The bounds index and the draw cycle are stored before the hidden check, so a
                // widget skipped just below still carries them.
                widget.boundsIndex = boundsIndex;
                widget.lastDrawCycle = GameState.cycle;
                // Only a widget that is both dirty and hidden is dropped here; a hidden non-dirty
                // container is handled in the kind 0 branch, where hovering can keep it drawn.
                if (widget.dirty && widget.hidden) {
                    continue;
                }

                if (widget.contentType > 0) {
                    // Types 324 and 325 swap a sprite by the local player's gender. The first such
                    // widget to be drawn stores its spriteId and altSpriteId in GameState, and
                    // later widgets of either type reuse that shared pair instead of their own.
                    if (widget.contentType == 324) {
                        if (GameState.originalSpriteId == -1) {
                            GameState.originalSpriteId = widget.spriteId;
                            GameState.originalAltSpriteId = widget.altSpriteId;
                        }

                        if (GameState.localAppearance.gender == 1) {
                            widget.spriteId = GameState.originalSpriteId;
                        } else {
                            widget.spriteId = GameState.originalAltSpriteId;
                        }
                    } else if (widget.contentType == 325) {
                        if (GameState.originalSpriteId == -1) {
                            GameState.originalSpriteId = widget.spriteId;
                            GameState.originalAltSpriteId = widget.altSpriteId;
                        }

                        if (GameState.localAppearance.gender == 1) {
                            widget.spriteId = GameState.originalAltSpriteId;
                        } else {
                            widget.spriteId = GameState.originalSpriteId;
                        }
                    } else if (widget.contentType == 327) {
                        widget.modelAngleX = 150;
                        // Rocks the model's angle with a sine of the cycle, scaled to ±256 and
                        // masked into 0..2047. Cycle 0 gives 0, while a result of -256 wraps to
                        // -256 & 2047 = 1792.
                        widget.modelAngleY = (int) (Math.sin((double) GameState.cycle / 40.0D) * 256.0D) & 2047;
                        widget.modelType = 5;
                        // modelType 5 with modelId 0 later selects the local appearance's model,
                        // and modelId 1 selects the child of SharedState.lastEvent.
                        widget.modelId = 0;
                    } else if (widget.contentType == 328) {
                        widget.modelAngleX = 150;
                        widget.modelAngleY = (int) (Math.sin((double) GameState.cycle / 40.0D) * 256.0D) & 2047;
                        widget.modelType = 5;
                        widget.modelId = 1;
                    }
                }

                // Screen position is the widget's offset plus the scroll passed in by the parent
                // call. The drag branch below may replace it.
                int drawX = widget.originY + scrollX;
                int drawY = scrollY + widget.paddingLeft;
                // An alpha of 0 means opaque; the fills below then turn a nonzero alpha into the
                // opacity 256 - (alpha & 255).
                int alpha = widget.transparency;
                if (widget == GameState.dragTarget) {
                    if (startChild != -1412584499 && !widget.hovered) {
                        // remembered so the dragged widget can be drawn later in its own pass
                        ItemComparator.draggedWidgets = widgets;
                        WorldSelectScreen.draggedScrollX = scrollX;
                        ParticleUpdater.draggedScrollY = scrollY;
                        continue;
                    }

                    // While a moved drag is active, the widget follows the mouse minus the grab
                    // offset and is clamped to the drag parent's area. For example, with dragAreaX
                    // 100, parent width 200, widget width 50 and a mouse-minus-offset of 280, the
                    // right clamp gives 100 + 200 - 50 = 250.
                    if (GameState.dragging && GameState.dragMoved) {
                        int dragX = ValueType.mouseX;
                        int dragY = ValueType.mouseY;
                        dragX -= GameState.dragOffsetX;
                        dragY -= GameState.dragOffsetY;
                        // The left and top clamps run before the right and bottom ones. A widget
                        // larger than the drag area therefore ends up aligned to the far edge,
                        // left or above the area's start.
                        if (dragX < GameState.dragAreaX) {
                            dragX = GameState.dragAreaX;
                        }

                        if (dragX + widget.paddingTop > GameState.dragAreaX + GameState.dragParent.paddingTop) {
                            dragX = GameState.dragAreaX + GameState.dragParent.paddingTop - widget.paddingTop;
                        }

                        if (dragY < GameState.dragAreaY) {
                            dragY = GameState.dragAreaY;
                        }

                        if (dragY + widget.paddingRight > GameState.dragAreaY + GameState.dragParent.paddingRight) {
                            dragY = GameState.dragAreaY + GameState.dragParent.paddingRight - widget.paddingRight;
                        }

                        drawX = dragX;
                        drawY = dragY;
                    }

                    // A dragged widget that is not hovered gets alpha 128, which the fills below
                    // turn into opacity 128 of 256.
                    if (!widget.hovered) {
                        alpha = 128;
                    }
                }

                int right;
                int left;
                int top;
                int bottom;
                // Kind 9 is a line whose width or height may be negative, so each end pair is
                // ordered into min and max. Each max then grows by one to include the end pixel
                // before clamping to the clip. For example, drawX 10 with width -5 gives left 5
                // and right 11.
                if (widget.kind == 9) {
                    left = widget.paddingTop + drawX;
                    top = widget.paddingRight + drawY;
                    if (left < drawX) {
                        right = drawX;
                    } else {
                        right = left;
                        left = drawX;
                    }

                    if (top < drawY) {
                        bottom = drawY;
                    } else {
                        bottom = top;
                        top = drawY;
                    }

                    ++right;
                    ++bottom;
                    if (left <= clipMinX) {
                        left = clipMinX;
                    }

                    if (top <= clipMinY) {
                        top = clipMinY;
                    }

                    if (right >= clipMaxX) {
                        right = clipMaxX;
                    }

                    if (bottom >= clipMaxY) {
                        bottom = clipMaxY;
                    }
                } else {
                    // For other kinds, the visible rectangle is the widget's box intersected with
                    // the current clip; it becomes the clip passed to child calls.
                    right = widget.paddingTop + drawX;
                    bottom = widget.paddingRight + drawY;
                    if (drawX > clipMinX) {
                        left = drawX;
                    } else {
                        left = clipMinX;
                    }

                    if (drawY > clipMinY) {
                        top = drawY;
                    } else {
                        top = clipMinY;
                    }

                    if (right >= clipMaxX) {
                        right = clipMaxX;
                    }

                    if (bottom >= clipMaxY) {
                        bottom = clipMaxY;
                    }
                }

                // Only dirty widgets are skipped when the visible rectangle is empty. A non-dirty
                // container keeps going, so its recursive calls still run and record its
                // children's bounds index and draw cycle.
                if (widget.dirty && (left >= right || top >= bottom)) {
                    continue;
                }

                // Types 1336 to 1339 each end with continue, so their widget draws nothing else.
                // Types 1400 and 1401 fall through to the kind-based drawing below.
                if (widget.contentType != 0) {
                    if (widget.contentType == 1336) {
                        if (AudioSettings.settings.displayFps) {
                            int fpsY = drawY + 15;
                            Font fpsFont = SceneNode.defaultModel;
                            String fpsText = "Fps:" + GameLoop.cyclesPerSecond;
                            int fpsRight = widget.paddingTop + drawX;
                            if (fpsText != null) {
                                Font.setColors(16776960, -1);
                                fpsFont.drawString(fpsRight - fpsFont.stringWidth(fpsText), fpsY, fpsText);
                            }

                            drawY += 30;
                            Runtime runtime = Runtime.getRuntime();
                            // Used heap in KiB, truncated to int. Above 327680 KiB, which is 320
                            // MiB, the line switches to its alternate colour.
                            int usedMemory = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024L);
                            int memoryColor = usedMemory > 327680 ? 16711680 : 16776960;
                            Font memoryFont = SceneNode.defaultModel;
                            String memoryText = ViewUtils.concatIntString("Mem:", usedMemory, "k");
                            int memoryRight = drawX + widget.paddingTop;
                            if (memoryText != null) {
                                Font.setColors(memoryColor, -1);
                                memoryFont.drawString(memoryRight - memoryFont.stringWidth(memoryText), drawY, memoryText);
                            }
                        }
                        continue;
                    }

                    if (widget.contentType == 1337) {
                        PlayerAppearance.renderScene(drawX, drawY, widget.paddingTop, widget.paddingRight);
                        // Marks this bounds slot in pendingFlags once the scene has been rendered
                        // into it.
                        GameState.pendingFlags[widget.boundsIndex] = true;
                        // Resets the clip after these special renders, so later siblings are
                        // clipped to this call's rectangle again.
                        Rasterizer.setClip(clipMinX, clipMinY, clipMaxX, clipMaxY);
                        continue;
                    }

                    if (widget.contentType == 1338) {
                        MapRenderer.drawMinimap(drawX, drawY, boundsIndex, widget);
                        Rasterizer.setClip(clipMinX, clipMinY, clipMaxX, clipMaxY);
                        continue;
                    }

                    if (widget.contentType == 1339) {
                        Zone mask = widget.buildMask(SoundSystem.sceneManager, false);
                        if (mask != null) {
                            // Detail levels below 3 draw the loader's image rotated by the camera
                            // yaw through the mask; higher levels fill the mask's rows directly.
                            if (GameState.detailLevel < 3) {
                                SceneNode.defaultLoader.drawRotatedMasked(drawX, drawY, mask.width, mask.height, 25, 25, GameState.cameraYaw, mask.lineStarts, mask.lineWidths);
                            } else {
                                Rasterizer.fillMask(drawX, drawY, mask.lineStarts, mask.lineWidths);
                            }
                        }

                        Rasterizer.setClip(clipMinX, clipMinY, clipMaxX, clipMaxY);
                        continue;
                    }

                    if (widget.contentType == 1400) {
                        PersistentStore.store.drawMap(drawX, drawY, widget.paddingTop, widget.paddingRight, GameState.cycle);
                    }

                    if (widget.contentType == 1401) {
                        MapView mapView = PersistentStore.store;
                        int mapWidth = widget.paddingTop;
                        int mapHeight = widget.paddingRight;
                        if (mapView.viewState.loaded) {
                            if (!mapView.tileGrid.loaded) {
                                // Starts loading the map only while the grid is not yet loaded;
                                // the last argument is true from revision 217 upward.
                                mapView.tileGrid.loadMap(mapView.baseLayer, mapView.currentLevel.key, GameState.mapLoadMode, GameState.revision >= 217);
                            }

                            if (mapView.tileGrid.loaded) {
                                MapRegion2 grid = mapView.tileGrid;
                                HashSet flashingIds = mapView.highlightSet;
                                int flashTicks = mapView.tickRemainder;
                                int flashPeriod = mapView.ticksPerStep;
                                if (grid.compositeTexture != null) {
                                    grid.compositeTexture.drawScaled(drawX, drawY, mapWidth, mapHeight);
                                    // flashing markers are shown during the first half of each period
                                    if (flashTicks > 0 && flashTicks % flashPeriod < flashPeriod / 2) {
                                        if (grid.sortedSprites == null) {
                                            // The lookup from element id to sprites is built on
                                            // first use and reused on later frames.
                                            grid.indexElements();
                                        }

                                        for (Integer elementId : (HashSet<Integer>) flashingIds) {
                                            List elements = (List) grid.sortedSprites.get(elementId);
                                            if (elements != null) {
                                                for (Widget2 element : (List<Widget2>) elements) {
                                                    TilePosition tile = element.maxTile;
                                                    // Tile coordinates are scaled from the grid span to
                                                    // the widget size. Y is flipped so a larger tile y
                                                    // is drawn higher. With grid width 64 and widget width
                                                    // 128, a tile 10 right of offsetX lands 20 pixels in.
                                                    Rasterizer.fillCircleAlpha((tile.x - grid.offsetX) * mapWidth / grid.width + drawX, mapHeight - (tile.y - grid.offsetY) * mapHeight / grid.height + drawY, 2, 16776960, 256);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Kind 0 is a container: it draws its children through recursive calls, then any
                // open interface group keyed by its lastFrame.
                if (widget.kind == 0) {
                    // A hidden container is still drawn when it is the hovered widget; dirty
                    // containers skip this test.
                    if (!widget.dirty && widget.hidden && widget != RegionLoader.hoveredWidget) {
                        continue;
                    }

                    if (!widget.dirty) {
                        // Clamps the vertical scroll to 0..tilesHigh - height. The lower bound is
                        // applied last, so content shorter than the box leaves anchorY at 0. For
                        // example, tilesHigh 300 and height 100 cap anchorY at 200.
                        int maxScroll = widget.tilesHigh - widget.paddingRight;
                        if (widget.anchorY > maxScroll) {
                            widget.anchorY = maxScroll;
                        }

                        if (widget.anchorY < 0) {
                            widget.anchorY = 0;
                        }
                    }

                    // Children are clipped to this container's visible rectangle, shifted by its
                    // scroll, and share its bounds index, so a redraw flag on that slot covers
                    // them as well.
                    drawComponents(widgets, widget.lastFrame, left, top, right, bottom, drawX - widget.anchorX, drawY - widget.anchorY, boundsIndex);
                    if (widget.subElements != null) {
                        // subElements are drawn after the array's children, so they paint over
                        // them.
                        drawComponents(widget.subElements, widget.lastFrame, left, top, right, bottom, drawX - widget.anchorX, drawY - widget.anchorY, boundsIndex);
                    }

                    IdSequence group = (IdSequence) GameState.openInterfaces.get(widget.lastFrame);
                    if (group != null) {
                        CharsetTable.drawGroup(group.width, left, top, right, bottom, drawX, drawY, boundsIndex);
                    }

                    // Child calls set narrower clips, so this call's rectangle is restored and
                    // updateClip is called again before later siblings are drawn.
                    Rasterizer.setClip(clipMinX, clipMinY, clipMaxX, clipMaxY);
                    RenderUtil.updateClip();
                } else if (widget.kind == 11) {
                    if (widget.hidden && widget != RegionLoader.hoveredWidget) {
                        continue;
                    }

                    if (widget.subElements != null) {
                        drawComponents(widget.subElements, widget.lastFrame, left, top, right, bottom, drawX - widget.anchorX, drawY - widget.anchorY, boundsIndex);
                    }

                    Rasterizer.setClip(clipMinX, clipMinY, clipMaxX, clipMaxY);
                    RenderUtil.updateClip();
                }

                // Painting happens only when a full redraw is requested or this widget's bounds
                // slot was flagged in prevFlags; the recursion above runs either way.
                if (GameState.redrawAll || GameState.prevFlags[boundsIndex]) {
                    // A scrollbar appears only on a non-dirty container whose content height
                    // tilesHigh exceeds its box height.
                    if (widget.kind == 0 && !widget.dirty && widget.tilesHigh > widget.paddingRight) {
                        int barX = drawX + widget.paddingTop;
                        int scrollPosition = widget.anchorY;
                        CharsetTable.scrollbarArrows[0].draw(barX, drawY);
                        // Two 16-pixel arrows sit at the top and bottom, and the track fills the
                        // height minus 32 between them.
                        CharsetTable.scrollbarArrows[1].draw(barX, drawY + widget.paddingRight - 16);
                        Rasterizer.fillRect(barX, drawY + 16, 16, widget.paddingRight - 32, GameState.scrollbarTrackColor);
                        // Thumb length is proportional to the visible fraction, with a minimum of
                        // 8. For example, height 200 with tilesHigh 800 gives 168 * 200 / 800 =
                        // 42.
                        int thumbLength = (widget.paddingRight - 32) * widget.paddingRight / widget.tilesHigh;
                        if (thumbLength < 8) {
                            thumbLength = 8;
                        }

                        // Places the thumb within the free track by scroll fraction. Continuing
                        // the example, anchorY 300 of a maximum 600 gives (168 - 42) * 300 / 600 =
                        // 63. The divisor is positive because tilesHigh exceeds the height here.
                        int thumbOffset = (widget.paddingRight - 32 - thumbLength) * scrollPosition / (widget.tilesHigh - widget.paddingRight);
                        Rasterizer.fillRect(barX, drawY + 16 + thumbOffset, 16, thumbLength, GameState.scrollbarThumbColor);
                        int lightColor = GameState.scrollbarLightColor;
                        // Two light lines on the thumb's left and top edges and two dark lines on
                        // its right and bottom edges give it a bevel.
                        Rasterizer.drawVerticalLine(barX, drawY + 16 + thumbOffset, thumbLength, lightColor);
                        Rasterizer.drawVerticalLine(barX + 1, drawY + 16 + thumbOffset, thumbLength, lightColor);
                        Rasterizer.drawHorizontalLine(barX, drawY + 16 + thumbOffset, 16, lightColor);
                        Rasterizer.drawHorizontalLine(barX, drawY + 16 + thumbOffset + 1, 16, lightColor);
                        int darkColor = GameState.scrollbarDarkColor;
                        Rasterizer.drawVerticalLine(barX + 15, drawY + 16 + thumbOffset, thumbLength, darkColor);
                        Rasterizer.drawVerticalLine(barX + 14, drawY + 17 + thumbOffset, thumbLength - 1, darkColor);
                        Rasterizer.drawHorizontalLine(barX, drawY + 15 + thumbLength + thumbOffset, 16, darkColor);
                        Rasterizer.drawHorizontalLine(barX + 1, drawY + 14 + thumbLength + thumbOffset, 15, darkColor);
                    }

                    int color;
                    // Kind 3 is a rectangle. checkConditions picks between the active and base
                    // colour pairs, and a hover colour replaces either only when it is nonzero.
                    if (widget.kind == 3) {
                        if (LevelLoader.checkConditions(widget)) {
                            color = widget.activeColor;
                            if (widget == RegionLoader.hoveredWidget && widget.activeHoverColor != 0) {
                                color = widget.activeHoverColor;
                            }
                        } else {
                            color = widget.color;
                            if (widget == RegionLoader.hoveredWidget && widget.hoverColor != 0) {
                                color = widget.hoverColor;
                            }
                        }

                        if (widget.filled) {
                            // Fill style 1 is a plain gradient, 2 a gradient with fading opacity,
                            // and any other id a flat fill honouring alpha.
                            switch (widget.fillStyle.id) {
                                case 1:
                                    Rasterizer.fillGradient(drawX, drawY, widget.paddingTop, widget.paddingRight, widget.color, widget.activeColor);
                                    break;
                                case 2:
                                    // vertical gradient whose opacity also fades from top to bottom
                                    int fillWidth = widget.paddingTop;
                                    int fillHeight = widget.paddingRight;
                                    int topColor = widget.color;
                                    int bottomColor = widget.activeColor;
                                    // Both ends invert their stored value, so a stored 0 means
                                    // fully opaque (255). The bottom alpha comes from
                                    // shadowRadius.
                                    int topAlpha = 255 - (widget.transparency & 255);
                                    int bottomAlpha = 255 - (widget.shadowRadius & 255);
                                    if (fillWidth > 0 && fillHeight > 0) {
                                        // Per-row step in 16.16 fixed point. For example, height
                                        // 64 gives a step of 1024, so position reaches 65536 at
                                        // the bottom row. The guard above keeps the divisor
                                        // positive.
                                        int step = 65536 / fillHeight;
                                        int startX = drawX;
                                        int startY = drawY;
                                        if (startX < Rasterizer.clipLeft) {
                                            fillWidth -= Rasterizer.clipLeft - startX;
                                            startX = Rasterizer.clipLeft;
                                        }

                                        int position;
                                        // Rows cut off above the clip still advance position, so
                                        // the visible part keeps the gradient it would have had
                                        // unclipped. For example, 10 skipped rows at step 1024
                                        // start at 10240.
                                        if (startY < Rasterizer.clipTop) {
                                            int skipped = Rasterizer.clipTop - startY;
                                            position = skipped * step;
                                            fillHeight -= skipped;
                                            startY = Rasterizer.clipTop;
                                        } else {
                                            position = 0;
                                        }

                                        if (startX + fillWidth > Rasterizer.clipRight) {
                                            fillWidth = Rasterizer.clipRight - startX;
                                        }

                                        if (fillHeight + startY > Rasterizer.clipBottom) {
                                            fillHeight = Rasterizer.clipBottom - startY;
                                        }

                                        // After a row of fillWidth pixels, rowSkip moves the
                                        // offset to the start column of the next row.
                                        int rowSkip = Rasterizer.width - fillWidth;
                                        int offset = Rasterizer.width * startY + startX;

                                        for (int row = -fillHeight; row < 0; ++row) {
                                            // Weights run from 0 to 256 and sum to 256. Position
                                            // 32768, for example, gives 128 and 128.
                                            int topWeight = 65536 - position >> 8;
                                            int bottomWeight = position >> 8;
                                            // Interpolates opacity between the ends. For example,
                                            // top 255, bottom 0 and equal weights give 32640 &
                                            // 0xff00 = 32512, and 32512 >>> 8 = 127.
                                            int rowAlpha = (bottomWeight * bottomAlpha + topWeight * topAlpha & 0xff00) >>> 8;
                                            // A fully transparent row writes nothing and moves
                                            // down one full width, which matches the fillWidth
                                            // plus rowSkip advance of a drawn row.
                                            if (rowAlpha == 0) {
                                                offset += Rasterizer.width;
                                                position += step;
                                            } else {
                                                // Red and blue are blended together under the
                                                // 0xff00ff mask and green separately, so channels do
                                                // not carry into each other; the >>> 8 divides by
                                                // the weight total of 256.
                                                int rowColor = ((topColor & 0xff00ff) * topWeight + (bottomColor & 0xff00ff) * bottomWeight
                                                        & ~0xff00ff) + (topWeight * (topColor & 0xff00)
                                                        + bottomWeight * (bottomColor & 0xff00) & 0xff0000) >>> 8;
                                                int inverseAlpha = 255 - rowAlpha;
                                                // Pre-multiplies the row colour by its opacity, so
                                                // each pixel only needs the destination scaled by
                                                // 255 - rowAlpha added.
                                                int blendedColor = ((rowColor & 0xff00ff) * rowAlpha >> 8 & 0xff00ff)
                                                        + (rowAlpha * (rowColor & 0xff00) >> 8 & 0xff00);

                                                for (int column = -fillWidth; column < 0; ++column) {
                                                    int pixel = Rasterizer.pixels[offset];
                                                    // A pixel holding 0 takes the blended colour
                                                    // directly; others keep their share in proportion to
                                                    // inverseAlpha.
                                                    if (pixel == 0) {
                                                        Rasterizer.pixels[offset++] = blendedColor;
                                                    } else {
                                                        Rasterizer.pixels[offset++] = blendedColor + (((pixel & 0xff00ff) * inverseAlpha >> 8
                                                                & 0xff00ff)
                                                                + ((pixel & 0xff00) * inverseAlpha >> 8 & 0xff00));
                                                    }
                                                }

                                                offset += rowSkip;
                                                position += step;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    // Opaque widgets take the faster fill. Otherwise alpha 128,
                                    // for example, is drawn at opacity 128 of 256.
                                    if (alpha == 0) {
                                        Rasterizer.fillRect(drawX, drawY, widget.paddingTop, widget.paddingRight, color);
                                    } else {
                                        Rasterizer.fillRectAlpha(drawX, drawY, widget.paddingTop, widget.paddingRight, color, 256 - (alpha & 255));
                                    }
                            }
                        } else if (alpha == 0) {
                            Rasterizer.drawRect(drawX, drawY, widget.paddingTop, widget.paddingRight, color);
                        } else {
                            // A translucent outline is drawn as four lines. The sides are two
                            // pixels shorter so the corner pixels are not blended twice, and boxes
                            // under 3 pixels tall get only the top and bottom lines.
                            int outlineWidth = widget.paddingTop;
                            int outlineHeight = widget.paddingRight;
                            int outlineAlpha = 256 - (alpha & 255);
                            Rasterizer.drawHorizontalLineAlpha(drawX, drawY, outlineWidth, color, outlineAlpha);
                            Rasterizer.drawHorizontalLineAlpha(drawX, drawY + outlineHeight - 1, outlineWidth, color, outlineAlpha);
                            if (outlineHeight >= 3) {
                                Rasterizer.drawVerticalLineAlpha(drawX, drawY + 1, outlineHeight - 2, color, outlineAlpha);
                                Rasterizer.drawVerticalLineAlpha(drawX + outlineWidth - 1, drawY + 1, outlineHeight - 2, color, outlineAlpha);
                            }
                        }
                    } else if (widget.kind == 4) {
                        // Kind 4 is text. A missing font draws nothing this frame, and the widget
                        // is refreshed only when Element.loadFailed is set.
                        Font font = widget.loadPalette(SoundSystem.sceneManager);
                        if (font == null) {
                            if (Element.loadFailed) {
                                ViewRefresher.refresh(widget);
                            }
                        } else {
                            String text = widget.richText;
                            if (LevelLoader.checkConditions(widget)) {
                                color = widget.activeColor;
                                if (widget == RegionLoader.hoveredWidget && widget.activeHoverColor != 0) {
                                    color = widget.activeHoverColor;
                                }

                                // In the active state, content replaces richText only when it is
                                // non-empty.
                                if (widget.content.length() > 0) {
                                    text = widget.content;
                                }
                            } else {
                                color = widget.color;
                                if (widget == RegionLoader.hoveredWidget && widget.hoverColor != 0) {
                                    color = widget.hoverColor;
                                }
                            }

                            // A dirty widget with a selected item shows the item's name, and a
                            // quantity suffix when the item stacks or the quantity is not 1. A
                            // quantity of -1 suppresses the suffix.
                            if (widget.dirty && widget.selectedIndex != -1) {
                                ItemType item = DefinitionLoader.decode(widget.selectedIndex);
                                text = item.name;
                                if (text == null) {
                                    text = "null";
                                }

                                if (item.stackable == 1 || widget.itemQuantity != 1) {
                                    if (widget.itemQuantity != -1) {
                                        StringBuilder builder = new StringBuilder().append(ColourUtil.colourTag(16748608))
                                                .append(text).append("</col> x");
                                        String amount = Integer.toString(widget.itemQuantity);
                                        // group the digits in threes
                                        for (int split = amount.length() - 3; split > 0; split -= 3) {
                                            amount = amount.substring(0, split) + "," + amount.substring(split);
                                        }

                                        String suffix;
                                        // Lengths include the commas. For example, 10,000,000 (10
                                        // characters) becomes 10M with the full figure in
                                        // brackets. 9,999,999 (9 characters) takes the K branch,
                                        // dropping four characters to 9,999K, and 99,999 is shown
                                        // as is.
                                        if (amount.length() > 9) {
                                            suffix = " " + ColourUtil.colourTag(65408) + amount.substring(0, amount.length() - 8)
                                                    + "M  (" + amount + ")</col>";
                                        } else {
                                            StringBuilder suffixBuilder;
                                            if (amount.length() > 6) {
                                                suffixBuilder = new StringBuilder(" ");
                                                suffixBuilder.append(ColourUtil.colourTag(16777215));
                                                suffixBuilder.append(amount.substring(0, amount.length() - 4));
                                                suffixBuilder.append("K  (");
                                                suffixBuilder.append(amount);
                                                suffixBuilder.append(")</col>");
                                            } else {
                                                suffixBuilder = new StringBuilder(" ");
                                                suffixBuilder.append(ColourUtil.colourTag(16776960));
                                                suffixBuilder.append(amount);
                                                suffixBuilder.append("</col>");
                                            }
                                            suffix = suffixBuilder.toString();
                                        }

                                        text = builder.append(suffix).toString();
                                    }
                                }
                            }

                            // The widget in GameState.lastTarget shows a wait message in its base
                            // colour, overriding any conditions and item text.
                            if (widget == GameState.lastTarget) {
                                color = widget.color;
                                text = "Please wait...";
                            }

                            // Argument substitution runs only for non-dirty widgets, so item names
                            // are drawn literally.
                            if (!widget.dirty) {
                                text = Base37.substituteArgs(text, widget);
                            }

                            // A shadowed widget passes 0 as the shadow value and others pass -1.
                            // Opacity is 255 minus the low byte of transparency.
                            font.drawFormatted(text, drawX, drawY, widget.paddingTop, widget.paddingRight, color, widget.textShadowed ? 0 : -1, 255 - (widget.transparency & 255), widget.align, widget.rotationMode, widget.lineHeight);
                        }
                    } else if (widget.kind == 5) {
                        // Kind 5 is a sprite. A non-dirty widget picks its image by
                        // checkConditions; a dirty one builds an item sprite when an item is
                        // selected, or else loads its base image.
                        Pixmap sprite;
                        if (!widget.dirty) {
                            sprite = widget.loadImage(SoundSystem.sceneManager, LevelLoader.checkConditions(widget), Layout.requestQueue);
                            if (sprite != null) {
                                sprite.draw(drawX, drawY);
                            } else if (Element.loadFailed) {
                                ViewRefresher.refresh(widget);
                            }
                        } else {
                            if (widget.selectedIndex != -1) {
                                sprite = ViewUtils.buildItemSprite(widget.selectedIndex, widget.itemQuantity, widget.outlineWidth, widget.tint, widget.itemQuantityMode, false);
                            } else {
                                sprite = widget.loadImage(SoundSystem.sceneManager, false, Layout.requestQueue);
                            }

                            if (sprite == null) {
                                if (Element.loadFailed) {
                                    ViewRefresher.refresh(widget);
                                }
                            } else {
                                int spriteWidth = sprite.width;
                                int spriteHeight = sprite.height;
                                // enabled selects tiling; otherwise one copy is drawn rotated,
                                // translucent, unscaled when sizes match, or scaled.
                                if (!widget.enabled) {
                                    // Scale in 4096ths, used only for the rotated draw. For
                                    // example, a 64-pixel box with a 32-pixel sprite gives 8192.
                                    int scale = widget.paddingTop * 4096 / spriteWidth;
                                    if (widget.spriteAngle != 0) {
                                        sprite.drawRotated(drawX + widget.paddingTop / 2, drawY + widget.paddingRight / 2, widget.spriteAngle, scale);
                                    } else if (alpha != 0) {
                                        sprite.drawScaledAlpha(drawX, drawY, widget.paddingTop, widget.paddingRight, 256 - (alpha & 255));
                                    } else if (spriteWidth == widget.paddingTop && spriteHeight == widget.paddingRight) {
                                        sprite.draw(drawX, drawY);
                                    } else {
                                        sprite.drawScaled(drawX, drawY, widget.paddingTop, widget.paddingRight);
                                    }
                                } else {
                                    // The clip is narrowed to the widget box so partial tiles at
                                    // the edges are cut off. It is restored to this call's
                                    // rectangle after the loop.
                                    Rasterizer.clipTo(drawX, drawY, drawX + widget.paddingTop, drawY + widget.paddingRight);
                                    // Tile counts round up. For example, width 100 with a 32-pixel
                                    // sprite gives 131 / 32 = 4 columns.
                                    int columns = (widget.paddingTop + spriteWidth - 1) / spriteWidth;
                                    int rows = (widget.paddingRight + spriteHeight - 1) / spriteHeight;

                                    for (int column = 0; column < columns; ++column) {
                                        for (int row = 0; row < rows; ++row) {
                                            if (widget.spriteAngle != 0) {
                                                sprite.drawRotated(spriteWidth * column + (spriteWidth / 2 + drawX), spriteHeight * row + (spriteHeight / 2 + drawY), widget.spriteAngle, 4096);
                                            } else if (alpha != 0) {
                                                sprite.drawAlpha(spriteWidth * column + drawX, spriteHeight * row + drawY, 256 - (alpha & 255));
                                            } else {
                                                sprite.draw(spriteWidth * column + drawX, spriteHeight * row + drawY);
                                            }
                                        }
                                    }

                                    Rasterizer.setClip(clipMinX, clipMinY, clipMaxX, clipMaxY);
                                }
                            }
                        }
                    } else if (widget.kind == 6) {
                        // Kind 6 is a model. The alternate animation is used when the widget's
                        // conditions hold.
                        boolean active = LevelLoader.checkConditions(widget);
                        int animationId;
                        if (active) {
                            animationId = widget.altAnimationId;
                        } else {
                            animationId = widget.animationId;
                        }

                        AnimatedModel model = null;
                        int modelOffset = 0;
                        // An item model is lifted by half its height through modelOffset. When it
                        // is missing, the widget is refreshed without checking Element.loadFailed.
                        if (widget.selectedIndex != -1) {
                            model = DefinitionLoader.decode(widget.selectedIndex).forQuantity(widget.itemQuantity).getModel(1);
                            if (model != null) {
                                model.calculateBounds();
                                modelOffset = model.height / 2;
                            } else {
                                ViewRefresher.refresh(widget);
                            }
                        } else if (widget.modelType == 5) {
                            if (widget.modelId == 0) {
                                model = GameState.localAppearance.getModel(null, -1, null, -1);
                            } else {
                                model = SharedState.lastEvent.getChild();
                            }
                        } else if (widget.modelType == 7) {
                            model = widget.appearance.getModel(null, -1, SequenceNode.loadSequence(SharedState.lastEvent.animId), SharedState.lastEvent.animFrame);
                        } else {
                            ModelDefinition definition = null;
                            PersistentStore store = null;
                            // The npc index is range-checked, and an empty slot leaves
                            // definition and store null.
                            if (widget.modelType == 6 && widget.modelId >= 0 && widget.modelId < GameState.states.length) {
                                QueryState player = GameState.states[widget.modelId];
                                if (player != null) {
                                    definition = player.target;
                                    store = player.primaryFilter;
                                }
                            }

                            PathState sequence;
                            int frame;
                            // With an animation, the frame index comes from the widget's scrollY;
                            // without one, no sequence is passed and the frame is -1.
                            if (animationId != -1) {
                                sequence = SequenceNode.loadSequence(animationId);
                                frame = widget.scrollY;
                            } else {
                                sequence = null;
                                frame = -1;
                            }

                            model = widget.buildDrawable(SoundSystem.sceneManager, sequence, frame, active, SharedState.lastEvent.appearance, definition, store);
                            if (model == null && Element.loadFailed) {
                                ViewRefresher.refresh(widget);
                            }
                        }

                        // Centres the projection on the widget box. sine and cosine are the table
                        // entries for modelAngleX scaled by modelZoom and shifted down 16 bits.
                        RenderUtil.setCenter(widget.paddingTop / 2 + drawX, widget.paddingRight / 2 + drawY);
                        int sine = RenderUtil.sinTable[widget.modelAngleX] * widget.modelZoom >> 16;
                        int cosine = RenderUtil.cosTable[widget.modelAngleX] * widget.modelZoom >> 16;
                        if (model != null) {
                            // Dirty widgets recompute bounds and apply their own offsets, choosing
                            // the orthographic draw with zoom when wrapText is set. Non-dirty
                            // widgets use only the angles and the zoomed sine and cosine.
                            if (widget.dirty) {
                                model.calculateBounds();
                                if (widget.wrapText) {
                                    model.drawOrthographic(widget.modelAngleY, widget.modelAngleZ, widget.modelAngleX, widget.modelOffsetX, widget.modelOffsetY + modelOffset + sine, widget.modelOffsetY + cosine, widget.modelZoom);
                                } else {
                                    model.draw(widget.modelAngleY, widget.modelAngleZ, widget.modelAngleX, widget.modelOffsetX, widget.modelOffsetY + modelOffset + sine, widget.modelOffsetY + cosine);
                                }
                            } else {
                                model.draw(widget.modelAngleY, 0, widget.modelAngleX, 0, sine, cosine);
                            }
                        }

                        // Runs after every kind 6 widget, including one whose model is null.
                        RenderUtil.centerClip();
                    } else if (widget.kind != 1) {
                        // The tooltip box is painted only on the tick where hoverTicks equals
                        // tooltipDelay.
                        if (widget.kind == 8 && widget == ScriptJob.tooltipWidget && GameState.hoverTicks == GameState.tooltipDelay) {
                            Font tooltipFont = SceneNode.defaultModel;
                            String measured = Base37.substituteArgs(widget.richText, widget);
                            int maxLineWidth = 0;
                            int textHeight = 0;

                            // First pass measures the text: it splits on <br>, skipping its 4
                            // characters, and tracks the widest line. Each line adds lineHeight +
                            // 1 to the height.
                            while (measured.length() > 0) {
                                int lineEnd = measured.indexOf("<br>");
                                String line;
                                if (lineEnd == -1) {
                                    line = measured;
                                    measured = "";
                                } else {
                                    line = measured.substring(0, lineEnd);
                                    measured = measured.substring(lineEnd + 4);
                                }

                                int lineWidth = tooltipFont.stringWidth(line);
                                if (lineWidth > maxLineWidth) {
                                    maxLineWidth = lineWidth;
                                }

                                textHeight = textHeight + tooltipFont.lineHeight + 1;
                            }

                            // The box has 6 pixels of horizontal padding and 7 of vertical. It is
                            // placed 5 pixels below the widget and right-aligned 5 pixels inside
                            // its right edge.
                            int boxWidth = maxLineWidth + 6;
                            int boxHeight = textHeight + 7;
                            int boxX = drawX - 5 - boxWidth + widget.paddingTop;
                            int boxY = drawY + widget.paddingRight + 5;
                            // The left clamp comes first, so when the box cannot fit, the clip's
                            // right edge wins.
                            if (boxX < drawX + 5) {
                                boxX = drawX + 5;
                            }

                            if (boxX + boxWidth > clipMaxX) {
                                boxX = clipMaxX - boxWidth;
                            }

                            if (boxY + boxHeight > clipMaxY) {
                                boxY = clipMaxY - boxHeight;
                            }

                            Rasterizer.fillRect(boxX, boxY, boxWidth, boxHeight, 16777120);
                            Rasterizer.drawRect(boxX, boxY, boxWidth, boxHeight, 0);
                            int lineY = boxY + tooltipFont.lineHeight + 2;

                            for (String remaining = Base37.substituteArgs(widget.richText, widget); remaining.length() > 0; lineY += tooltipFont.lineHeight + 1) {
                                int lineEnd = remaining.indexOf("<br>");
                                String line;
                                if (lineEnd == -1) {
                                    line = remaining;
                                    remaining = "";
                                } else {
                                    line = remaining.substring(0, lineEnd);
                                    remaining = remaining.substring(lineEnd + 4);
                                }

                                tooltipFont.drawLeft(boxX + 3, lineY, 0, -1, line);
                            }
                        }

                        if (widget.kind == 9) {
                            int startY;
                            int endX;
                            int endY;
                            // selected flips the line so it runs from the bottom-left corner to
                            // the top-right instead of top-left to bottom-right.
                            if (widget.selected) {
                                startY = drawY + widget.paddingRight;
                                endX = widget.paddingTop + drawX;
                                endY = drawY;
                            } else {
                                startY = drawY;
                                endX = widget.paddingTop + drawX;
                                endY = widget.paddingRight + drawY;
                            }

                            // A width of 1 uses the plain line routine; other widths use the
                            // thick-line routine.
                            if (widget.lineWidth == 1) {
                                Rasterizer.drawLine(drawX, startY, endX, endY, widget.color);
                            } else {
                                Rasterizer.drawThickLine(drawX, startY, endX, endY, widget.color, widget.lineWidth);
                            }
                        } else if (widget.kind == 12) {
                            // Kind 12 is an editable text field. It is drawn only when the widget
                            // has both an editor and a style and its font is loaded.
                            TextEditor editor = widget.getDataState();
                            ClientState style = widget.getAnimator();
                            if (editor != null && style != null) {
                                Font font = widget.loadPalette(SoundSystem.sceneManager);
                                if (font != null) {
                                    FormattedText layout = GameState.textLayout;
                                    // the caret shows while the field holds text input
                                    boolean caretVisible = editor.active;
                                    layout.x = drawX;
                                    layout.y = drawY;
                                    layout.width = widget.paddingTop;
                                    layout.height = widget.paddingRight;
                                    layout.scrollX = editor.viewX;
                                    layout.scrollY = editor.viewY;
                                    layout.startIndex = editor.selectionStart;
                                    layout.endIndex = editor.selectionEnd;
                                    layout.shadowed = caretVisible;
                                    // The style's three values are set by ops 1133, 1134 and 1136:
                                    // read here as the selection's box and text colours and, after
                                    // 1135's placeholder text, the placeholder's colour.
                                    layout.strikeColor = style.versionMajor;
                                    layout.highlightColor = style.versionMinor;
                                    int shadowColor;
                                    // A shadowed field uses tint as the shadow colour; otherwise
                                    // -1 is passed.
                                    if (widget.textShadowed) {
                                        shadowColor = widget.tint;
                                    } else {
                                        shadowColor = -1;
                                    }

                                    // The placeholder (the shadow document) is shown only when the
                                    // field is inactive and empty. An active empty field draws its
                                    // empty text so the caret still appears.
                                    if (!editor.active && editor.document.isEmpty()) {
                                        layout.defaultColor = style.versionPatch;
                                        layout.shadowColor = shadowColor;
                                        layout.drawText(editor.shadowDocument, font);
                                    } else {
                                        layout.defaultColor = widget.color;
                                        layout.shadowColor = shadowColor;
                                        layout.drawText(editor.document, font);
                                    }

                                    // Restores this call's clip once the text field has been
                                    // drawn.
                                    Rasterizer.setClip(clipMinX, clipMinY, clipMaxX, clipMaxY);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Sets dirtyFlags for every recorded bounds rectangle that overlaps the given area. The test
     * is strict, so rectangles that only touch do not count: a box at x 0 with width 10 misses an
     * area starting at x 10.
     */
    public static final void markOverlapping(int x, int y, int width, int height) {
        for (int i = 0; i < GameState.boundsCount; i++) {
            int oX = GameState.boundsX[i];
            if (GameState.boundsWidth[i] + oX > x && oX < x + width) {
                int oY = GameState.boundsY[i];
                if (GameState.boundsHeight[i] + oY > y && oY < height + y) {
                    GameState.dirtyFlags[i] = true;
                }
            }
        }
    }

    /**
     * Clamps the volume to 0..127 before storing and saving it. For example, 200 becomes 127 and
     * -5 becomes 0.
     */
    public static final void setVolume(int volume) {
        volume = Math.min(Math.max(volume, 0), 127);
        AudioSettings.settings.volume = volume;
        Animation.saveState();
    }

    /**
     * Handles script opcodes 5504-5506 and 5530-5531; returns 1 when handled, 2 otherwise.
     */
    public static int executeOpcode(int opcode) {
        // Pops two values: pitch from the lower slot and yaw from the one above. The pointer moves
        // even when the camera is locked and the values are discarded.
        if (opcode == 5504) {
            ScriptCounters.intStackPointer -= 2;
            int pitch = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int yaw = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            if (!GameState.cameraLocked) {
                GameState.pitch = pitch;
                GameState.cameraYaw = yaw;
            }

            return 1;
        } else if (opcode == 5505) {
            // Opcodes 5505, 5506 and 5531 push a single camera value and advance the stack pointer
            // by one.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.pitch;
            return 1;
        } else if (opcode == 5506) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.cameraYaw;
            return 1;
        } else if (opcode == 5530) {
            // Pops the camera distance and clamps negative values to 0.
            int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            if (value < 0) {
                value = 0;
            }

            GameState.cameraDistance = value;
            return 1;
        } else if (opcode == 5531) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.cameraDistance;
            return 1;
        } else {
            // Unknown opcodes leave the stack untouched and return 2.
            return 2;
        }
    }

    /**
     * When true, run returns at once without touching the slots.
     */
    public boolean stopped;

    /**
     * Updates buffer slots 0 and 1 in order.
     */
    @Override

    public final void run() {

        if (stopped) {
            return;
        }

        try {
            for (int i = 0; i < 2; ++i) {
                TimedBuffer loader = this.slots[i];
                if (loader != null) {
                    loader.update();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
}
