package app.engine;

/**
 * A hash table of LinkedNodes keyed by long. Each bucket is a ring headed by a sentinel that is
 * linked to itself when the bucket is empty. The bucket count is a power of two; the key's low
 * bits pick the bucket. A node is in at most one table: put takes it out of its old one first.
 */
public final class LongHashMap {
	/** The number of buckets. */
	public final int size;

	public final LinkedNode[] buckets;

	public LongHashMap(int size) {
		this.size = size;
		this.buckets = new LinkedNode[size];

		for (int i = 0; i < size; ++i) {
			LinkedNode sentinel = this.buckets[i] = new LinkedNode();
			sentinel.next = sentinel;
			sentinel.prev = sentinel;
		}
	}

	/**
	 * The first node stored under key, or null.
	 */
	public LinkedNode get(long key) {
		LinkedNode sentinel = this.buckets[(int) (key & (long) (this.size - 1))];

		for (LinkedNode node = sentinel.next; node != sentinel; node = node.next) {
			if (node.key == key) {
				return node;
			}
		}

		return null;
	}

	/**
	 * Links node at the end of key's bucket. A node stored under the same key before stays, and
	 * get keeps finding the earlier one until it is removed.
	 */
	public void put(LinkedNode node, long key) {
		if (node.prev != null) {
			node.unlink();
		}

		LinkedNode sentinel = this.buckets[(int) (key & (long) (this.size - 1))];
		node.prev = sentinel.prev;
		node.next = sentinel;
		node.prev.next = node;
		node.next.prev = node;
		node.key = key;
	}

	/**
	 * Takes every node out of the table.
	 */
	public void clear() {
		for (int i = 0; i < this.size; ++i) {
			LinkedNode sentinel = this.buckets[i];

			while (sentinel.next != sentinel) {
				sentinel.next.unlink();
			}
		}
	}

	/** The bucket and node the walk started by first() has reached. */
	private int walkBucket;
	private LinkedNode walkNode;

	/**
	 * Starts a walk over every node, bucket by bucket, and returns the first one or null. A node
	 * returned may be unlinked before next() is called.
	 */
	public LinkedNode first() {
		this.walkBucket = 0;
		this.walkNode = this.buckets[0].next;
		return this.next();
	}

	/**
	 * The next node of the walk started by first(), or null at the end.
	 */
	public LinkedNode next() {
		while (true) {
			LinkedNode sentinel = this.buckets[this.walkBucket];
			if (this.walkNode != sentinel) {
				LinkedNode node = this.walkNode;
				this.walkNode = node.next;
				return node;
			}

			if (++this.walkBucket >= this.size) {
				this.walkBucket = this.size - 1;
				return null;
			}

			this.walkNode = this.buckets[this.walkBucket].next;
		}
	}
}
