/*
 * Wraps a TlsConnection as an SSLSocket and also hosts a static script-command dispatcher and two
 * small lookup helpers. startHandshake is the only method that drives the connection. It builds a
 * fresh set of security parameters and a nonce generator, assembles a ClientHello with the cipher
 * suites, compression methods and extensions it offers, and sends it. It then reads records until
 * the handshake reaches its final stage, creates the input and output streams, and caches session
 * parameters for later resumption. runCommand reads its operands from the shared RegionLoader int
 * and string stacks, pushes its results back, and queues outgoing packets on GameState.session.
 * Its branches share the consent, pending value, pending mode and stored text kept in static
 * state.
 */
package app.engine;

import app.common.ArrayUtil;
import app.support.Listener;
import app.crypto.CipherContext;
import app.layout.ClientState;
import app.random.RecordState;
import app.tls.Checks;
import app.tls.CipherSuite;
import app.tls.ConnectionState;
import app.tls.HandshakeState;
import app.tls.HandshakeWriter;
import app.tls.SecurityParams;
import app.tls.SessionHolder;
import app.tls.SessionParams;
import app.tls.SignatureAlgorithm;
import app.tls.TlsConnection;
import app.tls.TlsException;
import app.tls.TlsInputStream;
import app.tls.TlsOutputStream;
import app.tls.TlsUtil;
import app.util.ByteQueue;
import render.GameFrame;
import com.google.android.gms.internal.measurement.I1_2;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

final public class TlsSocket extends SSLSocket {

	public static SocialState clientState;
	public static Listener[] listeners;
	public static int nextCounter;
	/** The minimap's marker sprites: 0 the walk destination flag, 1 the hint arrow (MapRenderer). */
	public static Pixmap[] modelPool;
	public Certificate[] peerCertificates;
	public final TlsConnection connection;
	public final String host;

	/**
	 * Only stores its arguments; nothing touches the connection until startHandshake runs.
	 */
	public TlsSocket(TlsConnection connection, String host) {
		this.connection = connection;
		this.host = host;
	}



