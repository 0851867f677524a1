// Stand-in for the TLS library's handshake hash (DeferredHash): the handshake messages are kept
// in a buffer, and a transcript hash is taken over them (JDK MessageDigest) when the Finished
// messages or the extended master secret need one.
package app.tls;

import app.crypto.CipherContext;
import app.util.ByteQueue;

import java.io.IOException;
import java.util.Hashtable;

public final class SessionHolder {
	public ByteQueue buffer;
	/** Digests by hash algorithm id; unused while the buffer is kept. */
	public Hashtable digests;
	public Object pending;
	public SecurityParams context;

	public void update(byte[] message, int offset, int length) {
		buffer.write(message, offset, length);
	}

	/** The hash (TLS hash algorithm id) of every handshake message so far. */
	public byte[] hash(short hashAlgorithm) throws IOException {
		CipherContext digest = TlsUtil.createDigest(hashAlgorithm);
		digest.update(buffer.buffer(), 0, buffer.size());
		byte[] out = new byte[digest.getDigestSize()];
		digest.finish(0, out);
		return out;
	}
}
