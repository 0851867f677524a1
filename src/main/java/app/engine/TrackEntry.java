package app.engine;

/**
 * One chat message (ColorCache.addCacheEntry): its id, the cycle it came in (value), its message
 * type (slot), the sender's name, the name's prefix (title) and the text (description). The
 * script ops 5003-5031 (TlsSocket.runCommand) read it.
 */
public final class TrackEntry extends BaseWidget {
	public static MouseSampler sampler;
	public int id;
	public int value;
	public int slot;
	public String name;
	public DisplayName titleKey;
	public ValueType downloadState;
	public ValueType cacheState;
	public String title;
	public String description;

	/**
	 * Resolves the state lazily. It stays UNKNOWN until the first query, then caches YES or
	 * NO until setTrack resets it.
	 * True when the sender is on the ignore list.
	 */
	public final boolean isPending() {
		ValueType state = downloadState;
		ValueType pending = ValueType.UNKNOWN;
		ValueType ready = ValueType.YES;
		if (state == pending) {
			downloadState = ((NodeCache) TlsSocket.clientState.nodeCache).contains(titleKey) ? ready : ValueType.NO;
		}
		return downloadState == ready;
	}

	/** True when the sender is on the friend list; cached like isPending. */
	public final boolean isActive() {
		ValueType state = cacheState;
		ValueType pending = ValueType.UNKNOWN;
		ValueType ready = ValueType.YES;
		if (state == pending) {
			cacheState = ((FriendList) TlsSocket.clientState.friends).contains(titleKey) ? ready : ValueType.NO;
		}
		return cacheState == ready;
	}

	public final void setTrack(int index, String title, String artist, String album) {
		// Every call takes a new id from a global counter, even when the same entry is reused.
		id = RenderCache.cacheCount++;
		value = GameState.cycle;
		this.slot = index;
		this.name = title;
		if (title != null) {
			titleKey = new DisplayName(ItemComparator.stripPrefix(title), Tier.handler);
		} else {
			titleKey = null;
		}
		this.title = artist;
		this.description = album;
		cacheState = downloadState = ValueType.UNKNOWN;
	}
}
