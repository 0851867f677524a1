// Stand-in for the TLS library's saved session parameters (SessionParameters).
package app.tls;

public final class SessionParams {
	public int cipherSuite;
	public short compressionAlgorithm;
	public byte[] masterSecret;
	public byte[] encodedServerExtensions;
}
