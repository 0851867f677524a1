// Stand-in for the outside analytics library's supplier of a group of configuration flags: get()
// loads the group (here there is nothing to load) and hands it back.
package com.google.android.gms.internal.measurement;

public class FlagGroup {
    public FlagGroup get() {
        return this;
    }
}
