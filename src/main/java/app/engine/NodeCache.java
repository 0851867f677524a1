/*
 * A 400-entry cache whose slots are PriorityEntry objects. It keeps a sentinel list head, an
 * ActionKind source and an id counter that starts at 1.
 */
package app.engine;

public final class NodeCache extends EntryCache {

	public static SpriteRasteriser instance;

	public NodeCache(ActionKind glState) {
		super(400);
		Sentinel node = new Sentinel();
		Sentinel inner = new Sentinel();
		node.next = inner;
		// The inner sentinel links to itself both ways, forming an empty ring.
		inner.next = inner;
		inner.prev = inner;
		head = node;
		source = glState;
	}

	public final Sentinel head;
	public final ActionKind source;

	public int nextId = 1;

	@Override
	public final CacheEntry2 createEntry() {
		return new PriorityEntry();
	}

	@Override
	public final CacheEntry2[] createArray(int size) {
		return new PriorityEntry[size];
	}

}
