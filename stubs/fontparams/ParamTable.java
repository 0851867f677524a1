// Stand-in for the outside font-table library's builder of the parameter tables, told apart by
// kind.
package fontparams;

import fontdata.TableCodec;
import fonttable.TableBuilder;
import fonttable.TableKey;

public class ParamTable extends TableBuilder {
    public final int kind;

    public ParamTable(TableKey key, TableCodec codec, int kind) {
        super(key, codec);
        this.kind = kind;
    }
}
