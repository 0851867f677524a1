/*
 * Holds client-side handshake state for a TlsSocket and turns the negotiated cipher suite code in
 * messageType into a record engine through the FeatureFactory made in the constructor, with
 * keyExchange as the shared context. The static readEllipticCurves checks the encoding of one
 * extension from a hello's extension table and throws TlsException with an alert code on bad
 * input. The static resetHandshake does not touch TLS state: it tears down the loaded scene and
 * the caches held in GameState and related statics, then switches the game state.
 * createCipherSuite must run only after messageType and keyExchange are set.
 */
package app.engine;

import app.shape.FeatureFactory;
import app.tls.HandshakeContext;
import app.tls.RecordQueue;
import app.tls.TlsConnection;
import app.tls.TlsException;
import app.tls.TlsUtil;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ClientHandshake {

    /** Factory that creates the cipher for the selected suite. */
    public FeatureFactory buffer;

    /**
     * Context passed unchanged to every createEngine call; it must be set before createCipherSuite
     * runs.
     */
    public HandshakeContext keyExchange;

    public Vector signatureAlgorithms;

    /* ======================== Handshake State ======================== */

    public int[] namedCurves;

    public short[] curves;

    public short[] pointFormats;

    /** Cipher suite code that selects the cipher in createCipherSuite */
    public int messageType;

    public short alertLevel;

    /**
     * The socket this state belongs to, fixed at construction.
     */
    public final TlsSocket transport;

    /* ======================== Constructor ======================== */

    /**
     * Creates a handshake state for the given socket.
     *
     * @param transport The TLS socket
     */
    public ClientHandshake(TlsSocket transport) {
        // Made eagerly so createCipherSuite can always call createEngine; the argument 6 is passed
        // through as given.
        this.buffer = new FeatureFactory(6);
        this.transport = transport;
    }

    /**
     * Looks up the extension stored under key; an absent extension (null) is accepted silently and
     * nothing is read.
     */
    public static void readEllipticCurves(Hashtable hashtable, Integer key) throws IOException {
        byte[] data = TlsUtil.getExtension(hashtable, key);
        if (data != null) {
            // Only key 10 is accepted here; any other key that carries data throws alert 47.
            if (key.intValue() != 10) {
                throw new TlsException((short) 47, null);
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // The body starts with a two-byte list length in bytes, and each entry takes two
            // bytes, so the length must be even and at least 2: a length of 6 gives three entries,
            // while 0 or 5 throws alert 50.
            int listLen = TlsUtil.readUnsignedShort(bais);
            if (listLen < 2 || (listLen & 1) != 0) {
                throw new TlsException((short) 50, null);
            }

            // Each entry is read as an unsigned 16-bit value, and reading stops after listLen / 2
            // entries.
            int[] curves = new int[listLen / 2];
            for (int i = 0; i < curves.length; i++) {
                curves[i] = TlsUtil.readUnsignedShort(bais);
            }
            // Bytes left over after the list fail here, so the declared length must cover the
            // whole extension body.
            TlsConnection.checkFullyRead(bais);
        }
    }

    public static final void resetHandshake() {
        // The scene is released before the field is cleared, so a second call finds null and skips
        // the release.
        PacketSender session = GameState.session;
        if (session.scene != null) {
            session.scene.release();
            session.scene = null;
        }

        AudioResetter.resetState();
        MapRenderer.mapSprite.reset();

        // Resets exactly four collision maps; GameState.collisionMaps must hold at least four
        // entries or this throws.
        for (int index = 0; index < 4; index++) {
            GameState.collisionMaps[index].reset();
        }

        GameState.registry.clear();
        // Requests a collection right after the scene, the maps and the registry are emptied, so
        // the memory they held can be reclaimed before the next scene loads.
        System.gc();
        MapRegion2.resetScene(0, 0);
        ResourceRegistry.secondList.clear();
        // The scene is marked not ready only after the caches are cleared; then the world map
        // section cache is cleared and the game state switches to 10.
        GameState.sceneReady = false;
        WorldMapSectionType.clearCache();
        MapZone.setGameState(10);
    }

    /**
     * Maps messageType to a pair of integers passed to buffer.createEngine with keyExchange; what
     * each integer means is set by createEngine. Many codes share a pair, so a new suite is added
     * as a case label in the group with the right pair. Any code not listed, including 0 when
     * messageType was never set, throws alert 80.
     */
    public final RecordQueue createCipherSuite() throws IOException {
        switch (messageType) {
            // For example, code 1 gives the pair (0, 1) and code 2 gives (0, 2).
            case 1:
                return buffer.createEngine(keyExchange, 0, 1);
            case 2:
                return buffer.createEngine(keyExchange, 0, 2);
            case 4:
                return buffer.createEngine(keyExchange, 2, 1);
            case 5:
                return buffer.createEngine(keyExchange, 2, 2);

            // Codes 10, 13, 16, 19 and 22 all give (7, 2); they are written as separate cases but
            // behave like one group.
            case 10:
                return buffer.createEngine(keyExchange, 7, 2);
            case 13:
                return buffer.createEngine(keyExchange, 7, 2);
            case 16:
                return buffer.createEngine(keyExchange, 7, 2);
            case 19:
                return buffer.createEngine(keyExchange, 7, 2);
            case 22:
                return buffer.createEngine(keyExchange, 7, 2);

            // Codes 47 to 51 give (8, 2), and the parallel run 53 to 57 gives (9, 2).
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                return buffer.createEngine(keyExchange, 8, 2);

            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return buffer.createEngine(keyExchange, 9, 2);

            // Code 59 pairs 0 with 3; 60 and 62 to 64 give (8, 3), while 61 alone gives (9, 3).
            case 59:
                return buffer.createEngine(keyExchange, 0, 3);

            case 60:
            case 62:
            case 63:
            case 64:
                return buffer.createEngine(keyExchange, 8, 3);

            case 61:
                return buffer.createEngine(keyExchange, 9, 3);

            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                return buffer.createEngine(keyExchange, 12, 2);

            case 103:
                return buffer.createEngine(keyExchange, 8, 3);

            case 104:
            case 105:
            case 106:
            case 107:
                return buffer.createEngine(keyExchange, 9, 3);

            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
                return buffer.createEngine(keyExchange, 13, 2);

            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
                return buffer.createEngine(keyExchange, 14, 2);

            // Even codes 156 to 164 give (10, 0) and odd codes 157 to 165 give (11, 0).
            case 156:
            case 158:
            case 160:
            case 162:
            case 164:
                return buffer.createEngine(keyExchange, 10, 0);

            case 157:
            case 159:
            case 161:
            case 163:
            case 165:
                return buffer.createEngine(keyExchange, 11, 0);

            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
                return buffer.createEngine(keyExchange, 12, 3);

            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
                return buffer.createEngine(keyExchange, 13, 3);

            // From 49153 on the codes come in interleaved runs with a step of 5: 49153, 49158,
            // 49163 and 49168 give (0, 2), codes one higher give (2, 2), and so on up to 49157 and
            // its kin giving (9, 2).
            case 49153:
            case 49158:
            case 49163:
            case 49168:
                return buffer.createEngine(keyExchange, 0, 2);

            case 49154:
            case 49159:
            case 49164:
            case 49169:
                return buffer.createEngine(keyExchange, 2, 2);

            case 49155:
            case 49160:
            case 49165:
            case 49170:
                return buffer.createEngine(keyExchange, 7, 2);

            case 49156:
            case 49161:
            case 49166:
            case 49171:
                return buffer.createEngine(keyExchange, 8, 2);

            case 49157:
            case 49162:
            case 49167:
            case 49172:
                return buffer.createEngine(keyExchange, 9, 2);

            // Odd codes 49187 to 49193 give (8, 3) while even codes 49188 to 49194 give (9, 4), so
            // the second value differs between the two groups.
            case 49187:
            case 49189:
            case 49191:
            case 49193:
                return buffer.createEngine(keyExchange, 8, 3);

            case 49188:
            case 49190:
            case 49192:
            case 49194:
                return buffer.createEngine(keyExchange, 9, 4);

            // For example, messageType 49199 falls here and yields createEngine(keyExchange, 10,
            // 0).
            case 49195:
            case 49197:
            case 49199:
            case 49201:
                return buffer.createEngine(keyExchange, 10, 0);

            case 49196:
            case 49198:
            case 49200:
            case 49202:
                return buffer.createEngine(keyExchange, 11, 0);

            case 49266:
            case 49268:
            case 49270:
            case 49272:
                return buffer.createEngine(keyExchange, 12, 3);

            case 49267:
            case 49269:
            case 49271:
            case 49273:
                return buffer.createEngine(keyExchange, 13, 4);

            // The pairs (19, 0) and (20, 0) are reached from two ranges, 49274 to 49283 and 49286
            // to 49293, chosen by whether the code is even or odd.
            case 49274:
            case 49276:
            case 49278:
            case 49280:
            case 49282:
                return buffer.createEngine(keyExchange, 19, 0);

            case 49275:
            case 49277:
            case 49279:
            case 49281:
            case 49283:
                return buffer.createEngine(keyExchange, 20, 0);

            case 49286:
            case 49288:
            case 49290:
            case 49292:
                return buffer.createEngine(keyExchange, 19, 0);

            case 49287:
            case 49289:
            case 49291:
            case 49293:
                return buffer.createEngine(keyExchange, 20, 0);

            // Codes 49308 to 49315 and 49324 to 49327 map onto first values 15 to 18, each with
            // second value 0.
            case 49308:
            case 49310:
                return buffer.createEngine(keyExchange, 15, 0);

            case 49309:
            case 49311:
                return buffer.createEngine(keyExchange, 17, 0);

            case 49312:
            case 49314:
                return buffer.createEngine(keyExchange, 16, 0);

            case 49313:
            case 49315:
                return buffer.createEngine(keyExchange, 18, 0);

            case 49324:
                return buffer.createEngine(keyExchange, 15, 0);

            case 49325:
                return buffer.createEngine(keyExchange, 17, 0);

            case 49326:
                return buffer.createEngine(keyExchange, 16, 0);

            case 49327:
                return buffer.createEngine(keyExchange, 18, 0);

            // Codes 52243 to 52245 give (102, 0); the codes from 58384 up use first values 100 and
            // 101, chosen by whether the code is even or odd.
            case 52243:
            case 52244:
            case 52245:
                return buffer.createEngine(keyExchange, 102, 0);

            case 58384:
            case 58386:
            case 58388:
                return buffer.createEngine(keyExchange, 100, 2);

            case 58385:
            case 58387:
            case 58389:
                return buffer.createEngine(keyExchange, 101, 2);

            case 58398:
                return buffer.createEngine(keyExchange, 100, 2);

            case 58399:
                return buffer.createEngine(keyExchange, 101, 2);

            // Every unlisted code ends here as a TlsException with alert code 80, so the caller
            // gets a failure and never a null engine.
            default:
                throw new TlsException((short) 80, null);
        }
    }
}
