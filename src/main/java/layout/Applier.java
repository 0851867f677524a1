/*
 * Declares one operation that acts on a pair of widgets, given their indices, a width table, a
 * layout context and a callbacks object.
 */
package layout;

import pipeline.Callbacks;
import shaping.LayoutContext;
import table.ObjectTable;
import widget.ConstraintWidget;

public interface Applier {

    abstract void apply(ConstraintWidget left, ConstraintWidget right,
                        int leftIndex, int rightIndex,
                        ObjectTable widths, LayoutContext context,
                        Callbacks sorter);
}
