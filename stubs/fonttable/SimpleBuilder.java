// Stand-in for the outside font-table library's builder of a table it does not parse further; kind
// tells which of the three such table types it is.
package fonttable;

import fontdata.TableCodec;

public class SimpleBuilder extends TableBuilder {
    public final int kind;

    public SimpleBuilder(TableKey key, TableCodec codec, int kind) {
        super(key, codec);
        this.kind = kind;
    }
}
