// Stand-in for the outside language runtime's read-only list base class: a subclass gives the
// size through b() and the elements through get(int).
package A2;

import java.util.AbstractList;

public abstract class d_2 extends AbstractList<Object> {
    public abstract int b();

    @Override
    public final int size() {
        return b();
    }
}
