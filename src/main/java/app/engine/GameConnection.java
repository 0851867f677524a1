package app.engine;

import app.support.Listener;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

/**
 * The game connection's two halves that run on the game thread: the login exchange (state 20,
 * and state 40 to reconnect) and, once logged in, the reader of server packets with their
 * dispatch, the idle timer and the logout timer.
 *
 * <p>The login, as the client and the game server speak it:
 * <ol>
 * <li>The client opens a socket to the chosen world's host (CharsetTable.selectNode) and sends
 * the byte 14.</li>
 * <li>The server answers a byte: 0 and then a challenge (a short length, then the challenge type,
 * the difficulty and a seed string), or any other byte, a login response code.</li>
 * <li>The client solves the challenge on SecureRandomLoader's worker (OpcodeTask kind 4: the
 * answer is the 8-byte nonce whose SHA-256 over the hex type, the hex difficulty, the seed and the
 * hex nonce starts with difficulty zero bits) and sends the login packet:
 * the byte 16 (18 to reconnect), a short length, and then the revision (int), the answer (8
 * bytes), the RSA block (byte 10, the four session keys, the auth type, the PIN, the
 * password and, from state 50, the date of birth as an int of days), and the XTEA block under
 * the session keys (the username and random.dat).</li>
 * <li>The server answers a code: 2 and then a byte length, the rights, the members flag and the
 * local player's index; or any other code, which ItemLoader.showLoginResponse shows.</li>
 * </ol>
 * After 2 the session's packets begin. The session keys seed the outgoing opcode cipher; the
 * incoming cipher is seeded with each key plus 50.
 */
public final class GameConnection {

   /** The cycles to wait for a reply during the login (50 cycles a second). */
   static final int LOGIN_TIMEOUT = 1500;

   /** The cycles without any server packet after which the connection counts as lost. */
   static final int IDLE_TIMEOUT = 750;

   /** The login step: 0 connect, 1 wait for the socket, 2 wait for the challenge, 3 solve, 4 wait for the reply. */
   static int loginStep;
   static int loginCycles;
   static volatile Socket pendingSocket;
   static volatile IOException pendingError;
   /** Counts the connects started; a socket from an abandoned connect is closed, not used. */
   static volatile int connectCount;
   static SecureRandomLoader challenge;
   /** The length of the reply being waited for, -1 while its head is not read. */
   static int pendingLength = -1;
   static int[] sessionKeys;
   static Opcode[] serverPackets;
   /** The game cycle of the last login step; a gap means the login was left and starts over. */
   static int lastLoginCycle;

   /**
    * One cycle of the login exchange. State 20 logs in from the login screen; state 40 tries
    * once to log the lost session back in: a server that refuses it shows its code, one that does
    * not answer the logout reason.
    */
   public static void processLogin() {
      boolean reconnect = GameState.state == 40;
      if(loginStep != 0 && GameState.cycle != lastLoginCycle + 1) {
         abandon();
      }

      lastLoginCycle = GameState.cycle;
      try {
         ++loginCycles;
         if(loginStep == 0) {
            startConnect();
            loginCycles = 0;
            loginStep = 1;
         }

         if(loginStep == 1) {
            if(pendingError != null) {
               throw pendingError;
            }

            Socket socket = pendingSocket;
            if(socket == null) {
               if(loginCycles > LOGIN_TIMEOUT) {
                  fail(-3, reconnect);
               }
               return;
            }

            pendingSocket = null;
            Listener connection = TerrainRegion.openConnection(socket);
            DecodeTables.activeListener = connection;
            connection.flushBuffer(1, new byte[]{14});
            loginCycles = 0;
            loginStep = 2;
         }

         Listener connection = DecodeTables.activeListener;
         if(connection == null) {
            // The screen left state 20 and closed the connection; start over next time.
            loginStep = 0;
            return;
         }

         if(loginStep == 2) {
            // The challenge: 0, a short length, the challenge itself.
            byte[] body = readReply(connection, 0, 3, reconnect);
            if(body == null) {
               return;
            }

            challenge = new SecureRandomLoader(new Reader(body), null);
            loginStep = 3;
         }

         if(loginStep == 3) {
            if(!challenge.isReady()) {
               return;
            }

            Reader answer = challenge.getResult();
            challenge.shutdown();
            challenge = null;
            if(answer == null) {
               fail(22, reconnect);
               return;
            }

            sendLogin(connection, answer, reconnect);
            loginCycles = 0;
            loginStep = 4;
         }

         if(loginStep == 4) {
            // The reply: 2, a byte length, the rights, the members flag and the player's index.
            byte[] body = readReply(connection, 2, 2, reconnect);
            if(body != null) {
               enterGame(connection, new Reader(body));
            }
         }
      } catch(IOException e) {
         fail(-2, reconnect);
      }
   }

