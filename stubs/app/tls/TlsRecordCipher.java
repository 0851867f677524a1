// Stand-in for the TLS library's block-cipher record protection (TlsBlockCipher), TLS 1.1+
// form: MAC then pad then CBC-encrypt behind an explicit random IV. The CBC work is the JDK's
// (app.modes.CbcState), the MAC the JDK's HMAC (TlsMac).
package app.tls;

import app.crypto.CipherContext;
import app.keys.IvParams;
import app.keys.KeyMaterial;
import app.modes.CbcState;
import app.util.ByteArrays;

import java.io.IOException;

public final class TlsRecordCipher implements RecordQueue {
	public final TlsSource context;
	public final CbcState encryptCipher;
	public final CbcState decryptCipher;
	public final TlsMac writeMac;
	public final TlsMac readMac;

	/** The key block holds the client MAC key, the server MAC key, then the two cipher keys. */
	public TlsRecordCipher(TlsSource context, CbcState encryptCipher, CbcState decryptCipher, CipherContext writeDigest, CipherContext readDigest, int keySize) throws IOException {
		this.context = context;
		this.encryptCipher = encryptCipher;
		this.decryptCipher = decryptCipher;
		int size = writeDigest.getDigestSize() + readDigest.getDigestSize() + 2 * keySize;
		byte[] keyBlock = TlsUtil.calculateKeyBlock(context, size);
		int offset = 0;
		// The first MAC key and cipher key always go to writing, the client's order; the library
		// swaps the pairs when the context is the server.
		writeMac = new TlsMac(context, writeDigest, keyBlock, offset, writeDigest.getDigestSize());
		offset += writeDigest.getDigestSize();
		readMac = new TlsMac(context, readDigest, keyBlock, offset, readDigest.getDigestSize());
		offset += readDigest.getDigestSize();
		byte[] zeroIv = new byte[encryptCipher.getBlockSize()];
		encryptCipher.init(true, new IvParams(new KeyMaterial(keyBlock, offset, keySize), zeroIv, zeroIv.length));
		offset += keySize;
		decryptCipher.init(false, new IvParams(new KeyMaterial(keyBlock, offset, keySize), zeroIv, zeroIv.length));
	}

	@Override
	public byte[] protect(long sequence, short type, byte[] input, int offset, int length) throws IOException {
		int blockSize = encryptCipher.getBlockSize();
		byte[] mac = writeMac.calculateMac(sequence, type, input, offset, length);
		int padding = blockSize - (length + mac.length) % blockSize;
		byte[] output = new byte[blockSize + length + mac.length + padding];
		byte[] iv = new byte[blockSize];
		context.getSecureRandom().nextBytes(iv);
		System.arraycopy(iv, 0, output, 0, blockSize);
		System.arraycopy(input, offset, output, blockSize, length);
		System.arraycopy(mac, 0, output, blockSize + length, mac.length);
		for (int i = output.length - padding; i < output.length; i++) {
			output[i] = (byte) (padding - 1);
		}
		encryptCipher.init(true, new IvParams(null, iv, blockSize));
		encryptCipher.processBlocks(output, blockSize, output.length - blockSize, output, blockSize);
		return output;
	}

	@Override
	public byte[] unprotect(long sequence, short type, byte[] input, int length) throws IOException {
		int blockSize = decryptCipher.getBlockSize();
		int macSize = readMac.size;
		if (length % blockSize != 0 || length < blockSize + Math.max(blockSize, macSize + 1)) {
			throw new TlsException((short) 50, null);
		}
		decryptCipher.init(false, new IvParams(null, input, blockSize));
		byte[] plain = new byte[length - blockSize];
		decryptCipher.processBlocks(input, blockSize, plain.length, plain, 0);
		// The padding is checked without leaving early, so a bad pad and a bad MAC look the same.
		int pad = plain[plain.length - 1] & 0xFF;
		boolean good = pad + 1 + macSize <= plain.length;
		int padStart = good ? plain.length - 1 - pad : plain.length - 1;
		int diff = 0;
		for (int i = padStart; i < plain.length; i++) {
			diff |= (plain[i] & 0xFF) ^ pad;
		}
		good &= diff == 0;
		int dataLength = padStart - macSize;
		if (dataLength < 0) {
			dataLength = 0;
		}
		// The MAC runs only over the data length found; the library also feeds its MAC dummy
		// blocks so the work matches the whole record length.
		byte[] expected = readMac.calculateMac(sequence, type, plain, 0, dataLength);
		byte[] received = ByteArrays.copyRange(plain, dataLength, dataLength + macSize);
		if (!ByteArrays.constantTimeEquals(expected, received) || !good) {
			throw new TlsException((short) 20, null);
		}
		return ByteArrays.copyRange(plain, 0, dataLength);
	}
}
