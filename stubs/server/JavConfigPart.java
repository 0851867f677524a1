// Stand-in for the game's jav_config service: answers GET /jav_config.ws with the client's start
// settings as text, "param=NAME=VALUE" lines and a "codebase=ADDRESS" line, the form that
// loader.ConfigLoader reads.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class JavConfigPart implements HttpHandler {

	public static final String PATH = "/jav_config.ws";

	// The params by name; a test may change them before the client asks.
	public final Map<String, String> params = new TreeMap<>();

	public volatile String codebase;

	public JavConfigPart(String address) {
		codebase = address;
		// "7": the build, 0 = LIVE, which is also the cache folder's name.
		params.put("7", "0");
		// "10": the game version, 5 = oldscape.
		params.put("10", "5");
		// "6": the language, 0 = English.
		params.put("6", "0");
		// "3": off.
		params.put("3", "false");
		// "25": the client version, major.minor.
		params.put("25", "1.0");
		// "17": where the world list is fetched from, on this server.
		params.put("17", address + "worldlist.ws");
		// "13" and "18": the settings cookie's domain and name prefix.
		params.put("13", "127.0.0.1");
		params.put("18", "");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			StringBuilder text = new StringBuilder();
			text.append("codebase=").append(codebase).append('\n');
			synchronized (params) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					text.append("param=").append(param.getKey()).append('=').append(param.getValue()).append('\n');
				}
			}
			byte[] body = text.toString().getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}
}
