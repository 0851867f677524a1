// Part of the stand-in game server (not game code): placeholder art made in code, one plain solid
// shape per sprite in its own colour, written in the palette sprite form the client decodes
// (TileDecoder.loadTiles), the title image as a JPEG (ImageDecoder.decode), and bitmap fonts
// whose glyphs are drawn from a font file this machine has (Debian's fonts-dejavu-core by
// default; the settings standin.fontFile and standin.boldFontFile name others; without the file
// the Java runtime's sans-serif face), as glyph sprites plus the metrics file Font.readMetrics
// reads.
package server;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public final class PlaceholderArt {

	public static final String DEFAULT_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
	public static final String DEFAULT_BOLD_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

	/** The shapes a placeholder sprite can be. */
	public enum Shape { BOX, ROUND, DIAMOND, LEFT, RIGHT, UP, DOWN }

	/** One frame: its pixels (0 is transparent, else an RGB colour) and its size. */
	public static final class Frame {
		final int width;
		final int height;
		final int offsetX;
		final int offsetY;
		final int[] pixels;

		Frame(int width, int height, int offsetX, int offsetY, int[] pixels) {
			this.width = width;
			this.height = height;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.pixels = pixels;
		}
	}

	private PlaceholderArt() {
	}

	/** One shape filling a width by height frame in one colour. */
	public static Frame shape(Shape shape, int width, int height, int rgb) {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The position relative to the centre, from -1 to 1 on each axis.
				double dx = (2.0 * x + 1 - width) / width;
				double dy = (2.0 * y + 1 - height) / height;
				boolean inside;
				switch (shape) {
				case ROUND:
					inside = dx * dx + dy * dy <= 1.0;
					break;
				case DIAMOND:
					inside = Math.abs(dx) + Math.abs(dy) <= 1.0;
					break;
				case LEFT:
					inside = Math.abs(dy) <= (dx + 1.0) / 2.0;
					break;
				case RIGHT:
					inside = Math.abs(dy) <= (1.0 - dx) / 2.0;
					break;
				case UP:
					inside = Math.abs(dx) <= (dy + 1.0) / 2.0;
					break;
				case DOWN:
					inside = Math.abs(dx) <= (1.0 - dy) / 2.0;
					break;
				default:
					inside = true;
				}
				pixels[y * width + x] = inside ? rgb : 0;
			}
		}
		return new Frame(width, height, 0, 0, pixels);
	}

	/**
	 * A compass: a disc of size pixels across in one colour with a pointer in another in its top
	 * half (north, when it is not turned), so a turn shows.
	 */
	public static byte[] compass(int size, int disc, int pointer) {
		Frame frame = shape(Shape.ROUND, size, size, disc);
		Frame north = shape(Shape.UP, size / 3, size / 2, pointer);
		for (int y = 0; y < north.height; y++) {
			for (int x = 0; x < north.width; x++) {
				if (north.pixels[y * north.width + x] != 0) {
					frame.pixels[y * size + x + (size - north.width) / 2] = pointer;
				}
			}
		}
		return sprites(size, size, frame);
	}

	/** A sprite file of frames of one shape and size, one a colour. */
	public static byte[] spritesInColours(Shape shape, int width, int height, int... colours) {
		Frame[] frames = new Frame[colours.length];
		for (int i = 0; i < colours.length; i++) {
			frames[i] = shape(shape, width, height, colours[i]);
		}
		return sprites(width, height, frames);
	}

	/** A sprite file of one frame. */
	public static byte[] sprite(Shape shape, int width, int height, int rgb) {
		return sprites(width, height, shape(shape, width, height, rgb));
	}

	/** A sprite file of count frames of one shape, each in its own colour, from rgb onwards. */
	public static byte[] spriteSet(Shape shape, int width, int height, int count, int rgb) {
		Frame[] frames = new Frame[count];
		for (int i = 0; i < count; i++) {
			frames[i] = shape(shape, width, height, shade(rgb, i));
		}
		return sprites(width, height, frames);
	}

	/** A colour a step away from rgb, so the frames of a set tell apart. */
	static int shade(int rgb, int step) {
		int r = (rgb >> 16 & 0xff) + step * 37 & 0xff;
		int g = (rgb >> 8 & 0xff) + step * 71 & 0xff;
		int b = (rgb & 0xff) + step * 113 & 0xff;
		return r << 16 | g << 8 | b;
	}

	/**
	 * The palette sprite form: each frame's pixels as palette indexes (encoding byte 0, row by
	 * row), the palette (3 bytes per colour, index 0 left out as transparent), then the origin
	 * size, the palette size, the frames' x offsets, y offsets, widths and heights, and the frame
	 * count in the last two bytes.
	 */
	public static byte[] sprites(int originWidth, int originHeight, Frame... frames) {
		Map<Integer, Integer> palette = new LinkedHashMap<>();
		for (Frame frame : frames) {
			for (int rgb : frame.pixels) {
				if (rgb != 0 && !palette.containsKey(rgb)) {
					if (palette.size() == 255) {
						throw new IllegalArgumentException("more than 255 colours");
					}
					palette.put(rgb, palette.size() + 1);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Frame frame : frames) {
			out.write(0);
			for (int rgb : frame.pixels) {
				out.write(rgb == 0 ? 0 : palette.get(rgb));
			}
		}
		for (int rgb : palette.keySet()) {
			out.write(rgb >> 16);
			out.write(rgb >> 8);
			out.write(rgb);
		}
		GameData.writeShort(out, originWidth);
		GameData.writeShort(out, originHeight);
		out.write(palette.size());
		for (Frame frame : frames) {
			GameData.writeShort(out, frame.offsetX);
		}
		for (Frame frame : frames) {
			GameData.writeShort(out, frame.offsetY);
		}
		for (Frame frame : frames) {
			GameData.writeShort(out, frame.width);
		}
		for (Frame frame : frames) {
			GameData.writeShort(out, frame.height);
		}
		GameData.writeShort(out, frames.length);
		return out.toByteArray();
	}

	/** A JPEG of a solid background with one solid round shape in its middle. */
	public static byte[] titleImage(int width, int height, int background, int shapeColour) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(background));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(shapeColour));
		g.fillOval(width / 2 - height / 3, height / 6, height * 2 / 3, height * 2 / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** A font's two files: the glyph sprites and the metrics. */
	public static final class FontFiles {
		public final byte[] glyphs;
		public final byte[] metrics;

		FontFiles(byte[] glyphs, byte[] metrics) {
			this.glyphs = glyphs;
			this.metrics = metrics;
		}
	}

	/**
	 * A bitmap font of 256 glyphs (cp1252 codes) drawn from the font file at a pixel size. Each
	 * glyph is a frame placed in a cell as tall as the font's ascent plus descent; a glyph pixel is
	 * set where the drawn text covers at least half of it. The metrics are the 256 advances and
	 * the ascent, the rows from the cell top to the baseline.
	 */
	public static FontFiles font(String path, float size) {
		java.awt.Font face = loadFace(path).deriveFont(size);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D pg = probe.createGraphics();
		pg.setFont(face);
		FontMetrics metrics = pg.getFontMetrics();
		int ascent = metrics.getAscent();
		int cellHeight = ascent + metrics.getDescent();
		int cellWidth = metrics.getMaxAdvance() > 0 ? metrics.getMaxAdvance() : (int) size * 2;
		pg.dispose();
		Frame[] frames = new Frame[256];
		byte[] advances = new byte[257];
		for (int code = 0; code < 256; code++) {
			char c = cp1252(code);
			if (code < 32 || !face.canDisplay(c)) {
				frames[code] = new Frame(0, 0, 0, 0, new int[0]);
				advances[code] = (byte) (code < 32 ? 0 : metrics.charWidth(' '));
				continue;
			}
			int advance = Math.min(metrics.charWidth(c), 255);
			advances[code] = (byte) advance;
			int width = Math.max(cellWidth, advance) + 4;
			BufferedImage cell = new BufferedImage(width, cellHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = cell.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(face);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(c), 2, ascent);
			g.dispose();
			int minX = width;
			int minY = cellHeight;
			int maxX = -1;
			int maxY = -1;
			for (int y = 0; y < cellHeight; y++) {
				for (int x = 0; x < width; x++) {
					if ((cell.getRGB(x, y) >>> 24) >= 128) {
						minX = Math.min(minX, x);
						minY = Math.min(minY, y);
						maxX = Math.max(maxX, x);
						maxY = Math.max(maxY, y);
					}
				}
			}
			if (maxX < 0) {
				frames[code] = new Frame(0, 0, 0, 0, new int[0]);
				continue;
			}
			int w = maxX - minX + 1;
			int h = maxY - minY + 1;
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = (cell.getRGB(minX + x, minY + y) >>> 24) >= 128 ? 0xffffff : 0;
				}
			}
			frames[code] = new Frame(w, h, Math.max(minX - 2, 0), minY, pixels);
		}
		advances[256] = (byte) ascent;
		return new FontFiles(sprites(cellWidth, cellHeight, frames), advances);
	}

	/** The font file's face; without the file, the Java runtime's own sans-serif face. */
	private static java.awt.Font loadFace(String path) {
		if (!new File(path).isFile()) {
			System.out.println("[stand-in] no font file " + path + " (settings standin.fontFile, standin.boldFontFile): using the runtime's sans-serif font");
			return new java.awt.Font(java.awt.Font.SANS_SERIF, path.contains("Bold") ? java.awt.Font.BOLD : java.awt.Font.PLAIN, 1);
		}
		try {
			return java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(path));
		} catch (Exception e) {
			throw new IllegalStateException("font file " + path + " could not be read (settings standin.fontFile, standin.boldFontFile)", e);
		}
	}

	/**
	 * A box model in the form the client's Mask.decode reads (vertex and face counts, flags 0,
	 * priority, the vertices as signed shorts, the faces' vertex indexes, their HSL colours): a
	 * halfWidth by halfWidth footprint around the origin standing height units tall (up is -y).
	 * Each side is two triangles, listed in both windings so it shows from either side.
	 */
	public static byte[] boxModel(int halfWidth, int height, int hsl) {
		return boxModel(halfWidth, 0, height, hsl, -1, -1);
	}

	/**
	 * The same box with its bottom bottom units above the origin and its top at top; with labels
	 * (flags 16, 0 to 255; -1 for none) its bottom and top corners carry bottomLabel and topLabel,
	 * the groups an animation's frames move (see DataSet.frameBase).
	 */
	public static byte[] boxModel(int halfWidth, int bottom, int top, int hsl, int bottomLabel, int topLabel) {
		int[][] corners = new int[8][];
		for (int i = 0; i < 8; i++) {
			corners[i] = new int[] {(i & 1) == 0 ? -halfWidth : halfWidth, (i & 2) == 0 ? -bottom : -top, (i & 4) == 0 ? -halfWidth : halfWidth};
		}
		// The six sides by their corners, in order round each side.
		int[][] sides = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GameData.writeShort(out, 8);
		GameData.writeShort(out, sides.length * 4);
		out.write(bottomLabel < 0 ? 0 : 16);
		out.write(0);
		for (int[] corner : corners) {
			for (int axis : corner) {
				GameData.writeShort(out, axis);
			}
		}
		for (int[] side : sides) {
			int[][] triangles = {{side[0], side[1], side[2]}, {side[0], side[2], side[3]}, {side[2], side[1], side[0]}, {side[3], side[2], side[0]}};
			for (int[] triangle : triangles) {
				for (int corner : triangle) {
					GameData.writeShort(out, corner);
				}
			}
		}
		for (int face = 0; face < sides.length * 4; face++) {
			GameData.writeShort(out, hsl);
		}
		if (bottomLabel >= 0) {
			for (int i = 0; i < 8; i++) {
				out.write((i & 2) == 0 ? bottomLabel : topLabel);
			}
		}
		return out.toByteArray();
	}

	/** The character of a cp1252 code. */
	static char cp1252(int code) {
		try {
			return new String(new byte[] {(byte) code}, "windows-1252").charAt(0);
		} catch (IOException e) {
			return (char) code;
		}
	}
}
