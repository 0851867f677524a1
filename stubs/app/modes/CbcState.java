// Stand-in for the TLS library's CBC mode over a block engine, handed to the JDK's
// "<engine>/CBC/NoPadding" cipher. The chaining state is the JDK cipher's between calls.
package app.modes;

import app.crypto.CipherParams;
import app.engines.BlockEngine;
import app.keys.IvParams;
import app.tls.TlsException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CbcState {
	public final BlockEngine engine;
	private Cipher cipher;

	public CbcState(BlockEngine engine) {
		this.engine = engine;
	}

	public int getBlockSize() {
		return engine.getBlockSize();
	}

	/** Sets the key (when params holds one) and the IV. */
	public void init(boolean forEncryption, CipherParams params) throws IOException {
		byte[] key = IvParams.keyOf(params);
		if (key != null) {
			engine.setKey(key);
		}
		byte[] iv = IvParams.ivOf(params);
		if (engine.getKey() == null || iv == null || iv.length != getBlockSize()) {
			throw new IllegalArgumentException("CBC takes a key and a one-block IV");
		}
		try {
			String name = engine.algorithm();
			cipher = Cipher.getInstance(name + "/CBC/NoPadding");
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(engine.getKey(), name), new IvParameterSpec(iv));
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
	}

	/** Runs whole blocks of in through the mode into out. */
	public void processBlocks(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IOException {
		if (length % getBlockSize() != 0) {
			throw new IllegalArgumentException("not a whole number of blocks");
		}
		try {
			cipher.update(in, inOffset, length, out, outOffset);
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
	}
}
