/*
 * MapView renders an interactive world map and turns pointer input into view moves, menu entries
 * and outgoing packets. setup decodes every level in the base archive's "details" group and
 * selects the flagged one, while setLevel and selectAt switch levels and centre the view. drawMap
 * shows a loading bar until viewState reports 100. It then renders each visible map square into a
 * pixmap cached in MapSquare.cache and copies those pixmaps to the screen, scaling down with area
 * averaging when needed, before drawing tiles and the heatmap overlay. trackScroll, trackDrag,
 * trackClick and onTap read the extents drawMap records (lastTileW, lastDrawX and the rest), which
 * stay -1 until the first draw, and they move offsetX/offsetY, pendingX/pendingY and zoomScale.
 */
package app.engine;

import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import runtime.ops.OpcodeTask;
import app.view.ViewUtils;

public final class MapView {

	/**
	 * Clock.now() value of the last hover event; trackScroll pairs a second hover within 500 of it
	 * into a double tap, then zeroes it.
	 */
	public long lastTapTime;

	/**
	 * Pointer x of that hover event; a double tap must land within 25 pixels of it on each axis.
	 */
	public int tapX;

	public int tapY;

	/**
	 * selectAt sets this and pendingIterator to null whenever the view is re-centred.
	 */
	public LinkedList pendingElements;

	public Iterator pendingIterator;

	/**
	 * Heatmap buffer reused by drawOverlay while its size, tile scale and region version still
	 * match and it still covers the view.
	 */
	public Pixmap overlay;

	/**
	 * tileGrid.tileScale the overlay buffer was built at.
	 */
	public int overlayZoom;

	/**
	 * Holds the "details" level group, is handed to tileGrid.loadMap and is the archive viewState
	 * decodes from.
	 */
	public ArchiveStore baseLayer;

	public ArchiveStore overlayLayer;

	public ArchiveStore labelLayer;

	public Font textRenderer;

	/**
	 * Maps the three map-label size opcodes to the entries setup finds in its image map.
	 */
	public HashMap imageCache;

	public SpriteRasteriser[] tileSets;

	/**
	 * Every decoded level keyed by MapRegion.key; filled by setup and searched by onTap and
	 * findLevel.
	 */
	public HashMap levelsByKey;

	/**
	 * The last flagged level setup decoded; onTap falls back to it when a click hits no level.
	 */
	public MapRegion defaultLevel;

	/**
	 * While null, getOriginX/getOriginY return -1 and selectAt and setHover do nothing.
	 */
	public MapRegion currentLevel;

	public MapRegion hoverLevel;

	/**
	 * Replaced by a fresh MapRegion2 on every setLevel call, so its squares and mask cache belong
	 * to one level.
	 */
	public MapRegion2 tileGrid;

	/**
	 * Load state of the current level: drawMap shows the loading bar while progress is below 100,
	 * and trackClick and trackDrag return until loaded is true.
	 */
	public ImageDecoder viewState;

	/**
	 * View centre in tiles, relative to the current level's corner at minX * 64, minY * 64.
	 */
	public int offsetX;

	public int offsetY;

	/**
	 * Maps a zoom code to pixels per tile: 25 gives 1.0, 0x25 gives 1.5, 0x32 gives 2.0, 0x4b
	 * gives 3.0, 0x64 gives 4.0, and any other code gives 8.0. selectAt passes the level's
	 * spriteId here.
	 */
	public static float zoomToScale(int zoom) {
		if (zoom == 25)
			return 1.0F;
		else if (zoom == 0x25)
			return 1.5F;
		else if (zoom == 0x32)
			return 2.0F;
		else if (zoom == 0x4b)
			return 3.0F;
		else if (zoom == 0x64)
			return 4.0F;
		else
			return 8.0F;
	}

	/**
	 * Walks the cache queue: drops soft entries whose value was collected and
	 * turns entries that have aged past five passes into soft entries.
	 */
	public static void updateTileCache() {
		BlockCache mc = MapSquare.cache;
		// The queue has a sentinel head; an empty queue is head.next == head, and the loop then
		// does nothing.
		NodeList lru = (NodeList) mc.index;
		BaseWidget head = (BaseWidget) lru.head;
		BaseWidget node = head.next;
		if (node == head) {
			lru.cursor = null;
			node = null;
		} else {
			// The cursor always holds the node after the current one, so the current entry can be
			// unlinked without losing its place.
			lru.cursor = node.next;
		}
		BaseWidget nextNode;
		for (CacheEntry ce = (CacheEntry) node; ce != null; ce = (CacheEntry) nextNode) {
			boolean soft = ce.isSoft();
			int size = ce.size;
			if (soft) {
				// A soft entry whose value has been collected leaves both lists, and its size goes
				// back to freeSpace.
				if (ce.getValue() == null) {
					ce.unlink();
					ce.unlinkQueue();
					mc.freeSpace += size;
				}
			} else if ((ce.stamp += 1L) > 5) {
				Object value = ce.getValue();
				// The replacement keeps the same size and key, is unlinked from any queue it
				// already sat in, and is spliced in right after the old entry so queue order stays
				// the same.
				CacheEntry newce = new CacheEntry(size);
				newce.reference = new SoftReference(value);
				((LongHashMap) mc.data).put(newce, ce.key);
				if (newce.prev != null) {
					newce.unlinkQueue();
				}

				newce.prev = ce;
				newce.next = ce.next;
				ce.next = newce;
				newce.next.prev = newce;
				ce.unlink();
				ce.unlinkQueue();
			}
			// Advances through the cursor and not ce.next, because ce may have been unlinked
			// above.
			nextNode = (BaseWidget) lru.cursor;
			if (nextNode == (BaseWidget) lru.head) {
				lru.cursor = null;
				nextNode = null;
			} else {
				lru.cursor = nextNode.next;
			}
		}
	}

