package app.engine;

/**
 * A node that sits in a hash table and in a queue at once (a cache entry, a pending update
 * request). The hash-table links, the key and unlink are LinkedNode's; next and prev declared here
 * are the queue links and hide LinkedNode's fields of the same name, so code holding a BaseWidget
 * walks the queue and code holding a LinkedNode walks the table or list. stamp belongs to the
 * queue side (an entry's age).
 */
public class BaseWidget extends LinkedNode {
	public BaseWidget next;
	public BaseWidget prev;
	public long stamp;

	/**
	 * Takes the node out of its queue; the hash-table links stay. Does nothing while prev is null.
	 */
	public final void unlinkQueue() {
		if (this.prev != null) {
			this.prev.next = this.next;
			this.next.prev = this.prev;
			this.next = null;
			this.prev = null;
		}
	}

	/**
	 * Takes the node out of both its hash table and its queue.
	 */
	public final void dispose() {
		this.unlink();
		this.unlinkQueue();
	}
}