	/**
	 * Script command handler. It pops operands from the Instrumentation stacks and pushes results.
	 * It returns 1 when the command was handled and 2 when it was not. After "ScriptCounters.intStackPointer -= n",
	 * entries[ScriptCounters.intStackPointer] is the operand pushed first.
	 */
	public static int runCommand(int command) {
		// Each branch pops its operands first and then pushes its results, so a script sees a
		// fixed stack effect per command; the pushes below happen in the order scripts will pop
		// them in reverse.
		if (command == 5000) {
			RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.pendingValue;
			return 1;
		} else if (command == 5001) {
			// Pops three ints at once: the first pushed becomes pendingValue, the second is a
			// consent id and the third becomes pendingMode.
			ScriptCounters.intStackPointer -= 3;
			GameState.pendingValue = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
			int uses = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
			final ConsentType[] options = { ConsentType.PRIMARY,
					ConsentType.SECONDARY, ConsentType.FALLBACK };
			ConsentType consent = null;
			// The popped id is matched against the three known options; with stack values 2, 7, 1
			// and no option whose id is 7, consent becomes FALLBACK and the packet carries bytes
			// 2, FALLBACK.id, 1.
			for (final ConsentType option : options) {
				if (uses == option.id) {
					consent = option;
					break;
				}
			}
			SessionState.consent = consent;
			// An unknown id never leaves consent null, so the writeByte of consent.id below cannot
			// see a null option.
			if (SessionState.consent == null) {
				SessionState.consent = ConsentType.FALLBACK;
			}
			GameState.pendingMode = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
			// The packet repeats the three stored values in pop order, so the server sees what the
			// client state now holds.
			final ClickHandler buffer = RequestQueue
					.createBuffer(Opcode.OPCODE_95, GameState.session.textSource);
			buffer.packet.writeByte(GameState.pendingValue);
			buffer.packet.writeByte(SessionState.consent.id);
			buffer.packet.writeByte(GameState.pendingMode);
			GameState.session.enqueue(buffer);
			return 1;
		} else if (command == 5002) {
			// The string operand sits on its own stack, so it is popped independently of the two
			// ints that follow.
			final String other = RegionLoader.nameBuffer[--StringCounters.stackSp];
			ScriptCounters.intStackPointer -= 2;
			final int a = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
			final int b = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
			final ClickHandler packet = RequestQueue
					.createBuffer(Opcode.OPCODE_24, GameState.session.textSource);
			packet.packet
					.writeByte(2 + ItemDefinition.stringSize(other));
			packet.packet.writeCString(other);
			// The first int goes out one lower than given, so a script value of 1 is sent as 0.
			packet.packet.writeByte(a - 1);
			packet.packet.writeByte(b);
			GameState.session.enqueue(packet);
			return 1;
		} else if (command == 5003) {
			ScriptCounters.intStackPointer -= 2;
			final int a = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
			final int b = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
			// Looks the entry up by the two popped ints; found or not, exactly three ints and
			// three strings are pushed, which keeps the stack depth the same for the script.
			final TrackEntry entry = SharedState.getCachedEntry(a, b);
			if (entry != null) {
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.id;
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.value;
				// Missing text fields are pushed as empty strings so later string operations never
				// receive null.
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.name != null ? entry.name
						: "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.title != null ? entry.title
						: "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.description != null ? entry.description
						: "";
				// The status int is 1 when the entry is active, otherwise 2 when it is pending,
				// otherwise 0; active wins when both hold.
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.isActive() ? 1 : entry
						.isPending() ? 2 : 0;
			} else {
				// Not-found marker: -1 in the first slot tells the script no entry exists, with
				// zero and empty values filling the other slots.
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
			}
			return 1;
		} else if (command == 5004) {
			final int id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
			// Same result layout as the previous command, but the entry comes from
			// RenderCache.pool by a single id and the first pushed int is its slot rather than its
			// id.
			final TrackEntry entry = (TrackEntry) RenderCache.pool.get(id);
			if (entry != null) {
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.slot;
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.value;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.name != null ? entry.name
						: "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.title != null ? entry.title
						: "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.description != null ? entry.description
						: "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.isActive() ? 1 : entry
						.isPending() ? 2 : 0;
			} else {
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
			}
			return 1;
		} else if (command == 5005) {
			// Pushes -1 when no consent has been chosen yet, otherwise the chosen option's id.
			if (SessionState.consent == null) {
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
			} else {
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = SessionState.consent.id;
			}
			return 1;
		} else if (command == 5008) {
			final String message = RegionLoader.nameBuffer[--StringCounters.stackSp];
			// The int operand is popped after the string, and -1 is passed as the second argument
			// where the next command passes a script value instead.
			final ClickHandler buffer = FormattedText
					.parseTextEffects(
							RegionLoader.idBuffer[--ScriptCounters.intStackPointer], -1,
							message);
			GameState.session.enqueue(buffer);
			return 1;
		} else if (command == 5009) {
			StringCounters.stackSp -= 2;
			final String uid = RegionLoader.nameBuffer[StringCounters.stackSp];
			final String senderDisplayName = RegionLoader.nameBuffer[StringCounters.stackSp + 1];
			final ClickHandler buffer = RequestQueue
					.createBuffer(Opcode.OPCODE_25, GameState.session.textSource);
			// A zero short is written before the body; startPosition is taken after it, so the
			// length measured below counts only the two strings.
			buffer.packet.writeShort(0);
			final int startPosition = buffer.packet.position;
			buffer.packet.writeCString(uid);
			
			TimedBuffer.writeString(buffer.packet, senderDisplayName);
			// The body length is appended in reversed byte order after the strings.
			buffer.packet.writeReverseShort(buffer.packet.position
					- startPosition);
			GameState.session.enqueue(buffer);
			return 1;
		} else if (command == 5010) {
			final String message = RegionLoader.nameBuffer[--StringCounters.stackSp];
			ScriptCounters.intStackPointer -= 2;
			final int a = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
			final int b = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
			// Like the earlier text command, but with both int arguments taken from the script,
			// the first pushed being passed first.
			final ClickHandler buffer = FormattedText
					.parseTextEffects(a, b, message);
			GameState.session.enqueue(buffer);
			return 1;
		} else if (command == 5015) {
			final Player line = SharedState.lastEvent;
			String uid = "";
			// Any missing link, whether no last event or no name data, leaves the empty string, so
			// scripts always get a non-null result.
			if (line != null) {
				final DisplayName nameData = line.position;
				if (nameData != null) {
					uid = nameData.rawName;
				}
			}
			RegionLoader.nameBuffer[StringCounters.stackSp++] = uid;
			return 1;
		} else if (command == 5016) {
			RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.pendingMode;
			return 1;
		} else if (command == 5017) {
			final int key = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
			final RegionData pair = (RegionData) RenderCache.entries.get(key);
			// An unknown key yields 0 rather than -1, so scripts cannot tell a missing record from
			// one with no regions.
			RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = pair == null ? 0
					: pair.regionCount;
			return 1;
		} else if (command == 5018) {
			final int id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
			final TrackEntry entry = (TrackEntry) RenderCache.pool.get(id);
			int result = -1;
			if (entry != null) {
				final BaseWidget linked = entry.prev;
				// The list's head is a sentinel, so reaching it means there is no previous entry
				// and -1 is pushed.
				if (linked != RenderCache.nodes.head) {
					result = ((TrackEntry) linked).id;
				}
			}
			RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = result;
			return 1;
		} else if (command == 5019) {
			final int id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
			final TrackEntry entry = (TrackEntry) RenderCache.pool.get(id);
			int result = -1;
			if (entry != null) {
				final BaseWidget linked = entry.next;
				// Mirror of the previous command using the next link; reaching the sentinel head
				// again gives -1.
				if (linked != RenderCache.nodes.head) {
					result = ((TrackEntry) linked).id;
				}
			}
			RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = result;
			return 1;
		} else if (command == 5020) {
			final String text = RegionLoader.nameBuffer[--StringCounters.stackSp];
			// Each recognised word is tested separately and none returns early, so after any local
			// effect the text is still sent to the server at the end of this branch.
			if (text.equalsIgnoreCase("toggleroof")) {
				AudioSettings.settings.removeRoofs = !AudioSettings.settings.removeRoofs;
				// The toggled setting is persisted right away, before the confirmation message is
				// added.
				Animation.saveState();
				if (AudioSettings.settings.removeRoofs) {
					ColorCache.addCacheEntry(99, "",
							"Roofs are now all hidden", null);
				} else {
					ColorCache
							.addCacheEntry(99, "",
									"Roofs will only be removed selectively",
									null);
				}
			}
			// Matching is case-sensitive here, unlike the other words. The flag is on only when
			// something follows "zbuf " and parses as 1 in base 10: "zbuf 1" gives substring "1"
			// and enables it, while "zbuf" or "zbuf1" (length 5) disables it.
			if (text.startsWith("zbuf")) {
				final boolean enable = text.length() > 5 && QueryState.parseRadix(
						text.substring(5).trim(), 10) == 1;
				// Work is done only when the state actually changes, so repeating the same setting
				// does not reallocate the depth buffer.
				if (Zone.gameInstance.useSoftwareRendering != enable) {
					Zone.gameInstance.useSoftwareRendering = enable;
					final GameFrame frame = ViewState.fontLoader;
					float[] data = null;
					if (enable) {
						// The depth buffer holds one float per pixel plus one extra entry;
						// disabling sets it to null.
						data = new float[frame.width * frame.height + 1];
					}
					frame.depth = data;
					final int height = frame.height;
					final int[] pixels = (int[]) frame.pixels;
					final int width = frame.width;
					final float[] depth = frame.depth;
					int top = 0;
					// The rasterizer's global pixel, size and depth references are rebound to the
					// frame so drawing uses the new depth buffer, and the clip is reset to the
					// whole frame from the top-left corner.
					Rasterizer.pixels = pixels;
					Rasterizer.width = width;
					final int clipHeight = height;
					Rasterizer.depth = depth;
					Rasterizer.height = height;
					int left = 0;
					Rasterizer.setClip(left, top, width, clipHeight);
				}
				final int[] palette = RenderUtil.palette;
				// The second canvas is used only when enabled and a depth buffer really exists;
				// every other case falls back to the main canvas.
				if (enable && Rasterizer.depth != null) {
					RenderUtil.activeCanvas = RenderUtil.secondCanvas;
				} else {
					RenderUtil.activeCanvas = RenderUtil.mainCanvas;
				}
			}
			if (text.equalsIgnoreCase("z")) {
				GameState.zToggle = !GameState.zToggle;
			}
			if (text.equalsIgnoreCase("displayfps")) {
				AudioSettings.settings.displayFps = !AudioSettings.settings.displayFps;
				Animation.saveState();
			}
			if (text.equalsIgnoreCase("renderself")) {
				GameState.examineOpen = !GameState.examineOpen;
			}
			if (text.equalsIgnoreCase("mouseovertext")) {
				final int n = GameState.mouseOverState;
			}
			// These words only act for staff level 2 or higher; for others they are just sent to
			// the server like any other text.
			if (GameState.staffLevel >= 2) {
				if (text.equalsIgnoreCase("errortest")) {
					// Throwing here leaves this branch before the packet is queued, so this word
					// is never sent.
					throw new RuntimeException();
				}
				if (text.equalsIgnoreCase("showcoord")) {
					DebugOverlay.current.showCoordinates = !DebugOverlay.current.showCoordinates;
				}
				if (text.equalsIgnoreCase("fpson")) {
					AudioSettings.settings.displayFps = true;
					Animation.saveState();
				}
				if (text.equalsIgnoreCase("fpsoff")) {
					AudioSettings.settings.displayFps = false;
					Animation.saveState();
				}
				if (text.equalsIgnoreCase("gc")) {
					System.gc();
				}
				if (text.equalsIgnoreCase("clientdrop")) {
					HttpMethod.resetState();
				}
			}
			final ClickHandler packet = RequestQueue
					.createBuffer(Opcode.OPCODE_42, GameState.session.textSource);
			// The length byte is the character count plus one for the string terminator, so "gc"
			// is sent as 3 followed by its encoded text.
			packet.packet.writeByte(text.length() + 1);
			packet.packet.writeCString(text);
			GameState.session.enqueue(packet);
			return 1;
		} else if (command == 5021) {
			String text = RegionLoader.nameBuffer[--StringCounters.stackSp];
			// Stored lowercased and trimmed, so " Hello " is saved as "hello" and returned in that
			// form by the next command.
			text = text.toLowerCase().trim();
			GameState.storedText = text;
			return 1;
		} else if (command == 5022) {
			RegionLoader.nameBuffer[StringCounters.stackSp++] = GameState.storedText;
			return 1;
		} else if (command == 5023) {
			String message = RegionLoader.nameBuffer[--StringCounters.stackSp];
			System.out.println(message);
			return 1;
		} else if (command == 5030) {
			ScriptCounters.intStackPointer -= 2;
			final int a = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
			final int b = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
			// Same lookup and layout as the two-int lookup command, followed by an extra empty
			// string and a 0, so eight values are pushed in both branches.
			final TrackEntry entry = SharedState.getCachedEntry(a, b);
			if (entry != null) {
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.id;
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.value;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.name != null ? entry.name
						: "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.title != null ? entry.title
						: "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.description != null ? entry.description
						: "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.isActive() ? 1 : entry
						.isPending() ? 2 : 0;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
			} else {
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
			}
			return 1;
		} else if (command == 5031) {
			final int id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
			// Same as the single-id lookup command plus the same trailing empty string and 0,
			// keeping both branches at eight pushed values.
			final TrackEntry entry = (TrackEntry) RenderCache.pool.get(id);
			if (entry != null) {
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.slot;
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.value;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.name != null ? entry.name
						: "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.title != null ? entry.title
						: "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.description != null ? entry.description
						: "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.isActive() ? 1 : entry
						.isPending() ? 2 : 0;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
			} else {
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
				RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
				RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
			}
			return 1;
		}
		// 2 signals that this handler did not recognise the command, so the caller can try another
		// handler.
		return 2;
	}

