package app.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The index of one database-table column: for every slot of the column's tuple, the rows that hold
 * each value there. A table's file 0 is its master index, one int slot where the value 0 lists
 * every row of the table (TlsTransport op 7504); file column id + 1 indexes that column
 * (ColumnIndexLookup). Cached in GameState.indexCache.
 */
public final class ColumnIndex extends BaseWidget {

	/** Per tuple slot: value (Integer or String) to the ids of the rows holding it. */
	public HashMap[] rowsByValue;

	/**
	 * The file: the slot count (byte); per slot its base type (byte, ValueType code 0 int or 2
	 * string), the value count (var int) and per value the value (int or string), the row count
	 * (var int) and the row ids (var ints).
	 */
	public final void decode(Reader buffer) {
		int slots = buffer.readUnsignedByte();
		this.rowsByValue = new HashMap[slots];
		ValueType[] baseTypes = { ValueType.INTEGER, ValueType.LONG, ValueType.STRING };
		for (int slot = 0; slot < slots; ++slot) {
			ValueType type = (ValueType) TlsSocket.findById(baseTypes, buffer.readUnsignedByte());
			int values = buffer.readVarInt();
			HashMap map = new HashMap(values);
			for (int n = 0; n < values; ++n) {
				Object value = type.codec.read(buffer);
				int count = buffer.readVarInt();
				ArrayList<Integer> rows = new ArrayList<Integer>(count);
				for (int r = 0; r < count; ++r) {
					rows.add(buffer.readVarInt());
				}
				map.put(value, rows);
			}
			this.rowsByValue[slot] = map;
		}
	}

	/** The rows whose tuple slot holds value, or null when none does. */
	public final List<Integer> findRows(int slot, Object value) {
		return (List<Integer>) this.rowsByValue[slot].get(value);
	}
}
