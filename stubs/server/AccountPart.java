// Part of the stand-in game server (not game code): the account page the login screen's
// forgotten-password form posts to, "m=accountappeal/login.ws" under the codebase, as the client
// posts it. "data1=req" answers an 8-byte session key. "data2=PACKET&dest=PAGE" carries, in
// Base64, [2][length u8][RSA key block][length u8][RSA random block][length u16][XTEA email
// block]; the key block, under the stand-in's login key pair, holds [10][4 random ints][two key
// ints][session key][0 long][4 random ints], and the email block is enciphered with the two key
// ints and the session key's halves. The stand-in's own account is answered with the address of
// the page named by dest on this server, enciphered with that key; another address gets "WRONG",
// an unknown session or a block the key does not open gets "RELOAD".
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public final class AccountPart implements HttpHandler {

	public static final String PATH = "/m=accountappeal/login.ws";

	private final LoginPart login;
	private final String codebase;
	private final Set<Long> sessions = new HashSet<>();
	private final SecureRandom random = new SecureRandom();

	public AccountPart(LoginPart login, String codebase) {
		this.login = login;
		this.codebase = codebase;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
			byte[] answer;
			if (form.equals("data1=req")) {
				long session;
				do {
					session = random.nextLong();
				} while (session == 0L);
				synchronized (sessions) {
					sessions.add(session);
				}
				answer = ByteBuffer.allocate(8).putLong(session).array();
			} else {
				answer = request(field(form, "data2"), field(form, "dest"));
			}
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		} finally {
			exchange.close();
		}
	}

	private byte[] request(String data, String dest) {
		if (data == null) {
			return ascii("RELOAD");
		}
		try {
			ByteBuffer packet = ByteBuffer.wrap(Base64.getDecoder().decode(data));
			if (packet.get() != 2) {
				return ascii("RELOAD");
			}
			byte[] keyBlock = new byte[packet.get() & 0xff];
			packet.get(keyBlock);
			byte[] randomBlock = new byte[packet.get() & 0xff];
			packet.get(randomBlock);
			byte[] emailBlock = new byte[packet.getShort() & 0xffff];
			packet.get(emailBlock);
			ByteBuffer keys = ByteBuffer.wrap(login.decrypt(rsaBody(keyBlock)));
			if (keys.get() != 10) {
				log("the key block does not open with the stand-in's key");
				return ascii("RELOAD");
			}
			keys.position(keys.position() + 16);
			int[] xtea = new int[4];
			xtea[0] = keys.getInt();
			xtea[1] = keys.getInt();
			long session = keys.getLong();
			xtea[2] = (int) (session >> 32);
			xtea[3] = (int) session;
			synchronized (sessions) {
				if (!sessions.remove(session)) {
					return ascii("RELOAD");
				}
			}
			LoginPart.decipher(emailBlock, xtea);
			String email = LoginPart.readString(ByteBuffer.wrap(emailBlock));
			if (!email.equalsIgnoreCase(login.username)) {
				log("password help for unknown address " + email);
				return ascii("WRONG");
			}
			log("password help for " + email);
			byte[] url = ascii(codebase + (dest == null ? "" : dest));
			byte[] padded = new byte[(url.length + 7) / 8 * 8];
			System.arraycopy(url, 0, padded, 0, url.length);
			return GameData.encipher(padded, 0, xtea);
		} catch (RuntimeException e) {
			log("bad password help request: " + e);
			return ascii("RELOAD");
		}
	}

	/** An RSA block as Reader.encryptRsa leaves it: a 2-byte length, then the number. */
	private static BigInteger rsaBody(byte[] block) {
		ByteBuffer buffer = ByteBuffer.wrap(block);
		byte[] number = new byte[buffer.getShort() & 0xffff];
		buffer.get(number);
		return new BigInteger(number);
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				try {
					return URLDecoder.decode(pair.substring(eq + 1), "windows-1252");
				} catch (IOException e) {
					return null;
				}
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	static void log(String text) {
		System.out.println("[stand-in account] " + text);
	}
}
