// Part of the stand-in game server (not game code): the login exchange as the client's
// GameConnection speaks it, then a game session that keeps the client in the game. After the
// service byte 14 the server sends [0][length u16][challenge type u8][difficulty u8][seed string],
// a proof of work the client answers with an 8-byte nonce inside its login packet
// [16|18][length u16][revision i32][nonce 8][RSA block][XTEA block]. The RSA block, under the key
// pair this server makes at start and hands to the client through the settings
// game.loginRsaExponent and game.loginRsaModulus, holds [10][4 session keys][auth type][PIN i32]
// [password] and, when the client answers the date-of-birth screen, [days i32]; the XTEA block,
// under the session keys, the username. The stand-in's own account (settings standin.username and
// standin.password) gets [2][4][rights][members][player index u16]; a wrong username or password
// gets 3, a bad packet 22. With standin.askBirthDate set, a login without a date of birth gets 61
// (the client asks for it) until one brings it. In the session the server's opcodes are
// masked with the cipher seeded with each key plus 50 and the client's with the keys themselves;
// the server sends a map rebuild, the root interface (InterfaceData), the account's friends list (setting standin.friends) with a notice for the first friend, one sound
// effect and then the player and NPC info every 600 ms, and logs and keeps every packet the
// client sends. A test can drop the session's connection (dropSession; the client's reconnect, login
// packet 18, gets a new session, or 10 when the session is to be gone) or end it with a logout
// reason (logout, packet 16).
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class LoginPart {

	/** The server packets this part sends, by the client's table (Opcode.SECONDARY_OPCODE_n). */
	static final int MAP_REBUILD = 13;
	static final int PLAYER_INFO = 24;
	static final int NPC_INFO = 26;
	/** The root interface: its group id, a short (a packet of a fixed size, no length). */
	static final int ROOT_INTERFACE = 12;
	/** A sound effect of the player (fixed size: effect id u16, plays u8, delay in cycles u16). */
	static final int SOUND_EFFECT = 15;
	/** Friends list changes (short length): records as FriendList.readFriendUpdates reads them. */
	static final int FRIENDS = 38;
	/** A whole chat channel (short length): its slot byte, then the channel as ItemDefinition reads it. */
	static final int CHAT_CHANNEL = 54;
	/** A chat channel's updates (short length): its slot byte, then each update's kind and fields. */
	static final int CHAT_CHANNEL_UPDATES = 57;
	/** The end of the session (fixed size): the logout reason byte PacketSender.showLogoutReason shows. */
	static final int LOGOUT = 16;
	/**
	 * The answer to a reconnect (login packet 18) when the session it would resume is gone: the
	 * client's "Bad session id." (ItemLoader.showLoginResponse).
	 */
	static final int SESSION_GONE = 10;
	/**
	 * The client's walk request (GameState.walkTo; its number and layout are the client's and the
	 * stand-in's own): the world tile's x and y as shorts, then the run key byte.
	 */
	static final int WALK = 52;
	/**
	 * The client's chat message (FormattedText.parseTextEffects; a length byte): its chat type (0
	 * public), colour and effect bytes, a pattern colour's digits, then the text packed with the chat
	 * text code (ChatText).
	 */
	static final int PUBLIC_CHAT = 11;

	/**
	 * The sizes of the client's packets by opcode, as Opcode.OPCODE_0 to OPCODE_97 give them (-1 a
	 * length byte follows the opcode, -2 a length short); the table has no 33, 43, 68, 86 and 93
	 * (-3 here): after one of those the rest of the stream can no longer be framed.
	 */
	static final int[] CLIENT_SIZES = {5, 3, 3, 0, -1, 8, 11, 0, -1, 4, -1, -1, 9, 3, 16, 3, 11, 8, 3, 8, 8, 8, 7, 3, -1,
			-2, 1, 8, 0, 3, 7, 8, -2, -3, 3, 0, 16, 7, 15, 6, 7, 3, -1, -3, -1, 15, 2, 4, -1, 8, 7, 3, -1, 4, -1, 2, 3, 4, -1,
			2, -1, 15, 7, 4, 3, 1, -1, -1, -3, 6, 8, 1, -1, 11, 11, 13, 6, -2, -1, 8, 7, -1, 15, 0, 3, -1, -3, -1, 7, -1, 2,
			4, 22, -3, 7, 3, 10, 7};

	static final Charset CP1252 = Charset.forName("windows-1252");

	public final String username;
	public final String password;
	public final BigInteger exponent;
	public final BigInteger modulus;
	private final BigInteger privateExponent;
	private final int difficulty;
	private final int playerIndex;
	private final int tileX;
	private final int tileY;
	private final SecureRandom random = new SecureRandom();
	private final GameData data;
	private final boolean askBirthDate = Boolean.getBoolean("standin.askBirthDate");
	/** The account's friends (setting standin.friends, names separated by commas), sent on entering the game. */
	private final String[] friends = System.getProperty("standin.friends", "Stand-in Pal").split(",");
	/** The name of the account's chat channel (setting standin.channel), sent on entering the game. */
	private final String channelName = System.getProperty("standin.channel", "Stand-in chat");
	/** The date of birth the client sent (days as the client counts them), null before one came. */
	public volatile Integer birthDays;

	/** The client's packets as read, each its opcode and then its payload, for tests to look at. */
	public final java.util.List<byte[]> clientPackets = java.util.Collections.synchronizedList(new java.util.ArrayList<byte[]>());
	/** The session's player info, which a walk request sets walking; null before the session. */
	private volatile PlayerSync players;
	/** The live session's connection; null before the first. */
	private volatile Socket session;
	/** Whether the session last dropped is gone, so that a reconnect to it is refused. */
	private volatile boolean sessionGone;
	/** The logout reason the session sends on its next tick (packet 16), then ending; -1 for none. */
	private volatile int logoutReason = -1;

	public LoginPart(GameData data) {
		this.data = data;
		username = System.getProperty("standin.username", "player@example.com");
		password = System.getProperty("standin.password", "standin");
		difficulty = Integer.getInteger("standin.powDifficulty", 8);
		playerIndex = Integer.getInteger("standin.playerIndex", 1);
		tileX = DataSet.startX();
		tileY = DataSet.startY();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// 512 bits, the size of the code's own key: the account form's blocks are sized for it.
			generator.initialize(512, random);
			java.security.KeyPair pair = generator.generateKeyPair();
			exponent = ((RSAPublicKey) pair.getPublic()).getPublicExponent();
			modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
			privateExponent = ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the public key to a client in this process through its settings. */
	public void publishKey() {
		System.setProperty("game.loginRsaExponent", exponent.toString());
		System.setProperty("game.loginRsaModulus", modulus.toString());
	}

	/** Serves one connection: the login, and the session when it succeeds. */
	public void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		String seed = Long.toHexString(random.nextLong());
		ByteArrayOutputStream challenge = new ByteArrayOutputStream();
		challenge.write(1);
		challenge.write(difficulty);
		challenge.write(seed.getBytes(StandardCharsets.ISO_8859_1), 0, seed.length());
		challenge.write(0);
		out.write(0);
		out.write(challenge.size() >> 8);
		out.write(challenge.size());
		challenge.writeTo(out);
		out.flush();

		int kind = in.readUnsignedByte();
		if (kind != 16 && kind != 18) {
			log("login packet " + kind + " refused");
			out.write(22);
			out.flush();
			return;
		}
		byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		Login login;
		try {
			login = readLogin(body, seed);
		} catch (RuntimeException e) {
			log("malformed login packet: " + e);
			out.write(22);
			out.flush();
			return;
		}
		if (login == null) {
			log("wrong proof of work");
			out.write(22);
			out.flush();
			return;
		}
		if (!login.username.equalsIgnoreCase(username) || !login.password.equals(password)) {
			log("login of " + login.username + " refused: invalid username or password");
			out.write(3);
			out.flush();
			return;
		}
		if (kind == 18 && sessionGone) {
			log("reconnect of " + login.username + " refused: the session is gone");
			out.write(SESSION_GONE);
			out.flush();
			return;
		}
		if (login.birthDays != null) {
			birthDays = login.birthDays;
			log("date of birth of " + login.username + ": day " + login.birthDays);
		} else if (askBirthDate && birthDays == null) {
			log("login of " + login.username + " needs a date of birth");
			out.write(61);
			out.flush();
			return;
		}
		log((kind == 18 ? "reconnect" : "login") + " of " + login.username + " (revision " + login.revision + ", auth type "
				+ login.authType + ")");
		out.write(new byte[] {2, 4, 0, 1, (byte) (playerIndex >> 8), (byte) playerIndex});
		out.flush();
		sessionGone = false;
		logoutReason = -1;
		session = socket;
		runSession(socket, in, out, login.keys);
	}

	static final class Login {
		int revision;
		int[] keys = new int[4];
		int authType;
		String password;
		String username;
		Integer birthDays;
	}

	/**
	 * Drops the live session's connection, as a network failure would. The client may log back
	 * in to it (login packet 18); when gone is set the session is gone and such a login is refused.
	 */
	public void dropSession(boolean gone) throws IOException {
		sessionGone = gone;
		Socket socket = session;
		if (socket != null) {
			socket.close();
		}
	}

	/** Ends the live session on its next tick with the logout reason (packet 16). */
	public void logout(int reason) {
		logoutReason = reason;
	}

	/** Reads the login packet's body; null when the nonce does not meet the difficulty. */
	Login readLogin(byte[] body, String seed) {
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(body);
		Login login = new Login();
		login.revision = buffer.getInt();
		long nonce = buffer.getLong();
		if (!solves(1, difficulty, seed, nonce)) {
			return null;
		}
		byte[] rsa = new byte[buffer.getShort() & 0xffff];
		buffer.get(rsa);
		java.nio.ByteBuffer block = java.nio.ByteBuffer.wrap(decrypt(new BigInteger(rsa)));
		if (block.get() != 10) {
			throw new IllegalArgumentException("RSA block does not start with 10");
		}
		for (int i = 0; i < 4; i++) {
			login.keys[i] = block.getInt();
		}
		login.authType = block.get() & 0xff;
		block.getInt();
		login.password = readString(block);
		if (block.remaining() >= 4) {
			login.birthDays = block.getInt();
		}
		byte[] xtea = new byte[buffer.remaining()];
		buffer.get(xtea);
		decipher(xtea, login.keys);
		login.username = readString(java.nio.ByteBuffer.wrap(xtea));
		return login;
	}

	/** Opens a number enciphered with the public half of the login key. */
	byte[] decrypt(BigInteger number) {
		return number.modPow(privateExponent, modulus).toByteArray();
	}

	/** Whether the SHA-256 of the challenge text and the nonce starts with difficulty zero bits. */
	static boolean solves(int type, int difficulty, String seed, long nonce) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			String text = Integer.toHexString(type) + Integer.toHexString(difficulty) + seed + Long.toHexString(nonce);
			byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
			int zeros = 0;
			for (byte b : hash) {
				if (b == 0) {
					zeros += 8;
					continue;
				}
				zeros += Integer.numberOfLeadingZeros(b & 0xff) - 24;
				break;
			}
			return zeros >= difficulty;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String readString(java.nio.ByteBuffer buffer) {
		int start = buffer.position();
		while (buffer.get() != 0) {
		}
		return new String(buffer.array(), start, buffer.position() - start - 1, CP1252);
	}

	/** XTEA, 32 rounds, over the whole 8-byte blocks. */
	static void decipher(byte[] data, int[] keys) {
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data);
		for (int block = 0; block < data.length / 8; block++) {
			int v0 = buffer.getInt(block * 8);
			int v1 = buffer.getInt(block * 8 + 4);
			int sum = 0x9e3779b9 * 32;
			for (int round = 0; round < 32; round++) {
				v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + keys[sum >>> 11 & 3];
				sum -= 0x9e3779b9;
				v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + keys[sum & 3];
			}
			buffer.putInt(block * 8, v0);
			buffer.putInt(block * 8 + 4, v1);
		}
	}

	/**
	 * The session: a reader thread logs the client's packets while this thread sends the map
	 * rebuild and then the player and NPC info each tick, until the connection ends.
	 */
	private void runSession(final Socket socket, final DataInputStream in, OutputStream out, final int[] keys) throws IOException {
		int[] serverKeys = new int[4];
		for (int i = 0; i < 4; i++) {
			serverKeys[i] = keys[i] + 50;
		}
		StreamCipher outCipher = new StreamCipher(serverKeys);
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					readClientPackets(in, new StreamCipher(keys));
				} catch (java.io.EOFException e) {
					log("session ended: the client closed the connection");
				} catch (IOException e) {
					log("session ended: " + e);
				}
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}, "stand-in session reader");
		reader.setDaemon(true);
		reader.start();

		send(out, outCipher, MAP_REBUILD, mapRebuild());
		// The interface that shows the game (InterfaceData): the 3D view and the minimap.
		sendFixed(out, outCipher, ROOT_INTERFACE, new byte[] {(byte) (InterfaceData.ROOT >> 8), (byte) InterfaceData.ROOT});
		players = new PlayerSync(playerIndex, tileX, tileY);
		NpcSync npcs = new NpcSync();
		// The first player info only fills the client's lists; the second, sent with it, adds the
		// client's own player, so the client has it from the cycle it logs in on.
		send(out, outCipher, PLAYER_INFO, players.next());
		// Sound effect 0 of the data set (AudioData.soundEffect), played once at once.
		sendFixed(out, outCipher, SOUND_EFFECT, new byte[] {0, 0, 1, 0, 0});
		send(out, outCipher, FRIENDS, friendList());
		send(out, outCipher, CHAT_CHANNEL, chatChannel());
		send(out, outCipher, CHAT_CHANNEL_UPDATES, chatChannelUpdate());
		try {
			while (!socket.isClosed()) {
				int reason = logoutReason;
				if (reason != -1) {
					sendFixed(out, outCipher, LOGOUT, new byte[] {(byte) reason});
					log("session ended: logout reason " + reason);
					socket.shutdownOutput();
					break;
				}
				send(out, outCipher, PLAYER_INFO, players.next());
				// NPC info as MoveMode.readActorUpdates reads it: the data set's NPC added beside
				// the player, then walking its square (NpcSync).
				send(out, outCipher, NPC_INFO, npcs.next());
				Thread.sleep(600);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			log("session ended: " + e);
		}
	}

	/**
	 * The map rebuild as SortComparator.loadMapRegions reads it (not from templates): the centre
	 * 8-tile zone on both axes (the second, with 128 added to its low byte, is the x axis the
	 * client's scene base follows), then the XTEA keys of the location files of every region the
	 * loaded area covers, in the client's order (x outer, y inner).
	 */
	byte[] mapRebuild() {
		int zoneX = tileX >> 3;
		int zoneY = tileY >> 3;
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		int regions = 0;
		for (int x = DataSet.firstRegion(tileX); x <= DataSet.lastRegion(tileX); x++) {
			for (int y = DataSet.firstRegion(tileY); y <= DataSet.lastRegion(tileY); y++) {
				int[] key = data.mapKeys.get((x << 8) + y);
				for (int i = 0; i < 4; i++) {
					GameData.writeInt(keys, key == null ? 0 : key[i]);
				}
				regions++;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GameData.writeShort(out, zoneY);
		out.write(zoneX >> 8);
		out.write(zoneX + 128);
		GameData.writeShort(out, regions);
		out.write(keys.toByteArray(), 0, keys.size());
		return out.toByteArray();
	}

	/**
	 * The account's friends as friend-list records: each a new name (type 0), its name, no
	 * previous name and an empty third string; then a notice (type 4) for the first friend, which
	 * the client shows as a friends' notice (message type 5), where its name fits (12 letters).
	 */
	byte[] friendList() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String name : friends) {
			if (name.trim().length() > 0) {
				out.write(0);
				byte[] text = name.trim().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
				out.write(text, 0, text.length);
				out.write(new byte[3], 0, 3);
			}
		}
		String first = friends[0].trim();
		if (first.length() > 0 && first.length() <= 12) {
			out.write(4);
			cString(out, first);
		}
		return out.toByteArray();
	}

	/**
	 * The account's chat channel in the client's slot 0 (GameState.items), as ItemDefinition reads
	 * it: no format flags, the channel's id and stamp, its name, a byte the client skips, its mode
	 * and flags, then its two members, each a name, a rank (0 here for the account, the friend 1) and
	 * the world it is on (1, the stand-in's): the account (PlayerSync.NAME) and its first friend.
	 */
	byte[] chatChannel() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // slot
		out.write(0); // format flags
		GameData.writeInt(out, 0);
		GameData.writeInt(out, 1); // id 1
		GameData.writeInt(out, 0);
		GameData.writeInt(out, 1); // stamp 1
		cString(out, channelName);
		out.write(0);
		out.write(0); // mode
		out.write(0); // flags
		GameData.writeShort(out, 2);
		String[] members = {PlayerSync.NAME, friends[0].trim()};
		for (int i = 0; i < members.length; i++) {
			cString(out, members[i]);
			out.write(i);
			GameData.writeShort(out, 1);
		}
		return out.toByteArray();
	}

	/**
	 * One update to the channel in slot 0: the friend's entry (index 1) changed, as TextOption
	 * mode 0 reads it (the client's kind 0): its index, its rank now 2, its world, a long the client
	 * skips and its name.
	 */
	byte[] chatChannelUpdate() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // slot
		out.write(0); // kind
		GameData.writeShort(out, 1);
		out.write(2);
		GameData.writeShort(out, 1);
		GameData.writeInt(out, 0);
		GameData.writeInt(out, 0);
		cString(out, friends[0].trim());
		return out.toByteArray();
	}

	static void cString(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(CP1252);
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	/** A server packet of a short-length kind: the masked opcode, the length, the payload. */
	static void send(OutputStream out, StreamCipher cipher, int opcode, byte[] payload) throws IOException {
		byte[] packet = new byte[3 + payload.length];
		packet[0] = (byte) (opcode + cipher.next());
		packet[1] = (byte) (payload.length >> 8);
		packet[2] = (byte) payload.length;
		System.arraycopy(payload, 0, packet, 3, payload.length);
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	/** A server packet of a fixed-size kind: the masked opcode and the payload. */
	static void sendFixed(OutputStream out, StreamCipher cipher, int opcode, byte[] payload) throws IOException {
		byte[] packet = new byte[1 + payload.length];
		packet[0] = (byte) (opcode + cipher.next());
		System.arraycopy(payload, 0, packet, 1, payload.length);
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	/** Frames and logs the client's packets by the size table; unknown kinds end the framing. */
	void readClientPackets(DataInputStream in, StreamCipher cipher) throws IOException {
		while (true) {
			int opcode = in.readUnsignedByte() - cipher.next() & 0xff;
			int size = opcode < CLIENT_SIZES.length ? CLIENT_SIZES[opcode] : -3;
			if (size == -3) {
				log("client packet " + opcode + " has no size in the table; the rest of the stream is not framed");
				byte[] rest = new byte[4096];
				int total = 0;
				int n;
				while ((n = in.read(rest)) > 0) {
					total += n;
				}
				log(total + " more bytes from the client");
				return;
			}
			if (size == -1) {
				size = in.readUnsignedByte();
			} else if (size == -2) {
				size = in.readUnsignedShort();
			}
			byte[] payload = new byte[size];
			in.readFully(payload);
			log("client packet " + opcode + " (" + size + " bytes)" + hex(payload));
			byte[] packet = new byte[1 + size];
			packet[0] = (byte) opcode;
			System.arraycopy(payload, 0, packet, 1, size);
			clientPackets.add(packet);
			PlayerSync sync = players;
			if (opcode == WALK && size >= 4 && sync != null) {
				sync.walkTo((payload[0] & 0xff) << 8 | payload[1] & 0xff, (payload[2] & 0xff) << 8 | payload[3] & 0xff);
			}
			if (opcode == PUBLIC_CHAT && size >= 4 && payload[0] == 0 && sync != null) {
				// A pattern colour (13 to 20) is followed by its digits, one to eight.
				int colour = payload[1] & 0xff;
				byte[] pattern = java.util.Arrays.copyOfRange(payload, 3, colour >= 13 && colour <= 20 ? colour - 9 : 3);
				String text = sync.chatText.unpack(payload, 3 + pattern.length);
				log("public chat: " + text);
				sync.say(colour, payload[2] & 0xff, pattern, text);
			}
		}
	}

	static String hex(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length && i < 32; i++) {
			text.append(i == 0 ? ": " : " ").append(Integer.toHexString(data[i] & 0xff | 0x100).substring(1));
		}
		if (data.length > 32) {
			text.append(" ...");
		}
		return text.toString();
	}

	static void log(String text) {
		System.out.println("[stand-in game] " + text);
	}
}
