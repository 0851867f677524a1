// Stand-in for the outside layout library's layout context (the system the widgets are laid out
// in) that layout.Applier passes along. Applier and NoOpApplier use no member of it.
package shaping;

public class LayoutContext {
}
