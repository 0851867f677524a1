// Stand-in for the TLS library's security provider, installed under the name "BC" by the TLS
// socket factory. It registers no algorithms of its own: the TLS stand-ins ask the JDK's
// providers for every cipher, hash and key exchange.
package app.security;

public final class Provider extends java.security.Provider {
	public Provider() {
		super("BC", 1.0, "TLS client provider name; algorithms come from the JDK providers");
	}
}
