// Part of the stand-in game server (not game code): the code public chat text is packed with, as
// the data set's "huffman" file (DataSet.chatCode) defines it for the client: one code length in
// bits per byte value (0 for none); the codes are canonical (shorter codes first, and among codes of
// one length the smaller byte value first, each one more than the one before and shifted left when
// the length grows), written from the most significant bit of each byte on. A packed text is its
// length in bytes as a smart (one byte under 128, else a short plus 32768) and then its codes.
package server;

import java.io.ByteArrayOutputStream;

final class ChatText {

	private final byte[] lengths;
	/** The code of each byte value, right-aligned. */
	private final int[] codes;

	ChatText(byte[] lengths) {
		this.lengths = lengths;
		codes = new int[lengths.length];
		int code = 0;
		int codeLength = 0;
		for (int length = 1; length <= 32; length++) {
			for (int value = 0; value < lengths.length; value++) {
				if ((lengths[value] & 0xff) == length) {
					code <<= length - codeLength;
					codeLength = length;
					codes[value] = code++;
				}
			}
		}
	}

	/** The text (windows-1252 bytes) packed: its length and its codes. */
	byte[] pack(String text) {
		byte[] bytes = text.getBytes(LoginPart.CP1252);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bytes.length < 128) {
			out.write(bytes.length);
		} else {
			GameData.writeShort(out, 32768 + bytes.length);
		}
		int current = 0;
		int used = 0;
		for (byte b : bytes) {
			int length = lengths[b & 0xff] & 0xff;
			if (length == 0) {
				throw new IllegalArgumentException("no code for byte " + (b & 0xff));
			}
			for (int bit = length - 1; bit >= 0; bit--) {
				current = current << 1 | codes[b & 0xff] >>> bit & 1;
				if (++used == 8) {
					out.write(current);
					current = 0;
					used = 0;
				}
			}
		}
		if (used > 0) {
			out.write(current << 8 - used);
		}
		return out.toByteArray();
	}

	/** The packed text that starts at offset in data. */
	String unpack(byte[] data, int offset) {
		int count = data[offset] & 0xff;
		int position = offset + 1;
		if (count >= 128) {
			count = (count << 8 | data[position++] & 0xff) - 32768;
		}
		byte[] bytes = new byte[count];
		int bit = 0;
		for (int i = 0; i < count; i++) {
			int code = 0;
			int length = 0;
			int value = -1;
			while (value < 0) {
				code = code << 1 | data[position] >>> 7 - bit & 1;
				length++;
				if (++bit == 8) {
					bit = 0;
					position++;
				}
				if (length > 32) {
					throw new IllegalArgumentException("not a code of the table");
				}
				for (int v = 0; v < lengths.length; v++) {
					if ((lengths[v] & 0xff) == length && codes[v] == code) {
						value = v;
						break;
					}
				}
			}
			bytes[i] = (byte) value;
		}
		return new String(bytes, LoginPart.CP1252);
	}
}
