// Stand-in for the TLS library's client protocol (TlsProtocol with TlsClientProtocol): after
// the ClientHello that app.engine.TlsSocket writes, readRecord() drives the TLS 1.2 handshake
// through stage 16 (server hello, certificate, key exchange, hello done; client key exchange,
// ChangeCipherSpec and Finished; the server's ChangeCipherSpec and Finished), then carries the
// application data. Key exchanges: ECDHE (P-256, P-384) with ECDSA or RSA signatures, DHE with
// DSS, and RSA. Every primitive is the JDK's (KeyAgreement, KeyPairGenerator, Signature,
// Cipher, Mac, CertificateFactory). The peer's certificates are handed to the socket for the
// HTTPS host check; chains are not checked against a trust store.
package app.tls;

import app.buffer.Layout;
import app.engine.ClientHandshake;

import com.google.android.gms.internal.measurement.I1_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.crypto.interfaces.DHPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Unlike the TLS library's client protocol, this stub negotiates only TLS 1.2 and only the suites
 * that keyExchangeOf maps to a key exchange. It never resumes a session, and it always answers a
 * CertificateRequest with an empty certificate list.
 */
public final class TlsConnection {
	// handshake stages (client side)
	static final int CLIENT_HELLO = 1, SERVER_HELLO = 2, SERVER_CERTIFICATE = 4, SERVER_KEY_EXCHANGE = 6, CERTIFICATE_REQUEST = 7, CLIENT_FINISHED = 13, END = 16;
	// key exchange kinds
	static final int KE_RSA = 1, KE_DHE_DSS = 3, KE_ECDHE_ECDSA = 17, KE_ECDHE_RSA = 19;

	/** Application data read and not yet taken. */
	public Layout inLayout;
	/** Alert bytes until a whole alert has arrived. */
	public Layout outLayout;
	/** Handshake bytes until a whole message has arrived. */
	public Layout handshakeLayout;
	/** The failure the connection was closed with, or null. */
	public Object pendingAlert;
	public boolean closed;
	public boolean handshaking;
	public boolean resumed;
	public boolean secureRenegotiation;
	public boolean streamsCreated;
	/** True when application data is split 1/n-1 (versions before TLS 1.1). */
	public boolean versionMismatch;
	public int handshakeStage;
	public HandshakeState handshakeState;
	public SecureRandom secureRandom;
	public ClientHandshake client;
	public SecurityParams securityContext;
	public ConnectionState securityParameters;
	public SessionParams sessionParameters;
	public I1_2 tlsSession;
	public int[] offeredCipherSuites;
	public short[] offeredCompressionMethods;
	public Hashtable clientExtensions;
	public Hashtable serverExtensions;
	public TlsInputStream inputStream;
	public TlsOutputStream outputStream;
	// set by the socket factory; nothing here reads them
	public Object sessionKey, serverName, trustManager, keyManager, sessionCache, protocolVersion, cipherSuite, compression, extensions, alpnProtocols, keyStore, trustStore, sessionStore, alertLog, bufferPool, timerTable;
	public boolean verifyPeer, renegotiating, ocspStapling, sniEnabled, trusted;
	public int readTimeout;

	// key exchange state of the handshake under way
	private X509Certificate[] peerChain;
	private PublicKey serverKey;
	private PublicKey ephemeralKey;
	private String ephemeralAlgorithm;
	private boolean certificateRequested;
	private boolean changeCipherSpecReceived;

	/** Writes the extensions block: a 16-bit length, then type, 16-bit length and data of each. */
	public static void writeExtensions(OutputStream out, Hashtable extensions) throws IOException {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		for (Enumeration keys = extensions.keys(); keys.hasMoreElements();) {
			Integer type = (Integer) keys.nextElement();
			byte[] data = (byte[]) extensions.get(type);
			TlsUtil.checkUint16(type);
			TlsUtil.writeUint16(type, block);
			TlsUtil.checkUint16(data.length);
			TlsUtil.writeUint16(data.length, block);
			block.write(data);
		}
		byte[] bytes = block.toByteArray();
		TlsUtil.checkUint16(bytes.length);
		TlsUtil.writeUint16(bytes.length, out);
		out.write(bytes);
	}

