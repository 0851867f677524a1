// Stand-in for the outside font-table library's builder of the glyph location table, which needs
// the offset format and the glyph count of two other tables.
package fontparams;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class TuneTable extends TableBuilder {
    // Offset format (1 short, 2 long, 0 unknown) and number of glyphs (-1 until known).
    public int mode;
    public int limit;

    public TuneTable(TableKey key, TableCodec codec) {
        super(key, codec);
    }
}
