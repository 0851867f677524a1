// Stand-in for the outside font-table library's builder of the tables that share one layout and
// differ in kind.
package fontmisc;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class ModeTable extends TableBuilder {
    public final int kind;

    public ModeTable(TableKey key, TableCodec codec, int kind) {
        super(key, codec);
        this.kind = kind;
    }
}
