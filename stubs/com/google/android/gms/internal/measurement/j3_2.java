// Stand-in for the outside analytics library's configuration flags of one group (switches, default
// false; the stand-in has no server-side configuration).
package com.google.android.gms.internal.measurement;

public final class j3_2 {
    private j3_2() {
    }

    public static final Flag a = new Flag(Boolean.FALSE);
}
