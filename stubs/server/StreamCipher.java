// Part of the stand-in game server (not game code): the server's copy of the stream cipher that
// masks packet opcodes, the ISAAC generator the client's HuffmanTable is, seeded the same way with
// the session keys so both ends draw the same values: the results are handed out from the top of
// each round of 256 down.
package server;

public final class StreamCipher {

	private final int[] results = new int[256];
	private final int[] memory = new int[256];
	private int count;
	private int a;
	private int b;
	private int c;

	public StreamCipher(int[] keys) {
		for (int i = 0; i < keys.length && i < 256; i++) {
			results[i] = keys[i];
		}
		init();
	}

	public int next() {
		if (count-- == 0) {
			round();
			count = 255;
		}
		return results[count];
	}

	private void round() {
		b += ++c;
		for (int i = 0; i < 256; i++) {
			int x = memory[i];
			switch (i & 3) {
			case 0:
				a ^= a << 13;
				break;
			case 1:
				a ^= a >>> 6;
				break;
			case 2:
				a ^= a << 2;
				break;
			default:
				a ^= a >>> 16;
			}
			a += memory[i + 128 & 255];
			int y = memory[(x & 1020) >> 2] + a + b;
			memory[i] = y;
			b = memory[(y >> 8 & 1020) >> 2] + x;
			results[i] = b;
		}
	}

	private void init() {
		int[] s = new int[8];
		for (int i = 0; i < 8; i++) {
			s[i] = 0x9e3779b9;
		}
		for (int i = 0; i < 4; i++) {
			mix(s);
		}
		for (int pass = 0; pass < 2; pass++) {
			int[] source = pass == 0 ? results : memory;
			for (int i = 0; i < 256; i += 8) {
				for (int j = 0; j < 8; j++) {
					s[j] += source[i + j];
				}
				mix(s);
				System.arraycopy(s, 0, memory, i, 8);
			}
		}
		round();
		count = 256;
	}

	private static void mix(int[] s) {
		s[0] ^= s[1] << 11; s[3] += s[0]; s[1] += s[2];
		s[1] ^= s[2] >>> 2; s[4] += s[1]; s[2] += s[3];
		s[2] ^= s[3] << 8; s[5] += s[2]; s[3] += s[4];
		s[3] ^= s[4] >>> 16; s[6] += s[3]; s[4] += s[5];
		s[4] ^= s[5] << 10; s[7] += s[4]; s[5] += s[6];
		s[5] ^= s[6] >>> 4; s[0] += s[5]; s[6] += s[7];
		s[6] ^= s[7] << 8; s[1] += s[6]; s[7] += s[0];
		s[7] ^= s[0] >>> 9; s[2] += s[7]; s[0] += s[1];
	}
}
