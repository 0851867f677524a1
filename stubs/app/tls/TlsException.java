// Stand-in for the TLS library's fatal alert exception (TlsFatalAlert): the alert description
// the failure is reported with.
package app.tls;

import java.io.IOException;

public class TlsException extends IOException {
	public final short alertDescription;

	public TlsException(short alertDescription, Throwable cause) {
		super("TLS alert " + alertDescription, cause);
		this.alertDescription = alertDescription;
	}
}
