package app.engine;

import java.lang.ref.SoftReference;

/**
 * An entry of a BlockCache in memory mode: a value and the size charged for it. A hard entry
 * holds its value; a soft one holds it through a SoftReference, which the collector may clear.
 */
public final class CacheEntry extends BaseWidget {
	public int size;
	public Object value;
	public SoftReference reference;

	public CacheEntry(int size, Object value) {
		this.size = size;
		this.value = value;
	}

	/**
	 * A soft entry: the caller sets reference.
	 */
	public CacheEntry(int size) {
		this.size = size;
	}

	/**
	 * The value, or null once the collector has cleared a soft entry's reference.
	 */
	public Object getValue() {
		return this.reference != null ? this.reference.get() : this.value;
	}

	public boolean isSoft() {
		return this.reference != null;
	}
}
