// Stand-in for the game's servers, for runs and tests on this machine only: one HTTP server on
// 127.0.0.1 whose parts answer what the client asks for. This file starts it and serves the
// jav_config part (JavConfigPart); the other parts register their own paths on it.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class StandInServer {

	public static final String HOST = "127.0.0.1";

	// The port the client's jav_config address (string resource jav_config_url) names.
	public static final int DEFAULT_PORT = 43580;

	public final HttpServer http;

	public final JavConfigPart javConfig;

	// The game parts: data set, world list, update service, login and session (GameParts).
	public GameParts game;

	private StandInServer(HttpServer http) {
		this.http = http;
		this.javConfig = new JavConfigPart(address());
		http.createContext(JavConfigPart.PATH, javConfig);
	}

	/** Binds to 127.0.0.1 on the port (0 picks a free one) and starts serving. */
	public static StandInServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
		StandInServer server = new StandInServer(http);
		server.game = GameParts.start(server);
		http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The server's base address, used as the client's codebase. */
	public String address() {
		return "http://" + HOST + ":" + port() + "/";
	}

	public void stop() {
		http.stop(0);
		game.stop();
	}

	/** Runs the server until the process ends; the port is the first argument or the default. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
		StandInServer server = start(port);
		System.out.println("stand-in server on " + server.address());
		System.out.println(server.game.describe());
	}
}
