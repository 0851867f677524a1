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

	/**
	 * One step of an overhead-text colour fade: base plus (phaseEnd - cycles) steps of step.
	 * Example: (50, 50, 5, 65280) gives green, (50, 0, 5, 65280) green with 250 blue.
	 */
	public static int interpolateColor(int phaseEnd, int cycles, int step, int base) {
		return base + (phaseEnd - cycles) * step;
	}
}
