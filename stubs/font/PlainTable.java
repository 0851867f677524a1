// Stand-in for the outside font-table library's builder of the table that holds the metrics count
// (an unsigned 16-bit value at offset 34).
package font;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class PlainTable extends TableBuilder {
    public PlainTable(TableKey key, TableCodec codec) {
        super(key, codec);
    }
}
