// Stand-in for the TLS library's outgoing handshake message (HandshakeMessage): the type and a
// 24-bit length in front of the body, sent whole by send().
package app.tls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class HandshakeWriter extends ByteArrayOutputStream {
	public final TlsConnection connection;

	public HandshakeWriter(TlsConnection connection, short type) {
		this.connection = connection;
		write(type);
		count += 3;
	}

	public void send() throws IOException {
		int length = count - 4;
		TlsUtil.checkUint24(length);
		buf[1] = (byte) (length >>> 16);
		buf[2] = (byte) (length >>> 8);
		buf[3] = (byte) length;
		connection.writeHandshakeMessage(buf, 0, count);
	}
}