	/**
	 * Offers right-click entries for map objects under the pointer. The view span in tiles is
	 * width / zoomScale rounded up (765 / 2.0 gives 383), and picking uses the visible tile box
	 * grown by one tile on each side. For each picked object, every non-null action from the last
	 * slot to the first is added with the matching menuIds entry. The loop stops after the first
	 * object that adds at least one entry, or when the list runs out.
	 */
	public final void trackClick(int x, int y, int width, int height, int mouseX, int mouseY) {
		if (!viewState.loaded)
			return;
		int tilesW = (int) Math.ceil(width / zoomScale);
		int tilesH = (int) Math.ceil(height / zoomScale);
		List list = tileGrid.pickObjects(offsetX - tilesW / 2 - 1, offsetY - tilesH / 2 - 1, tilesW / 2 + offsetX + 1, tilesH / 2 + offsetY + 1, x, y, width, height, mouseX, mouseY);
		if (list.isEmpty())
			return;
		Iterator it = list.iterator();
		boolean hovered;
		do {
			if (!it.hasNext())
				return;
			Widget2 hov = (Widget2) it.next();
			GameObject comp = ItemLoader.lookup(hov.getSlot());
			hovered = false;
			int j = menuIds.length - 1;
			while (j >= 0) {
				String op = comp.actions[j];
				if (op != null) {
					WorldMapSectionType.openMapSection(op, comp.name, menuIds[j], hov.getSlot(), hov.minTile.pack(), hov.maxTile.pack());
					hovered = true;
				}
				j--;
			}
		} while (!hovered);
	}

