// Stand-in for the outside font-table library's builder of the glyph metrics table; its table is a
// GlyphSource.
package font;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class GlyphTable extends TableBuilder {
    public GlyphTable(TableKey key, TableCodec codec) {
        super(key, codec);
    }

    @Override
    protected GlyphSource makeTable() {
        return new GlyphSource(key, codec);
    }
}
