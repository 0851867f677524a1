// Stand-in for the TLS library's signature-and-hash pair (SignatureAndHashAlgorithm).
package app.tls;

public final class SignatureAlgorithm {
	public final short hash;
	public final short signature;

	public SignatureAlgorithm(short hash, short signature) {
		this.hash = hash;
		this.signature = signature;
	}
}
