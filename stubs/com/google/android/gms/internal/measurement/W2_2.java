// Stand-in for the outside analytics library's supplier of one group of configuration flags
// (FeatureFactory.getValue calls j.get() before it reads a flag of the group).
package com.google.android.gms.internal.measurement;

public final class W2_2 extends FlagGroup {
    public static final W2_2 j = new W2_2();
}
