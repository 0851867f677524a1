package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The game's https downloads: RequestQueue (made as the loading state makes it when https goes
 * through the client's own TLS code) opens the address with TlsSocketFactory, whose TlsSocket
 * runs a TLS 1.2 handshake and carries the request and the reply. The server is the JDK's TLS
 * server on a free local port, with RSA and EC keys and self-signed certificates made for the
 * test (the JDK's own client would refuse them; the client's TLS code checks no trust store).
 */
public class RequestQueueTlsTest {

   private static final char[] PASSWORD = "test-pass".toCharArray();

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private SSLServerSocket server;
   private Thread serverThread;
   private volatile String suite;
   private volatile String negotiated;
   private volatile String requestLine;
   private volatile String userAgent;
   private volatile Throwable serverFailure;
   private byte[] body;
   private RequestQueue queue;

   @Before
   public void setUp() throws Exception {
      // One RSA and one EC key pair, each with a self-signed certificate: the server takes the one
      // the cipher suite signs with.
      File keystore = new File(folder.getRoot(), "server.p12");
      generateKeyPair(keystore, "rsa", "RSA");
      generateKeyPair(keystore, "ec", "EC");

      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore)) {
         keys.load(in, PASSWORD);
      }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, PASSWORD);
      SSLContext context = SSLContext.getInstance("TLSv1.2");
      context.init(keyManagers.getKeyManagers(), null, null);
      server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
      server.setEnabledProtocols(new String[] {"TLSv1.2"});

      // Longer than one TLS record (16384 bytes), so the reply arrives in several.
      body = new byte[20000];
      new Random(3).nextBytes(body);
      serverThread = new Thread(this::serve, "tls-test-server");
      serverThread.setDaemon(true);
      serverThread.start();

      queue = new RequestQueue(false);
   }

   @After
   public void tearDown() throws Exception {
      if (queue != null) {
         queue.stop();
      }
      server.close();
      serverThread.join(5000);
   }

   @Test
   public void aRequestAndItsReplyGoThroughTheClientsTlsWithEachKeyExchangeCipher() throws Exception {
      String[] suites = {
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA"};
      for (int i = 0; i < suites.length; i++) {
         String name = suites[i];
         suite = name;
         negotiated = null;
         DownloadResult result = queue.submit(new URL("https://127.0.0.1:" + server.getLocalPort() + "/list?n=" + i));
         long deadline = System.currentTimeMillis() + 20000;
         while (result.status == -1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
         }

         assertEquals(name + (serverFailure != null ? ": server " + serverFailure : ""), 200, result.status);
         assertEquals(name, negotiated);
         assertEquals("GET /list?n=" + i + " HTTP/1.1", requestLine);
         assertTrue(userAgent, userAgent.endsWith("/218"));
         assertArrayEquals(name, body, result.data);
      }
      // The secure connections were made by the client's own factory.
      assertNotNull(TlsSocketFactory.instance);
   }

   /** Answers each connection with one HTTP reply holding body, over the cipher suite asked for. */
   private void serve() {
      while (!server.isClosed()) {
         try (SSLSocket socket = (SSLSocket) server.accept()) {
            socket.setSoTimeout(10000);
            socket.setEnabledCipherSuites(new String[] {suite});
            socket.startHandshake();
            negotiated = socket.getSession().getCipherSuite();
            InputStream in = socket.getInputStream();
            String line;
            boolean first = true;
            while (!(line = readLine(in)).isEmpty()) {
               if (first) {
                  requestLine = line;
                  first = false;
               } else if (line.regionMatches(true, 0, "User-Agent:", 0, 11)) {
                  userAgent = line.substring(11).trim();
               }
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
                  + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
         } catch (IOException e) {
            if (!server.isClosed()) {
               serverFailure = e;
            }
         }
      }
   }

   private static void generateKeyPair(File keystore, String alias, String algorithm) throws Exception {
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
            "-genkeypair", "-alias", alias, "-keyalg", algorithm, "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
            .redirectErrorStream(true).start();
      byte[] output = readAll(keytool.getInputStream());
      assertTrue("keytool did not finish", keytool.waitFor(60, TimeUnit.SECONDS));
      assertEquals(new String(output, StandardCharsets.UTF_8), 0, keytool.exitValue());
   }

   private static String readLine(InputStream in) throws IOException {
      StringBuilder line = new StringBuilder();
      int c;
      while ((c = in.read()) != -1 && c != '\n') {
         if (c != '\r') {
            line.append((char) c);
         }
      }
      return line.toString();
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int read;
      while ((read = in.read(chunk)) != -1) {
         out.write(chunk, 0, read);
      }
      return out.toByteArray();
   }
}
