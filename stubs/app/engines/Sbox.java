// Stand-in for the TLS library's Camellia engine. Its tables are allocated by the cipher
// factory; the cipher itself is asked of the JDK by name ("Camellia"), which the stock JDK
// providers do not have, so the suites using it fail with internal_error (none is offered).
package app.engines;

public final class Sbox extends BlockEngine {
	public boolean initialized;
	public int[] schedule;
	public int[] state;
	public int[] tmp;
	public int[] counter;
	private byte[] key;

	@Override
	public String algorithm() {
		return "Camellia";
	}

	@Override
	public void setKey(byte[] key) {
		this.key = key;
		this.initialized = true;
	}

	@Override
	public byte[] getKey() {
		return key;
	}
}
