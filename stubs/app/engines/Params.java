// Stand-in for the TLS library's triple-DES (EDE) engine; its three fields hold the three DES
// keys. The DESede work is done by the JDK (app.modes).
package app.engines;

public final class Params extends BlockEngine {
	public byte[] key;
	public byte[] iv;
	public byte[] tag;

	@Override
	public String algorithm() {
		return "DESede";
	}

	@Override
	public int getBlockSize() {
		return 8;
	}

	@Override
	public void setKey(byte[] key) {
		this.key = java.util.Arrays.copyOfRange(key, 0, 8);
		this.iv = java.util.Arrays.copyOfRange(key, 8, 16);
		this.tag = java.util.Arrays.copyOfRange(key, 16, 24);
	}

	@Override
	public byte[] getKey() {
		if (key == null) {
			return null;
		}
		byte[] all = new byte[24];
		System.arraycopy(key, 0, all, 0, 8);
		System.arraycopy(iv, 0, all, 8, 8);
		System.arraycopy(tag, 0, all, 16, 8);
		return all;
	}
}
