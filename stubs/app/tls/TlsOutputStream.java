// Stand-in for the TLS library's application data output stream over a connection.
package app.tls;

import java.io.IOException;
import java.io.OutputStream;

public final class TlsOutputStream extends OutputStream {
	public byte[] single;
	public TlsConnection connection;

	@Override
	public void write(int b) throws IOException {
		single[0] = (byte) b;
		write(single, 0, 1);
	}

	@Override
	public void write(byte[] buf, int offset, int length) throws IOException {
		connection.writeApplicationData(buf, offset, length);
	}

	@Override
	public void close() throws IOException {
		connection.close(true);
	}
}
