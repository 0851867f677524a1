/*
 * Linked-list node that only carries a long timestamp set at construction.
 */
package app.engine;

public final class TimestampValue extends LinkedNode {
	public long timestamp;

	public TimestampValue(long timestamp) {
		this.timestamp = timestamp;
	}
}
