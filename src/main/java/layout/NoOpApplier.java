/*
 * Implements Applier with an empty apply and exposes one shared INSTANCE wherever an Applier that
 * changes nothing is needed.
 */
package layout;

import pipeline.Callbacks;
import shaping.LayoutContext;
import table.ObjectTable;
import widget.ConstraintWidget;

/**
 * No-op applier.
 */
public final class NoOpApplier implements Applier {

    public static final NoOpApplier INSTANCE = new NoOpApplier();

    @Override
    public final void apply(ConstraintWidget left, ConstraintWidget right, int leftIndex, int rightIndex,
                      ObjectTable widths, LayoutContext context, Callbacks sorter) {
    }
}
