// Stand-in for the TLS library's cipher parameters marker (CipherParameters): a key, or a key
// with an IV.
package app.crypto;

public interface CipherParams {
}
