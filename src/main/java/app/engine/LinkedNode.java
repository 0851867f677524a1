/*
 * Doubly linked node keyed by a long; unlink splices it out and ignores nodes without prev.
 */
package app.engine;

public class LinkedNode {
	public long key;
	public LinkedNode next;
	public LinkedNode prev;

	public final void unlink() {
		if (this.prev != null) {
			this.prev.next = this.next;
			this.next.prev = this.prev;
			this.next = null;
			this.prev = null;
		}

	}
}
