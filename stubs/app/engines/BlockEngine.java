// Stand-in for the TLS library's block cipher engine interface (BlockCipher). The engines here
// only name their JDK algorithm and hold the key; the modes (app.modes) run the JDK cipher.
package app.engines;

public abstract class BlockEngine {
	/** JDK name of the block cipher, e.g. "AES". */
	public abstract String algorithm();

	/** Keeps the key the mode was initialised with. */
	public abstract void setKey(byte[] key);

	/** The key last set, as the JDK cipher takes it. */
	public abstract byte[] getKey();

	public int getBlockSize() {
		return 16;
	}
}
