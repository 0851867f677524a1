package app.engine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * One square of the world map: 64 by 64 tiles at chunkX, chunkY (in squares). Its ground comes
 * from one full data set (fullArea) or from 8 by 8 tile chunks (chunks). MapView renders it into
 * an image per tile size, kept in cache; MapRegion2 draws the map elements on it: those its own
 * data places on tiles (positionedItems, keyed by the local tile) and those the area's element
 * list puts inside it (looseItems, at world tiles).
 */
public final class MapSquare {

	/**
	 * The rendered square images (Pixmap), keyed by tileSize << 16 | chunkX << 8 | chunkY, within
	 * a budget of bytes (4 per pixel). MapView.updateTileCache turns long unused ones soft.
	 */
	public static final BlockCache cache = new BlockCache(1);

	static {
		cache.data = new LongHashMap(64);
		cache.index = new NodeList();
		cache.capacity = 16 << 20;
		cache.freeSpace = cache.capacity;
	}

	public final int chunkX;
	public final int chunkY;
	/** The area's icon id (MapRegion.iconId) the square belongs to. */
	public final int iconId;
	/** The label fonts by label size (Loader.size), as the map was set up with them. */
	public final HashMap fonts;
	/** Pixels per tile of the last rendering. */
	public int scale;
	public TerrainRegion fullArea;
	public final LinkedList chunks = new LinkedList();
	/** The parts of the square whose data is at hand (Rect in local tiles to its SceneNode2). */
	public final HashMap rects = new HashMap();
	public final HashMap positionedItems = new HashMap();
	public final LinkedList looseItems = new LinkedList();

	public MapSquare(int chunkX, int chunkY, int iconId, HashMap fonts) {
		this.chunkX = chunkX;
		this.chunkY = chunkY;
		this.iconId = iconId;
		this.fonts = fonts;
	}

	/**
	 * Takes the elements of the area's list (InterpolatedTile, at world tiles) that lie inside this
	 * square, each with its label.
	 */
	public final void load(LinkedList elements) {
		looseItems.clear();
		for (Iterator it = elements.iterator(); it.hasNext();) {
			InterpolatedTile element = (InterpolatedTile) it.next();
			TilePosition tile = element.maxTile;
			if (tile.x >> 6 == chunkX && tile.y >> 6 == chunkY) {
				looseItems.add(new InterpolatedTile(tile, tile, element.level, makeLabel(element.level)));
			}
		}
	}

	/**
	 * Notes that the data covers width by height tiles from x, y (local tiles), and places the
	 * map elements its objects carry (an object definition's map element, ObjectDefinition.width)
	 * on their tiles; a loc that changes form gets a MapLocElement, which follows its form.
	 */
	public final void addRect(int x, int y, int width, int height, SceneNode2 data) {
		rects.put(new Rect(x, y, width, height), data);
		Point3[][][][] objects = data.locationLists;
		if (objects == null) {
			return;
		}
		for (int plane = 0; plane < objects.length; plane++) {
			for (int tx = x; tx < x + width; tx++) {
				for (int ty = y; ty < y + height; ty++) {
					Point3[] points = objects[plane][tx][ty];
					if (points == null) {
						continue;
					}
					for (int i = 0; i < points.length; i++) {
						ObjectDefinition definition = MapZone.loadDefinition(points[i].x);
						int element = definition.width;
						TilePosition world = new TilePosition(plane, chunkX * 64 + tx, chunkY * 64 + ty);
						if (definition.morphIds != null) {
							// A loc that changes form shows the element of its current form.
							positionedItems.put(new TilePosition(plane, tx, ty), new MapLocElement(world, world, points[i].x, this));
						} else if (element != -1) {
							positionedItems.put(new TilePosition(plane, tx, ty), new InterpolatedTile(world, world, element, makeLabel(element)));
						}
					}
				}
			}
		}
	}

