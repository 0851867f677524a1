/*
 * Reads and writes primitive values, variable-length numbers and strings at a moving cursor in a
 * byte array, and can encrypt or decrypt the bytes written so far in place. Every method shares
 * the public data array and position index: reads and writes start at position and advance it,
 * with no bounds checks beyond Java's own array checks. The XTEA and RSA methods treat position as
 * the end of the content, so they must run after the payload is written. The static block fills
 * CRC lookup tables once, when the class loads.
 */
package app.engine;

import java.math.BigInteger;

// packet payloads
public class Reader extends LinkedNode {

    /**
     * Same single-byte or two-byte test as readSmart, but both branches subtract one more, so the
     * result ranges from -1 to 32766.
     */
    public final int readSmartMinusOne() {
        if ((data[position] & 0xff) < 128)
            return readUnsignedByte() - 1;
        return readUnsignedShort() - 32769;
    }

    /**
     * Expects a zero marker byte, then NUL-terminated text. It throws if the marker is missing and
     * leaves position after the terminator.
     */
    public final String readPrefixedCString() {
        byte dummy = data[position++];
        if (dummy != 0)
            throw new IllegalStateException("");
        int start = position;
        while (data[position++] != 0) {
        }
        // position already points past the terminator, so subtracting one leaves it out. Bytes
        // "ab\0" starting at 5 leave position at 8 and give 8 - 5 - 1 = 2.
        int length = -start + position - 1;
        return length == 0
            ? ""
            : CommandHandler.decodeString(data, start, length);
    }

    /**
     * Scans to the NUL terminator and consumes it. An immediate terminator returns "" without
     * calling the decoder.
     */
    public final String readCString() {
        int start = position;
        while (data[position++] != 0) {
        }
        int length = -start + position - 1;
        return length == 0
            ? ""
            : CommandHandler.decodeString(data, start, length);
    }

    /**
     * A first byte of zero is consumed and read as null, so a string in this format can never
     * decode to "".
     */
    public final String readNullableCString() {
        if (data[position] == 0) {
            position++;
            return null;
        }
        return readCString();
    }

    /**
     * A first byte below 128 is the whole value, 0 to 127. Otherwise two big-endian bytes are read
     * and 32768 is removed, giving 0 to 32767; for example 0x80 0x80 gives 0x8080 - 32768 = 128.
     */
    public final int readSmart() {
        if ((data[position] & 0xff) < 128) {
            return readUnsignedByte();
        }
        return readUnsignedShort() - 32768;
    }

    public final int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    /**
     * The A, Neg and C reads undo writeByteA, writeByteNeg and writeByteC. For C, writing 5 stores
     * 128 - 5 = 123 and reading gives 128 - 123 = 5.
     */
    public final int readUnsignedByteA() {
        return data[position++] - 128 & 0xff;
    }

    public final int readUnsignedByteNeg() {
        return 0 - data[position++] & 0xff;
    }

    public final int readUnsignedByteC() {
        return 128 - data[position++] & 0xff;
    }

    /**
     * Byte order is bits 8-15, 0-7, 24-31, 16-23, which is the layout writeIntInverseME produces.
     */
    public final int readIntME() {
        position += 4;
        return ((data[position - 4] & 0xff) << 8)
            + (data[position - 3] & 0xff)
            + ((data[position - 2] & 0xff) << 24)
            + ((data[position - 1] & 0xff) << 16);
    }

    public final int readIntLE() {
        position += 4;
        return (data[position - 4] & 0xff)
            + ((data[position - 3] & 0xff) << 8)
            + ((data[position - 2] & 0xff) << 16)
            + ((data[position - 1] & 0xff) << 24);
    }

    /**
     * Byte order is bits 16-23, 24-31, 0-7, 8-15, which is the layout writeIntME produces.
     */
    public final int readIntMixed() {
        position += 4;
        return ((data[position - 4] & 0xff) << 16)
            + (data[position - 2] & 0xff)
            + ((data[position - 3] & 0xff) << 24)
            + ((data[position - 1] & 0xff) << 8);
    }

    public final int readMedium() {
        position += 3;
        return (data[position - 1] & 0xff)
            + ((data[position - 2] & 0xff) << 8)
            + ((data[position - 3] & 0xff) << 16);
    }

    public final int readUnsignedShort() {
        position += 2;
        return ((data[position - 2] & 0xff) << 8)
            + (data[position - 1] & 0xff);
    }