	/** Fails with decode_error when bytes are left after a structure. */
	public static void checkFullyRead(ByteArrayInputStream in) throws IOException {
		if (in.available() > 0) {
			throw new TlsException((short) 50, null);
		}
	}

	/** Reads and handles one record; a failure sends its alert and closes the connection. */
	public void readRecord() throws IOException {
		if (closed) {
			throw new IOException("TLS connection is closed");
		}
		handshaking = handshakeStage != END;
		try {
			if (!handshakeState.readRecord()) {
				if (handshakeStage != END) {
					throw new TlsException((short) 40, null);
				}
				closed = true;
				handshakeState.close();
			}
		} catch (TlsException e) {
			fail(e.alertDescription, e);
			throw e;
		} catch (IOException e) {
			fail((short) 80, e);
			throw e;
		} catch (RuntimeException e) {
			fail((short) 80, e);
			throw new TlsException((short) 80, e);
		}
	}

	private void fail(short alert, Exception cause) {
		if (!closed) {
			pendingAlert = cause;
			try {
				sendAlert((short) 2, alert);
			} catch (IOException ignored) {
			}
			closed = true;
			handshakeState.close();
		}
	}

	/** Drops the key exchange state once the handshake is over, finished or failed. */
	public void endHandshake() {
		handshaking = false;
		ephemeralKey = null;
		ephemeralAlgorithm = null;
		serverKey = null;
	}

	public void close(boolean notify) throws IOException {
		if (!closed) {
			closed = true;
			if (notify && pendingAlert == null) {
				try {
					sendAlert((short) 1, (short) 0);
				} catch (IOException ignored) {
				}
			}
			handshakeState.close();
		}
	}

	void sendAlert(short level, short description) throws IOException {
		handshakeState.writeRecord((short) 21, new byte[] { (byte) level, (byte) description }, 0, 2);
	}

	public void writeHandshakeMessage(byte[] buf, int offset, int length) throws IOException {
		handshakeState.handshakeHash.update(buf, offset, length);
		writeFragmented((short) 22, buf, offset, length);
	}

	private void writeFragmented(short type, byte[] buf, int offset, int length) throws IOException {
		do {
			int n = Math.min(length, handshakeState.plaintextLimit);
			handshakeState.writeRecord(type, buf, offset, n);
			offset += n;
			length -= n;
		} while (length > 0);
	}

	public int readApplicationData(byte[] buf, int offset, int length) throws IOException {
		if (length < 1) {
			return 0;
		}
		while (inLayout.available() == 0) {
			if (closed) {
				if (pendingAlert != null) {
					throw new IOException("Cannot read application data on failed TLS connection");
				}
				return -1;
			}
			readRecord();
		}
		int n = Math.min(length, inLayout.available());
		inLayout.removeData(buf, offset, n, 0);
		return n;
	}

	public void writeApplicationData(byte[] buf, int offset, int length) throws IOException {
		if (closed) {
			throw new IOException("Cannot write application data on closed/failed TLS connection");
		}
		if (handshakeStage != END) {
			throw new IOException("TLS handshake not complete");
		}
		try {
			if (versionMismatch && length > 1) {
				handshakeState.writeRecord((short) 23, buf, offset, 1);
				offset++;
				length--;
			}
			if (length > 0) {
				writeFragmented((short) 23, buf, offset, length);
			}
		} catch (IOException e) {
			fail((short) 80, e);
			throw e;
		}
	}

