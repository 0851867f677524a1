package app.http;

import java.util.HashMap;

/**
 * The header lines of an HTTPS request (TlsTransport(URL, HttpMethod, Cache, boolean)): name to
 * value, each set on the connection before it is opened (TlsTransport.sendRequest).
 */
public final class Cache {

	public final HashMap<String, String> headers = new HashMap<String, String>();
}
