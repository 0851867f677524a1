/*
 * Holds one scene entry's position, plane, neighbour and child links, uid and flags.
 */
package app.engine;

public final class SceneNode {
	public static Font defaultModel;
	public static Pixmap defaultLoader;
	public static int currentPlane;
	public int x;
	public int y;
	public int plane;
	public TransformNode prev;
	public TransformNode next;
	public TransformNode child;
	public long uid;
	public int flags;
}
