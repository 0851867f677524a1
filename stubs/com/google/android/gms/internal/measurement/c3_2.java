// Stand-in for the outside analytics library's supplier of one group of configuration flags
// (FeatureFactory.getValue calls j.get() before it reads a flag of the group).
package com.google.android.gms.internal.measurement;

public final class c3_2 extends FlagGroup {
    public static final c3_2 j = new c3_2();
}
