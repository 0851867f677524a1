// Stand-in for the TLS library's AEAD block cipher mode interface (AEADBlockCipher), which the
// GCM (CtrState) and CCM (GcmState) modes share.
package app.modes;

import java.io.IOException;

public interface AeadMode {
	/** Keys the mode for one record: key (null keeps the last), nonce, tag size in bytes, AAD. */
	void init(boolean forEncryption, byte[] key, byte[] nonce, int macSize, byte[] associatedText) throws IOException;

	/** Encrypts and appends the tag, or checks the tag and decrypts (alert 20 on a bad tag). */
	byte[] process(byte[] in, int offset, int length) throws IOException;
}
