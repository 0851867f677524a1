package app.engine;

/**
 * Small array helpers: table capacities, and lookups and copies used by the TLS code.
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

	public static boolean containsInt(int[] values, int value) {
		if (values != null) {
			for (int i = 0; i < values.length; ++i) {
				if (values[i] == value) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean containsShort(short[] values, short value) {
		if (values != null) {
			for (int i = 0; i < values.length; ++i) {
				if (values[i] == value) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A copy of bytes, or null for null.
	 */
	public static byte[] copy(byte[] bytes) {
		return bytes == null ? null : (byte[]) bytes.clone();
	}
}