   /**
    * Opens the socket on its own thread, so the game loop does not wait on the network.
    */
   static void startConnect() throws IOException {
      String host = GameState.worldHost;
      if(host == null) {
         throw new IOException("no world");
      }

      int colon = host.lastIndexOf(':');
      if(colon < 0) {
         throw new IOException("no port");
      }

      final String address = host.substring(0, colon);
      final int port;
      try {
         port = Integer.parseInt(host.substring(colon + 1));
      } catch(NumberFormatException e) {
         throw new IOException("bad port");
      }

      pendingSocket = null;
      pendingError = null;
      final int attempt = ++connectCount;
      Thread connector = new Thread(new Runnable() {
         @Override
         public void run() {
            Socket socket = new Socket();
            try {
               socket.connect(new InetSocketAddress(address, port), 30000);
               synchronized(GameConnection.class) {
                  if(attempt == connectCount) {
                     pendingSocket = socket;
                     return;
                  }
               }
            } catch(IOException e) {
               if(attempt == connectCount) {
                  pendingError = e;
               }
            }

            try {
               socket.close();
            } catch(IOException closeError) {
            }
         }
      });
      connector.setDaemon(true);
      connector.start();
   }

   /**
    * Reads a server reply of the login when it is all there: a first byte that must be expected
    * (any other is a response code, and the login fails with it), the rest of a head of headSize
    * bytes ending in the body's length (a short in a head of 3, else a byte), and the body. Gives
    * null while the reply is not all there and when the login failed; one too late fails it.
    */
   static byte[] readReply(Listener connection, int expected, int headSize, boolean reconnect) throws IOException {
      if(connection.available() < 1) {
         if(loginCycles > LOGIN_TIMEOUT) {
            fail(-1, reconnect);
         }
         return null;
      }

      if(pendingLength < 0) {
         int code = peekByte(connection);
         if(code != expected) {
            connection.readUnsignedByte();
            fail(code, reconnect);
            return null;
         }

         if(connection.available() < headSize) {
            return null;
         }

         byte[] head = new byte[headSize];
         connection.readBytes(head, 0, headSize);
         pendingLength = headSize == 3 ? (head[1] & 0xff) << 8 | head[2] & 0xff : head[1] & 0xff;
      }

      if(connection.available() < pendingLength) {
         if(loginCycles > LOGIN_TIMEOUT) {
            fail(-1, reconnect);
         }
         return null;
      }

      byte[] body = new byte[pendingLength];
      connection.readBytes(body, 0, pendingLength);
      pendingLength = -1;
      return body;
   }

   static int peekByte(Listener connection) throws IOException {
      InputPump in = connection.inputPump;
      synchronized(in) {
         return in.buffer[in.readPos] & 0xff;
      }
   }

   /**
    * The RSA key of the login block: the settings game.loginRsaExponent and game.loginRsaModulus
    * (decimal), else the code's own pair in the order the code hands it to encryptRsa.
    */
   static BigInteger rsaSetting(String name, BigInteger fallback) {
      String value = System.getProperty(name);
      if(value == null || value.length() == 0) {
         return fallback;
      }

      return new BigInteger(value.trim());
   }

   /** Encrypts the block with the login's RSA key, as the login and the account form send it. */
   static void encryptRsa(Reader block) {
      block.encryptRsa(rsaSetting("game.loginRsaExponent", ClientScriptOps.rsaModulus),
            rsaSetting("game.loginRsaModulus", ClientScriptOps.rsaExponent));
   }

