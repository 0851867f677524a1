// Stand-in for the outside analytics library's configuration flags of one group (switches, default
// false; the stand-in has no server-side configuration).
package com.google.android.gms.internal.measurement;

public final class e3_2 {
    private e3_2() {
    }

    public static final Flag b = new Flag(Boolean.FALSE);
    public static final Flag c = new Flag(Boolean.FALSE);
}