    /**
     * Big-endian, with 128 removed from the low byte only. This matches writeShortB.
     */
    public final int readUnsignedShortA() {
        position += 2;
        return ((data[position - 2] & 0xff) << 8)
            + (data[position - 1] - 128 & 0xff);
    }

    /**
     * Little-endian, with 128 removed from the low byte. This matches writeShortA.
     */
    public final int readUnsignedShortLEA() {
        position += 2;
        return ((data[position - 1] & 0xff) << 8)
            + (data[position - 2] - 128 & 0xff);
    }

    public final int readUnsignedShortLE() {
        position += 2;
        return (data[position - 2] & 0xff)
            + ((data[position - 1] & 0xff) << 8);
    }

    public final void writeByte(int i) {
        data[position++] = (byte) i;
    }

    public final void writeByteA(int i) {
        data[position++] = (byte) (i + 128);
    }

    public final void writeByteNeg(int i) {
        data[position++] = (byte) (0 - i);
    }

    public final void writeByteC(int i) {
        data[position++] = (byte) (128 - i);
    }

    /**
     * Copies bytes[0..length) to the cursor. The source must hold at least length bytes.
     */
    public final void writeBytes(int length, byte[] bytes) {
        for (int i = 0; i < length; i++)
            data[position++] = bytes[i];
    }

    /**
     * Writes a zero marker, the UTF-8 byte count as a variable-length integer, then the UTF-8
     * bytes, which is the format readUtf8 parses. The first loop only measures, because the length
     * prefix must come before the bytes.
     */
    public final void writeString(String s) {
		int length = 0;
		int size = s.length();
		for (int i = 0; i < size; i++) {
			char c = s.charAt(i);
			if (c <= 127)
				length++;
			else if (c <= 2047)
				length += 2;
			else
				length += 3;
		}

		data[position++] = 0;
		writeSmart(length);
		int offset = position;
        size = s.length();
        byte out[] = data;
        int i = offset;
        for (int j = 0; j < size; j++) {
            char c = s.charAt(j);
            if (c <= 127)
                out[i++] = (byte) c;
            else if (c <= 2047) {
                // Two-byte form for 128 to 2047. For example 'é' (233) becomes 0xC3 0xA9.
                out[i++] = (byte) (0xc0 | c >> 6);
                out[i++] = (byte) (0x80 | c & 0x3f);
            } else {
                // Every char above 2047 takes three bytes, including each half of a surrogate
                // pair, matching the count taken in the first loop.
                out[i++] = (byte) (0xe0 | c >> 12);
                out[i++] = (byte) (0x80 | c >> 6 & 0x3f);
                out[i++] = (byte) (0x80 | c & 0x3f);
            }
        }

        // This equals i, so the cursor ends just past the last encoded byte.
        position = (i - offset) + offset;
    }

    public final void writeInt(int i) {
        data[position++] = (byte) (i >> 24);
        data[position++] = (byte) (i >> 16);
        data[position++] = (byte) (i >> 8);
        data[position++] = (byte) i;
    }

    public final void writeIntME(int i) {
        data[position++] = (byte) (i >> 16);
        data[position++] = (byte) (i >> 24);
		data[position++] = (byte) i;
        data[position++] = (byte) (i >> 8);
    }

    public final void writeIntLE(int i) {
        data[position++] = (byte) i;
        data[position++] = (byte) (i >> 8);
        data[position++] = (byte) (i >> 16);
        data[position++] = (byte) (i >> 24);
    }

    /**
     * Treats the four bytes just before position as a big-endian checksum over every byte in front
     * of them. readInt puts position back where it was.
     */
    public final boolean verifyChecksum() {
        position -= 4;
        int checksum = ChecksumBase.crc32(data, 0, position);
        int checksumReceived = readInt();
        return checksumReceived == checksum;
    }

    public final void writeIntInverseME(int i) {
		data[position++] = (byte) (i >> 8);
		data[position++] = (byte) i;
		data[position++] = (byte) (i >> 24);
		data[position++] = (byte) (i >> 16);
    }

