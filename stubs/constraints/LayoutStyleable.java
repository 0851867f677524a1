// Stand-in for the outside layout library's styleable of a layout state element: index 0 is the
// state's id, index 1 the layout whose constraints the state takes. The library's own attribute
// for the latter is not available here; the platform's layout attribute stands in for it.
package constraints;

public final class LayoutStyleable {
    private LayoutStyleable() {
    }

    public static final int[] LAYOUT_ATTRS = {android.R.attr.id, android.R.attr.layout};
}
