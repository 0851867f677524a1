// Stand-in for the TLS library's SEED engine. The cipher is asked of the JDK by name ("SEED"),
// which the stock JDK providers do not have, so its suites fail with internal_error (none is
// offered).
package app.engines;

public final class Counter extends BlockEngine {
	private byte[] key;

	@Override
	public String algorithm() {
		return "SEED";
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
