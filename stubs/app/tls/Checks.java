// Stand-in for two TLS library helpers: the extended-master-secret extension test
// (TlsExtensionsUtils) and the session-parameter check (SessionParameters.Builder).
package app.tls;

import java.util.Hashtable;

public final class Checks {
	/** Extension type 23, extended_master_secret. */
	public static final Integer EXTENDED_MASTER_SECRET = 23;

	private Checks() {
	}

	/** True when the table holds an empty extended_master_secret extension. */
	public static boolean hasExtensionFlag(Hashtable extensions) throws TlsException {
		byte[] data = TlsUtil.getExtension(extensions, EXTENDED_MASTER_SECRET);
		if (data == null) {
			return false;
		}
		if (data.length != 0) {
			throw new TlsException((short) 47, null);
		}
		return true;
	}

	public static void require(String parameter, boolean condition) {
		if (!condition) {
			throw new IllegalStateException("Required session parameter '" + parameter + "' not configured");
		}
	}
}
