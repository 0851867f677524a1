// Stand-in for the outside font-table library's builder of the table that holds the glyph count (an
// unsigned 16-bit value at offset 4).
package font;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class CharTable extends TableBuilder {
    public CharTable(TableKey key, TableCodec codec) {
        super(key, codec);
    }
}
