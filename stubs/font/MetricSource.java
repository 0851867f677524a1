// Stand-in for the outside font-table library's font header table (its offset format is the signed
// 16-bit value at offset 50).
package font;

import fontdata.TableCodec;
import fonttable.TableData;
import fonttable.TableKey;

public class MetricSource extends TableData {
    public MetricSource(TableKey key, TableCodec payload) {
        super(key, payload);
    }
}