    /**
     * Replaces the bytes in [0, position) with a two-byte big-endian length followed by the
     * modular exponentiation of those bytes. Position ends at 2 + that length.
     */
    public final void encryptRsa(BigInteger exponent, BigInteger modulus) {
        int length = position;
        position = 0;
        byte bytes[] = new byte[length];
        readBytes(length, bytes);
        // The byte[] constructor reads two's complement, so a first byte of 0x80 or more makes the
        // number negative.
        BigInteger plaintext = new BigInteger(bytes);
        BigInteger ciphertext = plaintext.modPow(exponent, modulus);
        // toByteArray is minimal two's complement and can carry a leading zero sign byte, so its
        // length varies with the value.
        byte encrypted[] = ciphertext.toByteArray();
        position = 0;
        writeShort(encrypted.length);
        writeBytes(encrypted.length, encrypted);
    }

	/**
	 * Back-fills a one-byte length i just in front of the last i bytes written, without moving
	 * position. This is why i must fit 0 to 255.
	 */
	public final void writeReverseByte(int i) {
		if (i < 0 || i > 255)
			throw new IllegalArgumentException();
        data[position - i - 1] = (byte) i;
	}

    public final float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Two-byte big-endian form of writeReverseByte. The length sits in the two bytes before the
     * last i bytes.
     */
    public final void writeReverseShort(int i) {
        if (i < 0 || i > 65535)
            throw new IllegalArgumentException();
        data[position - i - 2] = (byte) (i >> 8);
		data[position - i - 1] = (byte) i;
    }

    /**
     * Byte order is bits 16-23, 0-7, 8-15.
     */
    public final int readMediumME() {
        position += 3;
        return ((data[position - 3] & 0xff) << 16)
            + (data[position - 2] & 0xff)
            + ((data[position - 1] & 0xff) << 8);
    }

    public final void writeLong(long l) {
        data[position++] = (byte) (int) (l >> 56);
        data[position++] = (byte) (int) (l >> 48);
        data[position++] = (byte) (int) (l >> 40);
        data[position++] = (byte) (int) (l >> 32);
        data[position++] = (byte) (int) (l >> 24);
        data[position++] = (byte) (int) (l >> 16);
        data[position++] = (byte) (int) (l >> 8);
        data[position++] = (byte) (int) l;
    }

    /**
     * Reads the writeMediumV order (bits 8-15, 16-23, 0-7), then sign-extends from 24 bits.
     */
    public final int readSignedMedium() {
        position += 3;
        int v = ((data[position - 3] & 0xff) << 8)
            + ((data[position - 2] & 0xff) << 16)
            + (data[position - 1] & 0xff);
        // Values above 0x7FFFFF have bit 23 set. For example 0xFFFFFE becomes 0xFFFFFE - 0x1000000
        // = -2.
        if (v > 0x7fffff)
            v -= 0x1000000;
        return v;
    }

    /**
     * Only the low 48 bits are kept, written big-endian.
     */
    public final void writeSixByteLong(long l) {
        data[position++] = (byte) (int) (l >> 40);
        data[position++] = (byte) (int) (l >> 32);
        data[position++] = (byte) (int) (l >> 24);
        data[position++] = (byte) (int) (l >> 16);
        data[position++] = (byte) (int) (l >> 8);
        data[position++] = (byte) (int) l;
    }

    /**
     * Appends the other buffer's content, meaning its bytes up to its own cursor.
     */
    public final void writeBuffer(Reader packetBuilder) {
        writeBytes(packetBuilder.position, packetBuilder.data);
    }

    public final void writeMedium(int i) {
        data[position++] = (byte) (i >> 16);
        data[position++] = (byte) (i >> 8);
        data[position++] = (byte) i;
    }

    public final int readMediumLE() {
        position += 3;
        return (data[position - 3] & 0xff)
            + ((data[position - 2] & 0xff) << 8)
            + ((data[position - 1] & 0xff) << 16);
    }

    /**
     * Writes bits 8-15, 16-23, then 0-7.
     */
    public final void writeMediumV(int i) {
        data[position++] = (byte) (i >> 8);
        data[position++] = (byte) (i >> 16);
        data[position++] = (byte) i;
    }

    /**
     * Little-endian base-128: each byte adds 7 low bits, and a byte of 127 or less ends the value.
     * Bytes 0xAC 0x02 give 0x2C | 2 << 7 = 300.
     */
    public final int readBase128Int() {
        int i = 0;
		int k = 0;
		do {
			int j = readUnsignedByte();
			i |= (j & 0x7f) << k;
			k += 7;
			if (j <= 127)
				break;
		} while (true);
		return i;
    }

    public final void writeShort(int i) {
        data[position++] = (byte) (i >> 8);
        data[position++] = (byte) i;
    }

