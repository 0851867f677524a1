// Stand-in for the TLS library's key-with-IV parameter (ParametersWithIV). A null key re-keys
// nothing and only sets a new IV.
package app.keys;

import app.crypto.CipherParams;

public final class IvParams implements CipherParams {
	public final CipherParams parameters;
	public final byte[] iv;

	public IvParams(CipherParams parameters, byte[] iv, int length) {
		this.parameters = parameters;
		this.iv = new byte[length];
		System.arraycopy(iv, 0, this.iv, 0, length);
	}

	/** The key bytes carried by params, or null when it holds none. */
	public static byte[] keyOf(CipherParams params) {
		if (params instanceof KeyMaterial) {
			return ((KeyMaterial) params).key;
		}
		if (params instanceof IvParams) {
			return keyOf(((IvParams) params).parameters);
		}
		return null;
	}

	/** The IV carried by params, or null when it holds none. */
	public static byte[] ivOf(CipherParams params) {
		return params instanceof IvParams ? ((IvParams) params).iv : null;
	}
}
