// Stand-in for a small TLS library buffer made by the TLS socket factory (kind 7): the record
// layer's output buffer, where a record's header and fragment are put together before they are
// written to the socket in one piece.
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ByteBufferQueue extends ByteArrayOutputStream {
	public final int kind;

	public ByteBufferQueue(int kind) {
		this.kind = kind;
	}

	/** Writes the gathered bytes to out and empties the buffer. */
	public void drainTo(OutputStream out) throws IOException {
		writeTo(out);
		reset();
		out.flush();
	}
}