    /**
     * Only the lowest bit counts, so 2 reads as false and 3 as true.
     */
    public final boolean readBoolean() {
        int i = readUnsignedByte();
        boolean flag = (i & 1) == 1;
        return flag;
    }

    /**
     * Little-endian, with 128 added to the low byte.
     */
    public final void writeShortA(int i) {
        data[position++] = (byte) (i + 128);
        data[position++] = (byte) (i >> 8);
    }

    public final byte readByte() {
        return data[position++];
    }

    /**
     * Big-endian, with 128 added to the low byte.
     */
    public final void writeShortB(int i) {
        data[position++] = (byte) (i >> 8);
        data[position++] = (byte) (i + 128);
    }

    public final byte readByteA() {
        return (byte) (data[position++] - 128);
    }

    public final void writeShortLE(int i) {
        data[position++] = (byte) i;
        data[position++] = (byte) (i >> 8);
    }

    public final byte readByteNeg() {
        return (byte) (0 - data[position++]);
    }

	/**
	 * Writes a zero byte on each side of an empty string. readPrefixedCString reads this as "".
	 */
	public final void writeEmptyCString() {
		data[position++] = 0;
		PersistentStore.writeCp1252(0, position, "", data);
		data[position++] = 0;
    }

    public final byte readByteC() {
        return (byte) (128 - data[position++]);
    }

    /**
     * A NUL inside s would end the string early on read, so it is rejected. Position advances by
     * one byte per char.
     */
    public final void writeCString(String s) {
        if (s.indexOf(0) >= 0)
            throw new IllegalArgumentException("");
		int k = s
			.length();
		PersistentStore.writeCp1252(
			k,
			position,
			s,
			data);
		position += k;
		data[position++] = 0;
    }

    public final void readBytes(int i, byte[] is) {
        for (int k = 0; k < i; k++)
            is[k] = data[position++];
    }

    /**
     * Big-endian base-128: leading groups carry 0x80 and the last byte has it clear. Only as many
     * groups are emitted as the value needs, up to five. For example 300 gives 0x82 0x2C, which
     * readVarInt turns back into 300.
     */
    public final void writeSmart(int i) {
        if ((i & 0xffffff80) != 0) {
            if ((i & 0xffffc000) != 0) {
                if ((i & 0xffe00000) != 0) {
                    if ((i & 0xf0000000) != 0)
                        writeByte(i >>> 28 | 0x80);
                    writeByte(i >>> 21 | 0x80);
                }
                writeByte(i >>> 14 | 0x80);
            }
            writeByte(i >>> 7 | 0x80);
        }
        writeByte(i & 0x7f);
    }

    /**
     * Parses the writeString format: a zero marker, a variable-length byte count, then UTF-8.
     * Invalid, overlong or NUL units become U+FFFD (65533) instead of throwing.
     */
    public final String readUtf8() {
        byte b = data[position++];
        if (b != 0)
            throw new IllegalStateException("");
        int length = readVarInt();
        int end = position + length;
        // The whole declared length must fit in the array before any decoding starts.
        if (end > data.length)
            throw new IllegalStateException("");
        // Each char uses at least one byte, so length chars is always enough.
        char chars[] = new char[length];
        int charCount = 0;
        int n = position;
        do {
            byte b0, b1, b2;
            if (n >= end)
                break;
            b0 = data[n++];
            int b0unsigned = b0 & 0xff;
            char c;
            if (b0unsigned < 128) {
                c = (char) b0unsigned;
                if (b0unsigned == 0)
                    c = 65533;
            } else {
                if (b0unsigned >= 192) {
                    if (b0unsigned < 224) {
                        // When a continuation byte is missing, n is not advanced, so the offending
                        // byte is decoded again as the start of the next unit.
                        if (n < end && ((b1 = data[n]) & 0xc0) == 128) {
                            n++;
                            int n2 = (b0 & 0x1f) << 6 | b1 & 0x3f;
                            // Results below 128 (2048 in the three-byte branch) are overlong
                            // encodings and are replaced with U+FFFD.
                            if (n2 >= 128)
                                c = (char) n2;
                            else
                                c = 65533;
                        } else
                            c = 65533;
                    } else if (b0unsigned < 240) {
                        if (n + 1 < end
                                && ((b1 = data[n]) & 0xc0) == 128 && ((
                                    b2 = data[n + 1]) & 0xc0) == 128) {
                            n += 2;
                            int n2 = (b0 & 0xf) << 12
                                | (b1 & 0x3f) << 6 | b2 & 0x3f;
                            if (n2 >= 2048)
                                c = (char) n2;
                            else
                                c = 65533;
                        } else
                            c = 65533;
                    } else if (b0unsigned < 248) {
                        // four-byte sequences are skipped and replaced
                        if (n + 2 < end
                                && (data[n] & 0xc0) == 128
                                && (data[n + 1] & 0xc0) == 128
                                && (data[n + 2] & 0xc0) == 128)
                            n += 3;
                        c = 65533;
                    } else
                        c = 65533;
                } else
                    c = 65533;
            }
            chars[charCount++] = c;
        } while (true);
        String str = new String(chars, 0, charCount);
        // The cursor moves by the declared byte count, not by the number of chars decoded.
        position += length;
        return str;
    }

