// Stand-in for the TLS library's RC4 engine, a stream cipher handed to the JDK's "ARCFOUR".
package app.engines;

import app.crypto.CipherParams;
import app.crypto.RecordCipher;
import app.keys.IvParams;
import app.tls.TlsException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Layout implements RecordCipher {
	public byte[] key;
	/** Bytes run through the key stream since the key was set. */
	public int offset;
	public int length;
	private Cipher cipher;

	@Override
	public void init(boolean forEncryption, CipherParams params) throws IOException {
		byte[] newKey = IvParams.keyOf(params);
		if (newKey == null) {
			throw new IllegalArgumentException("RC4 takes a key");
		}
		try {
			cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(newKey, "ARCFOUR"));
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
		key = newKey;
		offset = 0;
		length = newKey.length;
	}

	@Override
	public void process(int inOffset, int count, int outOffset, byte[] in, byte[] out) throws IOException {
		try {
			cipher.update(in, inOffset, count, out, outOffset);
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
		offset += count;
	}
}