	/**
	 * Draws the map into the rectangle at x, y. It first renders any visible square that has no
	 * cached pixmap at the current tile size, drawing into that pixmap with the rasterizer
	 * redirected. It then copies the cached pixmaps to the screen, area-averaging when the screen
	 * scale is smaller than the cached one, and finally draws tiles, the heatmap overlay and the
	 * debug coordinate.
	 */
	public final void drawMap(int x, int y, int width, int height, int tick) {
		int savedClip[] = new int[4];
		Rasterizer.saveClip(savedClip);
		int endX = width + x;
		int endY = y + height;
		Rasterizer.setClip(x, y, endX, endY);
		int progress = viewState.progress;
		if (progress < 100) {
			int mapX = width / 2 + x;
			int mapY = height / 2 + y;
			Rasterizer.fillRect(x, y, width, height, 0xff000000);
			Rasterizer.drawRect(mapX - 152, mapY - 38, 304, 34, 0xffff0000);
			// progress * 3 fills the 300-pixel bar inside the 304-pixel frame once progress
			// reaches 100.
			Rasterizer.fillRect(mapX - 150, mapY - 36, progress * 3, 30, 0xffff0000);
			textRenderer.drawCentered(mapX, mapY - 18, -1, -1, "Loading...");
			Rasterizer.restoreClip(savedClip);
			return;
		}

		if (!tileGrid.loaded) {
			// loadMap may not finish in one call; the method returns, and the next frame tries
			// again.
			tileGrid.loadMap(baseLayer, currentLevel.key, GameState.mapLoadMode, GameState.revision >= 217);
			if (!tileGrid.loaded)
				return;
		}
		Rasterizer.fillRect(x, y, width, height, tileGrid.mapData.color);
		if (highlightSet != null) {
			// tickRemainder starts at -1, so the first frame takes it to 0 and moves tickCounter
			// to 0, and every 50th frame after that adds one. With maxTicks 3, the highlight is
			// dropped on frame 151 unless keepAlive is set.
			if (++tickRemainder % ticksPerStep == 0) {
				tickRemainder = 0;
				tickCounter++;
			}
			if (tickCounter >= maxTicks && !keepAlive) {
				highlightSet = null;
			}
		}
		int tilesW = (int) Math.ceil(width / zoomScale);
		int tilesH = (int) Math.ceil(height / zoomScale);
		MapRegion2 grid = tileGrid;
		int halfW = tilesW / 2;
		int left = offsetX - halfW;
		int halfH = tilesH / 2;
		int bottom = offsetY - halfH;
		int right = offsetX + halfW;
		// Rendering squares points the rasterizer at each square's pixmap, so the screen target is
		// saved here and rebound at the end of the first pass.
		int[] savedPixels = Rasterizer.pixels;
		int savedWidth = Rasterizer.width;
		int savedHeight = Rasterizer.height;
		float[] savedDepth = Rasterizer.depth;
		int[] clip = new int[4];
		Rasterizer.saveClip(clip);
		Rect2 area = grid.computeRegion(left, bottom, right, halfH + offsetY);
		// Pixels per tile for this frame; rounded up, it becomes the tile size of the cached
		// square images and of their mask set.
		float scale = MapRegion2.zoomFactor(endX - x, right - left);
		int tileSize = (int) Math.ceil(scale);
		grid.tileScale = tileSize;
		HashMap masks = grid.maskCache;
		if (!masks.containsKey(tileSize)) {
			masks.put(tileSize, MaskSet.build(tileSize));
		}

		// Render every visible map square that is not cached yet at this scale
		int col = area.x;
		int lastCol = area.width + col - 1;
		int lastRow = area.height + area.y - 1;
		for (; col <= lastCol; col++) {
			for (int row = area.y; row <= lastRow; row++) {
				MapSquare square = grid.squares[col][row];
				MaskSet shapes = (MaskSet) masks.get(tileSize);
				square.scale = tileSize;
				TerrainRegion full = square.fullArea;
				LinkedList chunks = square.chunks;
				if (full != null || !chunks.isEmpty()) {
					int squareX = square.chunkX;
					int squareY = square.chunkY;
					BlockCache cache = MapSquare.cache;
					int shiftedX = squareX << 8;
					// Cache key is tileSize << 16 | chunkX << 8 | chunkY, for example 2, 50, 3
					// gives 0x23203; fields stay apart only while chunkX and chunkY are below 256.
					if (cache.get(tileSize << 16 | shiftedX | squareY) == null) {
						square.rects.clear();
						SceneNode2 fullData = square.fullArea;
						ArchiveStore archive = grid.archive;
						boolean ready;
						// A square is stored as one full 64x64 area or as 8x8 chunks. It is drawn
						// only when every piece reports loaded and decoded, otherwise it is
						// retried next frame.
						if (fullData != null) {
							fullData.load(archive);
							SceneNode2 loadedData = square.fullArea;
							if (loadedData.loaded && loadedData.decoded) {
								square.addRect(0, 0, 64, 64, loadedData);
								ready = true;
							} else {
								ready = false;
							}
						} else {
							Iterator it = chunks.iterator();
							ready = true;
							while (it.hasNext()) {
								SceneNode2 chunk = (ObjectRegion) it.next();
								chunk.load(archive);
								ready &= chunk.loaded && chunk.decoded;
							}
							if (ready) {
								for (ObjectRegion chunk : (LinkedList<ObjectRegion>) chunks) {
									square.addRect(chunk.regionX2 * 8, chunk.regionY2 * 8, 8, 8, chunk);
								}
							}
						}
						SceneNode2 first = square.fullArea;
						int fileId;
						// The full area or the first chunk picks the texture file; chunks is not
						// empty here because of the check at 220.
						if (first != null)
							fileId = first.regionX;
						else
							fileId = ((SceneNode2) chunks.getFirst()).regionX;
						ArchiveStore files = grid.textureArchive;
						if (ready & files.isGroupReady(fileId)) {
							byte[] data = files.getSingleFile(fileId);
							ColorTable colors;
							// A missing file still draws the square, with a default ColorTable.
							if (data == null)
								colors = new ColorTable();
							else
								colors = new ColorTable(ImageDecoder.decode(data).pixels, 1);
							// Image side is tile size times 64 tiles, so tile size 3 gives a
							// 192x192 pixmap.
							int size = square.scale * 64;
							Pixmap pixmap = new Pixmap(size, size);
							Rasterizer.pixels = pixmap.pixels;
							Rasterizer.width = size;
							Rasterizer.height = size;
							Rasterizer.depth = null;
							Rasterizer.setClip(0, 0, size, size);
							TerrainRegion fullArea = square.fullArea;
							SpriteRasteriser[] sprites = grid.layers;
							if (fullArea != null) {
								for (int tx = 0; tx < 64; tx++) {
									for (int ty = 0; ty < 64; ty++) {
										square.drawUnderlay(tx, ty, square.fullArea, shapes, colors);
										square.drawOverlay(tx, ty, square.fullArea, shapes);
									}
								}
								// Sprites go in a second pass, so they sit above the ground of
								// every neighbouring tile and not only the tiles drawn before
								// them.
								for (int tx = 0; tx < 64; tx++) {
									for (int ty = 0; ty < 64; ty++) {
										square.drawSprites(tx, ty, square.fullArea, sprites);
									}
								}
							} else {
								for (ObjectRegion chunk : (LinkedList<ObjectRegion>) chunks) {
									for (int tx = chunk.regionX2 * 8; tx < chunk.regionX2 * 8 + 8; tx++) {
										for (int ty = chunk.regionY2 * 8; ty < chunk.regionY2 * 8 + 8; ty++) {
											square.drawUnderlay(tx, ty, chunk, shapes, colors);
											square.drawOverlay(tx, ty, chunk, shapes);
										}
									}
								}
								for (ObjectRegion chunk : (LinkedList<ObjectRegion>) chunks) {
									for (int tx = chunk.regionX2 * 8; tx < chunk.regionX2 * 8 + 8; tx++) {
										for (int ty = chunk.regionY2 * 8; ty < chunk.regionY2 * 8 + 8; ty++) {
											square.drawSprites(tx, ty, chunk, sprites);
										}
									}
								}
							}
							long key = square.scale << 16 | shiftedX | squareY;
							// Charged to the cache at 4 bytes per int pixel.
							int bytes = pixmap.pixels.length * 4;
							MapSquare.cache.put(pixmap, key, bytes);
							SceneNode2 done = square.fullArea;
							if (done != null) {
								// The decoded data is released once the image is cached, so
								// rendering this square again at another scale needs a fresh load.
								done.underlayIds = null;
								done.overlayTypes = null;
								done.shapeTypes = null;
								done.shapeRotations = null;
								done.locationLists = null;
								done.loaded = false;
								done.decoded = false;
							} else {
								Iterator it = chunks.iterator();
								while (it.hasNext()) {
									SceneNode2 chunk = (ObjectRegion) it.next();
									chunk.underlayIds = null;
									chunk.overlayTypes = null;
									chunk.shapeTypes = null;
									chunk.shapeRotations = null;
									chunk.locationLists = null;
									chunk.loaded = false;
									chunk.decoded = false;
								}
							}
						}
					}
				}
			}
		}
		RenderUtil.bindTarget(savedPixels, savedWidth, savedHeight, savedDepth);
		Rasterizer.restoreClip(clip);

		// Draw the cached square images, downscaling with area averaging when needed
		int pixelsPerSquare = (int) (scale * 64.0F);
		int originX = grid.offsetX + left;
		int originY = bottom + grid.offsetY;
		for (int c = area.x; c < area.width + area.x; c++) {
			for (int r = area.y; r < area.height + area.y; r++) {
				MapSquare square = grid.squares[c][r];
				int squareX = square.chunkX;
				int drawX = (squareX * 64 - originX) * pixelsPerSquare / 64 + x;
				int squareY = square.chunkY;
				// Map y grows upward, so a square's top edge is endY minus its relative bottom
				// plus 64 tiles, scaled; with 128 pixels per square and a relative bottom of 0,
				// drawY is endY - 128.
				int drawY = endY - (squareY * 64 - originY + 64) * pixelsPerSquare / 64;
				int squareScale = square.scale;
				Pixmap pixmap = (Pixmap) MapSquare.cache.get(squareX << 8 | squareScale << 16 | squareY);
				if (pixmap != null) {
					// Only downscaling is supported; a target larger than the pixmap's full size
					// throws IllegalArgumentException.
					if (pixelsPerSquare != square.scale * 64) {
						int maxW = pixmap.maxWidth;
						if (pixelsPerSquare <= maxW) {
							int maxH = pixmap.maxHeight;
							if (pixelsPerSquare <= maxH) {
								int offX = pixmap.offsetX;
								int startX = ViewUtils.scaleWithOffset(pixelsPerSquare, offX, maxW, drawX);
								int stopX = ((offX + pixmap.width) * pixelsPerSquare + maxW - 1) / maxW + drawX;
								int offY = pixmap.offsetY;
								int startY = ViewUtils.scaleWithOffset(pixelsPerSquare, offY, maxH, drawY);
								int stopY = ((offY + pixmap.height) * pixelsPerSquare + maxH - 1) / maxH + drawY;
								int clipLeft = Rasterizer.clipLeft;
								if (startX < clipLeft)
									startX = clipLeft;
								int clipRight = Rasterizer.clipRight;
								if (stopX > clipRight)
									stopX = clipRight;
								int clipTop = Rasterizer.clipTop;
								if (startY < clipTop)
									startY = clipTop;
								int clipBottom = Rasterizer.clipBottom;
								if (stopY > clipBottom)
									stopY = clipBottom;
								if (startX < stopX && startY < stopY) {
									int stride = Rasterizer.width;
									int dest = startY * stride + startX;
									int skip = stride - (stopX - startX);
									if (dest < Rasterizer.pixels.length) {
										for (; startY < stopY; startY++) {
											for (int px = startX; px < stopX; px++) {
												// Coordinates are in 1/16 pixel. Each screen pixel
												// covers source 16ths x0..x1 and y0..y1; with
												// maxWidth 192 and 128 pixels per square, the first
												// pixel covers 0..24, that is 1.5 source pixels.
												int subX = px - drawX << 4;
												int subY = startY - drawY << 4;
												int mw = pixmap.maxWidth;
												int srcX = subX * mw / pixelsPerSquare;
												int offX16 = pixmap.offsetX << 4;
												int x0 = srcX - offX16;
												int x1 = (subX + 16) * mw / pixelsPerSquare - offX16;
												int mh = pixmap.maxHeight;
												int srcY = subY * mh / pixelsPerSquare;
												int offY16 = pixmap.offsetY << 4;
												int y0 = srcY - offY16;
												int y1 = (subY + 16) * mh / pixelsPerSquare - offY16;
												// A screen pixel is written only when its non-zero
												// source pixels cover at least half of its
												// footprint; otherwise what is underneath shows
												// through.
												int required = (y1 - y0) * (x1 - x0) >> 1;
												if (required != 0) {
													if (x0 < 0)
														x0 = 0;
													int limitX = pixmap.width << 4;
													if (x1 >= limitX)
														x1 = limitX;
													if (y0 < 0)
														y0 = 0;
													int limitY = pixmap.height << 4;
													if (y1 >= limitY)
														y1 = limitY;
													x1--;
													y1--;
													// Partial first and last source pixels are weighted
													// by how many 16ths they overlap; x0 0 and x1 23
													// give weights 16 and 8.
													int firstW = 16 - (x0 & 0xf);
													int lastW = (x1 & 0xf) + 1;
													int firstH = 16 - (y0 & 0xf);
													int lastH = (y1 & 0xf) + 1;
													int sx0 = x0 >> 4;
													int sx1 = x1 >> 4;
													int sy0 = y0 >> 4;
													int sy1 = y1 >> 4;
													int weight = 0;
													int blue = 0;
													int red = 0;
													int green = 0;
													for (int sy = sy0; sy <= sy1; sy++) {
														int rowWeight;
														if (sy == sy0)
															rowWeight = firstH;
														else
															rowWeight = 16;
														if (sy == sy1)
															rowWeight = lastH;
														for (int sx = sx0; sx <= sx1; sx++) {
															int color = pixmap.pixels[pixmap.width * sy + sx];
															if (color != 0) {
																int w;
																if (sx == sx0)
																	w = rowWeight * firstW;
																else if (sx == sx1)
																	w = rowWeight * lastW;
																else
																	w = rowWeight << 4;
																weight += w;
																red = (color >> 16 & 0xff) * w + red;
																green = (color >> 8 & 0xff) * w + green;
																blue = (color & 0xff) * w + blue;
															}
														}
													}
													if (weight >= required) {
														int rgb = blue / weight + (red / weight << 16) + (green / weight << 8);
														// Source pixels of 0 count as transparent, so a
														// black result is stored as 1 to stay visible.
														if (rgb == 0)
															rgb = 1;
														Rasterizer.pixels[dest] = rgb;
													}
													dest++;
												}
											}
											dest += skip;
										}
									}
								}
								continue;
							}
						}
						throw new IllegalArgumentException();
					}
					pixmap.draw(drawX, drawY);
				}
			}
		}
		if (!suppressUpdate) {
			boolean refresh;
			// Asks drawTiles for a refresh when more than 100 tick units have passed since the
			// last one.
			if (tick - lastSnapTime > 100) {
				lastSnapTime = tick;
				refresh = true;
			} else {
				refresh = false;
			}
			tileGrid.drawTiles(offsetX - halfW, offsetY - halfH, halfW + offsetX, halfH + offsetY, x, endX, endY, pendingSetD, highlightSet, tickRemainder, ticksPerStep, refresh);
		}
		drawOverlay(x, y, width, height, tilesW, tilesH);
		if (GameState.rights >= 2 && showCoord && hoverCoord != null)
			textRenderer.drawLeft(Rasterizer.clipLeft + 10, Rasterizer.clipTop + 20, 0xffff00, -1, "Coord: " + hoverCoord);
		// trackScroll uses these to turn pointer positions back into tiles.
		lastTileW = tilesW;
		lastTileH = tilesH;
		lastDrawX = x;
		lastDrawY = y;
		Rasterizer.restoreClip(savedClip);
	}

