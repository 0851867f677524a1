// Stand-in for the TLS library's ChaCha stream engine (8-byte nonce, 64-bit block counter),
// handed to the JDK's "ChaCha20". The JDK cipher takes a 12-byte nonce after a 32-bit counter;
// four zero bytes before the 8-byte nonce give the same key stream for the first 2^32 blocks.
package app.engines;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.ChaCha20ParameterSpec;

public class FastHasher extends Hasher {
	public FastHasher(int rounds) {
		super(rounds);
	}

	@Override
	protected String algorithm() {
		return "ChaCha20";
	}

	@Override
	protected AlgorithmParameterSpec nonce(byte[] iv) {
		byte[] nonce = new byte[12];
		System.arraycopy(iv, 0, nonce, 4, 8);
		return new ChaCha20ParameterSpec(nonce, 0);
	}
}