   static void sendLogin(Listener connection, Reader answer, boolean reconnect) throws IOException {
      SecureRandom random = new SecureRandom();
      int[] keys = new int[4];
      for(int i = 0; i < 4; ++i) {
         keys[i] = random.nextInt();
      }

      sessionKeys = keys;
      String password = DataDirectory.password;
      Reader rsaBlock = new Reader(new byte[300 + password.length()]);
      rsaBlock.writeByte(10);
      for(int i = 0; i < 4; ++i) {
         rsaBlock.writeInt(keys[i]);
      }

      // The auth type of Alignment.updateFlags; 2 and 4 carry the PIN typed on the login screen.
      int authType = GameState.renderMode;
      rsaBlock.writeByte(authType);
      if(authType == 2 || authType == 4) {
         rsaBlock.writeInt(AudioResetter.counter);
      } else {
         rsaBlock.writeInt(random.nextInt());
      }

      rsaBlock.writeCString(password);
      // The login of state 50 carries the date of birth the login screen took, as the days
      // MapRenderer.validateBirthDate counted (Widget.count).
      if(GameState.state == 50) {
         rsaBlock.writeInt(Widget.count);
      }

      encryptRsa(rsaBlock);

      String username = DataDirectory.email;
      Reader xteaBlock = new Reader(new byte[64 + 3 * username.length() + 8]);
      xteaBlock.writeCString(username);
      DecodeTables.appendRandom(xteaBlock);
      // XTEA works on whole 8-byte blocks, so the block is padded up to one.
      int remainder = xteaBlock.position % 8;
      if(remainder != 0) {
         xteaBlock.position += 8 - remainder;
      }

      int xteaLength = xteaBlock.position;
      xteaBlock.encryptXtea(keys);
      xteaBlock.position = xteaLength;

      ClickHandler request = Alignment2.obtainBuffer();
      Reader packet = request.packet;
      packet.writeByte(reconnect ? 18 : 16);
      packet.writeShort(0);
      int start = packet.position;
      packet.writeInt(GameState.revision);
      packet.writeBytes(answer.position, answer.data);
      packet.writeBuffer(rsaBlock);
      packet.writeBuffer(xteaBlock);
      packet.writeReverseShort(packet.position - start);
      connection.flushBuffer(packet.position, packet.data);
      ScriptJob.recycleBuffer(packet.data);
      packet.data = null;
      if(ClickHandler.clickCount < 300) {
         ClickHandler.pool[ClickHandler.clickCount++] = request;
      }
   }

   /**
    * Login accepted: the connection becomes the session's, the opcode ciphers are seeded, the
    * session state is cleared and the game state moves to 30 (GameSession.resetGameState); the
    * server's map rebuild, read at once, then loads the region.
    */
   static void enterGame(Listener connection, Reader reply) {
      GameState.rights = reply.readUnsignedByte();
      GameState.staffLevel = GameState.rights;
      GameState.membersWorld = reply.readUnsignedByte() == 1;
      GameState.localPlayerIndex = reply.readUnsignedShort();
      PacketSender session = GameState.session;
      if(session == null) {
         session = new PacketSender();
         GameState.session = session;
      }

      Listener lost = DecodeTables.savedScene;
      if(lost != null) {
         lost.release();
         DecodeTables.savedScene = null;
      }

      DecodeTables.activeListener = null;
      session.setScene(connection);
      int[] keys = sessionKeys;
      session.textSource = new HuffmanTable(keys);
      int[] incoming = new int[4];
      for(int i = 0; i < 4; ++i) {
         incoming[i] = keys[i] + 50;
      }

      session.chatState.setKeys(incoming);
      GameState.handshakeState = 0;
      loginStep = 0;
      // The remember box of the login screen keeps the username for the next start.
      if(GameState.rememberUsername && !DataDirectory.email.equals(AudioSettings.settings.rememberedUsername)) {
         AudioSettings.settings.rememberedUsername = DataDirectory.email;
         Animation.saveState();
      }

      GameSession.resetGameState();
      // The server follows the reply at once with the map rebuild: it is read in this cycle, so
      // the frame after the login draws the region loading (state 25), not a scene that has no
      // local player yet.
      processPackets();
   }

   /**
    * Drops what a login in progress holds besides its connection: the socket being opened and the
    * challenge being solved.
    */
   static void abandon() {
      Socket socket;
      synchronized(GameConnection.class) {
         ++connectCount;
         socket = pendingSocket;
         pendingSocket = null;
      }
      loginStep = 0;
      pendingLength = -1;
      if(socket != null) {
         try {
            socket.close();
         } catch(IOException e) {
         }
      }

      if(challenge != null) {
         challenge.shutdown();
         challenge = null;
      }
   }

   /**
    * A refused or failed login: the connection is dropped and the code shown. A reconnect that
    * finds no server shows the logout reason instead; one the server refuses leaves the lost
    * session and shows the server's code on the login screen.
    */
   static void fail(int code, boolean reconnect) {
      abandon();
      Listener connection = DecodeTables.activeListener;
      DecodeTables.activeListener = null;
      if(connection != null) {
         connection.release();
      }

      if(reconnect) {
         Listener lost = DecodeTables.savedScene;
         DecodeTables.savedScene = null;
         if(lost != null) {
            lost.release();
         }

         if(code > 0) {
            ClientHandshake.resetHandshake();
            ItemLoader.showLoginResponse(code);
         } else {
            PacketSender.showLogoutReason(1);
         }
      } else {
         ItemLoader.showLoginResponse(code);
      }
   }

