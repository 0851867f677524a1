// Stand-in for the outside analytics library's supplier of one group of configuration flags
// (FeatureFactory.getValue calls j.get() before it reads a flag of the group).
package com.google.android.gms.internal.measurement;

public final class d4_2 extends FlagGroup {
    public static final d4_2 j = new d4_2();
}
