/*
 * Declares a final, memberless ViewBase subclass; all behaviour comes from ViewBase.
 */
package app.views;

import app.widget.ViewBase;

public final class ViewOverlay extends ViewBase {
}
