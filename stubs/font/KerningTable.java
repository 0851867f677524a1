// Stand-in for the outside font-table library's builder of the vertical metrics table; its table is
// a VerticalTable.
package font;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class KerningTable extends TableBuilder {
    public KerningTable(TableKey key, TableCodec codec) {
        super(key, codec);
    }

    @Override
    protected VerticalTable makeTable() {
        return new VerticalTable(key, codec);
    }
}