	/** Called by the record layer with each record's plaintext. */
	public void processRecord(short type, byte[] buf, int offset, int length) throws IOException {
		switch (type) {
		case 20:
			// ChangeCipherSpec: one byte 1, only once the client's Finished is out
			if (length != 1 || buf[offset] != 1 || handshakeStage != CLIENT_FINISHED || changeCipherSpecReceived || handshakeLayout.available() > 0) {
				throw new TlsException((short) 10, null);
			}
			handshakeState.receivedChangeCipherSpec();
			changeCipherSpecReceived = true;
			break;
		case 21:
			outLayout.addData(buf, offset, length);
			while (outLayout.available() >= 2) {
				byte[] alert = new byte[2];
				outLayout.removeData(alert, 0, 2, 0);
				if (alert[0] == 2) {
					pendingAlert = "fatal alert " + alert[1];
					closed = true;
					handshakeState.close();
					throw new IOException("Received fatal alert " + alert[1]);
				}
				if (alert[1] == 0) {
					// close_notify: answered, then the connection is closed
					close(true);
					if (handshakeStage != END) {
						throw new TlsException((short) 40, null);
					}
					return;
				}
			}
			break;
		case 22:
			handshakeLayout.addData(buf, offset, length);
			while (handshakeLayout.available() >= 4) {
				byte[] head = new byte[4];
				handshakeLayout.read(head, 0, 4, 0);
				int bodyLength = (head[1] & 0xFF) << 16 | (head[2] & 0xFF) << 8 | head[3] & 0xFF;
				if (handshakeLayout.available() < 4 + bodyLength) {
					break;
				}
				byte[] message = new byte[4 + bodyLength];
				handshakeLayout.removeData(message, 0, message.length, 0);
				try {
					processHandshakeMessage(head[0] & 0xFF, message);
				} catch (GeneralSecurityException e) {
					throw new TlsException((short) 80, e);
				}
			}
			break;
		case 23:
			if (handshakeStage != END) {
				throw new TlsException((short) 10, null);
			}
			inLayout.addData(buf, offset, length);
			break;
		default:
			throw new TlsException((short) 10, null);
		}
	}

	private void processHandshakeMessage(int type, byte[] message) throws IOException, GeneralSecurityException {
		Reader body = new Reader(message, 4);
		if (type == 0) {
			// hello_request: renegotiation is refused with a warning, and the message is not hashed
			if (handshakeStage == END) {
				sendAlert((short) 1, (short) 100);
			}
			return;
		}
		if (type == 20) {
			// the server's Finished covers every message before it
			if (handshakeStage != CLIENT_FINISHED || !changeCipherSpecReceived) {
				throw new TlsException((short) 10, null);
			}
			byte[] expected = finishedData("server finished");
			byte[] received = body.bytes(securityParameters.verifyDataLength);
			body.end();
			if (!java.security.MessageDigest.isEqual(expected, received)) {
				throw new TlsException((short) 51, null);
			}
			handshakeState.handshakeHash.update(message, 0, message.length);
			handshakeStage = END;
			return;
		}
		handshakeState.handshakeHash.update(message, 0, message.length);
		switch (type) {
		case 2:
			if (handshakeStage != CLIENT_HELLO) {
				throw new TlsException((short) 10, null);
			}
			receiveServerHello(body);
			handshakeStage = SERVER_HELLO;
			break;
		case 11:
			if (handshakeStage != SERVER_HELLO || keyExchange() == 0) {
				throw new TlsException((short) 10, null);
			}
			receiveCertificate(body);
			handshakeStage = SERVER_CERTIFICATE;
			break;
		case 12:
			if (handshakeStage != SERVER_CERTIFICATE || keyExchange() == KE_RSA) {
				throw new TlsException((short) 10, null);
			}
			receiveServerKeyExchange(body, message);
			handshakeStage = SERVER_KEY_EXCHANGE;
			break;
		case 13:
			if (handshakeStage != serverKeyStage()) {
				throw new TlsException((short) 10, null);
			}
			// the types and authorities asked for are read past: the client has no certificate
			body.bytes(body.uint8());
			body.bytes(body.uint16());
			body.bytes(body.uint16());
			body.end();
			certificateRequested = true;
			handshakeStage = CERTIFICATE_REQUEST;
			break;
		case 14:
			body.end();
			if (handshakeStage != serverKeyStage() && handshakeStage != CERTIFICATE_REQUEST) {
				throw new TlsException((short) 10, null);
			}
			sendClientFlight();
			handshakeStage = CLIENT_FINISHED;
			break;
		default:
			throw new TlsException((short) 10, null);
		}
	}

	/** The stage at which the server's key is known: its certificate (RSA) or key exchange. */
	private int serverKeyStage() {
		return keyExchange() == KE_RSA ? SERVER_CERTIFICATE : SERVER_KEY_EXCHANGE;
	}

	private int keyExchange() {
		return keyExchangeOf(securityParameters.cipherSuite);
	}

