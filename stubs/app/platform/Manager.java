// Stand-in for the outside HTTP library's certificate-chain cleaner base class, which
// trust.TrustManagerWrapper extends. TrustManagerWrapper calls no member of it.
package app.platform;

public abstract class Manager {
}
