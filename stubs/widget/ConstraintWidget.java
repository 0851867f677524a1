// Stand-in for the outside layout library's widget (one laid-out element) that layout.Applier
// receives in pairs. Applier and NoOpApplier use no member of it.
package widget;

public class ConstraintWidget {
}
