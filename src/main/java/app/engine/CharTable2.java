package app.engine;

/**
 * The base-37 name alphabet: digit 0 is '_', 1 to 26 the letters and 27 to 36 the digits, as
 * Skeleton.encodeName packs them and Base37.decodeBase37Name unpacks them.
 */
public final class CharTable2 {
	public static final char[] chars = {'_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
}