	/**
	 * Absolute tile x at the view centre: with minX 50 and offsetX 10, this gives 50 * 64 + 10 =
	 * 3210.
	 */
	public final int getOriginX() {
		if (currentLevel == null)
			return -1;
		else
			return offsetX + (currentLevel.minX << 6);
	}

	public final int getOriginY() {
		if (currentLevel == null)
			return -1;
		else
			return offsetY + (currentLevel.minY << 6);
	}

	public final void selectAt(int plane, int originX, int originY) {
		if (currentLevel != null) {
			// getDataAt gives an absolute position; when it yields null, the level's own start
			// tile is used.
			int tp[] = currentLevel.getDataAt(plane, originX, originY);
			if (tp == null) {
				TilePosition base = currentLevel.tile;
				tp = currentLevel.getDataAt(base.layer, base.x, base.y);
			}
			// Region-relative offset: minX << 6 is minX * 64 tiles.
			setOrigin(tp[0] - (currentLevel.minX << 6), tp[1] - (currentLevel.minY << 6), true);
			pendingX = -1;
			pendingY = -1;
			targetZoom = zoomScale = zoomToScale(currentLevel.spriteId);
			pendingElements = null;
			pendingIterator = null;
			tileGrid.sortedSprites = null;
		}
	}

	/**
	 * Stores the archives and fonts, decodes each file of the "details" group into a MapRegion,
	 * and selects the flagged level. A missing group gives no entries, so no level is added and
	 * defaultLevel keeps its previous value.
	 */
	public final void setup(ArchiveStore base, ArchiveStore overlay, ArchiveStore labels, Font font, HashMap imgMap, SpriteRasteriser[] tiles) {
		tileSets = tiles;
		baseLayer = base;
		overlayLayer = overlay;
		labelLayer = labels;
		textRenderer = font;
		imageCache = new HashMap();
		imageCache.put(Opcode.MAP_LABEL_SMALL, imgMap.get(SharedState.verdana11Font));
		imageCache.put(Opcode.MAP_LABEL_MEDIUM, imgMap.get(SharedState.verdana13Font));
		imageCache.put(Opcode.MAP_LABEL_LARGE, imgMap.get(SharedState.verdana15Font));
		viewState = new ImageDecoder();
		viewState.progress = 0;
		viewState.loaded = false;
		viewState.archive = baseLayer;
		int detailsId = baseLayer.findGroup("details");
		int entries[] = baseLayer.getFileIds(detailsId);
		int count = entries != null ? entries.length : 0;
		levelsByKey = new HashMap(count);
		for (int i = 0; i < count; i++) {
			// Levels are decoded in the archive's file order; when several are flagged, the last
			// one wins.
			Reader buf = new Reader(baseLayer.loadFile(detailsId, entries[i], null));
			MapRegion level = new MapRegion();
			level.decode(buf, entries[i], GameState.revision >= 217);
			levelsByKey.put(level.key, level);
			if (level.flagged)
				defaultLevel = level;
		}

		MapRegion target = defaultLevel;
		if (currentLevel == null || target != currentLevel) {
			setLevel(target);
			selectAt(-1, -1, -1);
		}
		hoverLevel = null;
	}

