// Stand-in for the outside library base class that app.views.ViewLayer and ViewOverlay extend.
// Neither declares or calls a member of it.
package app.widget;

public class ViewBase {
}
