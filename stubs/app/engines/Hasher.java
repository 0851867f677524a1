// Stand-in for the TLS library's Salsa20 stream engine (8-byte nonce, given rounds). The key
// stream is asked of the JDK by name; the stock JDK has no Salsa20, so its suites fail with
// internal_error (none is offered). FastHasher (ChaCha) reaches the JDK's "ChaCha20".
package app.engines;

import app.crypto.CipherParams;
import app.crypto.RecordCipher;
import app.keys.IvParams;
import app.tls.TlsException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Hasher implements RecordCipher {
	public final int rounds;
	protected byte[] key;
	private Cipher cipher;

	public Hasher(int rounds) {
		this.rounds = rounds;
	}

	protected String algorithm() {
		return "Salsa20";
	}

	protected AlgorithmParameterSpec nonce(byte[] iv) {
		return new IvParameterSpec(iv);
	}

	@Override
	public void init(boolean forEncryption, CipherParams params) throws IOException {
		byte[] newKey = IvParams.keyOf(params);
		if (newKey != null) {
			key = newKey;
		}
		byte[] iv = IvParams.ivOf(params);
		if (key == null || iv == null || iv.length != 8) {
			throw new IllegalArgumentException(algorithm() + " takes a key and an 8-byte IV");
		}
		if (rounds != 20) {
			// the JDK runs only the 20-round cipher
			throw new TlsException((short) 80, null);
		}
		try {
			cipher = Cipher.getInstance(algorithm());
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm()), nonce(iv));
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
	}

	@Override
	public void process(int inOffset, int length, int outOffset, byte[] in, byte[] out) throws IOException {
		try {
			cipher.update(in, inOffset, length, out, outOffset);
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
	}
}
