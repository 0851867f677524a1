// Stand-in for the outside font-table library's character map of a run of consecutive character
// codes: n is the first code and o how many follow from it.
package font;

public class e {
    public final int n;
    public final int o;

    public e(int firstCode, int entryCount) {
        this.n = firstCode;
        this.o = entryCount;
    }
}
