package app.engine;

/**
 * The base type of a database-table column type (ScriptCounters.columnTypes): which script stack
 * a value of that type lives on and how it is stored in the table data.
 */
public final class TypeLookup {

	/**
	 * The column type id of text values. Types 0 (int) and 1 (boolean) are plain numbers that
	 * default to 0 (TlsTransport op 7502); every other id but this one is an int-valued reference
	 * (an item, a coordinate, a row, ...) that defaults to -1.
	 */
	public static final int STRING_TYPE = 2;

	private TypeLookup() {
	}

	/** STRING for text columns, INTEGER for the others. */
	public static ValueType typeOf(int type) {
		return type == STRING_TYPE ? ValueType.STRING : ValueType.INTEGER;
	}
}
