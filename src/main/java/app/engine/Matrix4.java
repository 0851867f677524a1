package app.engine;

/**
 * A 4x4 float matrix for row vectors (v' = v * M): values[row * 4 + column], with the
 * translation in slots 12 to 14, so a.multiply(b) applies a first and then b. Point3.obtain hands
 * out pooled identity matrices and release returns them; poolCount counts the free ones.
 */
public final class Matrix4 {
	public static final Matrix4[] pool = new Matrix4[100];
	public static int poolCount;
	public static final Matrix4 identity = new Matrix4();
	public float[] values;

	public Matrix4() {
		this.values = new float[16];
		this.setIdentity();
	}

	/**
	 * Leaves values unset for the caller to fill.
	 */
	public Matrix4(int unused) {
	}

	public Matrix4(Matrix4 other) {
		this.values = new float[16];
		this.set(other);
	}

	public final void setIdentity() {
		for (int i = 0; i < 16; ++i) {
			this.values[i] = 0.0F;
		}

		this.values[0] = 1.0F;
		this.values[5] = 1.0F;
		this.values[10] = 1.0F;
		this.values[15] = 1.0F;
	}

	public final void set(Matrix4 other) {
		System.arraycopy(other.values, 0, this.values, 0, 16);
	}

	/**
	 * this = this * other.
	 */
	public final void multiply(Matrix4 other) {
		float[] a = this.values;
		float[] b = other.values;
		float[] result = new float[16];

		for (int row = 0; row < 4; ++row) {
			for (int column = 0; column < 4; ++column) {
				float sum = 0.0F;

				for (int k = 0; k < 4; ++k) {
					sum += a[row * 4 + k] * b[k * 4 + column];
				}

				result[row * 4 + column] = sum;
			}
		}

		System.arraycopy(result, 0, a, 0, 16);
	}

	/**
	 * Replaces this matrix with its inverse (cofactors over the determinant); a singular matrix
	 * is left as it is.
	 */
	public final void invert() {
		float[] m = this.values;
		float[] inv = new float[16];
		inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
		inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
		inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
		inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
		inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
		inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
		inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
		inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
		inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
		inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
		inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
		inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
		inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
		inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
		inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
		inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
		float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
		if (det == 0.0F) {
			return;
		}

		for (int i = 0; i < 16; ++i) {
			m[i] = inv[i] / det;
		}
	}

	/**
	 * For an inverted pose matrix (Skeleton hands it the inverse of a bind matrix): the angles in
	 * radians about x, y and z of the pose's rotation, for the order BuildType composes them in
	 * (y first, then x, then z). The inverse of rotation-then-scale is unscale-then-unrotate, so
	 * dividing each row by its length leaves the pose's rotation, whatever the scale.
	 */
	public final float[] toArray() {
		float[] m = this.values;
		float[] rows = new float[9];

		for (int row = 0; row < 3; ++row) {
			float length = (float) Math.sqrt((double) (m[row * 4] * m[row * 4] + m[row * 4 + 1] * m[row * 4 + 1] + m[row * 4 + 2] * m[row * 4 + 2]));
			if (length == 0.0F) {
				length = 1.0F;
			}

			for (int column = 0; column < 3; ++column) {
				rows[row * 3 + column] = m[row * 4 + column] / length;
			}
		}

		// The pose's row-vector rotation is the transpose of the column-vector R = Rz * Rx * Ry, so
		// its inverse's rows hold R itself: third row (-cos x sin y, sin x, cos x cos y), second
		// column (-sin z cos x, cos z cos x, sin x).
		float sinX = Math.max(-1.0F, Math.min(1.0F, rows[7]));
		float angleX = (float) Math.asin((double) sinX);
		float angleY = (float) Math.atan2((double) -rows[6], (double) rows[8]);
		float angleZ = (float) Math.atan2((double) -rows[1], (double) rows[4]);
		return new float[] {angleX, angleY, angleZ};
	}

	/**
	 * Returns this matrix to the pool while the pool has room.
	 */
	public final void release() {
		synchronized (pool) {
			if (poolCount < pool.length) {
				pool[poolCount++] = this;
			}
		}
	}
}