	/**
	 * Turns pointer movement into a hover coordinate, debug teleports, double taps and drag
	 * panning.
	 */
	public final void trackScroll(int x, int y, boolean isDrag, boolean hover) {
		long time = Clock.now();
		if (currentLevel != null) {
			// Inverts drawMap's projection: tile = offset + (pointer - drawn origin - half view) /
			// zoom. With lastDrawX 0, lastTileW 100, zoom 2 and x 150, this gives offsetX + 25; y
			// is negated because map y grows upward.
			int tileY = (int) (offsetY - (y - lastDrawY - lastTileH * zoomScale / 2.0F) / zoomScale);
			hoverCoord = currentLevel.getTile(currentLevel.minX * 64 + (int) (((float) (x - lastDrawX) - (float) lastTileW * zoomScale / 2.0F) / zoomScale + (float) offsetX),
					currentLevel.minY * 64 + tileY);
			if (hoverCoord != null && hover) {
				KeyboardBuffer keys = GameState.keyboard;
				// With rights of at least 2 and keys 82 and 81 held, the hovered tile is sent in a
				// teleport packet as byte 0, x, y and layer.
				if (GameState.rights >= 2 && keys.isKeyHeld(82) && keys.isKeyHeld(81)) {
					TilePosition coord = hoverCoord;
					int coordX = coord.x;
					PacketSender connection = GameState.session;
					ClickHandler buf = RequestQueue.createBuffer(Opcode.WORLD_MAP_TELEPORT, connection.textSource);
					buf.packet.writeByte(0);
					buf.packet.writeShort(coordX);
					buf.packet.writeShort(coord.y);
					buf.packet.writeByteA(coord.layer);
					connection.enqueue(buf);
				} else {
					int dx = x - tapX;
					int dy = y - tapY;
					if (time - lastTapTime <= 500L && dx >= -25 && dx <= 25 && dy >= -25 && dy <= 25) {
						PacketSender connection = GameState.session;
						ClickHandler buf = RequestQueue.createBuffer(Opcode.OPCODE_47, connection.textSource);
						buf.packet.writeInt(hoverCoord.pack());
						connection.enqueue(buf);
						// time is zeroed too, so the assignment at the end leaves lastTapTime at 0
						// and this tap cannot open another pair.
						lastTapTime = time = 0L;
					}
				}
			}
		} else {
			hoverCoord = null;
		}
		// Dragging works only while no animated pan is pending and no dialog is open. The hover
		// event records the start point, and later calls shift the origin by the pixel distance
		// divided by targetZoom.
		if ((pendingX == -1 || pendingY == -1) && (hover || isDrag) && GameState.activeDialog == null) {
			if (hover) {
				dragStartX = x;
				dragStartY = y;
				dragOriginX = offsetX;
				dragOriginY = offsetY;
			}
			if (dragOriginX != -1) {
				int dx = x - dragStartX;
				int dy = y - dragStartY;
				setOrigin(dragOriginX - (int) (dx / targetZoom), (int) (dy / targetZoom) + dragOriginY, false);
			}
		} else {
			dragStartX = dragStartY = dragOriginX = dragOriginY = -1;
		}
		if (hover) {
			lastTapTime = time;
			tapX = x;
			tapY = y;
		}
	}