	public static Opcode[] getOpcodes() {
		// Builds a new array on each call, listing the secondary opcodes in ascending order from 0
		// to 126, so callers may change the result without affecting later calls.
		return new Opcode[] { Opcode.SECONDARY_OPCODE_0,
				Opcode.SECONDARY_OPCODE_1, Opcode.SECONDARY_OPCODE_2,
				Opcode.SECONDARY_OPCODE_3, Opcode.SECONDARY_OPCODE_4,
				Opcode.SECONDARY_OPCODE_5, Opcode.SECONDARY_OPCODE_6,
				Opcode.SECONDARY_OPCODE_7,
				Opcode.SECONDARY_OPCODE_8,
				Opcode.SECONDARY_OPCODE_9,
				Opcode.SECONDARY_OPCODE_10,
				Opcode.SECONDARY_OPCODE_11,
				Opcode.SECONDARY_OPCODE_12,
				Opcode.SECONDARY_OPCODE_13,
				Opcode.SECONDARY_OPCODE_14,
				Opcode.SECONDARY_OPCODE_15,
				Opcode.SECONDARY_OPCODE_16,
				Opcode.SECONDARY_OPCODE_17,
				Opcode.SECONDARY_OPCODE_18,
				Opcode.SECONDARY_OPCODE_19,
				Opcode.SECONDARY_OPCODE_20,
				Opcode.SECONDARY_OPCODE_21,
				Opcode.SECONDARY_OPCODE_22,
				Opcode.SECONDARY_OPCODE_23,
				Opcode.SECONDARY_OPCODE_24,
				Opcode.SECONDARY_OPCODE_25,
				Opcode.SECONDARY_OPCODE_26,
				Opcode.SECONDARY_OPCODE_27,
				Opcode.SECONDARY_OPCODE_28,
				Opcode.SECONDARY_OPCODE_29,
				Opcode.SECONDARY_OPCODE_30,
				Opcode.SECONDARY_OPCODE_31,
				Opcode.SECONDARY_OPCODE_32,
				Opcode.SECONDARY_OPCODE_33,
				Opcode.SECONDARY_OPCODE_34,
				Opcode.SECONDARY_OPCODE_35,
				Opcode.SECONDARY_OPCODE_36,
				Opcode.SECONDARY_OPCODE_37,
				Opcode.SECONDARY_OPCODE_38,
				Opcode.SECONDARY_OPCODE_39,
				Opcode.SECONDARY_OPCODE_40,
				Opcode.SECONDARY_OPCODE_41,
				Opcode.SECONDARY_OPCODE_42,
				Opcode.SECONDARY_OPCODE_43,
				Opcode.SECONDARY_OPCODE_44,
				Opcode.SECONDARY_OPCODE_45,
				Opcode.SECONDARY_OPCODE_46,
				Opcode.SECONDARY_OPCODE_47,
				Opcode.SECONDARY_OPCODE_48,
				Opcode.SECONDARY_OPCODE_49,
				Opcode.SECONDARY_OPCODE_50,
				Opcode.SECONDARY_OPCODE_51,
				Opcode.SECONDARY_OPCODE_52,
				Opcode.SECONDARY_OPCODE_53,
				Opcode.SECONDARY_OPCODE_54,
				Opcode.SECONDARY_OPCODE_55,
				Opcode.SECONDARY_OPCODE_56,
				Opcode.SECONDARY_OPCODE_57,
				Opcode.SECONDARY_OPCODE_58,
				Opcode.SECONDARY_OPCODE_59,
				Opcode.SECONDARY_OPCODE_60,
				Opcode.SECONDARY_OPCODE_61,
				Opcode.SECONDARY_OPCODE_62,
				Opcode.SECONDARY_OPCODE_63, Opcode.SECONDARY_OPCODE_64,
				Opcode.SECONDARY_OPCODE_65, Opcode.SECONDARY_OPCODE_66,
				Opcode.SECONDARY_OPCODE_67, Opcode.SECONDARY_OPCODE_68,
				Opcode.SECONDARY_OPCODE_69, Opcode.SECONDARY_OPCODE_70,
				Opcode.SECONDARY_OPCODE_71, Opcode.SECONDARY_OPCODE_72,
				Opcode.SECONDARY_OPCODE_73, Opcode.SECONDARY_OPCODE_74,
				Opcode.SECONDARY_OPCODE_75, Opcode.SECONDARY_OPCODE_76,
				Opcode.SECONDARY_OPCODE_77, Opcode.SECONDARY_OPCODE_78,
				Opcode.SECONDARY_OPCODE_79, Opcode.SECONDARY_OPCODE_80,
				Opcode.SECONDARY_OPCODE_81, Opcode.SECONDARY_OPCODE_82,
				Opcode.SECONDARY_OPCODE_83, Opcode.SECONDARY_OPCODE_84,
				Opcode.SECONDARY_OPCODE_85, Opcode.SECONDARY_OPCODE_86,
				Opcode.SECONDARY_OPCODE_87, Opcode.SECONDARY_OPCODE_88,
				Opcode.SECONDARY_OPCODE_89, Opcode.SECONDARY_OPCODE_90,
				Opcode.SECONDARY_OPCODE_91, Opcode.SECONDARY_OPCODE_92,
				Opcode.SECONDARY_OPCODE_93, Opcode.SECONDARY_OPCODE_94, Opcode.SECONDARY_OPCODE_95, Opcode.SECONDARY_OPCODE_96, Opcode.SECONDARY_OPCODE_97,
				Opcode.SECONDARY_OPCODE_98, Opcode.SECONDARY_OPCODE_99,
				Opcode.SECONDARY_OPCODE_100, Opcode.SECONDARY_OPCODE_101,
				Opcode.SECONDARY_OPCODE_102, Opcode.SECONDARY_OPCODE_103,
				Opcode.SECONDARY_OPCODE_104, Opcode.SECONDARY_OPCODE_105,
				Opcode.SECONDARY_OPCODE_106, Opcode.SECONDARY_OPCODE_107,
				Opcode.SECONDARY_OPCODE_108, Opcode.SECONDARY_OPCODE_109,
				Opcode.SECONDARY_OPCODE_110, Opcode.SECONDARY_OPCODE_111,
				Opcode.SECONDARY_OPCODE_112, Opcode.SECONDARY_OPCODE_113,
				Opcode.SECONDARY_OPCODE_114, Opcode.SECONDARY_OPCODE_115,
				Opcode.SECONDARY_OPCODE_116, Opcode.SECONDARY_OPCODE_117,
				Opcode.SECONDARY_OPCODE_118, Opcode.SECONDARY_OPCODE_119,
				Opcode.SECONDARY_OPCODE_120, Opcode.SECONDARY_OPCODE_121,
				Opcode.SECONDARY_OPCODE_122, Opcode.SECONDARY_OPCODE_123,
				Opcode.SECONDARY_OPCODE_124, Opcode.SECONDARY_OPCODE_125,
				Opcode.SECONDARY_OPCODE_126 };
	}

