// Stand-in for the outside font-table library's table ids. The ids only have to be distinct: each
// is its letter's place in the alphabet, and the second series follows on from 26.
package fontfile;

public final class TableType {
    private TableType() {
    }

    public static final int TYPE_B = 2;
    public static final int TYPE_C = 3;
    public static final int TYPE_D = 4;
    public static final int TYPE_E = 5;
    public static final int TYPE_F = 6;
    public static final int TYPE_G = 7;
    public static final int TYPE_H = 8;
    public static final int TYPE_I = 9;
    public static final int TYPE_J = 10;
    public static final int TYPE_L = 12;
    public static final int TYPE_M = 13;
    public static final int TYPE_N = 14;
    public static final int TYPE_P = 16;
    public static final int TYPE_Q = 17;
    public static final int TYPE_R = 18;
    public static final int TYPE_S = 19;
    public static final int TYPE_V = 22;
    public static final int TYPE_A2 = 27;
    public static final int TYPE_B2 = 28;
    public static final int TYPE_C2 = 29;
}
