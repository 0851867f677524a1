/*
 * Plain record of a slot's index, kind, size, link, key and flags.
 */
package app.engine;

public final class CacheSlot {
	public static int nextId;
	public int index;
	public int kind;
	public int size;
	public TransformNode link;
	public long key;
	public int flags;
}
