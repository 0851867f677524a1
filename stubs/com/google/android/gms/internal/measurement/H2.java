// Stand-in for an outside analytics library message type that app.view.ViewUtils names only as a
// parameter type (its null checks). No member of it is used.
package com.google.android.gms.internal.measurement;

public class H2 {
}