	public static boolean hasBit20(final int value) {
		// Shifts bit 20 down to bit 0 and masks it: 0x100000 gives true, 0x0FFFFF gives false.
		return (value >> 20 & 0x1) != 0x0;
	}

	public static Indexed findById(final Indexed[] arr, final int key) {
		// Linear scan that returns the first element whose index equals the key, or null when none
		// does; every element must be non-null because getIndex is called on each one.
		for (int i = 0; i < arr.length; ++i) {
			final Indexed item = arr[i];
			if (key == item.getIndex()) {
				return item;
			}
		}
		return null;
	}

	@Override
	public void addHandshakeCompletedListener(HandshakeCompletedListener arg0) {
	}
	@Override
	public synchronized void close() throws IOException {
		// Closing always delegates to the connection with true; this socket holds no other
		// resources of its own.
		connection.close(true);
	}
	@Override
	public boolean getEnableSessionCreation() {
		return false;
	}
	@Override
	public String[] getEnabledCipherSuites() {
		return null;
	}
	@Override
	public String[] getEnabledProtocols() {
		return null;
	}
	@Override
	public InputStream getInputStream() {
		// Returns whatever stream the connection holds; startHandshake sets it once the handshake
		// completes.
		return connection.inputStream;
	}
	@Override
	public boolean getNeedClientAuth() {
		return false;
	}
	@Override
	public OutputStream getOutputStream() {
		return connection.outputStream;
	}
	@Override
	public SSLSession getSession() {
		// A new session wrapper is made on every call, built around this socket.
		return new GameSession(this);
	}
	@Override
	public String[] getSupportedCipherSuites() {
		return null;
	}
	@Override
	public String[] getSupportedProtocols() {
		return null;
	}
	@Override
	public boolean getUseClientMode() {
		return false;
	}
	@Override
	public boolean getWantClientAuth() {
		return false;
	}
	@Override
	public void removeHandshakeCompletedListener(HandshakeCompletedListener arg0) {
	}

