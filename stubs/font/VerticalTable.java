// Stand-in for the outside font-table library's vertical metrics table.
package font;

import fontdata.TableCodec;
import fonttable.TableData;
import fonttable.TableKey;

public class VerticalTable extends TableData {
    public VerticalTable(TableKey key, TableCodec payload) {
        super(key, payload);
    }
}
