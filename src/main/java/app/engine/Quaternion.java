package app.engine;

/**
 * A rotation quaternion (w, x, y, z) from a shared pool: DefinitionLoader.acquire hands out an
 * identity instance and release returns it. FriendList.size2 counts the free instances in pool.
 */
public final class Quaternion {
	public static final Quaternion[] pool = new Quaternion[100];
	public float x;
	public float y;
	public float z;
	public float w;

	public Quaternion() {
		this.w = 1.0F;
	}

	/**
	 * A rotation of angle radians about the axis (axisX, axisY, axisZ), which must have length 1.
	 */
	public final void setAxisAngle(float axisX, float axisY, float axisZ, float angle) {
		float sin = (float) Math.sin((double) (angle * 0.5F));
		float cos = (float) Math.cos((double) (angle * 0.5F));
		this.w = cos;
		this.x = axisX * sin;
		this.y = axisY * sin;
		this.z = axisZ * sin;
	}

	/**
	 * this = this * other (Hamilton product), so other's rotation is applied first.
	 */
	public final void multiply(Quaternion other) {
		float w = this.w * other.w - this.x * other.x - this.y * other.y - this.z * other.z;
		float x = this.w * other.x + this.x * other.w + this.y * other.z - this.z * other.y;
		float y = this.w * other.y - this.x * other.z + this.y * other.w + this.z * other.x;
		float z = this.w * other.z + this.x * other.y - this.y * other.x + this.z * other.w;
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Returns this instance to the pool while the pool has room.
	 */
	public final void release() {
		synchronized (pool) {
			if (FriendList.size2 < pool.length) {
				pool[FriendList.size2++] = this;
			}
		}
	}
}
