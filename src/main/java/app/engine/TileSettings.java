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

	public static String tag;
	public static Font defaultRegion;

}
