// Stand-in for the TLS library's record MAC (TlsMac): HMAC (JDK javax.crypto.Mac) over the
// sequence number, type, version, length and fragment.
package app.tls;

import app.crypto.CipherContext;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TlsMac {
	public final TlsSource context;
	/** Length of the MAC in bytes. */
	public final int size;
	private final Mac mac;

	public TlsMac(TlsSource context, CipherContext digest, byte[] keyBlock, int offset, int length) throws IOException {
		this.context = context;
		this.size = digest.getDigestSize();
		try {
			this.mac = Mac.getInstance(digest.macAlgorithm());
			this.mac.init(new SecretKeySpec(keyBlock, offset, length, digest.macAlgorithm()));
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
	}

	public byte[] calculateMac(long sequence, short type, byte[] message, int offset, int length) {
		byte[] header = new byte[13];
		TlsUtil.writeUint64(sequence, 0, header);
		header[8] = (byte) type;
		TlsUtil.putUint16(header, context.getServerVersion().code, 9);
		TlsUtil.putUint16(header, length, 11);
		mac.update(header);
		mac.update(message, offset, length);
		return mac.doFinal();
	}
}
