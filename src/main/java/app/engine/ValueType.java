/*
 * Describes value types whose read and write move an int (typeCode 8), a long (typeCode 9) or a
 * string through readCString and writeCString (any other typeCode) via a Reader. INTEGER, LONG and
 * STRING pair a code and index with a class and such a codec. The class also holds shared mouse
 * and drag state, which the synchronized press, click and release handlers write. Its static
 * helpers draw one tile's walls and icons onto the minimap pixels, decode and cache opcode-driven
 * definitions, and pack a value into a bit range of a config word. Others mark a rectangle of
 * tiles blocked, turn an overlay into an opaque color and project a world point to screen
 * coordinates.
 */
package app.engine;

import java.util.List;

import app.view.ViewUtils;
import input.Position;
import util.IntMath;

public final class ValueType implements ValueCodec, Indexed
{
	public static volatile int		backgroundColor;
	public static volatile int		lastMouseButton;
	/**
	 * These stay -1 until the first onMousePress records a position and time.
	 */
	public static volatile int		lastMouseX		= -1;
	public static volatile int		lastMouseY		= -1;
	public static volatile long		lastMouseTime	= -1L;
	public static int				currentButton;
	public static List				pendingEvents;
	public static int				mouseX;
	public static int				mouseY;
	public static int				eventType;
	/** Read beside eventType by the per-frame input checks (SceneNode2, the login screen). */
	public static int				eventButton;
	public static int				pointerX;
	public static long				currentTime;
	/**
	 * Written by onMouseClick; volatile so reads from other threads see the latest click.
	 */
	public static volatile int		dragX;
	public static volatile int		dragY;
	public static volatile long		dragTime;
	public static int				pointerY;
	public static int				scrollAmount;
	public static int				clickCount;
	public static long				pressedTime;
	public static int				idleCycles;
	public static int				focusCycles;
	public static volatile boolean	focused;
	public static boolean			dragging;
	public static volatile boolean	inside;

	/**
	 * The press and click handlers record input only while this is non-null.
	 */
	public static ValueType				instance			= new ValueType(0);
	/**
	 * The constants from here on carry only a typeCode from 1 to 4, so read and write on them take
	 * the string path, and their code and index are -1.
	 */
	public static final ValueType		UNKNOWN				= new ValueType(1);
	public static final ValueType		YES					= new ValueType(1);
	public static final ValueType		NO					= new ValueType(1);
	public static final ValueType		TYPE2_FIRST			= new ValueType(2);
	public static final ValueType		TYPE2_SECOND		= new ValueType(2);
	public static final ValueType		TYPE2_THIRD			= new ValueType(2);
	public static final ValueType		TYPE2_FOURTH		= new ValueType(2);
	public static final ValueType		TYPE2_FIFTH			= new ValueType(2);
	public static final ValueType		TYPE2_SIXTH			= new ValueType(2);
	public static final ValueType		TYPE2_SEVENTH		= new ValueType(2);
	public static final ValueType		TYPE2_EIGHTH		= new ValueType(2);
	public static final ValueType		TYPE2_NINTH			= new ValueType(2);
	public static final ValueType		TYPE2_TENTH			= new ValueType(2);
	public static final ValueType		TYPE2_ELEVENTH		= new ValueType(2);
	public static final ValueType		TYPE2_TWELFTH		= new ValueType(2);
	public static final ValueType		TYPE2_THIRTEENTH	= new ValueType(2);
	public static final ValueType		TYPE3_FIRST			= new ValueType(3);
	public static final ValueType		TYPE3_SECOND		= new ValueType(3);
	public static final ValueType		TYPE3_THIRD			= new ValueType(3);
	public static final ValueType		TYPE3_FOURTH		= new ValueType(3);
	public static final ValueType		TYPE4_FIRST			= new ValueType(4);
	public static final ValueType		TYPE4_SECOND		= new ValueType(4);
	public static final ValueType		TYPE4_THIRD			= new ValueType(4);
	public static final ValueType		TYPE4_FOURTH		= new ValueType(4);
	public static final ValueType		TYPE4_FIFTH			= new ValueType(4);
	public static final ValueType		TYPE4_SIXTH			= new ValueType(4);
	public static final ValueType		TYPE4_SEVENTH		= new ValueType(4);
	public static final ValueType		TYPE4_EIGHTH		= new ValueType(4);
	public static final ValueType		TYPE4_NINTH			= new ValueType(4);
	public static final ValueType		TYPE4_TENTH			= new ValueType(4);
	public static final ValueType		TYPE4_ELEVENTH		= new ValueType(4);
	public static final ValueType		TYPE4_TWELFTH		= new ValueType(4);
	public static final ValueType		TYPE4_THIRTEENTH	= new ValueType(4);
	public static final ValueType		TYPE4_FOURTEENTH	= new ValueType(4);
	public static final ValueType		TYPE4_FIFTEENTH		= new ValueType(4);
	public static final ValueType		TYPE4_SIXTEENTH		= new ValueType(4);

