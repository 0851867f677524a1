// Stand-in for the TLS library's protocol version (ProtocolVersion); code is the two-byte
// version as sent on the wire.
package app.tls;

public final class CipherSuite {
	public static final CipherSuite TLSv10 = new CipherSuite(0x0301);
	public static final CipherSuite TLSv11 = new CipherSuite(0x0302);
	public static final CipherSuite TLSv12 = new CipherSuite(0x0303);
	/** The version the client offers. */
	public static final CipherSuite CLIENT_DEFAULT = TLSv12;
	/** Below this version the first application data record is split (1/n-1). */
	public static final CipherSuite REFERENCE = TLSv11;

	public final int code;

	private CipherSuite(int code) {
		this.code = code;
	}

	public static CipherSuite get(int code) {
		switch (code) {
		case 0x0301:
			return TLSv10;
		case 0x0302:
			return TLSv11;
		case 0x0303:
			return TLSv12;
		default:
			return new CipherSuite(code);
		}
	}

	/** True for a datagram (DTLS) version, which this client does not speak. */
	public boolean isUnsupported() {
		return (code >> 8) == 0xFE;
	}

	/** The TLS version this one is equivalent to (itself for TLS). */
	public CipherSuite baseVersion() {
		return this;
	}

	/** True when this version is the same as or earlier than other. */
	public boolean isCompatible(CipherSuite other) {
		return (code >> 8) == (other.code >> 8) && (code & 0xFF) <= (other.code & 0xFF);
	}
}
