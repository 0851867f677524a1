// Stand-in for the TLS library's message digest (its Digest type), handing the hashing to the
// JDK's java.security.MessageDigest. The TLS code reads the output size under three names.
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CipherContext {
	/** JDK name of the hash, e.g. "SHA-256". */
	public final String algorithm;
	private final MessageDigest digest;

	public CipherContext(String algorithm) {
		this.algorithm = algorithm;
		try {
			this.digest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(algorithm, e);
		}
	}

	/** JDK name of the HMAC built on this hash, e.g. "HmacSHA256". */
	public String macAlgorithm() {
		return "Hmac" + algorithm.replace("-", "");
	}

	public int getDigestSize() {
		return digest.getDigestLength();
	}

	public int size() {
		return getDigestSize();
	}

	public int digestSize() {
		return getDigestSize();
	}

	public void update(byte b) {
		digest.update(b);
	}

	public void update(byte[] in, int offset, int length) {
		digest.update(in, offset, length);
	}

	/** Writes the hash to out at offset and resets; returns the number of bytes written. */
	public int finish(int offset, byte[] out) {
		byte[] hash = digest.digest();
		System.arraycopy(hash, 0, out, offset, hash.length);
		return hash.length;
	}

	public void reset() {
		digest.reset();
	}
}
