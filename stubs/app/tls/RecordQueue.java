// Stand-in for the TLS library's record cipher interface (TlsCipher): protects an outgoing
// record's fragment and unprotects an incoming one.
package app.tls;

import java.io.IOException;

public interface RecordQueue {
	byte[] protect(long sequence, short type, byte[] input, int offset, int length) throws IOException;

	byte[] unprotect(long sequence, short type, byte[] input, int length) throws IOException;
}
