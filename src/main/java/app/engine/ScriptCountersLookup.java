package app.engine;

/**
 * Finds a database-table definition by table id: file table id of the config archive's table group
 * (PathState.loader), decoded once and kept in ScriptCounters.counters.
 */
public final class ScriptCountersLookup {

	/** The config group that holds the table definitions, one file per table. */
	public static final int GROUP = 39;

	private ScriptCountersLookup() {
	}

	public static ScriptCounters find(int tableId) {
		ScriptCounters table = (ScriptCounters) ScriptCounters.counters.get((long) tableId);
		if (table == null) {
			table = decode(new Reader(PathState.loader.loadFile(GROUP, tableId, null)));
			ScriptCounters.counters.put(table, (long) tableId);
		}
		return table;
	}

	/**
	 * Reads a table definition: opcode bytes until 0. Opcode 1: the column count (byte), then
	 * columns until the id byte 255: the column id (byte), its slot count (byte) and slot types
	 * (smarts), a byte 1 when defaults follow, then the tuple count (smart) and the values of each
	 * tuple (ints and strings by TypeLookup.typeOf).
	 */
	public static ScriptCounters decode(Reader buffer) {
		ScriptCounters table = new ScriptCounters();
		for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
			if (opcode != 1) {
				throw new IllegalStateException("table opcode " + opcode);
			}
			int columns = buffer.readUnsignedByte();
			table.columnTypes = new int[columns][];
			for (int column = buffer.readUnsignedByte(); column != 255; column = buffer.readUnsignedByte()) {
				int[] types = new int[buffer.readUnsignedByte()];
				for (int n = 0; n < types.length; ++n) {
					types[n] = buffer.readSmart();
				}
				table.columnTypes[column] = types;
				if (buffer.readUnsignedByte() == 1) {
					if (table.defaultValues == null) {
						table.defaultValues = new Object[columns][];
					}
					table.defaultValues[column] = readValues(buffer, types);
				}
			}
		}
		return table;
	}

	/** A tuple count (smart), then that many tuples of the given slot types, flattened. */
	public static Object[] readValues(Reader buffer, int[] types) {
		int tuples = buffer.readSmart();
		Object[] values = new Object[tuples * types.length];
		for (int tuple = 0; tuple < tuples; ++tuple) {
			for (int n = 0; n < types.length; ++n) {
				values[tuple * types.length + n] = TypeLookup.typeOf(types[n]).codec.read(buffer);
			}
		}
		return values;
	}
}
