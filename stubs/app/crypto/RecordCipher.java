// Stand-in for the TLS library's stream cipher interface, as the stream-cipher record protection
// (app.tls.TlsTransport) calls it.
package app.crypto;

import java.io.IOException;

public interface RecordCipher {
	/** Keys the cipher; an IvParams without a key changes only the IV. */
	void init(boolean forEncryption, CipherParams params) throws IOException;

	/** Runs length bytes of in from inOffset through the key stream into out at outOffset. */
	void process(int inOffset, int length, int outOffset, byte[] in, byte[] out) throws IOException;
}
