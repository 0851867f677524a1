// Stand-in for the TLS library's client context (TlsClientContext), the context the client's
// cipher factory is handed.
package app.tls;

public interface HandshakeContext extends TlsSource {
}