	/**
	 * Finds the first level containing the position, in HashMap iteration order. A click that hits
	 * no level falls back to defaultLevel, and a plain hover over no level is ignored. A non-click
	 * repeat over the same level returns early; otherwise the level is switched if needed and the
	 * view is centred on the position.
	 */
	public final void onTap(int plane, int x, int y, boolean click) {
		MapRegion found = null;
		for (Iterator it = levelsByKey.values().iterator(); it.hasNext();) {
			MapRegion ml2 = (MapRegion) it.next();
			if (ml2.isInsideAt(plane, x, y)) {
				found = ml2;
				break;
			}
		}

		if (found == null)
			if (click)
				found = defaultLevel;
			else
				return;
		if (found == hoverLevel && !click) {
			if (!click)
				return;
		} else {
			hoverLevel = found;
			if (currentLevel == null || found != currentLevel) {
				setLevel(found);
				selectAt(-1, -1, -1);
			}
		}
		selectAt(plane, x, y);
	}

	/**
	 * A new tileGrid is built on every call. When the level key changes to a non-empty value, the
	 * decoder is reset to progress 0, so drawMap shows the loading bar again.
	 */
	public final void setLevel(MapRegion level) {
		currentLevel = level;
		tileGrid = new MapRegion2(tileSets, imageCache, overlayLayer, labelLayer);
		ImageDecoder config = viewState;
		String group = null;
		if (currentLevel != null)
			group = currentLevel.key;
		if (group != null && !group.isEmpty() && group != (String) config.currentName) {
			config.currentName = group;
			config.progress = 0;
			config.loaded = false;
			config.reset();
		}
	}

