// Stand-in for the TLS library's AES engine; the AES work is done by the JDK (app.modes).
package app.engines;

public final class BlockMode extends BlockEngine {
	public byte[] key;

	@Override
	public String algorithm() {
		return "AES";
	}

	@Override
	public void setKey(byte[] key) {
		this.key = key;
	}

	@Override
	public byte[] getKey() {
		return key;
	}
}
