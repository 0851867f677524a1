/*
 * Makes TLS sockets through the app's own TLS classes. Only createSocket over an existing or new
 * plain socket builds anything: it connects if needed, sets up a TlsConnection and its
 * HandshakeState on the socket's streams, and wraps them in a TlsSocket. The other overloads and
 * the cipher suite queries return null. Loading the class adds the app's security provider when no
 * provider named BC is registered.
 */
package app.engine;

import app.buffer.Layout;
import app.io.ByteBufferQueue;
import app.security.Provider;
import app.tls.HandshakeState;
import app.tls.TlsConnection;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
   /**
    * One generator is shared by every connection this factory makes.
    */
   public final SecureRandom random = new SecureRandom();

   public static TlsSocketFactory instance;

   static {
      if (Security.getProvider("BC") == null) {
         Security.addProvider(new Provider());
      }
   }

   public final String[] getDefaultCipherSuites() {
      return null;
   }

   public final String[] getSupportedCipherSuites() {
      return null;
   }

   public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      // A null socket gets a fresh one, and an unconnected one connects to host and port with no
      // timeout, blocking the calling thread until it succeeds or fails.
      if (socket == null) {
         socket = new Socket();
      }

      if (!socket.isConnected()) {
         socket.connect(new InetSocketAddress(host, port));
      }

      InputStream input = socket.getInputStream();
      OutputStream output = socket.getOutputStream();
      SecureRandom secureRandom = this.random;
      // Every connection field is set explicitly, and peer verification is the only flag set true.
      TlsConnection connection = new TlsConnection();
      connection.inLayout = new Layout(1, false);
      connection.outLayout = new Layout(2);
      connection.handshakeLayout = new Layout(1, false);
      connection.pendingAlert = null;
      connection.sessionKey = null;
      connection.closed = false;
      connection.handshaking = false;
      connection.resumed = false;
      connection.verifyPeer = true;
      connection.serverName = null;
      connection.trustManager = null;
      connection.keyManager = null;
      connection.sessionCache = null;
      connection.protocolVersion = null;
      connection.cipherSuite = null;
      connection.compression = null;
      connection.extensions = null;
      connection.alpnProtocols = null;
      connection.readTimeout = 0;
      connection.renegotiating = false;
      connection.secureRenegotiation = false;
      connection.ocspStapling = false;
      connection.sniEnabled = false;
      connection.trusted = false;
      connection.keyStore = null;
      connection.trustStore = null;
      connection.sessionStore = null;
      connection.alertLog = null;
      connection.bufferPool = null;
      connection.timerTable = null;
      HandshakeState handshake = new HandshakeState();
      handshake.keyExchange = null;
      handshake.recordQueue = null;
      handshake.handshakeQueue = null;
      handshake.clientWriteKey = null;
      handshake.serverWriteKey = null;
      handshake.masterSecret = null;
      handshake.sendSequence = 0L;
      handshake.recvSequence = 0L;
      new ByteArrayOutputStream();
      handshake.clientCert = null;
      handshake.serverCert = null;
      handshake.cipherSpec = null;
      handshake.initial = true;
      handshake.connection = connection;
      handshake.input = input;
      handshake.output = output;
      // The record and handshake queues are the same ByteBufferQueue object.
      handshake.handshakeQueue = handshake.recordQueue = new ByteBufferQueue(7);
      // Connection and handshake refer to each other, so they are linked only after both exist.
      connection.handshakeState = handshake;
      connection.secureRandom = secureRandom;
      return new TlsSocket(connection, host);
   }

   /**
    * The host-only and address forms build nothing and return null, so callers must pass a socket
    * to the four-argument form.
    */
   public final Socket createSocket(String host, int port) {
      return null;
   }

   public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) {
      return null;
   }

   public final Socket createSocket(InetAddress address, int port) {
      return null;
   }

   public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
      return null;
   }
}
