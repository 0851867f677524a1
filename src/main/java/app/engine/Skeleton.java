/*
 * Holds bone bind matrices read from a Reader and derives per-bone data from them: inverses,
 * translations and axis lengths at construction, and bone and rest matrices cached on first use.
 * Bone matrices chain through parent at the same index, and updateWorldMatrix chains localMatrix
 * through each parent's world matrix, recomputing only while localDirty is set; getSkinMatrix
 * combines both into tempMatrix. encodeName, readString and toByteArray are standalone static
 * helpers.
 */
package app.engine;

import java.nio.Buffer;

public final class Skeleton {
	public final int boneCount;
	public final Matrix4 localMatrix;
	public boolean localDirty;
	public final Matrix4 worldMatrix;
	public boolean worldDirty;
	public final Matrix4[] bindMatrices;
	public final Matrix4[] restMatrices;
	public final float[][] offsets;
	public final Matrix4 tempMatrix;
	public final float[][] inverses;
	public final float[][] translations;
	public final float[][] axisLengths;
	public final Matrix4[] boneCache;
	public Skeleton parent;
	/**
	 * Packs the name in base 37 (letters of either case 1 to 26, digits 27 to 36, anything else
	 * 0), stops once the value reaches the cap, strips trailing zero digits and decodes back, so
	 * ab, AB and ab followed by a space all pack to 1 * 37 + 2 = 39; a null decode gives an empty
	 * string.
	 */
	public static String encodeName(final String string) {
		int length = string.length();
		long encoded = 0L;

		for (int i = 0; i < length; ++i) {
			encoded *= 37L;
			int value = string.charAt(i);

			if ((value >= 65) && (value <= 90)) {
				encoded += 1L + value - 65;
			}
			else if ((value >= 97) && (value <= 122)) {
				encoded += 1L + value - 97;
			}
			else if ((value >= 48) && (value <= 57)) {
				encoded += 27L + value - 48;
			}

			if (encoded >= 177917621779460413L) {
				break;
			}
		}

		while ((encoded % 37L == 0L) && (encoded != 0L)) {
			encoded /= 37L;
		}
		String decoded = Base37.decodeBase37Name(encoded);
		return decoded == null ? "" : decoded;
	}

	/**
	 * Reads a signed short into boneCount, then for each of count bones 16 bind-matrix floats
	 * followed by 3 offset floats; count, not boneCount, sizes the arrays.
	 */
	public Skeleton(final int count, final Reader buffer) {
		this.localMatrix = new Matrix4();
		this.localDirty = true;
		this.worldMatrix = new Matrix4();
		this.worldDirty = true;
		this.tempMatrix = new Matrix4();
		this.boneCount = buffer.readSignedShort();
		this.bindMatrices = new Matrix4[count];
		this.boneCache = new Matrix4[count];
		this.restMatrices = new Matrix4[count];
		this.offsets = new float[count][3];

		int index;
		for (index = 0; index < this.bindMatrices.length; ++index) {
			Matrix4 matrix = new Matrix4(0);
			float[] dst = matrix.values = new float[16];
			for (int i = 0; i < 16; ++i) {
				dst[i] = buffer.readFloat();
			}
			this.bindMatrices[index] = matrix;
			this.offsets[index][0] = buffer.readFloat();
			this.offsets[index][1] = buffer.readFloat();
			this.offsets[index][2] = buffer.readFloat();
		}
		this.inverses = new float[this.bindMatrices.length][3];
		this.translations = new float[this.bindMatrices.length][3];
		this.axisLengths = new float[this.bindMatrices.length][3];
		// A pooled matrix is borrowed for the inversions and released after the loop.
		Matrix4 decomposed = Point3.obtain();
		for (index = 0; index < this.bindMatrices.length; ++index) {
			Matrix4 bindMatrix = this.bindMatrices[index];
			decomposed.set(bindMatrix);
			decomposed.invert();
			this.inverses[index] = decomposed.toArray();
			float[] translation = this.translations[index];
			float[] elements = bindMatrix.values;
			// Elements 12 to 14 are the translation, and the lengths of element groups 0-2, 4-6
			// and 8-10 are the axis scales: a group (3, 4, 0) gives 5.
			translation[0] = elements[12];
			translation[1] = elements[13];
			translation[2] = elements[14];
			float x0 = elements[0];
			float y0 = elements[1];
			float z0 = elements[2];
			float x1 = elements[4];
			float y1 = elements[5];
			float z1 = elements[6];
			float x2 = elements[8];
			float y2 = elements[9];
			float z2 = elements[10];
			float[] axis = new float[3];
			axis[0] = (float)Math.sqrt((x0 * x0) + ((y0 * y0) + (z0 * z0)));
			axis[1] = (float)Math.sqrt((x1 * x1) + ((y1 * y1) + (z1 * z1)));
			axis[2] = (float)Math.sqrt((x2 * x2) + ((y2 * y2) + (z2 * z2)));
			this.axisLengths[index] = axis;
		}

		decomposed.release();
	}

