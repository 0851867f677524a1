// Stand-in for the TLS library's record layer (RecordStream): reads and writes records on the
// socket streams, running them through the read and write record ciphers, which the
// ChangeCipherSpec messages switch to the pending one.
package app.tls;

import app.io.ByteBufferQueue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class HandshakeState {
	/** The compression of the suites this client offers: none. */
	public static final Object NULL_COMPRESSION = "null";

	public TlsConnection connection;
	public InputStream input;
	public OutputStream output;
	public RecordQueue readCipher;
	public RecordQueue writeCipher;
	public RecordQueue pendingCipher;
	public Object readCompression;
	public Object writeCompression;
	public Object pendingCompression;
	public SessionHolder handshakeHash;
	/** The record version written; the server's once its hello is read. */
	public CipherSuite version;
	public long sendSequence;
	public long recvSequence;
	public int plaintextLimit;
	public int compressedLimit;
	public int ciphertextLimit;
	/** True until the server's version is known: records of any TLS version are read. */
	public boolean initial;
	/** The outgoing record buffer (both names are one buffer). */
	public ByteBufferQueue recordQueue;
	public ByteBufferQueue handshakeQueue;
	// set to null by the socket factory; nothing here reads them
	public Object keyExchange;
	public Object clientWriteKey;
	public Object serverWriteKey;
	public Object masterSecret;
	public Object clientCert;
	public Object serverCert;
	public Object cipherSpec;

	/**
	 * Reads one record and hands its plaintext to the connection. Returns false at the end of
	 * the stream before a record starts.
	 */
	public boolean readRecord() throws IOException {
		byte[] header = new byte[5];
		int read = 0;
		while (read < 5) {
			int n = input.read(header, read, 5 - read);
			if (n < 0) {
				if (read == 0) {
					return false;
				}
				throw new EOFException();
			}
			read += n;
		}
		short type = (short) (header[0] & 0xFF);
		if (type < 20 || type > 23) {
			throw new TlsException((short) 10, null);
		}
		int recordVersion = (header[1] & 0xFF) << 8 | header[2] & 0xFF;
		if (initial ? (recordVersion >> 8) != 3 : recordVersion != version.code) {
			throw new TlsException((short) 47, null);
		}
		int length = (header[3] & 0xFF) << 8 | header[4] & 0xFF;
		if (length > ciphertextLimit) {
			throw new TlsException((short) 22, null);
		}
		byte[] fragment = TlsUtil.readFully(length, input);
		byte[] plaintext = readCipher.unprotect(recvSequence++, type, fragment, length);
		if (plaintext.length > plaintextLimit) {
			throw new TlsException((short) 22, null);
		}
		connection.processRecord(type, plaintext, 0, plaintext.length);
		return true;
	}

	public void writeRecord(short type, byte[] buf, int offset, int length) throws IOException {
		byte[] fragment = writeCipher.protect(sendSequence++, type, buf, offset, length);
		TlsUtil.checkUint16(fragment.length);
		recordQueue.write(type);
		TlsUtil.writeUint16(version.code, recordQueue);
		TlsUtil.writeUint16(fragment.length, recordQueue);
		recordQueue.write(fragment, 0, fragment.length);
		recordQueue.drainTo(output);
	}

	/** Installs the pending cipher for reading; the read sequence starts again at 0. */
	public void receivedChangeCipherSpec() throws IOException {
		if (pendingCipher == null) {
			throw new TlsException((short) 40, null);
		}
		readCipher = pendingCipher;
		readCompression = pendingCompression;
		recvSequence = 0;
	}

	/** Installs the pending cipher for writing; the write sequence starts again at 0. */
	public void sentChangeCipherSpec() throws IOException {
		if (pendingCipher == null) {
			throw new TlsException((short) 40, null);
		}
		writeCipher = pendingCipher;
		writeCompression = pendingCompression;
		sendSequence = 0;
	}

	public void close() {
		try {
			input.close();
		} catch (IOException ignored) {
		}
		try {
			output.close();
		} catch (IOException ignored) {
		}
	}
}
