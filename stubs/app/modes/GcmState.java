// Stand-in for the TLS library's CCM mode over a block engine. Like CCM it gathers the AAD
// (input) and the data (output) before running; the run is asked of the JDK by name
// ("<engine>/CCM/NoPadding"), which the stock JDK providers do not have, so CCM suites fail
// with internal_error (none is offered).
package app.modes;

import app.engines.BlockEngine;
import app.tls.TlsException;
import app.util.ByteQueue;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class GcmState implements AeadMode {
	public ByteQueue input;
	public ByteQueue output;
	public BlockEngine block;
	public int blockSize;
	/** The nonce of the record being processed. */
	public byte[] state;
	private boolean forEncryption;
	private int macSize;

	@Override
	public void init(boolean forEncryption, byte[] key, byte[] nonce, int macSize, byte[] associatedText) throws IOException {
		if (key != null) {
			block.setKey(key);
		}
		this.forEncryption = forEncryption;
		this.macSize = macSize;
		this.state = nonce.clone();
		input.reset();
		input.write(associatedText, 0, associatedText.length);
		output.reset();
	}

	@Override
	public byte[] process(byte[] in, int offset, int length) throws IOException {
		output.write(in, offset, length);
		try {
			String name = block.algorithm();
			Cipher cipher = Cipher.getInstance(name + "/CCM/NoPadding");
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(block.getKey(), name), new GCMParameterSpec(macSize * 8, state));
			cipher.updateAAD(input.buffer(), 0, input.size());
			return cipher.doFinal(output.buffer(), 0, output.size());
		} catch (AEADBadTagException e) {
			throw new TlsException((short) 20, e);
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		} finally {
			output.reset();
		}
	}
}
