// Part of the stand-in game server (not game code): answers GET /worldlist.ws, the address the
// jav_config param "17" gives, with the world list as CharsetTable.readWorlds reads it: a short
// count, then per world its id (short), flags (int), host (string, "address:port" of the
// stand-in's game port), activity (string), location (byte) and population (short).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class WorldListPart implements HttpHandler {

	public static final String PATH = "/worldlist.ws";

	private final String host;

	/** host is the game port's address, "127.0.0.1:port". */
	public WorldListPart(String host) {
		this.host = host;
	}

	/**
	 * Three worlds on this machine's game port: a members world (flag bit 0), a free one and one
	 * shown as offline (population -1), at different locations, so each sort key orders them.
	 */
	public byte[] list() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GameData.writeShort(out, 3);
		world(out, 1, 1, "Stand-in world", 0, 1);
		world(out, 2, 0, "Stand-in free world", 1, 0);
		world(out, 3, 0, "Stand-in world, offline", 2, -1);
		return out.toByteArray();
	}

	private void world(ByteArrayOutputStream out, int id, int flags, String activity, int location, int population) {
		GameData.writeShort(out, id);
		GameData.writeInt(out, flags);
		string(out, host);
		string(out, activity);
		out.write(location);
		GameData.writeShort(out, population);
	}

	private static void string(ByteArrayOutputStream out, String text) {
		for (int i = 0; i < text.length(); i++) {
			out.write(text.charAt(i));
		}
		out.write(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] body = list();
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}
}