	/**
	 * Reads a smart length capped at 32767, decodes that many bytes from the buffer's data through
	 * the codec and advances position by the bytes it consumed; any exception yields the fixed
	 * fallback string.
	 */
	public static String readString(final Reader buffer) {
		String nullString = "Cabbage";
		try {
			int length = buffer.readSmart();
			if (length > 32767) {
				length = 32767;
			}
			byte[] bytes = new byte[length];
			int pos = buffer.position;
			buffer.position = pos + DecodeTables.codec.decode(pos, length, buffer.data, bytes);
			return CommandHandler.decodeString(bytes, 0, length);
		}
		catch (Exception ignored) {
			return nullString;
		}
	}

	/**
	 * null gives null; a byte array is returned as is, or copied when arraycopy is set; a
	 * CharClassifier's whole buffer is read from position 0 into a new array; any other type
	 * throws IllegalArgumentException.
	 */
	public static byte[] toByteArray(final Object data, final boolean arraycopy) {
		if (data == null) {
			return null;
		}
		if (data instanceof byte[]) {
			final byte[] bytes = (byte[])data;
			if (arraycopy) {
				final int n = bytes.length;
				final byte[] buffer2 = new byte[n];
				System.arraycopy(bytes, 0, buffer2, 0, n);
				return buffer2;
			}
			return bytes;
		}
		else {
			if (data instanceof CharClassifier) {
				final CharClassifier directBuffer = (CharClassifier)data;
				final byte[] buffer3 = new byte[directBuffer.buffer.capacity()];
				((Buffer) directBuffer.buffer).position(0);
				directBuffer.buffer.get(buffer3);
				return buffer3;
			}
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Cached on first use as the bind matrix times the parent's bone matrix at the same index,
	 * recursing up the chain; later changes to parent or the bind matrices are not seen.
	 */
	public final Matrix4 getBoneMatrix(final int index) {
		if (this.boneCache[index] == null) {
			this.boneCache[index] = new Matrix4(this.bindMatrices[index]);
			if (this.parent == null) {
				this.boneCache[index].multiply(Matrix4.identity);
			}
			else {
				this.boneCache[index].multiply(this.parent.getBoneMatrix(index));
			}
		}
		return this.boneCache[index];
	}

	/**
	 * The matrix that moves a vertex bound to this bone from bind pose pose to where the posed
	 * bone puts it: the inverse of the bone's bind-pose matrix (getBoneMatrix, kept in
	 * restMatrices), then its world matrix. The result is tempMatrix, reused by the next call.
	 */
	public final Matrix4 getSkinMatrix(final int pose) {
		if (this.restMatrices[pose] == null) {
			Matrix4 rest = new Matrix4(this.getBoneMatrix(pose));
			rest.invert();
			this.restMatrices[pose] = rest;
		}
		this.tempMatrix.set(this.restMatrices[pose]);
		this.tempMatrix.multiply(this.updateWorldMatrix());
		return this.tempMatrix;
	}

	/**
	 * Recomputes local times the parent's world matrix only while localDirty is set; a parent's
	 * change alone does not refresh a child, whose own localDirty must be set.
	 */
	public final Matrix4 updateWorldMatrix() {
		if (this.localDirty) {
			this.worldMatrix.set(this.localMatrix);
			if (this.parent != null) {
				this.worldMatrix.multiply(this.parent.updateWorldMatrix());
			}
			this.localDirty = false;
		}
		return this.worldMatrix;
	}
}
