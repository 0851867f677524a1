package app.engine;

public final class PlaylistEntry extends BaseWidget {
	/**
	 * Static, so one limit is shared by all entries.
	 */
	public static final Cache.LruCache sizeLimit = new Cache.LruCache(128, 2);
	public String playlistName;
	/** The id the script was loaded under; set by whoever loads and caches it. */
	public int scriptId;
	public int[] trackIds;
	public int[] trackDurations;
	public String[] trackNames;
	public int count;
	public int offset;
	public int length;
	public int position;
	public LongHashMap[] items;
}