   /**
    * One cycle of the session: sends what is queued, reads and handles the server packets that
    * have arrived (at most 100), and runs the idle and logout timers. A broken connection moves to
    * state 40 through HttpMethod.resetState; a packet that fails its handler logs out.
    */
   public static void processPackets() {
      PacketSender session = GameState.session;
      if(session == null || session.scene == null) {
         return;
      }

      if(GameState.handshakeState > 0 && --GameState.handshakeState == 0) {
         // The server did not close the connection after the logout: the client does.
         ClientHandshake.resetHandshake();
         return;
      }

      try {
         session.flush();
         // A packet that ends the session (the logout, 16) leaves no connection to read on.
         for(int handled = 0; handled < 100 && session.scene != null && readPacket(session); ++handled) {
         }

         if(++session.frameCount > IDLE_TIMEOUT) {
            HttpMethod.resetState();
         }
      } catch(IOException e) {
         HttpMethod.resetState();
      } catch(RuntimeException e) {
         // A packet its handler cannot read: reported with the packets read last (the session
         // keeps three for this), and the session logs out, as a reconnect would read it again.
         e.printStackTrace();
         Opcode[] last = {session.clickState, session.hoverState, session.focusState};
         StringBuilder report = new StringBuilder("packet");
         for(Opcode packet : last) {
            report.append('_').append(packet == null ? -1 : packet.opcodeId);
         }

         session.inputState = null;
         Zone.gameInstance.reportError(report.toString());
         ClientHandshake.resetHandshake();
      }
   }

   /**
    * Reads one server packet when it is all there: the opcode (masked by the incoming cipher, one
    * byte or two when the first has its top bit set), its length as Opcode's table gives it (a
    * byte for -1, a short for -2), then the payload into session.chatState. Returns false when the
    * packet is not complete yet.
    */
   static boolean readPacket(PacketSender session) throws IOException {
      Listener connection = session.scene;
      BitStream stream = session.chatState;
      if(session.inputState == null) {
         if(connection.available() < 1) {
            return false;
         }

         // The first byte is looked at without taking it: a two-byte opcode waits until both
         // bytes are there.
         stream.position = 0;
         stream.data[0] = (byte)peekByte(connection);
         int opcodeLength = stream.readFlag() ? 2 : 1;
         if(connection.available() < opcodeLength) {
            return false;
         }

         connection.readBytes(stream.data, 0, opcodeLength);
         int opcode = stream.readSmart2();
         if(serverPackets == null) {
            serverPackets = TlsSocket.getOpcodes();
         }

         if(opcode < 0 || opcode >= serverPackets.length) {
            throw new IOException("opcode " + opcode);
         }

         session.inputState = serverPackets[opcode];
         session.retryCount = session.inputState.operand;
      }

      if(session.retryCount == -1) {
         if(connection.available() < 1) {
            return false;
         }
         session.retryCount = connection.readUnsignedByte();
      } else if(session.retryCount == -2) {
         if(connection.available() < 2) {
            return false;
         }
         connection.readBytes(stream.data, 0, 2);
         session.retryCount = (stream.data[0] & 0xff) << 8 | stream.data[1] & 0xff;
      }

      if(connection.available() < session.retryCount) {
         return false;
      }

      stream.position = 0;
      connection.readBytes(stream.data, 0, session.retryCount);
      session.frameCount = 0;
      session.focusState = session.hoverState;
      session.hoverState = session.clickState;
      session.clickState = session.inputState;
      GameState.incomingLength = session.retryCount;
      dispatch(session, session.inputState, stream, session.retryCount);
      session.inputState = null;
      return true;
   }

