// Stand-in for the outside font-table library's built table: its header (key) and its bytes
// (payload).
package fonttable;

import fontdata.TableCodec;

public class TableData {
    public TableKey key;
    public final TableCodec payload;

    public TableData(TableKey key, TableCodec payload) {
        this.key = key;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "Table[" + key + "]";
    }
}
