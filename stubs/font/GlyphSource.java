// Stand-in for the outside font-table library's glyph metrics table.
package font;

import fontdata.TableCodec;
import fonttable.TableData;
import fonttable.TableKey;

public class GlyphSource extends TableData {
    public GlyphSource(TableKey key, TableCodec payload) {
        super(key, payload);
    }
}
