/*
 * Holds an immutable x, y, z triple, z taking the rotation argument; obtain reuses a pooled
 * Matrix4 reset to identity under the pool's lock, else allocates one.
 */
package app.engine;

public final class Point3 {

    public final int x;
    public final int y;
    public final int z;

    public Point3(int x, int y, int rotation) {
        this.x = x;
        this.y = y;
        this.z = rotation;
    }

    public static Matrix4 obtain() {
        synchronized (Matrix4.pool) {
            if (Matrix4.poolCount != 0) {
                Matrix4.pool[--Matrix4.poolCount].setIdentity();
                return Matrix4.pool[Matrix4.poolCount];
            }
            return new Matrix4();
        }
    }

}
