// Stand-in for the TLS library's AEAD record protection (TlsAEADCipher), TLS 1.2 form: a
// 4-byte implicit IV from the key block, the sequence number as the 8-byte explicit nonce, and
// sequence, type, version and length as associated data. The GCM/CCM work is the JDK's.
package app.support;

import app.modes.AeadMode;
import app.tls.RecordQueue;
import app.tls.TlsException;
import app.tls.TlsSource;
import app.tls.TlsUtil;

import java.io.IOException;

public final class AeadCipher implements RecordQueue {
	public final TlsSource context;
	public final AeadMode encryptCipher;
	public final AeadMode decryptCipher;
	public final int macSize;
	private final byte[] encryptKey;
	private final byte[] decryptKey;
	private final byte[] encryptIv;
	private final byte[] decryptIv;

	public AeadCipher(TlsSource context, AeadMode encryptCipher, AeadMode decryptCipher, int keySize, int macSize) throws IOException {
		this.context = context;
		this.encryptCipher = encryptCipher;
		this.decryptCipher = decryptCipher;
		this.macSize = macSize;
		byte[] keyBlock = TlsUtil.calculateKeyBlock(context, 2 * keySize + 8);
		// The first key and the first implicit IV are always used for sending, which is the
		// client's half of the key block; the library's cipher instead picks each half by whether
		// the context is the server.
		encryptKey = java.util.Arrays.copyOfRange(keyBlock, 0, keySize);
		decryptKey = java.util.Arrays.copyOfRange(keyBlock, keySize, 2 * keySize);
		encryptIv = java.util.Arrays.copyOfRange(keyBlock, 2 * keySize, 2 * keySize + 4);
		decryptIv = java.util.Arrays.copyOfRange(keyBlock, 2 * keySize + 4, 2 * keySize + 8);
	}

	private byte[] additionalData(long sequence, short type, int length) {
		byte[] data = new byte[13];
		TlsUtil.writeUint64(sequence, 0, data);
		data[8] = (byte) type;
		TlsUtil.putUint16(data, context.getServerVersion().code, 9);
		TlsUtil.putUint16(data, length, 11);
		return data;
	}

	@Override
	public byte[] protect(long sequence, short type, byte[] input, int offset, int length) throws IOException {
		byte[] nonce = new byte[12];
		System.arraycopy(encryptIv, 0, nonce, 0, 4);
		TlsUtil.writeUint64(sequence, 4, nonce);
		encryptCipher.init(true, encryptKey, nonce, macSize, additionalData(sequence, type, length));
		byte[] sealed = encryptCipher.process(input, offset, length);
		byte[] output = new byte[8 + sealed.length];
		System.arraycopy(nonce, 4, output, 0, 8);
		System.arraycopy(sealed, 0, output, 8, sealed.length);
		return output;
	}

	@Override
	public byte[] unprotect(long sequence, short type, byte[] input, int length) throws IOException {
		if (length < 8 + macSize) {
			throw new TlsException((short) 50, null);
		}
		byte[] nonce = new byte[12];
		System.arraycopy(decryptIv, 0, nonce, 0, 4);
		System.arraycopy(input, 0, nonce, 4, 8);
		int plainLength = length - 8 - macSize;
		decryptCipher.init(false, decryptKey, nonce, macSize, additionalData(sequence, type, plainLength));
		return decryptCipher.process(input, 8, length - 8);
	}
}
