// Stand-in for the outside font-table library's builder of a table kept as raw bytes.
package fontmisc;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class RawTable extends TableBuilder {
    public RawTable(TableKey key, TableCodec codec) {
        super(key, codec);
    }
}
