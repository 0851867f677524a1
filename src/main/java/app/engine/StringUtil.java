package app.engine;

/**
 * String helpers shared by several files.
 */
public final class StringUtil {

	/**
	 * The three parts joined in order: concat("preferences", "2", ".dat") gives "preferences2.dat".
	 */
	public static String concat(String first, String second, String third) {
		return first + second + third;
	}
}
