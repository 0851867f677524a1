// Stand-in for the TLS library's key parameter (KeyParameter): a copy of part of a key block.
package app.keys;

import app.crypto.CipherParams;

public final class KeyMaterial implements CipherParams {
	public final byte[] key;

	public KeyMaterial(byte[] keyBlock, int offset, int length) {
		this.key = new byte[length];
		System.arraycopy(keyBlock, offset, this.key, 0, length);
	}
}
