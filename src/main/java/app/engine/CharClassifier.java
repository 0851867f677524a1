package app.engine;

import java.nio.ByteBuffer;

/**
 * Archive data kept off the Java heap: WorldSync.wrapBuffer stores larger groups and files in a
 * direct buffer, and Skeleton.toByteArray copies them back out. Also says which characters text
 * input takes.
 */
public final class CharClassifier {
	public ByteBuffer buffer;

	/** The head-icon sprites drawn above players. */
	public static Pixmap[] charSprites;

	/**
	 * Whether c can be typed: printable ASCII, Latin-1 from 160 on, and the other characters that
	 * have a Windows-1252 code (CharsetTable.charTable).
	 */
	public static boolean isPrintable(char c) {
		if (c >= ' ' && c <= '~' || c >= 160 && c <= 255) {
			return true;
		}

		if (c != 0) {
			for (char mapped : CharsetTable.charTable) {
				if (mapped == c) {
					return true;
				}
			}
		}

		return false;
	}
}
