// Stand-in for the TLS library's connection context (TlsContext): what the record ciphers read
// while they are built.
package app.tls;

import java.security.SecureRandom;

public interface TlsSource {
	ConnectionState getSecurityParameters();

	SecureRandom getSecureRandom();

	CipherSuite getServerVersion();
}
