// Part of the stand-in game server (not game code): the update service, answering one client
// connection as RangeStreamEncoder speaks it. After the service byte 15 the client sends its
// revision (int) and gets one status byte (0 go on, 6 out of date). Then it sends 4-byte packets:
// [0|1][archive u8][group u16] a request (1 urgent), [2|3][0 0 0] logged in or out, [4][key][0 0]
// the XOR key. Each answer is the container with the archive and group in front:
// [archive u8][group u16][type u8][length i32][rest of the container], cut into 512-byte blocks,
// each block after the first starting with the marker 0xFF, every byte XORed with the key.
package server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public final class UpdateService {

	private final GameData data;

	/** The revision the handshake must carry; -1 takes any (setting standin.revision). */
	private final int revision;

	public UpdateService(GameData data) {
		this.data = data;
		this.revision = Integer.getInteger("standin.revision", -1);
	}

	/** Serves the connection until the client closes it; the service byte is already read. */
	public void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		int clientRevision = in.readInt();
		if (revision != -1 && clientRevision != revision) {
			log("revision " + clientRevision + " refused (want " + revision + ")");
			out.write(6);
			out.flush();
			return;
		}
		out.write(0);
		out.flush();
		log("connected, revision " + clientRevision);
		int key = 0;
		byte[] packet = new byte[4];
		while (true) {
			try {
				in.readFully(packet);
			} catch (EOFException e) {
				return;
			}
			int opcode = packet[0] & 0xff;
			if (opcode == 0 || opcode == 1) {
				int archive = packet[1] & 0xff;
				int group = (packet[2] & 0xff) << 8 | packet[3] & 0xff;
				byte[] container = data.container(archive, group);
				if (container == null) {
					log("no group " + archive + "," + group + ": not answered");
					continue;
				}
				out.write(reply(archive, group, container, key));
				out.flush();
			} else if (opcode == 2 || opcode == 3) {
				log(opcode == 2 ? "client logged in" : "client logged out");
			} else if (opcode == 4) {
				key = packet[1] & 0xff;
				log("XOR key " + key);
			} else {
				log("unknown packet " + opcode);
			}
		}
	}

	/** One answer in blocks, as the client's process/startReply/finishReply read it. */
	static byte[] reply(int archive, int group, byte[] container, int key) {
		// The body: archive, group, then the whole container (its type and length first).
		byte[] body = new byte[3 + container.length];
		body[0] = (byte) archive;
		body[1] = (byte) (group >> 8);
		body[2] = (byte) group;
		System.arraycopy(container, 0, body, 3, container.length);
		int blocks = body.length <= 512 ? 1 : 1 + (body.length - 512 + 510) / 511;
		byte[] out = new byte[body.length + blocks - 1];
		int from = 0;
		int to = 0;
		int room = 512;
		while (from < body.length) {
			if (room == 0) {
				out[to++] = (byte) 0xff;
				room = 511;
			}
			int count = Math.min(room, body.length - from);
			System.arraycopy(body, from, out, to, count);
			from += count;
			to += count;
			room -= count;
		}
		if (key != 0) {
			for (int i = 0; i < out.length; i++) {
				out[i] ^= key;
			}
		}
		return out;
	}

	static void log(String text) {
		System.out.println("[stand-in update] " + text);
	}
}
