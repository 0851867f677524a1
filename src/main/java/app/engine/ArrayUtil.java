package app.engine;

/**
 * Small array helpers: table capacities.
 */
public final class ArrayUtil {

	/**
	 * The smallest power of two not below count (1 for count 0 or 1): 10 gives 16, 16 gives 16.
	 */
	public static int nextCapacity(int count) {
		int capacity = 1;
		while (capacity < count) {
			capacity <<= 1;
		}

		return capacity;
	}
}
