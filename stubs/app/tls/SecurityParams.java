// Stand-in for the TLS library's client context implementation: versions, the nonce generator,
// the random source and the negotiated parameters.
package app.tls;

import app.random.RecordState;

import java.security.SecureRandom;

public final class SecurityParams implements HandshakeContext {
	/** Bumped once per context so generators seeded at the same time differ. */
	public static long instanceCounter;
	public CipherSuite clientVersion;
	public CipherSuite serverVersion;
	public RecordState nonceGenerator;
	public SecureRandom secureRandom;
	public ConnectionState securityParameters;

	@Override
	public ConnectionState getSecurityParameters() {
		return securityParameters;
	}

	@Override
	public SecureRandom getSecureRandom() {
		return secureRandom;
	}

	@Override
	public CipherSuite getServerVersion() {
		return serverVersion;
	}
}
