// Stand-in for the TLS library's byte FIFO (ByteQueue): application data, alert and handshake
// bytes wait here until a whole unit has arrived or the reader takes them.
package app.buffer;

public final class Layout {
	private byte[] data;
	private int skipped;
	private int available;
	/** The flag the (capacity, flag) constructor takes; the queue grows either way. */
	public final boolean readOnly;

	public Layout(int capacity) {
		this(capacity, false);
	}

	public Layout(int capacity, boolean readOnly) {
		this.data = new byte[Math.max(capacity, 0)];
		this.readOnly = readOnly;
	}

	public int available() {
		return available;
	}

	public void addData(byte[] buf, int offset, int length) {
		if (skipped + available + length > data.length) {
			int needed = available + length;
			if (needed > data.length) {
				byte[] grown = new byte[Math.max(needed, data.length * 2)];
				System.arraycopy(data, skipped, grown, 0, available);
				data = grown;
			} else {
				System.arraycopy(data, skipped, data, 0, available);
			}
			skipped = 0;
		}
		System.arraycopy(buf, offset, data, skipped + available, length);
		available += length;
	}

	/** Copies length bytes, starting skip bytes in, without removing them. */
	public void read(byte[] buf, int offset, int length, int skip) {
		if (available - skip < length) {
			throw new IllegalStateException("Not enough data to read");
		}
		System.arraycopy(data, skipped + skip, buf, offset, length);
	}

	public void removeData(int length) {
		if (length > available) {
			throw new IllegalStateException("Cannot remove " + length + " bytes, only got " + available);
		}
		available -= length;
		skipped += length;
	}

	/** Reads length bytes, starting skip bytes in, and removes them and the skipped bytes. */
	public void removeData(byte[] buf, int offset, int length, int skip) {
		read(buf, offset, length, skip);
		removeData(skip + length);
	}
}