	public final void drawOverlay(int x, int y, int width, int height, int tilesW, int tilesH) {
		if (WorldMapState.heatmap == null)
			return;
		// The buffer extends 256 screen pixels past each edge of the view; margin is that distance
		// in tiles, for example 64 tiles at tile scale 2.
		int margin = 512 / (tileGrid.tileScale * 2);
		int bufW = (int) ((width + 512) / 1.0F);
		int bufH = (int) ((512 + height) / 1.0F);
		int originX = getOriginX();
		int halfW = tilesW / 2;
		int originY = getOriginY();
		int halfH = tilesH / 2;
		int bottom = originY - halfH - margin;
		int left = originX - halfW - margin + margin;
		int shiftX = left - overlayOffsetX;
		int scale = tileGrid.tileScale;
		int blurX = x - shiftX * scale;
		int blurY = y - (margin - (bottom - overlayOffsetY)) * scale;
		Pixmap current = overlay;
		// The buffer is rebuilt when its size, tile scale or region version changes, or when
		// panning leaves any view edge uncovered.
		if (current == null || current.width != bufW || current.height != bufH || scale != overlayZoom || overlayKey != GameState.regionVersion || blurX > 0 || blurY > 0
				|| blurX + bufW < width || bufH + blurY < height) {
			if (current != null && current.width == bufW && current.height == bufH)
				Arrays.fill(current.pixels, 0);
			else
				overlay = new Pixmap(bufW, bufH);
			overlayOffsetX = getOriginX() - halfW - margin;
			int newOffsetY = getOriginY() - halfH - margin;
			overlayOffsetY = newOffsetY;
			int kernelScale = overlayZoom = tileGrid.tileScale;
			Heatmap heatmap = WorldMapState.heatmap;
			int baseX = overlayOffsetX;
			Pixmap target = overlay;
			float f = kernelScale / 1.0F;
			// Kernel radius is 18 pixels per tile-scale unit; tile scale 2 gives radius 36, a
			// 73x73 kernel and sigma 12.
			int radius = (int) (18.0F * f);
			HashMap kernels = heatmap.kernels;
			if (!kernels.containsKey(radius)) {
				// Gaussian kernel, normalised so the centre weight is 256
				int size = radius * 2 + 1;
				double sigma = radius / 3.0F;
				boolean enabled = HeatmapConfig.enabled;
				double[] weights = new double[size];
				int offset = -radius;
				int idx = 0;
				while (offset <= radius) {
					double d = (offset - 0.0) / sigma;
					weights[idx] = Math.exp(-d * d / 2.0) / Math.sqrt(6.283185307179586) / sigma;
					offset++;
					idx++;
				}
				double center = weights[radius];
				double centerSq = center * center;
				int[] values = new int[size * size];
				int nonZero = 0;
				for (int ky = 0; ky < size; ky++) {
					for (int kx = 0; kx < size; kx++) {
						// Weights are divided by the squared centre weight, so the centre value is
						// exactly 256 and the values fall off as a 2D Gaussian. Kernels are cached
						// per radius.
						int value = (int) (weights[kx] * weights[ky] / centerSq * 256.0);
						values[size * ky + kx] = value;
						if (nonZero == 0 && value > 0) {
							nonZero = 1;
						}
					}
				}
				Pixmap kernel = new Pixmap(size, size, values);
				kernels.put(radius, kernel);
			}
			Pixmap kernel = (Pixmap) kernels.get(radius);
			int size = radius * 2 + 1;
			int targetW = target.width;
			int targetH = target.height;
			Rect bounds = heatmap.bounds;
			bounds.width = size;
			bounds.height = size;
			System.nanoTime();
			// Each heat point adds its kernel to the buffer, centred on the point, with y flipped
			// because map y grows upward.
			for (int p = 0; p < heatmap.count; p++) {
				int pointX = heatmap.xs[p];
				int pointY = heatmap.ys[p];
				int sx = (int) ((pointX - baseX) * f) - radius;
				int sy = (int) (target.height - (pointY - newOffsetY) * f) - radius;
				bounds.x = sx;
				bounds.y = sy;
				int w = bounds.width;
				if (sx < 0) {
					w -= 0 - sx;
					sx = 0;
				}
				int stopX = sx + w;
				if (stopX > targetW) {
					w -= stopX - targetW;
				}
				if (w < 0) {
					w = 0;
				}
				int h = bounds.height;
				if (sy < 0) {
					h -= 0 - sy;
					sy = 0;
				}
				int stopY = sy + h;
				if (stopY > targetH) {
					h -= stopY - targetH;
				}
				if (h < 0) {
					h = 0;
				}
				if (w != 0 && h != 0) {
					// When the stamp was clipped on the left or top, reading starts at the
					// matching offset inside the kernel.
					int kx0 = sx == 0 ? kernel.width - w : 0;
					int ky0;
					if (sy == 0) {
						ky0 = kernel.height - h;
					} else {
						ky0 = 0;
					}
					int src = ky0 * kernel.width + kx0;
					int dst = target.width * sy + sx;
					for (int row = 0; row < h; row++) {
						int col = 0;
						while (col < w) {
							target.pixels[dst] += kernel.pixels[src];
							col++;
							dst++;
							src++;
						}
						src += kernel.width - w;
						dst += target.width - w;
					}
				}
			}
			System.nanoTime();
			System.nanoTime();
			// Map accumulated weights onto the colour gradient
			int idx = 0;
			while (true) {
				int[] pixels = target.pixels;
				if (idx >= pixels.length) {
					break;
				}
				int value = pixels[idx];
				if (value == 0) {
					pixels[idx] = 0xff000000;
				} else {
					// Level is (value + 63) / 256. A lone point's centre of 256 gives level 1, the
					// first gradient colour; values under 193 stay black, and levels above the
					// gradient's length are capped.
					value += 63;
					int level = value / 256;
					if (level <= 0) {
						pixels[idx] = 0xff000000;
					} else {
						int[] gradient = HeatmapColors.gradient;
						if (level > gradient.length) {
							level = gradient.length;
						}
						pixels[idx] = gradient[level - 1] | 0xff000000;
					}
				}
				idx++;
			}
			System.nanoTime();
			overlayKey = GameState.regionVersion;
			int newShift = left - overlayOffsetX;
			int newScale = tileGrid.tileScale;
			blurX = x - newShift * newScale;
			blurY = y - (margin - (bottom - overlayOffsetY)) * newScale;
		}
		// Darkens the view with half-transparent black before the heat colours are added on top.
		Rasterizer.fillRectAlpha(x, y, width, height, 0, 128);
		Pixmap img = overlay;
		int startX = blurX + img.offsetX;
		int startY = blurY + img.offsetY;
		int stride = Rasterizer.width;
		int dstPos = startY * stride + startX;
		int dstH = img.height;
		int dstW = img.width;
		int dstStep = stride - dstW;
		int clipTop = Rasterizer.clipTop;
		int srcPos;
		// Clips the blit to the rasterizer's clip box, moving the source and destination start
		// points and widening the row skips by the clipped amounts.
		if (startY < clipTop) {
			int f = clipTop - startY;
			dstH -= f;
			srcPos = f * dstW;
			dstPos += f * stride;
			startY = clipTop;
		} else {
			srcPos = 0;
		}
		int stopY = startY + dstH;
		int clipBottom = Rasterizer.clipBottom;
		if (stopY > clipBottom) {
			dstH -= stopY - clipBottom;
		}
		int clipLeft = Rasterizer.clipLeft;
		int srcStep;
		if (startX < clipLeft) {
			srcStep = clipLeft - startX;
			dstW -= srcStep;
			srcPos += srcStep;
			dstPos += srcStep;
			dstStep += srcStep;
			startX = clipLeft;
		} else {
			srcStep = 0;
		}
		int stopX = startX + dstW;
		int clipRight = Rasterizer.clipRight;
		if (stopX > clipRight) {
			int f = stopX - clipRight;
			dstW -= f;
			srcStep += f;
			dstStep += f;
		}
		if (dstW > 0 && dstH > 0) {
			int dst[] = Rasterizer.pixels;
			int src[] = img.pixels;
			for (int row = -dstH; row < 0; row++) {
				int col = -dstW;
				while (col < 0) {
					int nextSrc = srcPos + 1;
					int color = src[srcPos];
					if (color != 0) {
						// Scale the colour to 192/256 and add it to the pixel with per-channel saturation
						int rb = (color & 0xff00ff) * 192;
						int scaled = (~0xff00ff & rb) + (0xff0000 & 192 * color - rb) >>> 8;
						int under = dst[dstPos];
						int sum = scaled + under;
						int rbSum = (scaled & 0xff00ff) + (0xff00ff & under);
						// Bits at 0x100 above each channel flag overflow, and carry - (carry >>>
						// 8) turns each flag into 0xff, so each channel saturates. For example,
						// 0x80 plus a scaled 0xBF gives 0xFF, not a wrap.
						int carry = (0x1000100 & rbSum) + (sum - rbSum & 0x10000);
						dst[dstPos] = carry - (carry >>> 8) | sum - carry;
						dstPos++;
					} else {
						dstPos++;
					}
					col++;
					srcPos = nextSrc;
				}
				dstPos += dstStep;
				srcPos += srcStep;
			}
		}
	}

	/**
	 * Linear search by regionId, returning null when no level matches; with duplicate ids, HashMap
	 * order decides which one is returned.
	 */
	public final MapRegion findLevel(int id) {
		for (Iterator it = levelsByKey.values().iterator(); it.hasNext();) {
			MapRegion level = (MapRegion) it.next();
			if (level.regionId == id)
				return level;
		}

		return null;
	}

