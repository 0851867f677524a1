// Stand-in for the outside analytics library's configuration flag: a() is its value. The stand-in
// has no server-side configuration, so every flag reads its default.
package com.google.android.gms.internal.measurement;

public final class Flag {
    public final Object defaultValue;

    public Flag(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object a() {
        return defaultValue;
    }
}
