// Stand-in for the outside analytics library's configuration flags of one group (numbers, default
// 0; the stand-in has no server-side configuration).
package com.google.android.gms.internal.measurement;

public final class Y2_2 {
    private Y2_2() {
    }

    public static final Flag a = new Flag(0L);
    public static final Flag V = new Flag(0L);
    public static final Flag S = new Flag(0L);
    public static final Flag Y = new Flag(0L);
    public static final Flag d0 = new Flag(0L);
    public static final Flag x = new Flag(0L);
    public static final Flag w = new Flag(0L);
    public static final Flag a0 = new Flag(0L);
    public static final Flag r = new Flag(0L);
    public static final Flag D = new Flag(0L);
}
