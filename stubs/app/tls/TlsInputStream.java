// Stand-in for the TLS library's application data input stream over a connection.
package app.tls;

import java.io.IOException;
import java.io.InputStream;

public final class TlsInputStream extends InputStream {
	/**
	 * Left unallocated here, unlike the library stream's own one-byte buffer.
	 */
	public byte[] single;
	public TlsConnection connection;

	@Override
	public int available() {
		return connection.inLayout.available();
	}

	@Override
	public int read() throws IOException {
		return read(single, 0, 1) < 0 ? -1 : single[0] & 0xFF;
	}

	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		return connection.readApplicationData(buf, offset, length);
	}

	@Override
	public void close() throws IOException {
		connection.close(true);
	}
}
