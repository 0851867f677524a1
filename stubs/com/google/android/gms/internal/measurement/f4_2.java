// Stand-in for the outside analytics library's configuration flags of one group (switches, default
// false; the stand-in has no server-side configuration).
package com.google.android.gms.internal.measurement;

public final class f4_2 {
    private f4_2() {
    }

    public static final Flag j = new Flag(Boolean.FALSE);
    public static final Flag i = new Flag(Boolean.FALSE);
    public static final Flag k = new Flag(Boolean.FALSE);
    public static final Flag f = new Flag(Boolean.FALSE);
}
