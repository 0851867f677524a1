// Stand-in for the outside font-table library's comparator of table headers by their offset in
// the font file (the order the tables are read in).
package runtime.ops;

import java.util.Comparator;

import fonttable.TableKey;

public final class KeyOrder implements Comparator<Object> {
    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((TableKey) a).offset, ((TableKey) b).offset);
    }
}
