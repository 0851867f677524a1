// Part of the stand-in game server (not game code): the game parts beside jav_config, wired to
// the StandInServer they belong to: the game data set, the world list and the account page on the
// HTTP server, and the
// game port (update service, login and session) on 127.0.0.1, port setting standin.gamePort
// (43594 by default, a free one when the HTTP server took a free one). The jav_config codebase
// names the game port, since the client asks the update service at the codebase's host and port;
// the public half of the login key goes into the client's settings.
package server;

import java.io.IOException;

public final class GameParts {

	public final GameData data;
	public final LoginPart login;
	public final WorldListPart worldList;
	public final GamePort port;

	private GameParts(GameData data, LoginPart login, WorldListPart worldList, GamePort port) {
		this.data = data;
		this.login = login;
		this.worldList = worldList;
		this.port = port;
	}

	public static GameParts start(StandInServer server) throws IOException {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		GameData data = DataSet.build();
		LoginPart login = new LoginPart(data);
		login.publishKey();
		int gamePort = Integer.getInteger("standin.gamePort", server.port() == StandInServer.DEFAULT_PORT ? 43594 : 0);
		GamePort port = new GamePort(StandInServer.HOST, gamePort, new UpdateService(data), login, server.port());
		String host = StandInServer.HOST + ":" + port.port();
		server.javConfig.codebase = "http://" + host + "/";
		WorldListPart worldList = new WorldListPart(host);
		server.http.createContext(WorldListPart.PATH, worldList);
		server.http.createContext(AccountPart.PATH, new AccountPart(login, server.javConfig.codebase));
		return new GameParts(data, login, worldList, port);
	}

	/** The game port, the world list, the account and the login key's settings, for the log. */
	public String describe() {
		return "game port (codebase, update service, login): " + port.port() + "\n"
				+ "world list: " + WorldListPart.PATH + " on the HTTP server\n"
				+ "account: " + login.username + " / " + login.password + "\n"
				+ "a client in another process needs: " + keySettings();
	}

	/** What a client in another process needs to be told: the settings of the login key. */
	public String keySettings() {
		return "-Dgame.loginRsaExponent=" + login.exponent + " -Dgame.loginRsaModulus=" + login.modulus;
	}

	public void stop() {
		port.stop();
	}
}