   /**
    * Hands a server packet to its handler: (Opcode's SECONDARY entries) 13 map rebuild, 49 map
    * rebuild from region templates, 24 player info, 26 NPC info, 38 friends list changes, 15 a
    * sound effect, 12 the root interface, 16 the end of the session with its reason, 54 a chat
    * channel, 57 a chat channel's updates. Packets with no handler here are passed over.
    */
   static void dispatch(PacketSender session, Opcode packet, BitStream stream, int length) {
      if(packet == Opcode.SECONDARY_OPCODE_13) {
         // Map rebuild: the centre and the regions' keys.
         SortComparator.loadMapRegions(false, stream, false);
      } else if(packet == Opcode.SECONDARY_OPCODE_49) {
         // Map rebuild from region templates.
         SortComparator.loadMapRegions(true, stream, false);
      } else if(packet == Opcode.SECONDARY_OPCODE_24) {
         // Player info.
         RegionLoader.decodeLocs(stream, length);
      } else if(packet == Opcode.SECONDARY_OPCODE_26) {
         // NPC info.
         MoveMode.readActorUpdates(false, stream);
      } else if(packet == Opcode.SECONDARY_OPCODE_38) {
         // Friends list changes.
         ((FriendList)TlsSocket.clientState.friends).readFriendUpdates(length, stream);
      } else if(packet == Opcode.SECONDARY_OPCODE_15) {
         // A sound effect of the local player: its id in the sound effect archive, the times it
         // plays and the cycles before it starts, queued for AudioMixer.playSoundEffects.
         int id = stream.readUnsignedShort();
         int plays = stream.readUnsignedByte();
         int delay = stream.readUnsignedShort();
         if(GameState.actionCount < 50) {
            GameState.actionKeys[GameState.actionCount] = 0;
            GameState.actionArg1[GameState.actionCount] = id;
            GameState.actionArg2[GameState.actionCount] = plays;
            GameState.actionArg3[GameState.actionCount] = delay;
            GameState.actionTargets[GameState.actionCount] = null;
            ++GameState.actionCount;
         }
      } else if(packet == Opcode.SECONDARY_OPCODE_12) {
         // The root interface: its group id.
         openRootInterface(stream.readUnsignedShort());
      } else if(packet == Opcode.SECONDARY_OPCODE_16) {
         // The server ends the session, with the reason.
         int reason = stream.readUnsignedByte();
         PacketSender.showLogoutReason(reason);
      } else if(packet == Opcode.SECONDARY_OPCODE_54) {
         // A whole chat channel into its slot, or the slot cleared.
         readChannel(stream, length);
      } else if(packet == Opcode.SECONDARY_OPCODE_57) {
         // Updates to a chat channel.
         readChannelUpdates(stream, length);
      }
   }

   /**
    * A whole chat channel (packet 54): its slot, a signed byte as the channel ops (Rect2 3819,
    * 3821, 3859) send it back, 0 and up the player's own channels (GameState.items), -1 the one the
    * player is in as a guest (Selection.item); then the channel as ItemDefinition reads it, or
    * nothing, which clears the slot. The layout is the client's and the stand-in's own.
    */
   static void readChannel(BitStream stream, int length) {
      int slot = stream.readByte();
      ItemDefinition channel = stream.position < length ? new ItemDefinition(stream) : null;
      if(slot == -1) {
         Selection.item = channel;
      } else {
         GameState.items[slot] = channel;
      }
   }

   /**
    * Updates to a chat channel (packet 57): its slot as in readChannel, then up to the packet's end
    * each update's kind and what its class reads, applied to the channel in order. The kinds are
    * numbered by the client and the stand-in, not by the first commit: 0 a member's entry changed
    * (TextOption mode 0), 1 the same in the form with a byte before and after it (TextOption mode
    * 1), 2 a member added (LandscapeLoc), 3 a member removed (MapEntry). Updates to an empty slot
    * are passed over.
    */
   static void readChannelUpdates(BitStream stream, int length) {
      int slot = stream.readByte();
      ItemDefinition channel = slot == -1 ? Selection.item : GameState.items[slot];
      while(channel != null && stream.position < length) {
         int kind = stream.readUnsignedByte();
         Widget update;
         if(kind == 0 || kind == 1) {
            update = new TextOption(kind);
         } else if(kind == 2) {
            update = new LandscapeLoc();
         } else if(kind == 3) {
            update = new MapEntry();
         } else {
            throw new IllegalStateException("chat channel update of kind " + kind);
         }
         update.read(stream);
         update.render(channel);
      }
   }

   /**
    * Opens the interface group that fills the frame (GameState.loadingGroup), which every cycle
    * lays out, takes the input on and draws. A root it replaces is unloaded first, as the logout
    * reset unloads it; the new root's scroll state is cleared and its load handlers run, as
    * ItemComparator.addSpawnedEntity does for an interface opened inside another.
    */
   static void openRootInterface(int group) {
      int previous = GameState.loadingGroup;
      if(previous != -1 && previous != group) {
         SoundSystem.sceneManager.unload(previous);
      }

      GameState.loadingGroup = group;
      RegionLoadTask.clearLocalFlags(group);
      ValueType.notifyWidget(group, 0);
   }
}
