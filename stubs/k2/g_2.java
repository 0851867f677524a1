// Stand-in for the outside font-table library's table base class: a table reads its fields from
// its font data i_3.
package k2;

import j2.c_2;

public class g_2 {
    public final c_2 i_3;

    public g_2(c_2 data) {
        this.i_3 = data;
    }
}