	/**
	 * The label of an element with definition id: its name, a line per "<br>", measured in the
	 * small label font; null when it has no name or the font is missing.
	 */
	public final Loader makeLabel(int id) {
		GameObject definition = ItemLoader.lookup(id);
		Font font = (Font) fonts.get(Opcode.MAP_LABEL_SMALL);
		if (definition.name == null || font == null) {
			return null;
		}
		String[] lines = definition.name.split("<br>");
		int width = 0;
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, font.stringWidth(lines[i]));
		}
		return new Loader(lines, Opcode.MAP_LABEL_SMALL, width, lines.length * font.lineHeight);
	}

	/**
	 * Fills tile x, y (local) with its underlay colour: the ground image's colour where there is
	 * one, else the underlay definition's. Map y grows upward, image rows downward.
	 */
	public final void drawUnderlay(int x, int y, SceneNode2 data, MaskSet shapes, ColorTable colors) {
		int id = data.underlayIds[0][x][y] & 0xffff;
		if (id == 0) {
			return;
		}
		int rgb = colors.colorAt(x, y);
		if (rgb == -1) {
			rgb = PolynomialRoots.load(id - 1).rgb;
		}
		// Zero is transparent in the square images, so black is kept as 1.
		Rasterizer.fillRect(x * scale, (63 - y) * scale, scale, scale, rgb == 0 ? 1 : rgb);
	}

	/**
	 * Draws the overlays of tile x, y (local), plane by plane, each in its shape: shape 0 covers
	 * the tile, shapes 1 to 8 the mask shapes.masks[shape - 1][rotation]. An overlay's colour is its
	 * map colour (OverlayDefinition.extraD) when set, else its texture's or its own colour; the
	 * colour 0xff00ff marks an overlay that shows nothing.
	 */
	public final void drawOverlay(int x, int y, SceneNode2 data, MaskSet shapes) {
		short[][][] overlays = data.overlayTypes;
		for (int plane = 0; plane < overlays.length; plane++) {
			int id = overlays[plane][x][y] & 0xffff;
			if (id == 0) {
				continue;
			}
			OverlayDefinition definition = OverlayDefinition.load(id - 1);
			int rgb;
			if (definition.extraD != -1) {
				rgb = definition.extraD;
			} else if (definition.extraB >= 0 && RenderUtil.state.textures != null) {
				rgb = RenderUtil.palette[RenderUtil.state.textures.colourOf(definition.extraB)];
			} else if (definition.extraA == 0xff00ff) {
				continue;
			} else {
				rgb = definition.extraA;
			}
			if (rgb == 0) {
				rgb = 1;
			}
			int shape = data.shapeTypes[plane][x][y];
			int left = x * scale;
			int top = (63 - y) * scale;
			if (shape == 0 || shape > shapes.masks.length) {
				Rasterizer.fillRect(left, top, scale, scale, rgb);
				continue;
			}
			byte[] mask = shapes.masks[shape - 1][data.shapeRotations[plane][x][y] & 3];
			int stride = Rasterizer.width;
			for (int row = 0; row < scale; row++) {
				int dest = (top + row) * stride + left;
				for (int col = 0; col < scale; col++) {
					if (mask[row * scale + col] != 0) {
						Rasterizer.pixels[dest + col] = rgb;
					}
				}
			}
		}
	}

	/**
	 * Draws the map scene sprites (ObjectDefinition.length) of the objects on tile x, y (local),
	 * scaled from their 4 pixels a tile and centred on the object's footprint.
	 */
	public final void drawSprites(int x, int y, SceneNode2 data, SpriteRasteriser[] sprites) {
		Point3[][][][] objects = data.locationLists;
		if (objects == null || sprites == null) {
			return;
		}
		for (int plane = 0; plane < objects.length; plane++) {
			Point3[] points = objects[plane][x][y];
			if (points == null) {
				continue;
			}
			for (int i = 0; i < points.length; i++) {
				ObjectDefinition definition = MapZone.loadDefinition(points[i].x);
				int scene = definition.length;
				if (scene < 0 || scene >= sprites.length || sprites[scene] == null) {
					continue;
				}
				SpriteRasteriser sprite = sprites[scene];
				// Rotations 1 and 3 turn the footprint a quarter.
				boolean turned = (points[i].z & 1) == 1;
				int sizeX = turned ? definition.heightOffset : definition.sizeXZ;
				int sizeY = turned ? definition.sizeXZ : definition.heightOffset;
				int drawWidth = sprite.sourceWidth * scale / 4;
				int drawHeight = sprite.sourceHeight * scale / 4;
				int left = x * scale + (sizeX * scale - drawWidth) / 2;
				int top = (64 - y - sizeY) * scale + (sizeY * scale - drawHeight) / 2;
				sprite.drawScaled(left, top, drawWidth, drawHeight);
			}
		}
	}

	/**
	 * Draws an element at screen x, y: its sprite placed against x, y by its alignments (as
	 * Widget2.containsPoint tests them) and its label centred below. tileStep is the pixels per
	 * tile the map is drawn at.
	 */
	public final void drawItem(Widget2 item, int x, int y, float tileStep) {
		GameObject definition = ItemLoader.lookup(item.getSlot());
		Pixmap sprite = definition.getPixmap();
		if (sprite != null) {
			int width = sprite.maxWidth;
			int height = sprite.maxHeight;
			int left;
			switch (definition.horizontalAlignment.code) {
				case 0:
					left = x - width;
					break;
				case 1:
					left = x;
					break;
				default:
					left = x - width / 2;
					break;
			}
			int top;
			switch (definition.verticalAlignment.code) {
				case 1:
					top = y;
					break;
				case 2:
					top = y - height;
					break;
				default:
					top = y - height / 2;
					break;
			}
			sprite.draw(left, top);
		}
		Loader label = item.getOverlay();
		if (label != null) {
			Font font = (Font) fonts.get(label.size);
			if (font != null) {
				for (int line = 0; line < label.lines.length; line++) {
					font.drawCentered(x, y + (line + 1) * font.lineHeight, 0xffffff, 0, label.lines[line]);
				}
			}
		}
	}

	/**
	 * Marks a flashing element at screen x, y: a disc that grows from the element's size and fades
	 * over the flash period, phase counting up to period.
	 */
	public static final void drawObject(GameObject definition, int x, int y, int phase, int period) {
		Pixmap sprite = definition.getPixmap();
		int radius = sprite != null ? Math.max(sprite.maxWidth, sprite.maxHeight) / 2 : 8;
		radius += radius * phase / period;
		int alpha = 255 * (period - phase) / period;
		if (alpha > 0) {
			Rasterizer.fillCircleAlpha(x, y, radius, 0xffffff, alpha);
		}
	}
}
