/*
 * Holds one map area read by decode and answers point queries by asking its sections in list
 * order, where the first section that claims a point gives the answer. isInside first rejects
 * points outside the area's square bounds. Those bounds start empty and grow only as sections call
 * back through setCallback. decode must run before any query, because it creates the section list.
 * Two static helpers sit alongside: decodeTexture builds a Font from shared static tables, and
 * reportError adds a message entry to ColorCache.
 */
package app.engine;

import java.util.Iterator;
import java.util.LinkedList;

public class MapRegion {
	public int regionId;
	/** The area's file name in the map archive's details, compositemap and compositetexture groups. */
	public String key;
	/** The name shown for the area. */
	public String name;
	public int iconId;
	public int color;
	/** The zoom the map opens the area at (25, 37, 50, 75 or 100; MapView.zoomToScale). */
	public int spriteId;
	/**
	 * Sections in the order decode read them; every lookup walks this order and stops at the first
	 * match, so an empty list answers false or null.
	 */
	public LinkedList decorators;
	/** Marks the area the map shows first (MapView.setup). */
	public boolean flagged;
	public TilePosition tile;
	/** The area's bounds in map squares of 64 tiles, as its sections widen them (setCallback). */
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;

	public MapRegion() {
		this.regionId = -1;
		this.iconId = -1;
		this.color = -16777216;
		this.spriteId = -1;
		this.tile = null;
		this.minX = Integer.MAX_VALUE;
		this.maxX = 0;
		this.minY = Integer.MAX_VALUE;
		this.maxY = 0;
		this.flagged = false;
	}

	/**
	 * Builds a Font from tables that must already be filled in the static holders before the call.
	 * Null data returns null and leaves the holders untouched. Otherwise, after computing the
	 * extents, it sets every holder to null, palette included, so each call needs freshly filled
	 * tables.
	 */
	public static Font decodeTexture(byte[] data) {
		if (data == null) {
			return null;
		} else {
			int[] offsetsX = DecodeTables.offsetsX;
			int[] offsetsY = DecodeTables.offsetsY;
			int[] widths = DecodeTables.widths;
			int[] heights = Tables.heights;
			byte[][] pixels = CharsetTable.pixelData;
			Font font = new Font();
			font.glyphPixels = new byte[256][];
			font.lineHeight = 0;
			font.glyphOffsetsX = offsetsX;
			font.glyphOffsetsY = offsetsY;
			font.glyphWidths = widths;
			font.glyphHeights = heights;
			font.readMetrics(data);
			font.glyphPixels = pixels;
			// Only glyphs with a nonzero height can set the top, but every glyph counts toward the
			// bottom. For example, lineHeight 12, highest top 2 and lowest bottom 15 give an
			// ascent of 10 and a descent of 3.
			int minTop = Integer.MAX_VALUE;
			int maxBottom = Integer.MIN_VALUE;

			for(int glyph = 0; glyph < 256; ++glyph) {
				int top = font.glyphOffsetsY[glyph];
				if (top < minTop && font.glyphHeights[glyph] != 0) {
					minTop = top;
				}

				int bottom = top + font.glyphHeights[glyph];
				if (bottom > maxBottom) {
					maxBottom = bottom;
				}
			}

			int ascent = font.lineHeight;
			font.maxAscent = ascent - minTop;
			font.maxDescent = maxBottom - ascent;
			DecodeTables.offsetsX = null;
			DecodeTables.offsetsY = null;
			DecodeTables.widths = null;
			Tables.heights = null;
			DecodeTables.palette = null;
			CharsetTable.pixelData = null;
			return font;
		}
	}

	public static final void reportError(String message) {
		ColorCache.addCacheEntry(30, "", message, (String)null);
	}

	/**
	 * Has no bounds check, unlike isInside: it is true when any section's level-aware test accepts
	 * the point.
	 */
	public final boolean isInsideAt(int level, int x, int y) {
		Iterator iterator = this.decorators.iterator();

		MapSource source;
		do {
			if (!iterator.hasNext()) {
				return false;
			}

			source = (MapSource)iterator.next();
		} while(!source.isWalkable(level, x, y));

		return true;
	}

	public final boolean isInside(int x, int y) {
		// Tests the whole square first: x 130, y 70 lies in square (2, 1). Division truncates
		// toward zero, so -1 also lands in square 0.
		int chunkX = x / 64;
		int chunkY = y / 64;
		if (chunkX >= this.minX && chunkX <= this.maxX && chunkY >= this.minY && chunkY <= this.maxY) {
			Iterator iterator = this.decorators.iterator();

			MapSource source;
			do {
				if (!iterator.hasNext()) {
					return false;
				}

				source = (MapSource)iterator.next();
			} while(!source.isBlocked(x, y));

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads in this order: key, name, a tile int, icon, colour only when hasColor is set, a
	 * skipped byte, the flag (only exactly 1 sets flagged), the zoom into spriteId, then a
	 * one-byte section count of 0 to 255.
	 */
	public final void decode(Reader buffer, int regionId, boolean hasColor) {
		this.regionId = regionId;
		this.key = buffer.readCString();
		this.name = buffer.readCString();
		this.tile = new TilePosition(buffer.readInt());
		this.iconId = buffer.readInt();
		if (hasColor) {
			this.color = buffer.readInt();
		}

		// this byte is read but not used
		buffer.readUnsignedByte();
		int flag = buffer.readUnsignedByte();
		this.flagged = flag == 1;
		this.spriteId = buffer.readUnsignedByte();
		int count = buffer.readUnsignedByte();
		this.decorators = new LinkedList();

		for(int index = 0; index < count; ++index) {
			LinkedList list = this.decorators;
			int typeId = buffer.readUnsignedByte();
			WorldMapSectionType type = (WorldMapSectionType)TlsSocket.findById(new WorldMapSectionType[]{WorldMapSectionType.WORLDMAPSECTIONTYPE3, WorldMapSectionType.WORLDMAPSECTIONTYPE1, WorldMapSectionType.WORLDMAPSECTIONTYPE0, WorldMapSectionType.WORLDMAPSECTIONTYPE2}, typeId);
			int typeIndex = type.index;
			MapSource source;
			// The type's index picks the section class; any other index throws
			// IllegalStateException and ends the decode.
			switch(typeIndex) {
			case 0:
				source = new MapZone(0);
				break;
			case 1:
				source = new MapRegion4();
				break;
			case 2:
				source = new MapZone(1);
				break;
			case 3:
				source = new MapRegion3();
				break;
			default:
				throw new IllegalStateException("");
			}

			source.readFrom(buffer);
			list.add(source);
		}

		// Callbacks run only after every section is read, so all sections see a complete list.
		Iterator iterator = this.decorators.iterator();

		while(iterator.hasNext()) {
			MapSource source = (MapSource)iterator.next();
			source.setCallback(this);
		}

	}

	public final TilePosition getTile(int x, int y) {
		Iterator iterator = this.decorators.iterator();

		MapSource source;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			source = (MapSource)iterator.next();
		} while(!source.isBlocked(x, y));

		return source.getTile(x, y);
	}

	/**
	 * Returns the colours from the first section that accepts the level and point, or null when
	 * none does.
	 */
	public final int[] getDataAt(int level, int x, int y) {
		Iterator iterator = this.decorators.iterator();

		MapSource source;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			source = (MapSource)iterator.next();
		} while(!source.isWalkable(level, x, y));

		return source.getColors(level, x, y);
	}
}
