// Stand-in for the TLS library's array helpers (its Arrays utility) that the record protection
// calls.
package app.util;

import java.security.MessageDigest;
import java.util.Arrays;

public final class ByteArrays {
	private ByteArrays() {
	}

	public static byte[] copyRange(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	/** Equality whose time does not depend on where the arrays differ. */
	public static boolean constantTimeEquals(byte[] a, byte[] b) {
		return MessageDigest.isEqual(a, b);
	}
}
