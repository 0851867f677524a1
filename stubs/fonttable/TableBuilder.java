// Stand-in for the outside font-table library's table builder base: it holds one table's header and
// data and builds the table from them. flagged marks a builder whose data was changed.
package fonttable;

import fontdata.TableCodec;

public abstract class TableBuilder {
    public final TableKey key;
    public final TableCodec codec;
    public boolean flagged;
    private TableData table;

    public TableBuilder(TableKey key, TableCodec codec) {
        this.key = key;
        this.codec = codec;
    }

    public TableCodec data() {
        return codec;
    }

    /**
     * The table over this builder's data, made once.
     */
    public TableData getTable() {
        if (table == null) {
            table = makeTable();
        }
        return table;
    }

    public TableData build() {
        return getTable();
    }

    /**
     * The table type of this builder; a plain table by default.
     */
    protected TableData makeTable() {
        return new TableData(key, codec);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + key;
    }
}