	/**
	 * Chooses the encoding in read and write: 8 is an int, 9 is a long, and anything else is a
	 * string. It is -1 for instances built with the four-argument constructor.
	 */
	public final int typeCode;

	/**
	 * Used for codec-only instances: code and index are set to -1, and valueClass and codec to
	 * null, so getIndex returns -1.
	 */
	public ValueType(int typeCode)
	{
		this.typeCode = typeCode;
		this.code = -1;
		this.index = -1;
		this.valueClass = null;
		this.codec = null;
	}

	@Override
	public Object read(Reader b)
	{
		// Each case must match the same case in write, so a value written by one instance reads
		// back unchanged.
		switch (this.typeCode)
		{
		case 8:
			return Integer.valueOf(b.readInt());
		case 9:
			return Long.valueOf(b.readLong());
		default:
			return b.readCString();
		}
	}

	/**
	 * Casts v to Integer for 8, Long for 9 and String otherwise, so a value of another class
	 * throws ClassCastException.
	 */
	@Override
	public void write(Object v, Reader b)
	{
		switch (this.typeCode)
		{
		case 8:
			b.writeInt(((Integer) v).intValue());
			break;
		case 9:
			b.writeLong(((Long) v).longValue());
			break;
		default:
			b.writeCString((String) v);
		}
	}

