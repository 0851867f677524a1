// Stand-in for the TLS library's ChaCha20-Poly1305 record protection of the early draft suites
// (0xCC13, 0xCC14): per record, ChaCha20 (app.engines.FastHasher, on the JDK's "ChaCha20")
// with the sequence number as nonce, and a Poly1305 tag over the draft's layout. The JDK offers
// Poly1305 only inside its RFC 7539 AEAD, whose layout differs from the draft's, so records
// fail with internal_error; the client never offers these suites.
package app.display;

import app.engines.Hasher;
import app.tls.RecordQueue;
import app.tls.TlsException;
import app.tls.TlsSource;

import java.io.IOException;

public final class Cache implements RecordQueue {
	public final int kind;
	public TlsSource transport;
	/** The cipher keyed for encryption (client write key). */
	public Hasher readCipher;
	/** The cipher keyed for decryption (server write key). */
	public Hasher writeCipher;

	public Cache(int kind) {
		this.kind = kind;
	}

	@Override
	public byte[] protect(long sequence, short type, byte[] input, int offset, int length) throws IOException {
		throw new TlsException((short) 80, null);
	}

	@Override
	public byte[] unprotect(long sequence, short type, byte[] input, int length) throws IOException {
		throw new TlsException((short) 80, null);
	}
}
