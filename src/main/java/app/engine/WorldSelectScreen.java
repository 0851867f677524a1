/*
 * Draws the world selection screen into the Rasterizer. Sprites are first loaded lazily from
 * SortComparator2.cache into static fields of other classes. The header shows the title, a
 * members/free legend, a pair of sort arrows for each of four columns and a Cancel box. The worlds
 * in ItemTable.commands are then laid out in a grid that shrinks to fit
 * CommandHandler.pendingCount and scrolls one column per page. Across calls it shares
 * DataDirectory.hoveredIndex, worldPage and worldPageCount: it sets the hovered world and the page
 * count, highlights a hovered selectable world and draws its description as a tooltip.
 */
package app.engine;

import app.engine.Cache.LruCache;

public final class WorldSelectScreen extends BaseWidget {
    static public FileLoader archive;

    public static final LruCache cachePool = new LruCache(64, 2);

    public static int lastWorld;
    /** The horizontal scroll offset of the dragged element (see ItemComparator.draggedWidgets). */
    public static int draggedScrollX;

    public char ch;

    public int numValue;

    public String text;

    public boolean focused;

    public static void drawWorldSelect(Font generalFont, Font tinyFont) {
        if (ActionKind.kindTable == null) {
            FileLoader folder = SortComparator2.cache;

            // A missing sl_back leaves kindTable null, so the lookup is retried on every draw and
            // the world grid is skipped.
            if (folder.containsFile("sl_back", "")) {
                int groupId = folder.findGroup("sl_back");
                int fileId = folder.getFileIndex("", groupId);
                ActionKind.kindTable = Rect2.loadSprites(folder, groupId, fileId);
            } else {
                ActionKind.kindTable = null;
            }
        }

        if (RegionLoadTask.pendingTasks == null) {
            RegionLoadTask.pendingTasks = ExperienceTable.loadModelArray(SortComparator2.cache, "sl_flags");
        }

        if (ByteSetting.arrowSprites == null) {
            ByteSetting.arrowSprites = ExperienceTable.loadModelArray(SortComparator2.cache, "sl_arrows");
        }

        if (Gait.steps == null) {
            Gait.steps = ExperienceTable.loadModelArray(SortComparator2.cache, "sl_stars");
        }

        if (BitTables.sprite == null) {
            BitTables.sprite = CharsetTable.loadSprite(SortComparator2.cache, "leftarrow");
        }

        if (ChangeListener.rightArrow == null) {
            ChangeListener.rightArrow = CharsetTable.loadSprite(SortComparator2.cache, "rightarrow");
        }

        // The area below the 23-pixel header is filled first. The header is then drawn as two
        // gradient bands of 125 and 640 pixels, which together span the 765-pixel width.
        Rasterizer.fillRect(DataDirectory.baseX, 23, 765, 480, 0);
        Rasterizer.fillGradient(DataDirectory.baseX, 0, 125, 23, 12425273, 9135624);
        Rasterizer.fillGradient(DataDirectory.baseX + 125, 0, 640, 23, 5197647, 2697513);

        String s = "Select a world";
        // The title is centred at x 62, the middle of the 125-pixel first band.
        generalFont.drawCentered(DataDirectory.baseX + 62, 15, 0, -1, s);
        int textX = 152;
        int x = 140;

        SpriteRasteriser sprite;

        // steps[1] marks members worlds and steps[0] free worlds. Each legend text sits 12 pixels
        // right of its sprite.
        if (Gait.steps != null) {
            sprite = Gait.steps[1];
            sprite.drawClipped(x + DataDirectory.baseX, 1);
            tinyFont.drawLeft(DataDirectory.baseX + textX, 10, 16777215, -1, "Members only world");

            sprite = Gait.steps[0];
            sprite.drawClipped(x + DataDirectory.baseX, 12);
            tinyFont.drawLeft(DataDirectory.baseX + textX, 21, 16777215, -1, "Free world");
        }

        // Each of the four columns, World, Players, Location and Type, gets two arrows 15 pixels
        // apart. Sprites 0 and 1 are the normal pair, and sprite 2 or 3 replaces one of them when
        // stackIndex[0] names that column and stackOne[0] equals 0 or 1.
        if (ByteSetting.arrowSprites != null) {
            x = DataDirectory.baseX + 280;

            sprite = ByteSetting.arrowSprites[0];

            if (CommandHandler.stackIndex[0] == 0 && CommandHandler.stackOne[0] == 0) {
                sprite = ByteSetting.arrowSprites[2];
            }

            sprite.drawClipped(x, 4);
            x = DataDirectory.baseX + 295;

            sprite = ByteSetting.arrowSprites[1];
            if (CommandHandler.stackIndex[0] == 0 && CommandHandler.stackOne[0] == 1) {
                sprite = ByteSetting.arrowSprites[3];
            }

            sprite.drawClipped(x, 4);

            x = DataDirectory.baseX + 280 + 32;

            s = "World";
            generalFont.drawLeft(x, 17, 16777215, -1, s);

            x = DataDirectory.baseX + 390;

            sprite = ByteSetting.arrowSprites[0];
            if (CommandHandler.stackIndex[0] == 1 && CommandHandler.stackOne[0] == 0) {
                sprite = ByteSetting.arrowSprites[2];
            }

            sprite.drawClipped(x, 4);

            x = DataDirectory.baseX + 405;
            sprite = ByteSetting.arrowSprites[1];
            if (CommandHandler.stackIndex[0] == 1 && CommandHandler.stackOne[0] == 1) {
                sprite = ByteSetting.arrowSprites[3];
            }

            sprite.drawClipped(x, 4);

            x = DataDirectory.baseX + 422;
            s = "Players";

            generalFont.drawLeft(x, 17, 16777215, -1, s);
            x = DataDirectory.baseX + 500;

            sprite = ByteSetting.arrowSprites[0];
            if (CommandHandler.stackIndex[0] == 2 && CommandHandler.stackOne[0] == 0) {
                sprite = ByteSetting.arrowSprites[2];
            }

            sprite.drawClipped(x, 4);
            x = DataDirectory.baseX + 515;

            sprite = ByteSetting.arrowSprites[1];
            if (CommandHandler.stackIndex[0] == 2 && CommandHandler.stackOne[0] == 1) {
                sprite = ByteSetting.arrowSprites[3];
            }

            sprite.drawClipped(x, 4);

            x = DataDirectory.baseX + 532;
            s = "Location";
            generalFont.drawLeft(x, 17, 16777215, -1, s);

            x = DataDirectory.baseX + 610;
            sprite = ByteSetting.arrowSprites[0];
            if (CommandHandler.stackIndex[0] == 3 && CommandHandler.stackOne[0] == 0) {
                sprite = ByteSetting.arrowSprites[2];
            }

            sprite.drawClipped(x, 4);

            x = DataDirectory.baseX + 625;
            sprite = ByteSetting.arrowSprites[1];
            if (CommandHandler.stackIndex[0] == 3 && CommandHandler.stackOne[0] == 1) {
                sprite = ByteSetting.arrowSprites[3];
            }

            sprite.drawClipped(x, 4);

            x = DataDirectory.baseX + 642;
            s = "Type";

            generalFont.drawLeft(x, 17, 16777215, -1, s);
        }

        // The Cancel box is 50 by 16 at x 708, and its label is centred at 733, the box's
        // midpoint.
        Rasterizer.fillRect(DataDirectory.baseX + 708, 4, 50, 16, 0);
        s = "Cancel";
        tinyFont.drawCentered(DataDirectory.baseX + 733, 16, 16777215, -1, s);
        // hoveredIndex is cleared on every draw and set again only while the mouse is over a
        // selectable world.
        DataDirectory.hoveredIndex = -1;

        if (ActionKind.kindTable != null) {
            // The grid starts at most at 7 columns of 24 rows, so a page shows up to 168 worlds.
            int columns = 7;
            int rows = 24;

            // shrink the grid until it no longer has spare columns or rows
            while (true) {
                // Each pass drops a column if the rest still hold every world, then drops up to
                // two rows on the same test. Example with 50 worlds: 7x24 goes to 6x22, 5x20,
                // 4x18, 3x17, then nothing changes, so 3 columns of 17 rows (51 cells) are drawn.
                int numWorlds = CommandHandler.pendingCount;

                int newColumns = columns;
                if ((columns - 1) * rows >= numWorlds) {
                    newColumns = columns - 1;
                }

                int newRows = rows;
                if ((rows - 1) * newColumns >= numWorlds) {
                    newRows = rows - 1;
                }

                if ((newRows - 1) * newColumns >= numWorlds) {
                    --newRows;
                }

                if (newRows == rows && newColumns == columns) {
                    // Each cell is 88 by 19 pixels. Gaps share the spare space among columns+1 and
                    // rows+1 slots, capped at 5, and the offsets centre the grid. For 3x17 the
                    // spare width is 501, so xGap is 5 and xOffset is 245; the spare height is
                    // 157, so yGap is 5 and yOffset is 38.
                    int freeWidth = 765 - columns * 88;
                    int xGap = freeWidth / (columns + 1);

                    if (xGap > 5) {
                        xGap = 5;
                    }

                    int freeHeight = 480 - 19 * rows;
                    int yGap = freeHeight / (rows + 1);

                    if (yGap > 5) {
                        yGap = 5;
                    }

                    int xOffset = (freeWidth - (columns - 1) * xGap) / 2;
                    int yOffset = (freeHeight - (rows - 1) * yGap) / 2;
                    // This is the number of whole columns of worlds beyond those visible. For
                    // example, 200 worlds in 7x24 need 9 columns, giving 2 extra pages.
                    DataDirectory.worldPageCount = (numWorlds + rows - 1) / rows - columns;

                    SpriteRasteriser p;

                    // The arrows are centred vertically on Language.height, 8 pixels in from the
                    // left edge and from Language.count. Each is drawn only when scrolling that
                    // way is possible.
                    if (BitTables.sprite != null && DataDirectory.worldPage > 0) {
                        p = BitTables.sprite;
                        p.drawClipped(8, Language.height / 2 - p.height / 2);
                    }

                    if (ChangeListener.rightArrow != null && DataDirectory.worldPage < DataDirectory.worldPageCount) {
                        p = ChangeListener.rightArrow;
                        p.drawClipped(Language.count - p.width - 8, Language.height / 2 - p.height / 2);
                    }

                    // top is 23 pixels below the header plus yOffset. Drawing starts at column
                    // worldPage, so the first world shown is rows * worldPage.
                    int top = yOffset + 23;
                    int drawX = xOffset + DataDirectory.baseX;
                    int column = DataDirectory.worldPage;
                    boolean hovered = false;
                    int row = 0;
                    int drawY = top;

                    // Drawing stops at the end of the list or once the visible number of columns
                    // has been filled from the current page.
                    for (int worldIndex = rows * column; worldIndex < CommandHandler.pendingCount && column - DataDirectory.worldPage < columns; worldIndex++) {
                        CommandHandler world = ItemTable.commands[worldIndex];
                        String populationText = Integer.toString(world.count);
                        int population = world.count;
                        boolean selectable;

                        // A population of -1 shows OFF and one above 1980 shows FULL. Neither is
                        // selectable, so neither can be hovered.
                        if (population == -1) {
                            populationText = "OFF";
                            selectable = false;
                        } else if (population <= 1980) {
                            selectable = true;
                        } else {
                            populationText = "FULL";
                            selectable = false;
                        }

                        int worldFlags = world.flags;
                        ActionKind kind;
                        int colour;

                        // Flag bit 29 takes precedence and also colours the world id. Bit 30 and
                        // then bit 8 choose other kinds, and a world with none of them uses
                        // buildKind.
                        if ((worldFlags & 536870912) != 0) {
                            kind = ActionKind.repairKind;
                            colour = 16711680;
                        } else {
                            if ((worldFlags & 1073741824) != 0) {
                                kind = ActionKind.harvestKind;
                            } else if ((worldFlags & 256) != 0) {
                                kind = ActionKind.trainKind;
                            } else {
                                kind = null;
                            }
                            colour = 0;
                        }

                        // A kind with no background in kindTable falls back to buildKind, whose
                        // value then indexes kindTable.
                        if (kind != null) {
                            if (kind.value >= ActionKind.kindTable.length) {
                                kind = ActionKind.buildKind;
                            }
                        } else {
                            kind = ActionKind.buildKind;
                        }

                        int mouseX = ValueType.mouseX;
                        int spriteIndex = kind.value;

                        // The hit test covers the 88 by 19 cell and applies only to selectable
                        // worlds.
                        if (mouseX >= drawX && ValueType.mouseY >= drawY && mouseX < 88 + drawX && ValueType.mouseY < drawY + 19 && selectable) {
                            DataDirectory.hoveredIndex = worldIndex;
                            Pixmap background = ActionKind.kindTable[spriteIndex];

                            // Clips the background to the Rasterizer clip rectangle by hand.
                            // srcIndex and destIndex are the first pixels copied. srcGap counts
                            // sprite pixels skipped at the end of each row, and destGap counts
                            // screen pixels to the start of the next row.
                            int dx = background.offsetX + drawX;
                            int dy = background.offsetY + drawY;
                            int screenWidth = Rasterizer.width;
                            int destIndex = dy * screenWidth + dx;
                            int spriteHeight = background.height;
                            int spriteWidth = background.width;
                            int destGap = screenWidth - spriteWidth;
                            int clipTop = Rasterizer.clipTop;
                            int srcIndex;

                            // Clipping at the top skips whole rows in both the sprite and the
                            // screen.
                            if (dy < clipTop) {
                                int skip = clipTop - dy;
                                spriteHeight -= skip;
                                srcIndex = skip * spriteWidth;
                                destIndex += skip * screenWidth;
                                dy = clipTop;
                            } else {
                                srcIndex = 0;
                            }

                            int bottom = dy + spriteHeight;
                            int clipBottom = Rasterizer.clipBottom;

                            // Clipping at the bottom only shortens the number of rows drawn.
                            if (bottom > clipBottom) {
                                spriteHeight -= bottom - clipBottom;
                            }

                            int clipLeft = Rasterizer.clipLeft;
                            int srcGap;

                            // Clipping on the left moves both start indices right and widens both
                            // row gaps by the same amount.
                            if (dx < clipLeft) {
                                srcGap = clipLeft - dx;
                                spriteWidth -= srcGap;
                                srcIndex += srcGap;
                                destIndex += srcGap;
                                destGap += srcGap;
                                dx = clipLeft;
                            } else {
                                srcGap = 0;
                            }

                            int right = dx + spriteWidth;
                            int clipRight = Rasterizer.clipRight;

                            // Clipping on the right narrows each row and adds the overflow to both
                            // gaps.
                            if (right > clipRight) {
                                int overflow = right - clipRight;
                                spriteWidth -= overflow;
                                srcGap += overflow;
                                destGap += overflow;
                            }

                            // draw the background at half intensity over grey to highlight it
                            if (spriteWidth > 0 && spriteHeight > 0) {
                                int[] destPixels = Rasterizer.pixels;
                                int[] spritePixels = background.pixels;

                                // Both loop counters run from minus the count up to 0.
                                for (int yy = -spriteHeight; yy < 0; yy++) {
                                    int xx = -spriteWidth;

                                    while (xx < 0) {
                                        int pixel = spritePixels[srcIndex++];

                                        // A zero pixel counts as transparent and leaves the screen
                                        // pixel unchanged.
                                        if (pixel != 0) {
                                            // Multiplying by 128 and shifting right by 8 halves
                                            // each channel, and the masks keep the channels apart.
                                            // 8355711 is 0x7F7F7F, so the sum never carries: pixel
                                            // 0x204060 becomes 0x102030 + 0x7F7F7F = 0x8F9FAF.
                                            destPixels[destIndex] = 8355711 + (((pixel & 16711935) * 128 & -16711936 | (pixel & 65280) * 128 & 16711680) >>> 8);
                                            ++destIndex;
                                        } else {
                                            ++destIndex;
                                        }

                                        ++xx;
                                    }

                                    destIndex += destGap;
                                    srcIndex += srcGap;
                                }
                            }

                            // hovered is set only alongside hoveredIndex, so the tooltip below
                            // always reads a valid world.
                            hovered = true;
                        } else {
                            ActionKind.kindTable[spriteIndex].draw(drawX, drawY);
                        }

                        SpriteRasteriser[] flagSprites = RegionLoadTask.pendingTasks;
                        if (flagSprites != null) {
                            // The flag sprite is indexed by world.location and drawn 29 pixels
                            // into the cell.
                            flagSprites[world.location].drawClipped(drawX + 29, drawY);
                        }

                        String worldId = Integer.toString(world.id);
                        int textY = drawY + 14;

                        // The world id is centred 15 pixels into the cell in the colour chosen by
                        // the flags, and the population text is centred at 60.
                        generalFont.drawCentered(drawX + 15, textY, colour, -1, worldId);
                        tinyFont.drawCentered(drawX + 60, textY, 268435455, -1, populationText);
                        // Each row advances 19 pixels plus yGap. After rows entries, drawing moves
                        // one cell width plus xGap to the right and back to the top.
                        drawY = drawY + yGap + 19;

                        if (++row >= rows) {
                            drawX = drawX + 88 + xGap;
                            ++column;
                            drawY = top;
                            row = 0;
                        }
                    }

                    if (hovered) {
                        // The tooltip is the description's width plus 6 and the line height plus
                        // 8. It sits 25 pixels below the mouse unless that passes y 480, in which
                        // case it ends 25 pixels above the mouse. Example: mouseY 470 with height
                        // 20 gives boxY 425.
                        int boxWidth = tinyFont.stringWidth(ItemTable.commands[DataDirectory.hoveredIndex].description) + 6;
                        int boxHeight = tinyFont.lineHeight + 8;

                        int mouseY = ValueType.mouseY;
                        int boxY = mouseY + 25;

                        if (boxY + boxHeight > 480) {
                            mouseY -= 25;
                            boxY = mouseY - boxHeight;
                        }

                        int halfWidth = boxWidth / 2;

                        // The box is centred on the mouse x, filled, then outlined.
                        Rasterizer.fillRect(ValueType.mouseX - halfWidth, boxY, boxWidth, boxHeight, 16777120);
                        Rasterizer.drawRect(ValueType.mouseX - halfWidth, boxY, boxWidth, boxHeight, 0);

                        s = ItemTable.commands[DataDirectory.hoveredIndex].description;
                        tinyFont.drawCentered(ValueType.mouseX, boxY + tinyFont.lineHeight + 4, 0, -1, s);
                    }

                    // Returning here is the only way out of the shrinking loop.
                    return;
                }

                // Some dimension shrank, so the next pass tests the smaller grid.
                columns = newColumns;
                rows = newRows;
            }
        }
    }
}
