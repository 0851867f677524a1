// Part of the stand-in game server (not game code): the world map of its data set, the plainest
// the client's world map reads (MapView.setup, MapRegion2.loadMap, MapView.drawMap). One area,
// the default one, over the map squares of the regions the stand-in serves around the start tile
// (DataSet.firstRegion to lastRegion, each square the region of the same number), every tile of
// every square ground (underlay 1) whose ground image colours it green.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class WorldMapData {

	/** The areas: groups "details" and "compositemap", a file each named by the area's key. */
	public static final int AREAS = 18;
	/** The squares' tile data: group n, file 0, for the area's square n. */
	public static final int SQUARES = 19;
	/** The squares' ground images: group n (one file, a PNG of a pixel a tile). */
	public static final int GROUND = 20;

	/** The area's key (its file name) and the name shown for it. */
	public static final String KEY = "main";
	public static final String NAME = "Stand-in";

	/** The area's colour, drawn around its squares (a dark blue). */
	public static final int BACKGROUND_COLOUR = 0x1a2a4a;

	/** The ground colour of every square (its underlay, the data set's floor, is a brighter green). */
	public static final int GROUND_COLOUR = 0x507838;

	private WorldMapData() {
	}

	/** Adds the area, its squares and their ground images to the data set. */
	public static void add(GameData data) {
		int firstX = DataSet.firstRegion(DataSet.startX());
		int lastX = DataSet.lastRegion(DataSet.startX());
		int firstY = DataSet.firstRegion(DataSet.startY());
		int lastY = DataSet.lastRegion(DataSet.startY());
		data.addNamed(AREAS, "details", KEY, details(firstX, firstY, lastX, lastY));
		data.addNamed(AREAS, "compositemap", KEY, compositeMap(firstX, firstY, lastX, lastY));
		byte[] ground = groundImage();
		int group = 0;
		for (int x = firstX; x <= lastX; x++) {
			for (int y = firstY; y <= lastY; y++) {
				data.add(SQUARES, group, "", square(x, y));
				data.add(GROUND, group, "", ground);
				group++;
			}
		}
	}

	/**
	 * The area as MapRegion.decode reads it from build 217 on (the client's is 218): key, name, the
	 * start tile (plane << 28 | x << 14 | y), no icon, the colour around its squares, an unused byte,
	 * the default flag, the zoom it opens at (25: a pixel a tile), and one section of type 0
	 * (MapZone 0) mapping the game's squares onto the same map squares on every plane.
	 */
	static byte[] details(int firstX, int firstY, int lastX, int lastY) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cString(out, KEY);
		cString(out, NAME);
		GameData.writeInt(out, DataSet.startX() << 14 | DataSet.startY());
		GameData.writeInt(out, -1);
		GameData.writeInt(out, BACKGROUND_COLOUR);
		out.write(0);
		out.write(1);
		out.write(25);
		out.write(1);
		out.write(0);
		out.write(0);
		out.write(4);
		for (int value : new int[] {firstX, firstY, lastX, lastY, firstX, firstY, lastX, lastY}) {
			GameData.writeShort(out, value);
		}
		return out.toByteArray();
	}

	/**
	 * The area's square list as LocPlacer.loadEntries reads it: the count, then per square a full
	 * square (type 0): flags, one overlay layer, origin, the square's x and y, and where its data
	 * is (group and file, smarts); no 8 by 8 chunks and no map elements.
	 */
	static byte[] compositeMap(int firstX, int firstY, int lastX, int lastY) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GameData.writeShort(out, (lastX - firstX + 1) * (lastY - firstY + 1));
		int group = 0;
		for (int x = firstX; x <= lastX; x++) {
			for (int y = firstY; y <= lastY; y++) {
				out.write(0);
				out.write(0);
				out.write(1);
				GameData.writeShort(out, 0);
				GameData.writeShort(out, 0);
				GameData.writeShort(out, x);
				GameData.writeShort(out, y);
				GameData.writeShort(out, group++);
				GameData.writeShort(out, 0);
			}
		}
		GameData.writeShort(out, 0);
		GameData.writeShort(out, 0);
		return out.toByteArray();
	}

	/**
	 * A square's tiles as TerrainRegion.decode reads them: type 0, the square's x and y, then the
	 * 64 by 64 tiles by column, each a short record (flag 1) of underlay 1.
	 */
	static byte[] square(int x, int y) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(x);
		out.write(y);
		for (int tile = 0; tile < 64 * 64; tile++) {
			out.write(1);
			GameData.writeShort(out, 1);
		}
		return out.toByteArray();
	}

	/** A 64 by 64 PNG of the ground colour (ImageDecoder.decode, ColorTable: a pixel a tile). */
	static byte[] groundImage() {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(GROUND_COLOUR));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static void cString(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}
}
