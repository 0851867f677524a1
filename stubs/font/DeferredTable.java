// Stand-in for the outside font-table library's builder of the font header table, which is finished
// last: once the other tables are built, the font-wide value (sizeHint) goes into the 4 bytes its
// checksum ranges leave out. Its table is a MetricSource.
package font;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class DeferredTable extends TableBuilder {
    // Set once sizeHint holds the font-wide value written into this table by finish().
    public boolean resolved;
    public long sizeHint;

    public DeferredTable(TableKey key, TableCodec codec) {
        super(key, codec);
    }

    /**
     * Writes sizeHint into the gap between the first two checksum ranges (bytes 8 to 11 after
     * writeRange(0, 8, 12)) when it was set.
     */
    public void finish() {
        if (resolved && codec.checksumRanges != null && codec.checksumRanges.length > 1) {
            codec.writeInt(codec.checksumRanges[1], sizeHint);
        }
    }

    @Override
    protected MetricSource makeTable() {
        return new MetricSource(key, codec);
    }
}