	/**
	 * Draws the minimap marks for one tile from up to three scene objects, where a zero tag means
	 * that slot is empty. The primary tag draws wall lines or an icon, the secondary tag an icon
	 * or a shape-9 diagonal, and the tertiary tag only an icon.
	 */
	public static final void placeObjects(int plane, int x, int y, int color, int flaggedColor)
	{
		long primaryTag = MapRenderer.mapSprite.getBaseFlags(plane, x, y);
		if (0L != primaryTag) {
			int info = MapRenderer.mapSprite.getConfig(plane, x, y, primaryTag);
			// Bits 6 and 7 of the config give the rotation (0 to 3), and the low five bits give
			// the shape.
			int rotation = info >> 6 & 3;
			int shape = info & 0x1F;
			int lineColor = flaggedColor;
			// Flagged objects use flaggedColor; others use color.
			if (!NamedToken.isFlagged(primaryTag)) {
				lineColor = color;
			}

			int[] pixels = MapRenderer.minimap.pixels;
			int rowOffset = IntMath.offset(103, y, 2048, x * 4);
			// Each tile covers 4 by 4 pixels: +1 to +3 moves along a row and +512 steps one row,
			// so +1539 is the tile's opposite corner.
			int pixel = rowOffset + 24624;
			ObjectDefinition definition = MapZone.loadDefinition(CharsetTable.decodeIndex(primaryTag));
			// An icon index other than -1 draws the sprite instead of lines, and a missing sprite
			// draws nothing.
			int iconIndex = definition.length;
			if (iconIndex != -1) {
				SpriteRasteriser icon = MinimapRegion.tiles[iconIndex];
				if (icon != null) {
					int offsetX = (definition.sizeXZ * 4 - icon.width) / 2;
					int sizeY = definition.heightOffset;
					// The icon is centred in the object's footprint, and y is flipped so a larger
					// tile y gives a smaller screen y. For y 10, sizeY 1 and a 4-pixel-high icon,
					// the top is (104-10-1)*4+0+48 = 420.
					icon.drawClipped(offsetX + x * 4 + 48, (104 - y - sizeY) * 4 + (sizeY * 4 - icon.height) / 2 + 48);
				}
			} else {
				// Rotation 0 marks the tile's first column, 1 its first row, 2 its last column and
				// 3 its last row.
				if (shape == 0 || shape == 2) {
					if (rotation == 0) {
						pixels[pixel] = lineColor;
						pixels[pixel + 512] = lineColor;
						pixels[pixel + 1024] = lineColor;
						pixels[pixel + 1536] = lineColor;
					} else if (rotation == 1) {
						pixels[pixel] = lineColor;
						pixels[pixel + 1] = lineColor;
						pixels[pixel + 2] = lineColor;
						pixels[pixel + 3] = lineColor;
					} else if (rotation == 2) {
						pixels[pixel + 3] = lineColor;
						pixels[pixel + 515] = lineColor;
						pixels[pixel + 1027] = lineColor;
						pixels[pixel + 1539] = lineColor;
					} else if (rotation == 3) {
						pixels[pixel + 1536] = lineColor;
						pixels[pixel + 1537] = lineColor;
						pixels[pixel + 1538] = lineColor;
						pixels[pixel + 1539] = lineColor;
					}
				}

				// Shape 3 sets a single corner pixel, with the corner chosen by rotation.
				if (shape == 3) {
					if (rotation == 0) {
						pixels[pixel] = lineColor;
					} else if (rotation == 1) {
						pixels[pixel + 3] = lineColor;
					} else if (rotation == 2) {
						pixels[pixel + 1539] = lineColor;
					} else if (rotation == 3) {
						pixels[pixel + 1536] = lineColor;
					}
				}

				// Shape 2 already drew one side above, and this adds the next side. Rotation 0,
				// for example, gets the first column plus the first row, forming an L.
				if (shape == 2) {
					if (rotation == 3) {
						pixels[pixel] = lineColor;
						pixels[pixel + 512] = lineColor;
						pixels[pixel + 1024] = lineColor;
						pixels[pixel + 1536] = lineColor;
					} else if (rotation == 0) {
						pixels[pixel] = lineColor;
						pixels[pixel + 1] = lineColor;
						pixels[pixel + 2] = lineColor;
						pixels[pixel + 3] = lineColor;
					} else if (rotation == 1) {
						pixels[pixel + 3] = lineColor;
						pixels[pixel + 515] = lineColor;
						pixels[pixel + 1027] = lineColor;
						pixels[pixel + 1539] = lineColor;
					} else if (rotation == 2) {
						pixels[pixel + 1536] = lineColor;
						pixels[pixel + 1537] = lineColor;
						pixels[pixel + 1538] = lineColor;
						pixels[pixel + 1539] = lineColor;
					}
				}
			}
		}

		long secondaryTag = MapRenderer.mapSprite.getSceneSpriteC(plane, x, y);
		if (secondaryTag != 0L) {
			int info = MapRenderer.mapSprite.getConfig(plane, x, y, secondaryTag);
			int rotation = info >> 6 & 3;
			int shape = info & 0x1F;
			ObjectDefinition definition = MapZone.loadDefinition(CharsetTable.decodeIndex(secondaryTag));
			int iconIndex = definition.length;
			if (iconIndex != -1) {
				SpriteRasteriser icon = MinimapRegion.tiles[iconIndex];
				if (icon != null) {
					int offsetX = (definition.sizeXZ * 4 - icon.width) / 2;
					int sizeY = definition.heightOffset;
					icon.drawClipped(offsetX + x * 4 + 48, (104 - y - sizeY) * 4 + (sizeY * 4 - icon.height) / 2 + 48);
				}
			} else if (shape == 9) {
				int diagonalColor;
				// Shape 9 draws a four-pixel diagonal, and flagged objects get a different color.
				if (NamedToken.isFlagged(secondaryTag)) {
					diagonalColor = 15597568;
				} else {
					diagonalColor = 15658734;
				}

				int[] pixels = MapRenderer.minimap.pixels;
				int rowOffset = IntMath.offset(103, y, 2048, x * 4);
				int pixel = rowOffset + 24624;
				// Rotations 1 and 3 run from the first pixel to the opposite corner (+0, +513,
				// +1026, +1539); rotations 0 and 2 run the other diagonal.
				if (rotation != 0 && rotation != 2) {
					pixels[pixel] = diagonalColor;
					pixels[pixel + 513] = diagonalColor;
					pixels[pixel + 1026] = diagonalColor;
					pixels[pixel + 1539] = diagonalColor;
				} else {
					pixels[pixel + 1536] = diagonalColor;
					pixels[pixel + 1025] = diagonalColor;
					pixels[pixel + 514] = diagonalColor;
					pixels[pixel + 3] = diagonalColor;
				}
			}
		}

		// The third slot draws only an icon; without one it leaves the tile untouched.
		long tertiaryTag = MapRenderer.mapSprite.getSceneSpriteB(plane, x, y);
		if (tertiaryTag != 0L) {
			ObjectDefinition definition = MapZone.loadDefinition(CharsetTable.decodeIndex(tertiaryTag));
			int iconIndex = definition.length;
			if (iconIndex != -1) {
				SpriteRasteriser icon = MinimapRegion.tiles[iconIndex];
				if (icon != null) {
					int offsetX = (definition.sizeXZ * 4 - icon.width) / 2;
					int sizeY = definition.heightOffset;
					icon.drawClipped(offsetX + x * 4 + 48, (104 - y - sizeY) * 4 + (sizeY * 4 - icon.height) / 2 + 48);
				}
			}
		}

	}

