/*
 * Declares a final ViewBase subclass that adds no members of its own.
 */
package app.views;

import app.widget.ViewBase;

public final class ViewLayer extends ViewBase {
}