	/** The key exchange of an offered suite, 0 for any other. */
	static int keyExchangeOf(int suite) {
		switch (suite) {
		case 0xC02B:
		case 0xC023:
		case 0xC009:
			return KE_ECDHE_ECDSA;
		case 0xC02F:
		case 0xC027:
		case 0xC013:
			return KE_ECDHE_RSA;
		case 0x00A2:
		case 0x0040:
		case 0x0032:
			return KE_DHE_DSS;
		case 0x009C:
		case 0x003C:
		case 0x002F:
			return KE_RSA;
		default:
			return 0;
		}
	}

	private void receiveServerHello(Reader body) throws IOException {
		int version = body.uint16();
		// The library accepts any server version from its minimum up to the version the client
		// offered. This stub rejects every version but TLS 1.2 with protocol_version (70).
		if (version != CipherSuite.TLSv12.code) {
			// this client speaks TLS 1.2 only
			throw new TlsException((short) 70, null);
		}
		CipherSuite serverVersion = CipherSuite.get(version);
		securityContext.serverVersion = serverVersion;
		handshakeState.version = serverVersion;
		handshakeState.initial = false;
		securityParameters.serverRandom = body.bytes(32);
		// The session id is read and dropped, so no session is ever resumed. The library resumes
		// when the server echoes the id of a session the client offered.
		body.bytes(body.uint8());
		int suite = body.uint16();
		short compressionMethod = (short) body.uint8();
		if (suite == 255 || !app.common.ArrayUtil.containsInt(offeredCipherSuites, suite) || keyExchangeOf(suite) == 0) {
			throw new TlsException((short) 47, null);
		}
		if (!app.common.ArrayUtil.containsShort(offeredCompressionMethods, compressionMethod)) {
			throw new TlsException((short) 47, null);
		}
		serverExtensions = new Hashtable();
		if (body.remaining() > 0) {
			Reader block = new Reader(body.bytes(body.uint16()), 0);
			while (block.remaining() > 0) {
				Integer extension = block.uint16();
				byte[] data = block.bytes(block.uint16());
				if (serverExtensions.put(extension, data) != null) {
					throw new TlsException((short) 47, null);
				}
				// the server may answer only what was asked, and renegotiation_info
				if (extension != 65281 && TlsUtil.getExtension(clientExtensions, extension) == null) {
					throw new TlsException((short) 110, null);
				}
			}
		}
		body.end();
		byte[] renegotiation = TlsUtil.getExtension(serverExtensions, 65281);
		if (renegotiation != null) {
			if (renegotiation.length != 1 || renegotiation[0] != 0) {
				throw new TlsException((short) 40, null);
			}
			secureRenegotiation = true;
		}
		securityParameters.extendedMasterSecret = Checks.hasExtensionFlag(serverExtensions);
		securityParameters.cipherSuite = suite;
		securityParameters.compressionAlgorithm = compressionMethod;
		securityParameters.prfAlgorithm = 1;
		securityParameters.verifyDataLength = 12;
		client.messageType = suite;
		client.alertLevel = compressionMethod;
		handshakeState.pendingCompression = HandshakeState.NULL_COMPRESSION;
		handshakeState.readCompression = handshakeState.writeCompression = null;
	}

	private void receiveCertificate(Reader body) throws IOException, GeneralSecurityException {
		Reader list = new Reader(body.bytes(body.uint24()), 0);
		body.end();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		Vector chain = new Vector();
		while (list.remaining() > 0) {
			byte[] der = list.bytes(list.uint24());
			try {
				chain.addElement(factory.generateCertificate(new ByteArrayInputStream(der)));
			} catch (GeneralSecurityException e) {
				throw new TlsException((short) 42, e);
			}
		}
		if (chain.isEmpty()) {
			throw new TlsException((short) 40, null);
		}
		peerChain = new X509Certificate[chain.size()];
		chain.copyInto(peerChain);
		serverKey = peerChain[0].getPublicKey();
		String expected = keyExchange() == KE_ECDHE_ECDSA ? "EC" : keyExchange() == KE_DHE_DSS ? "DSA" : "RSA";
		if (!expected.equals(serverKey.getAlgorithm())) {
			throw new TlsException((short) 43, null);
		}
		client.transport.peerCertificates = peerChain;
	}

