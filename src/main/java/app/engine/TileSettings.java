package app.engine;

public final class TileSettings
		extends BaseWidget {

	public FileLoader settings;

	public byte mode;
	public int count;
	public static FileLoader defaultSettings;
	/**
	 * Indexed [plane][x][z]. buildScene nulls each plane after use.
	 */
	public static byte[][][] tileFlags;

	public static String sessionId;
	/** The frame height of the sprites TileDecoder.loadTiles read last. */
	public static int baseSize;
	public static Font defaultRegion;

}