	public final void trackDrag(int mouseX, int mouseY, int x, int y, int width, int height, boolean draw) {
		if (!viewState.loaded)
			return;
		// Zoom moves 1/30 of its current value per call toward the target and never overshoots;
		// from 2.0 toward 4.0 the first step gives about 2.067. With a heatmap showing, the zoom
		// snaps to the target at once.
		if (WorldMapState.heatmap != null)
			zoomScale = targetZoom;
		else if (zoomScale < targetZoom)
			zoomScale = Math.min(targetZoom, zoomScale + zoomScale / 30F);
		else if (zoomScale > targetZoom)
			zoomScale = Math.max(targetZoom, zoomScale - zoomScale / 30F);
		if (pendingX != -1 && pendingY != -1) {
			int dx = pendingX - offsetX;
			int dy = pendingY - offsetY;
			// Steps are distance / min(8, |distance|): 20 gives a step of 2, and anything under 8
			// gives a step of 1. The pan slows near the target and lands on it exactly.
			if (dx != 0)
				dx /= Math.min(8, Math.abs(dx));
			if (dy != 0)
				dy /= Math.min(8, Math.abs(dy));
			setOrigin(dx + offsetX, dy + offsetY, true);
			if (pendingX == offsetX && pendingY == offsetY) {
				pendingX = -1;
				pendingY = -1;
			}
		}
		if (draw) {
			int tilesW = (int) Math.ceil((float) width / zoomScale);
			int tilesH = (int) Math.ceil((float) height / zoomScale);
			List list = tileGrid.pickObjects(offsetX - tilesW / 2 - 1, offsetY - tilesH / 2 - 1, tilesW / 2 + offsetX + 1, 1 + (tilesH / 2 + offsetY), x, y, width, height, mouseX, mouseY);
			HashSet set1 = new HashSet();
			for (Iterator it = list.iterator(); it.hasNext();) {
				Widget2 npc = (Widget2) it.next();
				set1.add(npc);
				ScriptEvent rloader = new ScriptEvent();
				rloader.args = (new Object[] {
						new SpriteSlot(npc.getSlot(), npc.minTile, npc.maxTile), Integer.valueOf(mouseX), Integer.valueOf(mouseY)
				});
				// Objects still under the pointer from the last call get priority 17 and new ones
				// get 15; objects the pointer has left get 16 in the loop below.
				if (visibleTiles.contains(npc))
					rloader.priority = 17;
				else
					rloader.priority = 15;
				OpcodeTask.renderTile(rloader, 500000, 475000);
			}

			for (Iterator it = visibleTiles.iterator(); it.hasNext();) {
				Widget2 n2 = (Widget2) it.next();
				if (!set1.contains(n2)) {
					ScriptEvent rloader = new ScriptEvent();
					rloader.args = (new Object[] {
							new SpriteSlot(n2.getSlot(), n2.minTile, n2.maxTile), Integer.valueOf(mouseX), Integer.valueOf(mouseY)
					});
					rloader.priority = 16;
					OpcodeTask.renderTile(rloader, 500000, 475000);
				}
			}

			visibleTiles = set1;
		}
	}

	/**
	 * View centre in level-relative tiles. resetDrag cancels a drag in progress, so trackScroll's
	 * next drag starts from the new origin.
	 */
	public final void setOrigin(int x, int y, boolean resetDrag) {
		offsetX = x;
		offsetY = y;
		Clock.now();
		if (resetDrag)
			dragStartY = dragOriginX = dragStartX = dragOriginY = -1;
	}

	/**
	 * Takes an absolute tile and stores it as the level-relative target that trackDrag pans
	 * toward; points outside the current level are ignored.
	 */
	public final void setHover(int x, int y) {
		if (currentLevel != null && currentLevel.isInside(x, y)) {
			pendingX = x - (currentLevel.minX << 6);
			pendingY = y - (currentLevel.minY << 6);
		}
	}

	/**
	 * -1 on either axis means no animated pan is pending; trackScroll allows dragging only in that
	 * state.
	 */
	public int pendingX;

	public int pendingY;

	public int lastTileW;

	public int lastTileH;

	public int lastDrawX;

	public int lastDrawY;

	public int maxTicks;

	public int ticksPerStep;

	public boolean keepAlive;

	/**
	 * Non-null while a highlight is active; passed to drawTiles and cleared by drawMap after
	 * maxTicks steps.
	 */
	public HashSet highlightSet;

	public int tickCounter;

	public int tickRemainder;

	public int dragOriginX;

	public int dragOriginY;

	/**
	 * Current pixels per tile; trackDrag eases it toward targetZoom, and selectAt sets both at
	 * once.
	 */
	public float zoomScale;

	public float targetZoom;

	public int dragStartX;

	public int dragStartY;

	public final HashSet pendingSetA;

	public final HashSet pendingSetB;

	public final HashSet pendingSetC;

	public final HashSet pendingSetD;

	/**
	 * When true, drawMap skips tileGrid.drawTiles.
	 */
	public boolean suppressUpdate;

	public int lastSnapTime;

	/**
	 * trackClick pairs actions[j] with menuIds[j], so every object's actions array needs at least
	 * this many entries.
	 */
	public final int menuIds[] = {
			1008, 1009, 1010, 1011, 1012
	};

	public HashSet visibleTiles;

	/**
	 * Tile under the pointer, found by trackScroll; drawMap prints it for rights of at least 2
	 * when showCoord is set.
	 */
	public TilePosition hoverCoord;

	public boolean showCoord;

	public int overlayOffsetX;

	public int overlayOffsetY;

	/**
	 * Region version the overlay was built for; a null overlay forces the first build regardless
	 * of this value.
	 */
	public int overlayKey;

	public MapView() {
		pendingX = -1;
		pendingY = -1;
		lastTileW = -1;
		lastTileH = -1;
		lastDrawX = -1;
		lastDrawY = -1;
		maxTicks = 3;
		ticksPerStep = 50;
		keepAlive = false;
		highlightSet = null;
		tickCounter = -1;
		tickRemainder = -1;
		dragOriginX = -1;
		dragOriginY = -1;
		dragStartX = -1;
		dragStartY = -1;
		pendingSetA = new HashSet();
		pendingSetB = new HashSet();
		pendingSetC = new HashSet();
		pendingSetD = new HashSet();
		suppressUpdate = false;
		lastSnapTime = 0;
		visibleTiles = new HashSet();
		hoverCoord = null;
		showCoord = false;
		overlayOffsetX = -1;
		overlayOffsetY = -1;
		overlayKey = -1;
	}
}
