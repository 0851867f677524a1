// Stand-in for the outside analytics library's supplier of one group of configuration flags
// (FeatureFactory.getValue calls j.get() before it reads a flag of the group).
package com.google.android.gms.internal.measurement;

public final class L3_2 extends FlagGroup {
    public static final L3_2 j = new L3_2();
}