	private void receiveServerKeyExchange(Reader body, byte[] message) throws IOException, GeneralSecurityException {
		int paramsStart = body.position;
		if (keyExchange() == KE_DHE_DSS) {
			BigInteger p = new BigInteger(1, body.bytes(body.uint16()));
			BigInteger g = new BigInteger(1, body.bytes(body.uint16()));
			BigInteger y = new BigInteger(1, body.bytes(body.uint16()));
			ephemeralKey = KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, p, g));
			ephemeralAlgorithm = "DH";
		} else {
			if (body.uint8() != 3) {
				// only named curves
				throw new TlsException((short) 47, null);
			}
			int curve = body.uint16();
			if (!app.common.ArrayUtil.containsInt(client.namedCurves, curve)) {
				throw new TlsException((short) 47, null);
			}
			ECParameterSpec spec = curveSpec(curve);
			ephemeralKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(decodePoint(spec, body.bytes(body.uint8())), spec));
			ephemeralAlgorithm = "EC";
		}
		int paramsEnd = body.position;
		short hash = (short) body.uint8();
		short signature = (short) body.uint8();
		byte[] signatureBytes = body.bytes(body.uint16());
		body.end();
		boolean offered = false;
		for (Object o : client.signatureAlgorithms) {
			SignatureAlgorithm algorithm = (SignatureAlgorithm) o;
			offered |= algorithm.hash == hash && algorithm.signature == signature;
		}
		int wanted = keyExchange() == KE_ECDHE_ECDSA ? 3 : keyExchange() == KE_DHE_DSS ? 2 : 1;
		if (!offered || signature != wanted) {
			throw new TlsException((short) 47, null);
		}
		Signature verifier = Signature.getInstance(TlsUtil.hashName(hash).replace("-", "") + "with" + (signature == 3 ? "ECDSA" : signature == 2 ? "DSA" : "RSA"));
		verifier.initVerify(serverKey);
		verifier.update(securityParameters.clientRandom);
		verifier.update(securityParameters.serverRandom);
		verifier.update(message, paramsStart, paramsEnd - paramsStart);
		if (!verifier.verify(signatureBytes)) {
			throw new TlsException((short) 51, null);
		}
	}

	private static ECParameterSpec curveSpec(int curve) throws GeneralSecurityException, TlsException {
		// Only secp256r1 (23) and secp384r1 (24) are known here, and any other named curve fails
		// with illegal_parameter (47). The library supports more named curves than these two.
		String name = curve == 23 ? "secp256r1" : curve == 24 ? "secp384r1" : null;
		if (name == null) {
			throw new TlsException((short) 47, null);
		}
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec(name));
		return parameters.getParameterSpec(ECParameterSpec.class);
	}

	/** Decodes an uncompressed (4) or compressed (2, 3) point on a prime curve. */
	private static ECPoint decodePoint(ECParameterSpec spec, byte[] encoded) throws TlsException {
		BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
		int size = (p.bitLength() + 7) / 8;
		if (encoded.length == 1 + 2 * size && encoded[0] == 4) {
			return new ECPoint(new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1, 1 + size)), new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1 + size, encoded.length)));
		}
		if (encoded.length == 1 + size && (encoded[0] == 2 || encoded[0] == 3) && p.testBit(0) && p.testBit(1)) {
			// y^2 = x^3 + ax + b; with p = 3 mod 4 the root is the (p+1)/4 power
			BigInteger x = new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1, encoded.length));
			BigInteger rhs = x.pow(3).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(p);
			BigInteger y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
			if (y.modPow(BigInteger.valueOf(2), p).equals(rhs)) {
				if (y.testBit(0) != (encoded[0] == 3)) {
					y = p.subtract(y);
				}
				return new ECPoint(x, y);
			}
		}
		throw new TlsException((short) 47, null);
	}

	private static byte[] unsigned(BigInteger value, int size) {
		byte[] bytes = value.toByteArray();
		byte[] out = new byte[size];
		int n = Math.min(bytes.length, size);
		System.arraycopy(bytes, bytes.length - n, out, size - n, n);
		return out;
	}

	/** Client certificate (empty) if asked, key exchange, ChangeCipherSpec and Finished. */
	private void sendClientFlight() throws IOException, GeneralSecurityException {
		if (certificateRequested) {
			// The library asks the client's authentication for credentials to send. This stub
			// always sends an empty certificate list, which is just the three zero bytes of the
			// 24-bit list length, and leaves the server to decide whether to go on without a
			// client certificate.
			HandshakeWriter certificate = new HandshakeWriter(this, (short) 11);
			certificate.write(new byte[3]);
			certificate.send();
		}
		byte[] preMasterSecret;
		HandshakeWriter exchange = new HandshakeWriter(this, (short) 16);
		if (keyExchange() == KE_RSA) {
			preMasterSecret = new byte[48];
			secureRandom.nextBytes(preMasterSecret);
			TlsUtil.putUint16(preMasterSecret, securityContext.clientVersion.code, 0);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, (RSAPublicKey) serverKey, secureRandom);
			byte[] encrypted = rsa.doFinal(preMasterSecret);
			TlsUtil.writeUint16(encrypted.length, exchange);
			exchange.write(encrypted);
		} else if ("DH".equals(ephemeralAlgorithm)) {
			DHPublicKey server = (DHPublicKey) ephemeralKey;
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(server.getParams(), secureRandom);
			KeyPair own = generator.generateKeyPair();
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(own.getPrivate());
			agreement.doPhase(server, true);
			// the shared value goes in without its leading zero bytes
			preMasterSecret = new BigInteger(1, agreement.generateSecret()).toByteArray();
			if (preMasterSecret.length > 1 && preMasterSecret[0] == 0) {
				preMasterSecret = java.util.Arrays.copyOfRange(preMasterSecret, 1, preMasterSecret.length);
			}
			byte[] y = ((DHPublicKey) own.getPublic()).getY().toByteArray();
			if (y.length > 1 && y[0] == 0) {
				y = java.util.Arrays.copyOfRange(y, 1, y.length);
			}
			TlsUtil.writeUint16(y.length, exchange);
			exchange.write(y);
		} else {
			ECPublicKey server = (ECPublicKey) ephemeralKey;
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(server.getParams(), secureRandom);
			KeyPair own = generator.generateKeyPair();
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
			agreement.init(own.getPrivate());
			agreement.doPhase(server, true);
			preMasterSecret = agreement.generateSecret();
			int size = (server.getParams().getCurve().getField().getFieldSize() + 7) / 8;
			ECPoint w = ((ECPublicKey) own.getPublic()).getW();
			exchange.write(1 + 2 * size);
			exchange.write(4);
			exchange.write(unsigned(w.getAffineX(), size));
			exchange.write(unsigned(w.getAffineY(), size));
		}
		exchange.send();
		if (securityParameters.extendedMasterSecret) {
			securityParameters.sessionHash = handshakeState.handshakeHash.hash((short) 4);
			securityParameters.masterSecret = TlsUtil.prf(preMasterSecret, "extended master secret", securityParameters.sessionHash, 48);
		} else {
			securityParameters.masterSecret = TlsUtil.prf(preMasterSecret, "master secret", TlsUtil.concat(securityParameters.clientRandom, securityParameters.serverRandom), 48);
		}
		java.util.Arrays.fill(preMasterSecret, (byte) 0);
		handshakeState.pendingCipher = client.createCipherSuite();
		handshakeState.writeRecord((short) 20, new byte[] { 1 }, 0, 1);
		handshakeState.sentChangeCipherSpec();
		HandshakeWriter finished = new HandshakeWriter(this, (short) 20);
		finished.write(finishedData("client finished"));
		finished.send();
	}

	private byte[] finishedData(String label) throws IOException {
		return TlsUtil.prf(securityParameters.masterSecret, label, handshakeState.handshakeHash.hash((short) 4), securityParameters.verifyDataLength);
	}

	/** Reads the fields of one handshake message; running short is a decode_error. */
	static final class Reader {
		final byte[] data;
		int position;

		Reader(byte[] data, int position) {
			this.data = data;
			this.position = position;
		}

		int remaining() {
			return data.length - position;
		}

		byte[] bytes(int length) throws TlsException {
			if (length > remaining()) {
				throw new TlsException((short) 50, null);
			}
			byte[] out = java.util.Arrays.copyOfRange(data, position, position + length);
			position += length;
			return out;
		}

		int uint8() throws TlsException {
			return bytes(1)[0] & 0xFF;
		}

		int uint16() throws TlsException {
			return uint8() << 8 | uint8();
		}

		int uint24() throws TlsException {
			return uint16() << 8 | uint8();
		}

		void end() throws TlsException {
			if (remaining() != 0) {
				throw new TlsException((short) 50, null);
			}
		}
	}
}
