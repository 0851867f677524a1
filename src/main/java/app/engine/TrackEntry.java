package app.engine;

public final class TrackEntry extends BaseWidget {
	public static MouseSampler sampler;
	public int id;
	public int startTime;
	public int index;
	public String title;
	public DisplayName titleKey;
	public ValueType downloadState;
	public ValueType cacheState;
	public String artist;
	public String album;

	/**
	 * Resolves the state lazily. It stays PENDING until the first query, then caches READY or
	 * MISSING until setTrack resets it.
	 */
	public final boolean isDownloaded() {
		ValueType state = downloadState;
		ValueType pending = ValueType.PENDING;
		ValueType ready = ValueType.READY;
		if (state == pending) {
			downloadState = ((NodeCache) TlsSocket.clientState.nodeCache).contains(titleKey) ? ready : ValueType.MISSING;
		}
		return downloadState == ready;
	}

	public final boolean isCached() {
		ValueType state = cacheState;
		ValueType pending = ValueType.PENDING;
		ValueType ready = ValueType.READY;
		if (state == pending) {
			cacheState = ((FriendList) TlsSocket.clientState.friends).contains(titleKey) ? ready : ValueType.MISSING;
		}
		return cacheState == ready;
	}

	/** Takes the message out of RenderCache.pool, the table of messages by id. */
	public final void clearState() {
		unlink();
	}

	/** Takes the message out of RenderCache.nodes, the list of messages in order. */
	public final void clearTrack() {
		unlinkQueue();
	}

	public final void setTrack(int index, String title, String artist, String album) {
		// Every call takes a new id from a global counter, even when the same entry is reused.
		id = RenderCache.cacheCount++;
		startTime = GameState.cycle;
		this.index = index;
		this.title = title;
		if (title != null) {
			titleKey = new DisplayName(ItemComparator.stripPrefix(title), Tier.handler);
		} else {
			titleKey = null;
		}
		this.artist = artist;
		this.album = album;
		cacheState = downloadState = ValueType.PENDING;
	}
}
