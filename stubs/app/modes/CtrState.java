// Stand-in for the TLS library's GCM mode over a block engine, handed to the JDK's
// "<engine>/GCM/NoPadding" cipher.
package app.modes;

import app.engines.BlockEngine;
import app.tls.TlsException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CtrState implements AeadMode {
	public final BlockEngine engine;
	private Cipher cipher;

	public CtrState(BlockEngine engine) {
		this.engine = engine;
	}

	@Override
	public void init(boolean forEncryption, byte[] key, byte[] nonce, int macSize, byte[] associatedText) throws IOException {
		if (key != null) {
			engine.setKey(key);
		}
		try {
			String name = engine.algorithm();
			cipher = Cipher.getInstance(name + "/GCM/NoPadding");
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(engine.getKey(), name), new GCMParameterSpec(macSize * 8, nonce));
			cipher.updateAAD(associatedText);
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
	}

	@Override
	public byte[] process(byte[] in, int offset, int length) throws IOException {
		try {
			// A failed tag check becomes alert 20 right here, while the library's GCM mode throws
			// InvalidCipherTextException and leaves the alert to its caller.
			return cipher.doFinal(in, offset, length);
		} catch (AEADBadTagException e) {
			throw new TlsException((short) 20, e);
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
	}
}
