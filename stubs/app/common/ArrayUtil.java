// Stand-in for the TLS library's array helpers (its Arrays utility) that the handshake calls.
package app.common;

public final class ArrayUtil {
	private ArrayUtil() {
	}

	public static boolean containsInt(int[] values, int value) {
		if (values != null) {
			for (int v : values) {
				if (v == value) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean containsShort(short[] values, short value) {
		if (values != null) {
			for (short v : values) {
				if (v == value) {
					return true;
				}
			}
		}
		return false;
	}

	public static byte[] copy(byte[] data) {
		return data == null ? null : data.clone();
	}
}
