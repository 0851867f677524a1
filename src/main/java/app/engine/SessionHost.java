package app.engine;

/**
 * The owner a TlsTransport can be made for (TlsTransport(SessionHost, boolean), which holds it as
 * its transport). Nothing in the client makes that kind of TlsTransport or reads a member of the
 * owner, so the type names no members.
 */
public interface SessionHost {
}
