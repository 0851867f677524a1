package app.engine;

/**
 * What an HTTPS request sends for a method that has a body (TlsTransport.writeState): the body,
 * an app.data.Payload, or null for an empty body.
 */
public final class RequestContent {

	public Object data;
}
