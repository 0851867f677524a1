package app.engine;

/**
 * Finds the index of a packed column reference (table id << 12 | column id << 4 | tuple index +
 * 1, see Tables): file column id + 1 of the table's group in the index archive (BuildType.archive),
 * decoded once and kept in GameState.indexCache under the table id plus the file number << 32
 * (so a master index, file 0, sits under the table id itself).
 */
public final class ColumnIndexLookup {

	private ColumnIndexLookup() {
	}

	public static ColumnIndex find(int column) {
		int table = column >>> 12;
		int file = (column >>> 4 & Tables.columnMask) + 1;
		long key = (long) table | (long) file << 32;
		ColumnIndex index = (ColumnIndex) GameState.indexCache.get(key);
		if (index == null) {
			index = new ColumnIndex();
			index.decode(new Reader(BuildType.archive.loadFile(table, file, null)));
			GameState.indexCache.put(index, key);
		}
		return index;
	}
}