	/**
	 * Reads the big-endian base-128 form that writeSmart emits. Each byte with its top bit set
	 * contributes 7 bits and shifts the total left by 7.
	 */
	public final int readVarInt() {
		byte b = data[position++];
		int i = 0;
		for (; b < 0; b = data[position++]) {
			i = (i | b & 0x7f) << 7;
		}
		return i | b;
	}

    /**
     * Decrypts each full 8-byte block in [0, position) in place, with 32 rounds in reverse order.
     * Trailing bytes are left untouched, and position ends after the last full block; for example
     * 20 leaves 16. keys needs at least four entries.
     */
    public final void decryptXtea(int[] keys) {
        int l = position / 8;
        position = 0;
        for (int i = 0; i < l; i++) {
            int j = readInt();
            int k = readInt();
            // The decrypt sum starts at 32 times delta modulo 2^32, the value the encrypt rounds
            // end with.
            int sum = 0xc6ef3720;
            int delta = 0x9e3779b9;
            int n = 32;
            while (n-- > 0) {
                k -= (j << 4 ^ j >>> 5) + j ^ keys[sum >>> 11 & 3] + sum;
                sum -= delta;
                j -= (k << 4 ^ k >>> 5) + k ^ keys[sum & 3] + sum;
            }

            // Steps back over the block just read so it is overwritten with the result.
            position -= 8;
            writeInt(j);
            writeInt(k);
        }

    }

    /**
     * Adds up readSmart values while they equal 32767. For example 32767 then 5 gives 32772.
     */
    public final int readLargeSmart() {
        int i = 0;
        int j = readSmart();
        for (; j == 32767; j = readSmart())
            i += 32767;

        i += j;
        return i;
    }

    /**
     * Encrypts the full 8-byte blocks between startPos and endPos, then puts the cursor back, so
     * it can run on a region of an ongoing write.
     */
    public final void encryptXteaRange(int startPos, int endPos, int[] keys) {
        int oldPos = position;
        position = startPos;
        int l = (endPos - startPos) / 8;
        for (int i = 0; i < l; i++) {
            int j = readInt();
            int k = readInt();
            int sum = 0;
            int delta = 0x9e3779b9;
            int n = 32;
            while (n-- > 0) {
                j += (k << 4 ^ k >>> 5) + k ^ sum
                    + keys[sum & 3];
                sum += delta;
                k += (j << 4 ^ j >>> 5) + j ^ sum
                    + keys[sum >>> 11 & 3];
            }

            position -= 8;
            writeInt(j);
            writeInt(k);
        }

        position = oldPos;
    }

    /**
     * Big-endian; the terms add bytes 0 to 3 with shifts 24, 16, 8 and 0.
     */
    public final int readInt() {
        position += 4;
        return ((data[position - 3] & 0xff) << 16)
            + (data[position - 1] & 0xff)
            + ((data[position - 2] & 0xff) << 8)
            + ((data[position - 4] & 0xff) << 24);
    }

    /**
     * Encrypts each full 8-byte block of [0, position) in place. As with decryptXtea, a partial
     * tail is left as is and position ends at the last full block.
     */
    public final void encryptXtea(int[] keys) {
        int offset = position;
        position = 0;
        int blockCount = offset / 8;
        for (int block = 0; block < blockCount; block++) {
            int a = readInt();
            int b = readInt();
            int sum = 0;
            int delta = 0x9E3779B9;
            int rounds = 32;
            while (rounds-- > 0) {
                a += (b << 4 ^ b >>> 5) + b ^ sum + keys[sum & 3];
                sum += delta;
                b += (a << 4 ^ a >>> 5) + a ^ sum + keys[sum >>> 11 & 3];
            }
            position -= 8;
            writeInt(a);
            writeInt(b);
        }
    }

