// Stand-in for the TLS library's negotiated security parameters (SecurityParameters).
package app.tls;

public final class ConnectionState {
	public int cipherSuite;
	public short compressionAlgorithm;
	/** 1: the TLS 1.2 PRF over SHA-256. */
	public int prfAlgorithm;
	public int verifyDataLength;
	public byte[] masterSecret;
	public byte[] clientRandom;
	public byte[] serverRandom;
	public byte[] sessionHash;
	public int maxFragmentLength;
	public boolean truncatedHmac;
	public boolean encryptThenMac;
	public boolean extendedMasterSecret;
}
