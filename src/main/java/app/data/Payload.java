package app.data;

/**
 * The body of an HTTPS request (RequestContent.data): TlsTransport.sendRequest sends its text
 * (toString) as UTF-8.
 */
public final class Payload {

	public final String text;

	public Payload(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
