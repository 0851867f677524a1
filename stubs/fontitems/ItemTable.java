// Stand-in for the outside font-table library's builder of the table of items (one entry per
// glyph).
package fontitems;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class ItemTable extends TableBuilder {
    public ItemTable(TableKey key, TableCodec codec) {
        super(key, codec);
    }
}
