// Stand-in for the TLS library's growable byte buffers (the handshake transcript buffer and the
// AEAD modes' data buffers): a ByteArrayOutputStream that shows its array.
package app.util;

import java.io.ByteArrayOutputStream;

public final class ByteQueue extends ByteArrayOutputStream {
	/** The backing array; the first size() bytes are the data. */
	public byte[] buffer() {
		return buf;
	}
}
