// Stand-in for the outside analytics library's configuration flags of one group (numbers, default
// 0; the stand-in has no server-side configuration).
package com.google.android.gms.internal.measurement;

public final class Z3_2 {
    private Z3_2() {
    }

    public static final Flag b = new Flag(0L);
}
