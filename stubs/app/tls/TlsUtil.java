// Stand-in for the TLS library's codec and key helpers (TlsUtils): integer fields, extensions,
// hashes (JDK MessageDigest) and the TLS 1.2 PRF (JDK HMAC-SHA256).
package app.tls;

import app.crypto.CipherContext;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TlsUtil {
	public static final byte[] EMPTY_BYTES = new byte[0];

	private TlsUtil() {
	}

	public static void checkUint8(int value) throws IOException {
		if ((value & 0xFF) != value) {
			throw new TlsException((short) 80, null);
		}
	}

	public static void checkUint16(int value) throws IOException {
		if ((value & 0xFFFF) != value) {
			throw new TlsException((short) 80, null);
		}
	}

	public static void checkUint24(int value) throws IOException {
		if ((value & 0xFFFFFF) != value) {
			throw new TlsException((short) 80, null);
		}
	}

	public static void writeUint16(int value, OutputStream out) throws IOException {
		out.write(value >>> 8);
		out.write(value);
	}

	public static void putUint16(byte[] buf, int value, int offset) {
		buf[offset] = (byte) (value >>> 8);
		buf[offset + 1] = (byte) value;
	}

	public static void writeUint64(long value, int offset, byte[] buf) {
		for (int i = 0; i < 8; i++) {
			buf[offset + i] = (byte) (value >>> (56 - 8 * i));
		}
	}

	public static int readUint8(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public static int readUnsignedShort(InputStream in) throws IOException {
		return readUint8(in) << 8 | readUint8(in);
	}

	public static int readUint24(InputStream in) throws IOException {
		return readUnsignedShort(in) << 8 | readUint8(in);
	}

	public static byte[] readFully(int length, InputStream in) throws IOException {
		byte[] data = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(data, read, length - read);
			if (n < 0) {
				throw new EOFException();
			}
			read += n;
		}
		return data;
	}

	/** The extension's data in a table keyed by extension type, or null. */
	public static byte[] getExtension(Hashtable extensions, Integer type) {
		return extensions == null ? null : (byte[]) extensions.get(type);
	}

	/** A digest for a TLS hash algorithm id: 1 MD5, 2 SHA-1, 3 SHA-224, 4 SHA-256, 5 SHA-384, 6 SHA-512. */
	public static CipherContext createDigest(short hashAlgorithm) {
		String name = hashName(hashAlgorithm);
		if (name == null) {
			throw new IllegalArgumentException("unknown HashAlgorithm " + hashAlgorithm);
		}
		return new CipherContext(name);
	}

	public static CipherContext newCipherContext(short hashAlgorithm) {
		return createDigest(hashAlgorithm);
	}

	/** JDK name of a TLS hash algorithm id, or null. */
	public static String hashName(int hashAlgorithm) {
		switch (hashAlgorithm) {
		case 1:
			return "MD5";
		case 2:
			return "SHA-1";
		case 3:
			return "SHA-224";
		case 4:
			return "SHA-256";
		case 5:
			return "SHA-384";
		case 6:
			return "SHA-512";
		default:
			return null;
		}
	}

	/** True when the negotiated version is TLS 1.2 or later. */
	public static boolean isSupported(TlsSource context) {
		return CipherSuite.TLSv12.isCompatible(context.getServerVersion().baseVersion());
	}

	/** The TLS 1.2 PRF: P_SHA256(secret, label + seed) cut to size bytes. */
	public static byte[] prf(byte[] secret, String label, byte[] seed, int size) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			byte[] labelSeed = concat(label.getBytes("US-ASCII"), seed);
			byte[] out = new byte[size];
			byte[] a = labelSeed;
			for (int pos = 0; pos < size;) {
				a = mac.doFinal(a);
				mac.update(a);
				byte[] block = mac.doFinal(labelSeed);
				int n = Math.min(block.length, size - pos);
				System.arraycopy(block, 0, out, pos, n);
				pos += n;
			}
			return out;
		} catch (GeneralSecurityException e) {
			throw new TlsException((short) 80, e);
		}
	}

	/** The key block: PRF(master secret, "key expansion", server random + client random). */
	public static byte[] calculateKeyBlock(TlsSource context, int size) throws IOException {
		ConnectionState params = context.getSecurityParameters();
		return prf(params.masterSecret, "key expansion", concat(params.serverRandom, params.clientRandom), size);
	}

	public static byte[] readBytes(TlsSource context, int size) throws IOException {
		return calculateKeyBlock(context, size);
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