	/**
	 * Returns the cached definition for key, or decodes it from file group 33 and caches it. When
	 * the file is missing, the defaults below are cached unchanged, so a later call does not
	 * reload it.
	 */
	public static SoundSystem loadTileFlags(int key)
	{
		SoundSystem definition = (SoundSystem) SoundSystem.smallCache.get((long) key);
		if (definition != null) {
			return definition;
		} else {
			byte[] data = SoundSystem.fileLoader.loadFile(33, key, null);
			definition = new SoundSystem();
			definition.startValue = 255;
			definition.endValue = 255;
			definition.delay = -1;
			definition.duration = 70;
			definition.primarySprite = -1;
			definition.secondarySprite = -1;
			definition.width = 30;
			definition.padding = 0;
			definition.key = key;
			if (data != null) {
				Reader buffer = new Reader(data);

				// Opcode 0 ends the stream. Opcodes 1 and 6 read and discard a field, opcode 4
				// sets delay to 0 with no payload, and opcodes not listed here read no bytes.
				for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
					if (opcode == 1) {
						buffer.readUnsignedShort();
					} else if (opcode == 2) {
						definition.startValue = buffer.readUnsignedByte();
					} else if (opcode == 3) {
						definition.endValue = buffer.readUnsignedByte();
					} else if (opcode == 4) {
						definition.delay = 0;
					} else if (opcode == 5) {
						definition.duration = buffer.readUnsignedShort();
					} else if (opcode == 6) {
						buffer.readUnsignedByte();
					} else if (opcode == 7) {
						definition.primarySprite = buffer.readSmartOrNegOne();
					} else if (opcode == 8) {
						definition.secondarySprite = buffer.readSmartOrNegOne();
					} else if (opcode == 11) {
						definition.delay = buffer.readUnsignedShort();
					} else if (opcode == 14) {
						definition.width = buffer.readUnsignedByte();
					} else if (opcode == 15) {
						definition.padding = buffer.readUnsignedByte();
					}
				}
			}

			SoundSystem.smallCache.put(definition, (long) key);
			return definition;
		}
	}

	/**
	 * Writes value into the bit range that BitMaskTable gives for id, leaving the other bits of
	 * queueY[index] as they were.
	 */
	public static void setConfigBits(int id, int value)
	{
		BitMaskTable table = BitMaskTable.lookup(id);
		int index = table.x;
		int low = table.y;
		int high = table.z;
		int mask = BitTables.powers[high - low];
		// A value outside 0 to mask is stored as 0 rather than truncated.
		if (value < 0 || value > mask) {
			value = 0;
		}

		// The first term clears the range and the second sets it. With low 4, mask 7 and value 5,
		// bits 4 to 6 become 101, so 80 is ORed in.
		BitTables.queueY[index] = ~(mask << low) & BitTables.queueY[index] | (value & mask) << low;
	}

	/**
	 * Marks the tiles from startX to startX+endX and from startY to startY+endY on plane 0 as
	 * blocked (127). endX and endY act as inclusive extents, and tiles outside 0 to 103 are
	 * skipped.
	 */
	public static final void copyTileFlags(int startX, int startY, int endX, int endY)
	{
		for (int tileY = startY; tileY <= startY + endY; ++tileY) {
			for (int tileX = startX; tileX <= startX + endX; ++tileX) {
				if (tileX >= 0 && tileX < 104 && tileY >= 0 && tileY < 104) {
					DecodeTables.blocked[0][tileX][tileY] = 127;
					// Border tiles copy the light value from their outside neighbour. On a corner,
					// both an x test and a y test pass and the y copy runs last, so it wins. With
					// an extent of 0, both tests on that axis pass and the far-side copy wins.
					if (startX == tileX && tileX > 0) {
						MapTables.lightTable[0][tileX][tileY] = MapTables.lightTable[0][tileX - 1][tileY];
					}

					if (startX + endX == tileX && tileX < 103) {
						MapTables.lightTable[0][tileX][tileY] = MapTables.lightTable[0][tileX + 1][tileY];
					}

					if (startY == tileY && tileY > 0) {
						MapTables.lightTable[0][tileX][tileY] = MapTables.lightTable[0][tileX][tileY - 1];
					}

					if (startY + endY == tileY && tileY < 103) {
						MapTables.lightTable[0][tileX][tileY] = MapTables.lightTable[0][tileX][tileY + 1];
					}
				}
			}
		}

	}

	/**
	 * Maps an overlay id to an opaque ARGB color, trying four sources in turn. When extraD is
	 * non-negative it uses an HSL colour from extraE, extraF and extraG; otherwise the texture's
	 * colour. Failing that, it returns the caller's color for the transparent marker, or else the
	 * overlay's own hue, saturation and lightness.
	 */
	public static int getTileColor(int id, int defaultColor)
	{
		OverlayDefinition overlay = OverlayDefinition.load(id);
		int color;
		if (overlay.extraD >= 0) {
			int hue = overlay.extraE;
			int saturation = overlay.extraF;
			int lightness = overlay.extraG;
			// Saturation halves once for each lightness threshold passed, so lightness 200 passes
			// 179 and 192 and ends at a quarter.
			if (lightness > 179) {
				saturation /= 2;
			}

			if (lightness > 192) {
				saturation /= 2;
			}

			if (lightness > 217) {
				saturation /= 2;
			}

			if (lightness > 243) {
				saturation /= 2;
			}

			// For example, hue 128, saturation 128 and lightness 100 pack to (32<<10)+(4<<7)+50 =
			// 33330 before the palette lookup.
			int hsl = (hue / 4 << 10) + (saturation / 32 << 7) + lightness / 2;
			color = ItemComparator.encodeSkillValue(hsl);
			color = RenderUtil.palette[color];
		} else {
			int texture = overlay.extraB;
			if (texture >= 0) {
				color = RenderUtil.state.textures.colourOf(texture);
				color = ItemComparator.encodeSkillValue(color);
				color = RenderUtil.palette[color];
			} else if (overlay.extraA == 16711935) {
				// transparent overlay keeps the caller's color as it is
				return defaultColor;
			} else {
				// Same packing as the first branch, built step by step from the overlay's own
				// fields.
				int hsl = overlay.hue / 4 << 10;
				int saturation = overlay.saturation;
				int lightness = overlay.lightness;
				if (lightness > 179) {
					saturation /= 2;
				}

				if (lightness > 192) {
					saturation /= 2;
				}

				if (lightness > 217) {
					saturation /= 2;
				}

				if (lightness > 243) {
					saturation /= 2;
				}

				saturation /= 32;
				saturation <<= 7;
				hsl += saturation;
				hsl += lightness / 2;
				hsl = ItemComparator.encodeSkillValue(hsl);
				color = RenderUtil.palette[hsl];
			}
		}

		// Forces full alpha; the transparent case returned earlier without it.
		return color | 0xFF000000;
	}

	/**
	 * Records the press position and time, and clears backgroundColor.
	 */
	public static final synchronized void onMousePress(Position event)
	{
		if (instance != null) {
			ValueType.backgroundColor = 0;
			ValueType.lastMouseX = (int) (double) event.x;
			ValueType.lastMouseY = (int) (double) event.y;
			ValueType.lastMouseTime = System.currentTimeMillis();
		}
	}

	/**
	 * Records the click start in the drag fields along with the button; onMouseRelease later
	 * clears dragging.
	 */
	public static final synchronized void onMouseClick(Position event, int button)
	{
		System.out.println("Mouse Pressed");
		if (instance != null) {
			ValueType.backgroundColor = 0;
			ValueType.dragX = (int) (double) event.x;
			ValueType.dragY = (int) (double) event.y;
			ValueType.dragTime = Clock.nextTimestamp();
			ValueType.lastMouseButton = button;
			// A touch going down (1) holds the pointer until onMouseRelease.
			if (button == 1)
				ValueType.dragging = true;
		}

	}

	/** The pointer is let go (the touch lifted or cancelled): a component drag drops. */
	public static final synchronized void onMouseRelease()
	{
		ValueType.dragging = false;
	}

	/**
	 * Always reports 0.
	 */
	public synchronized int getSize()
	{
		return 0;
	}

	public static FileLoader pendingFile;
	/** The row ids the last database-table lookup found (TlsTransport ops 7500-7510), or null. */
	public static List<Integer> listeners;

	// jav_config param "14".
	public static int param14;

	/**
	 * For every constant the code equals the index.
	 */
	public static final ValueType INTEGER = new ValueType(0, 0, Integer.class, new ValueType(8));
	public static final ValueType LONG = new ValueType(1, 1, Long.class, new ValueType(9));
	public static final ValueType STRING = new ValueType(2, 2, String.class, new ValueType(10));

	public final int code;
	public final int index;
	public final Class<?> valueClass;
	public final ValueCodec codec;

	/**
	 * typeCode is set to -1, so read and write on the constant itself take the string path; values
	 * convert through codec.
	 */
	public ValueType(int code, int index, Class<?> javaType, ValueCodec codec) {
		this.code = code;
		this.index = index;
		this.valueClass = javaType;
		this.codec = codec;
		this.typeCode = -1;
	}

	/**
	 * Passes value to the scene element only when ensureLoaded reports id as loaded.
	 */
	public static final void notifyWidget(int id, int value) {
		if (SoundSystem.sceneManager.ensureLoaded(id)) {
			ItemComparator.processEntities(SoundSystem.sceneManager.elements[id], value);
		}

	}

	public static final void projectToScreen(int x, int y, int height) {
		// Points outside 128..13056 on either axis get -1, -1 to mean off screen.
		if (x < 128 || y < 128 || x > 13056 || y > 13056) {
			GameState.screenX = -1;
			GameState.screenY = -1;
		} else {
			// Depth is the terrain height at the point minus height; the camera position is then
			// subtracted on each axis.
			int z = ViewUtils.interpolateHeight(x, y, SceneNode.currentPlane) - height;
			x -= CharsetTable.position;
			z -= SecureRandomLoader.counter;
			y -= MapRenderer.cameraZ;
			// The tables hold fixed-point values, so each product is shifted right by 16.
			int pitchSin = RenderUtil.sinTable[GameState.cameraPitch];
			int pitchCos = RenderUtil.cosTable[GameState.cameraPitch];
			int yawSin = RenderUtil.sinTable[Defaults.cameraYaw];
			int yawCos = RenderUtil.cosTable[Defaults.cameraYaw];
			// rotatedX must be computed before y is reassigned, because both lines read the
			// original y.
			int rotatedX = y * yawSin + x * yawCos >> 16;
			y = y * yawCos - x * yawSin >> 16;
			// x is reused here for the vertical offset that feeds screenY, and y becomes the
			// depth.
			x = pitchCos * z - pitchSin * y >> 16;
			y = pitchCos * y + pitchSin * z >> 16;
			// Depth below 50 counts as behind the near plane and is not projected, which also
			// prevents dividing by zero.
			if (y >= 50) {
				// For rotatedX 100, projectionScale 512 and depth 512, the point lands 100 pixels
				// right of the view centre.
				GameState.screenX = GameState.viewWidth / 2 + rotatedX * GameState.projectionScale / y;
				GameState.screenY = GameState.viewHeight / 2 + x * GameState.projectionScale / y;
			} else {
				GameState.screenX = -1;
				GameState.screenY = -1;
			}

		}
	}

	/**
	 * Returns index, which the three typed constants set equal to their code and the typeCode-only
	 * constants set to -1.
	 */
	@Override
	public final int getIndex() {
		return index;
	}
}
