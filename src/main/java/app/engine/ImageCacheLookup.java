package app.engine;

/**
 * Finds a database-table row by row id: file row id of the config archive's row group
 * (PathState.loader), decoded once and kept in ImageCache.pool.
 */
public final class ImageCacheLookup {

	/** The config group that holds the table rows, one file per row. */
	public static final int GROUP = 38;

	private ImageCacheLookup() {
	}

	public static ImageCache find(int rowId) {
		ImageCache row = (ImageCache) ImageCache.pool.get((long) rowId);
		if (row == null) {
			row = new ImageCache();
			row.decode(new Reader(PathState.loader.loadFile(GROUP, rowId, null)));
			ImageCache.pool.put(row, (long) rowId);
		}
		return row;
	}
}