    /**
     * A set top bit on the first byte selects a four-byte int with that bit cleared. Otherwise two
     * bytes give 0 to 32767.
     */
    public final int readSmallOrInt() {
        if (data[position] < 0)
            return readInt() & 0x7fffffff;
        return readUnsignedShort();
    }

    /**
     * Masking each half stops sign extension of the low half from corrupting the high bits.
     */
    public final long readLong() {
        long l = readInt() & 0xffffffffL;
        long l1 = readInt() & 0xffffffffL;
        return (l << 32) + l1;
    }

    /**
     * Plain big-endian 24 bits, sign-extended like readSignedMedium.
     */
    public final int readSignedMediumA() {
        position += 3;
        int v = ((data[position - 3] & 0xff) << 16)
            + (data[position - 1] & 0xff)
            + ((data[position - 2] & 0xff) << 8);
        if (v > 0x7fffff)
            v -= 0x1000000;
        return v;
    }

    /**
     * Like readSmallOrInt, except the two-byte value 32767 means -1.
     */
    public final int readSmartOrNegOne() {
        if (data[position] < 0)
            return readInt() & 0x7fffffff;

        int value = readUnsignedShort();
        if (value == 32767)
            value = -1;
        return value;
    }

    /**
     * Two's complement fold, for example 0xFFFF gives 65535 - 65536 = -1.
     */
    public final int readSignedShort() {
        position += 2;
        int value = ((data[position - 2] & 0xff) << 8)
            + (data[position - 1] & 0xff);
        if (value > 32767)
            value -= 65536;
        return value;
    }

    public final int readSignedShortLE() {
        position += 2;
        int value = ((data[position - 1] & 0xff) << 8)
            + (data[position - 2] & 0xff);
        return value > 32767
            ? value - 65536
            : value;
    }

    /**
     * Reads the writeShortA layout as a signed value.
     */
    public final int readSignedShortA() {
        position += 2;
        int value = ((data[position - 1] & 0xff) << 8)
            + (data[position - 2] - 128 & 0xff);
        return value > 32767
            ? value - 65536
            : value;
    }

    /**
     * One byte gives -64 to 63. Two bytes (0x8000 to 0xFFFF) minus 49152 give -16384 to 16383.
     */
    public final int readSmartMinus64() {
        if ((data[position] & 0xff) < 128)
            return readUnsignedByte() - 64;
        return readUnsignedShort() - 49152;
    }

    /**
     * Wraps the given array directly, with the cursor at zero.
     */
    public Reader(byte[] payload) {
        data = payload;
        position = 0;
    }

    /**
     * Uses an array from Opcode.acquireBuffer, starting at zero.
     */
    public Reader(int payloadSize) {
        data = Opcode.acquireBuffer(payloadSize, false);
        position = 0;
    }

    /**
     * data stays null until assigned, so any read or write before then throws.
     */
    public Reader() {}

    /**
     * Holds both incoming and outgoing bytes. Its length is the only limit on reads and writes.
     */
    public byte[] data;
    public int position;

    /**
     * Lookup tables for byte-at-a-time CRC computation, one for 32-bit and one for 64-bit values.
     */
    public static final int[] crcTable;
    public static final long[] crcTable64;

    static {
        // Reflected CRC-32 table: each entry runs eight shift steps on one byte value, folding in
        // polynomial 0xEDB88320 whenever the low bit is set.
        crcTable = new int[256];
        for (int bit = 0; bit < 256; bit++) {
            int value = bit;
            for (int round = 0; round < 8; round++) {
                if ((value & 1) == 1)
                    value = value >>> 1 ^ 0xedb88320;
                else
                    value >>>= 1;
            }

            crcTable[bit] = value;
        }

        // Built the same way with the 64-bit constant.
        crcTable64 = new long[256];
        for (int bit = 0; bit < 256; bit++) {
            long value = bit;
            for (int round = 0; round < 8; round++) {
                if ((value & 1L) == 1L)
                    value = value >>> 1
                        ^ 0xc96c5795d7870f42L;
                else
                    value >>>= 1;
            }

            crcTable64[bit] = value;
        }
    }
}