	@Override
	public void setEnableSessionCreation(boolean arg0) {
	}
	@Override
	public void setEnabledCipherSuites(String[] arg0) {
	}
	@Override
	public void setEnabledProtocols(String[] arg0) {
	}
	@Override
	public void setNeedClientAuth(boolean arg0) {
	}
	@Override
	public void setUseClientMode(boolean arg0) {
	}
	@Override
	public void setWantClientAuth(boolean arg0) {
	}
	@Override
	public void startHandshake() throws IOException {
		// Drives a full client handshake on the calling thread: it builds state, sends the hello,
		// reads records until the final stage and always ends the handshake in the finally block.
		final TlsConnection conn = connection;
		final ClientHandshake tlsClientProtocol = new ClientHandshake(this);
		// The client handshake object is installed only once; a second call on the same connection
		// throws before any state is replaced.
		if (conn.client != null) {
			throw new IllegalStateException("'connect' can only be called once");
		}
		conn.client = tlsClientProtocol;
		final ConnectionState securityParamsConnection = new ConnectionState();
		// -1 and null mark the parameters as not yet negotiated; the session-caching checks near
		// the end reject a suite or compression still below zero.
		securityParamsConnection.cipherSuite = -1;
		securityParamsConnection.compressionAlgorithm = 0;
		securityParamsConnection.prfAlgorithm = -1;
		securityParamsConnection.verifyDataLength = -1;
		securityParamsConnection.masterSecret = null;
		securityParamsConnection.clientRandom = null;
		securityParamsConnection.serverRandom = null;
		securityParamsConnection.sessionHash = null;
		securityParamsConnection.maxFragmentLength = -1;
		securityParamsConnection.truncatedHmac = false;
		securityParamsConnection.encryptThenMac = false;
		securityParamsConnection.extendedMasterSecret = false;
		conn.securityParameters = securityParamsConnection;
		final long counterSnapshot = SecurityParams.instanceCounter;
		final SecureRandom secureRandom = conn.secureRandom;
		final ConnectionState peerSecurityParamsConnection = conn.securityParameters;
		final SecurityParams securityParamsNew = new SecurityParams();
		securityParamsNew.clientVersion = null;
		securityParamsNew.serverVersion = null;
		final short digestAlgorithm = 4;
		final CipherContext digest = TlsUtil.createDigest(digestAlgorithm);
		final int digestSize = digest.getDigestSize();
		// Seed bytes sized to the digest output are drawn from the connection's SecureRandom and
		// mixed into the generator state below.
		final byte[] seedBytes = new byte[digestSize];
		secureRandom.nextBytes(seedBytes);
		final RecordState nonceGenerator = new RecordState();
		nonceGenerator.digest = digest;
		final int stateSize = digest.getDigestSize();
		final byte[] stateBytes = new byte[stateSize];
		nonceGenerator.state = stateBytes;
		nonceGenerator.stateCounter = 1L;
		nonceGenerator.seed = new byte[digest.getDigestSize()];
		nonceGenerator.seedCounter = 1L;
		securityParamsNew.nonceGenerator = nonceGenerator;
		long value;
		// The shared counter is bumped under the class lock so each generator gets a distinct seed
		// value even when handshakes run on several threads at once.
		synchronized (SecurityParams.class) {
			value = ++SecurityParams.instanceCounter;
		}
		nonceGenerator.addSeed(value);
		nonceGenerator.addSeed(System.nanoTime());
		// The new state is the digest of the random seed bytes followed by the current, still
		// all-zero, state, and it is written back into the same array.
		synchronized (nonceGenerator) {
			((CipherContext) nonceGenerator.digest).update(seedBytes, 0, digestSize);
			((CipherContext) nonceGenerator.digest).update(stateBytes, 0, stateSize);
			((CipherContext) nonceGenerator.digest).finish(0, stateBytes);
		}
		securityParamsNew.secureRandom = secureRandom;
		securityParamsNew.securityParameters = peerSecurityParamsConnection;
		conn.securityContext = securityParamsNew;
		final ConnectionState parameters = conn.securityParameters;
		// The 32-byte client random comes from the nonce generator rather than directly from
		// SecureRandom.
		final byte[] clientRandom = new byte[32];
		nonceGenerator.nextBytes(clientRandom);
		parameters.clientRandom = clientRandom;
		final SecurityParams securityParamsNew2 = conn.securityContext;
		conn.client.keyExchange = securityParamsNew2;
		final HandshakeState tlsHandshakeState = conn.handshakeState;
		final I1_2 initialCipher = new I1_2(18, false);
		initialCipher.l = null;
		initialCipher.m = null;
		// Read and write start with the same initial cipher object; the final check compares them
		// with the pending cipher by identity.
		tlsHandshakeState.readCipher = initialCipher;
		tlsHandshakeState.writeCipher = initialCipher;
		final SessionHolder tlsSessionContext = new SessionHolder();
		tlsSessionContext.buffer = new ByteQueue();
		tlsSessionContext.digests = new Hashtable();
		tlsSessionContext.pending = null;
		tlsHandshakeState.handshakeHash = tlsSessionContext;
		tlsSessionContext.context = securityParamsNew2;
		// Record limits: 16384 bytes of plaintext, 1024 more (17408) after compression, and 2048
		// more (18432) once encrypted.
		tlsHandshakeState.plaintextLimit = 16384;
		tlsHandshakeState.compressedLimit = 17408;
		tlsHandshakeState.ciphertextLimit = 18432;
		conn.client.getClass();
		final CipherSuite clientVersion = CipherSuite.CLIENT_DEFAULT;
		conn.handshakeState.version = clientVersion;
		byte[] sessionId = null;
		conn.client.getClass();
		// An unsupported client version aborts with TlsException code 80 before anything is sent.
		if (clientVersion.isUnsupported()) {
			throw new TlsException((short)80, null);
		}
		conn.securityContext.clientVersion = clientVersion;
		final byte[] emptyBytes = TlsUtil.EMPTY_BYTES;
		final I1_2 session = conn.tlsSession;
		byte[] storedSessionId;
		// A stored session id is read under the session's lock and reused only when it is non-null
		// and at most 32 bytes; otherwise an empty id is sent and no resumption is requested.
		if (session != null) {
			synchronized (session) {
				storedSessionId = (byte[]) session.l;
			}
			if (storedSessionId != null && storedSessionId.length <= 32) {
				sessionId = storedSessionId;
			}
			else {
				sessionId = emptyBytes;
			}
		}
		else {
			sessionId = emptyBytes;
		}
		conn.client.getClass();
		conn.client.getClass();
		// The suite order here is the preference order written into the hello; the same values are
		// repeated in offeredSuites further down for the ECC check.
		conn.offeredCipherSuites = new int[] { 49195, 49187, 49161, 49199, 49191, 49171, 162, 64, 50, 156, 60, 47 };
		conn.client.getClass();
		conn.offeredCompressionMethods = new short[] { 0 };
		// a stored session id is only offered when the resumed suite and compression are offered again
		if (sessionId.length > 0 && conn.sessionParameters != null) {
			if (!ArrayUtil.containsInt(conn.offeredCipherSuites, conn.sessionParameters.cipherSuite) || !ArrayUtil.containsShort(conn.offeredCompressionMethods, conn.sessionParameters.compressionAlgorithm)) {
				sessionId = emptyBytes;
			}
		}
		final ClientHandshake handshake = conn.client;
		final Hashtable noExtensions = null;
		final CipherSuite version = clientVersion;
		Hashtable extensions;
		// Signature algorithms are offered only when the version is compatible with the base of
		// the client version held by the key-exchange parameters.
		if (version.isCompatible(((SecurityParams) handshake.keyExchange).clientVersion.baseVersion())) {
			final short[] hashAlgorithms = { 2, 3, 4, 5, 6 };
			final short[] signatureIds = { 1, 2, 3 };
			final Vector algorithms = new Vector();
			// Pairs are built signature-major: 3 signatures times 5 hashes gives 15 pairs, each
			// hash repeated for signature 1, then 2, then 3.
			for (int i3 = 0; i3 < 3; ++i3) {
				for (int j = 0; j < 5; ++j) {
					final short hash = hashAlgorithms[j];
					final short signature = signatureIds[i3];
					algorithms.addElement(new SignatureAlgorithm(hash, signature));
				}
			}
			handshake.signatureAlgorithms = algorithms;
			final Hashtable signatureExtensions = extensions = new Hashtable();
			Integer signatureKey = 13;
			final Vector supportedSignatureAlgorithms = algorithms;
			final byte[] sharedEmpty = emptyBytes;
			final ByteArrayOutputStream signatureStream = new ByteArrayOutputStream();
			// The count must be between 1 and 32767 so that twice the count still fits the 16-bit
			// length field.
			if (supportedSignatureAlgorithms == null || supportedSignatureAlgorithms.size() < 1 || supportedSignatureAlgorithms.size() >= 32768) {
				throw new IllegalArgumentException("'supportedSignatureAlgorithms' must have length from 1 to (2^15 - 1)");
			}
			// Each pair takes two bytes, so the body is a length of 30 followed by 15
			// hash-then-signature byte pairs, 32 bytes in all.
			final int signatureLength = supportedSignatureAlgorithms.size() * 2;
			TlsUtil.checkUint16(signatureLength);
			TlsUtil.writeUint16(signatureLength, signatureStream);
			for (int index = 0; index < supportedSignatureAlgorithms.size(); ++index) {
				final SignatureAlgorithm algorithm = (SignatureAlgorithm) supportedSignatureAlgorithms.elementAt(index);
				// A zero signature id is refused, as the exception message states.
				if (algorithm.signature == 0) {
					throw new IllegalArgumentException("SignatureAlgorithm.anonymous MUST NOT appear in the signature_algorithms extension");
				}
				final byte[] loopEmpty = sharedEmpty;
				final int hashValue = algorithm.hash;
				final OutputStream out = signatureStream;
				out.write(hashValue);
				out.write(algorithm.signature);
			}
			signatureExtensions.put(signatureKey, signatureStream.toByteArray());
		}
		else {
			extensions = noExtensions;
		}
		final int[] offeredSuites = { 49195, 49187, 49161, 49199, 49191, 49171, 162, 64, 50, 156, 60, 47 };
		final int suiteCount = offeredSuites.length;
		int suiteIndex = 0;
		// the curve and point format extensions are only sent when an ECC suite is offered
		boolean offersEcc = false;
		// Scans the offered suites for any one listed in the switch. A non-matching value advances
		// the index and restarts the inner loop; a match sets the flag and leaves both loops;
		// running past the end leaves with the flag false.
		Block_20:
		while (true) {
			while (suiteIndex < suiteCount) {
				switch (offeredSuites[suiteIndex]) {
				default: {
					++suiteIndex;
					continue Block_20;
				}
				case 49153:
				case 49154:
				case 49155:
				case 49156:
				case 49157:
				case 49158:
				case 49159:
				case 49160:
				// With the list above, the first suite 49195 already matches, so the scan stops on
				// its first step.
				case 49161:
				case 49162:
				case 49163:
				case 49164:
				case 49165:
				case 49166:
				case 49167:
				case 49168:
				case 49169:
				case 49170:
				case 49171:
				case 49172:
				case 49173:
				case 49174:
				case 49175:
				case 49176:
				case 49177:
				case 49187:
				case 49188:
				case 49189:
				case 49190:
				case 49191:
				case 49192:
				case 49193:
				case 49194:
				case 49195:
				case 49196:
				case 49197:
				case 49198:
				case 49199:
				case 49200:
				case 49201:
				case 49202:
				case 49203:
				case 49204:
				case 49205:
				case 49206:
				case 49207:
				case 49208:
				case 49209:
				case 49210:
				case 49211:
				case 49266:
				case 49267:
				case 49268:
				case 49269:
				case 49270:
				case 49271:
				case 49272:
				case 49273:
				case 49286:
				case 49287:
				case 49288:
				case 49289:
				case 49290:
				case 49291:
				case 49292:
				case 49293:
				case 49306:
				case 49307:
				case 49324:
				case 49325:
				case 49326:
				case 49327:
				case 52243:
				case 52244:
				case 58386:
				case 58387:
				case 58388:
				case 58389:
				case 58392:
				case 58393:
					offersEcc = true;
					break Block_20;
				}
			}
			break;
		}
		Hashtable eccExtensions = extensions;
		if (offersEcc) {
			// Both the curve list and the point format list are stored on the handshake as well,
			// not only encoded into the extension table.
			handshake.namedCurves = new int[] { 23, 24 };
			handshake.pointFormats = new short[] { 0, 1, 2 };
			// An extension table is created here when none was made for signature algorithms, so
			// the ECC entries always have somewhere to go.
			if (eccExtensions == null) {
				eccExtensions = new Hashtable();
			}
			Object groupsRef = handshake.namedCurves;
			final Integer groupsKey = 10;
			final int[] namedCurves = (int[])groupsRef;
			if (groupsRef == null || namedCurves.length < 1) {
				throw new TlsException((short)80, null);
			}
			groupsRef = TlsUtil.EMPTY_BYTES;
			// Layout is a two-byte length then one two-byte value per curve: two curves give a
			// length of 4 and a 6-byte array.
			final byte[] groupsBytes = new byte[namedCurves.length * 2 + 2];
			final int groupsLength = namedCurves.length * 2;
			TlsUtil.checkUint16(groupsLength);
			TlsUtil.putUint16(groupsBytes, groupsLength, 0);
			int offset = 2;
			for (int groupIndex = 0; groupIndex < namedCurves.length; ++groupIndex) {
				TlsUtil.putUint16(groupsBytes, namedCurves[groupIndex], offset);
				offset += 2;
			}
			eccExtensions.put(groupsKey, groupsBytes);
			short[] pointFormats = handshake.pointFormats;
			Object scratch;
			// Point format 0 must be present; when it is missing it is appended at the end. The
			// list set above already contains it, so it is used unchanged.
			if (pointFormats == null || !ArrayUtil.containsShort(pointFormats, (short)0)) {
				if (pointFormats == null) {
					pointFormats = new short[] { 0 };
				}
				else {
					final int formatCount = pointFormats.length;
					scratch = new short[formatCount + 1];
					System.arraycopy(pointFormats, 0, scratch, 0, formatCount);
					((short[])scratch)[formatCount] = 0;
					pointFormats = (short[])scratch;
				}
			}
			scratch = TlsUtil.EMPTY_BYTES;
			final Integer formatsKey = 11;
			final short[] formats = pointFormats;
			// One length byte then one byte per format: three formats give length 3 and a 4-byte
			// array.
			scratch = new byte[formats.length + 1];
			final int lengthOffset = 0;
			TlsUtil.checkUint8(formats.length);
			((byte[])scratch)[lengthOffset] = (byte)formats.length;
			int position = 1;
			for (int formatIndex = 0; formatIndex < formats.length; ++formatIndex) {
				((byte[])scratch)[position] = (byte)formats[formatIndex];
				++position;
			}
			eccExtensions.put(formatsKey, scratch);
		}
		Hashtable allExtensions;
		// A table always exists from here on, so the server name entry can be added
		// unconditionally.
		if ((allExtensions = eccExtensions) == null) {
			allExtensions = new Hashtable();
		}
		Object hostRef = handshake.transport.host;
		// The host name is encoded with the platform default charset via getBytes.
		final byte[] bytes = ((String)hostRef).getBytes();
		final int nameType = 0;
		final Integer serverNameKey = nameType;
		hostRef = new ByteArrayOutputStream();
		final DataOutputStream dataOut = new DataOutputStream((OutputStream)hostRef);
		// Layout is list length (name length + 3), name type 0, name length, then the name: a
		// 4-byte host gives 0 7, 0, 0 4 and the 4 bytes, 9 bytes in all.
		dataOut.writeShort(bytes.length + 3);
		dataOut.writeByte(nameType);
		dataOut.writeShort(bytes.length);
		dataOut.write(bytes);
		dataOut.close();
		allExtensions.put(serverNameKey, ((ByteArrayOutputStream)hostRef).toByteArray());
		conn.clientExtensions = allExtensions;
		// The extended-master-secret flag is derived from the final extension table, after every
		// extension has been added.
		conn.securityParameters.extendedMasterSecret = Checks.hasExtensionFlag(allExtensions);
		final HandshakeWriter hello = new HandshakeWriter(conn, (short)1);
		// The version code goes out as its high byte and then its low byte, followed by the
		// 32-byte client random.
		hello.write(version.code >> 8);
		hello.write(version.code & 0xFF);
		hello.write(conn.securityParameters.clientRandom);
		// The session id length must fit in one byte before being written ahead of the id, which
		// is either empty or at most 32 bytes.
		TlsUtil.checkUint8(sessionId.length);
		hello.write(sessionId.length);
		hello.write(sessionId);
		int missingRenegotiation = 0;
		// If the extension table has no entry under 65281 and suite 255 is not offered yet, 255 is
		// appended to the end of the suite list, so 12 suites become 13.
		if (TlsUtil.getExtension(conn.clientExtensions, 65281) == null) {
			missingRenegotiation = 1;
		}
		final boolean offersScsv = ArrayUtil.containsInt(conn.offeredCipherSuites, 255);
		if (missingRenegotiation != 0 && !offersScsv) {
			final int[] suites = conn.offeredCipherSuites;
			Object extended;
			if (suites == null) {
				extended = new int[] { 255 };
			}
			else {
				final int existingCount = suites.length;
				extended = new int[existingCount + 1];
				System.arraycopy(suites, 0, extended, 0, existingCount);
				((int[])extended)[existingCount] = 255;
			}
			conn.offeredCipherSuites = (int[])extended;
		}
		final int[] cipherSuites = conn.offeredCipherSuites;
		// The suite list is written as a two-byte byte count (twice the suite count, 26 for 13
		// suites) followed by each suite as a two-byte value.
		final int suitesLength = cipherSuites.length * 2;
		TlsUtil.checkUint16(suitesLength);
		TlsUtil.writeUint16(suitesLength, hello);
		for (int i = 0; i < cipherSuites.length; ++i) {
			TlsUtil.writeUint16(cipherSuites[i], hello);
		}
		final short[] compressionMethods = conn.offeredCompressionMethods;
		// Compression methods take a one-byte count and then one byte each; only method 0 is
		// offered.
		TlsUtil.checkUint8(compressionMethods.length);
		hello.write(compressionMethods.length);
		for (int i = 0; i < compressionMethods.length; ++i) {
			hello.write(compressionMethods[i]);
		}
		final Hashtable extensionTable = conn.clientExtensions;
		// Extensions are written only when a table exists, which the steps above always ensure.
		if (extensionTable != null) {
			TlsConnection.writeExtensions(hello, extensionTable);
		}
		hello.send();
		// Stage 1 marks the hello as sent; readRecord has to move the stage forward, and this loop
		// only ends at stage 16 or when an exception escapes.
		conn.handshakeStage = 1;
		try {
			while (conn.handshakeStage != 16) {
				conn.readRecord();
			}
			final HandshakeState state = conn.handshakeState;
			// Completion requires that the pending compression and cipher are now in use for both
			// reading and writing, compared by identity; otherwise TlsException code 40 is thrown.
			if (state.readCompression == state.pendingCompression && state.writeCompression == state.pendingCompression && state.readCipher == state.pendingCipher && state.writeCipher == state.pendingCipher) {
				state.pendingCompression = null;
				state.pendingCipher = null;
				final SecurityParams securityParams = conn.securityContext;
				// The mismatch flag records whether the server's chosen version is compatible with
				// CipherSuite.REFERENCE, using the version's base form.
				conn.versionMismatch = !CipherSuite.REFERENCE.isCompatible(securityParams.serverVersion.baseVersion());
				// Streams are created only once per connection. Each stream points to the
				// connection and the connection points back to it, which is what getInputStream
				// and getOutputStream then return.
				if (!conn.streamsCreated) {
					conn.streamsCreated = true;
					final TlsInputStream input = new TlsInputStream();
					input.single = new byte[1];
					(input.connection = conn).inputStream = input;
					final TlsOutputStream output = new TlsOutputStream();
					output.single = new byte[1];
					(output.connection = conn).outputStream = output;
				}
				if (conn.tlsSession != null) {
					// Session parameters are captured only when a session object exists and none
					// were captured before, so a resumed session keeps its earlier parameters.
					if (conn.sessionParameters == null) {
						final ConnectionState params = conn.securityParameters;
						final int suite = params.cipherSuite;
						final short compression = params.compressionAlgorithm;
						final byte[] masterSecret = params.masterSecret;
						final Hashtable serverExtensions = conn.serverExtensions;
						byte[] encodedExtensions;
						// Server extensions are stored in encoded form, or as null when the server
						// sent none.
						if (serverExtensions == null) {
							encodedExtensions = null;
						}
						else {
							final ByteArrayOutputStream byteArrayOutputStream;
							final ByteArrayOutputStream os = byteArrayOutputStream = new ByteArrayOutputStream();
							final OutputStream s_out = os;
							TlsConnection.writeExtensions(s_out, serverExtensions);
							encodedExtensions = os.toByteArray();
						}
						// These checks fail if negotiation left the -1 or null defaults set at the
						// start of this method.
						Checks.require("cipherSuite", suite >= 0);
						Checks.require("compressionAlgorithm", compression >= 0);
						Checks.require("masterSecret", masterSecret != null);
						final SessionParams sessionParams = new SessionParams();
						sessionParams.cipherSuite = suite;
						sessionParams.compressionAlgorithm = compression;
						// The master secret is stored as a copy, so later changes to the
						// connection's array do not reach the cached parameters.
						sessionParams.masterSecret = ArrayUtil.copy(masterSecret);
						sessionParams.encodedServerExtensions = encodedExtensions;
						conn.sessionParameters = sessionParams;
						final I1_2 currentSession = conn.tlsSession;
						final byte[] sessionIdBytes;
						synchronized (currentSession) {
							sessionIdBytes = (byte[]) currentSession.l;
						}
						final byte[] currentId = sessionIdBytes;
						final SessionParams sessionParameters = conn.sessionParameters;
						// The session object is replaced by a new one that pairs the existing
						// session id with the parameters just captured.
						conn.tlsSession = new I1_2(currentId, sessionParameters);
					}
					conn.securityContext.getClass();
				}
				conn.client.getClass();
			}
			else {
				throw new TlsException((short)40, null);
			}
		}
		finally {
			// Runs on success and on every exception, including a failed completion check, so the
			// handshake is always ended.
			conn.endHandshake();
		}
	}
}
