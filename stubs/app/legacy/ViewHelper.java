// Stand-in for the outside compat library's soft-keyboard controller before Android 11, made for
// a view. FeatureFactory only constructs it.
package app.legacy;

import android.view.View;

public class ViewHelper {
  public final View view;

  public ViewHelper(View view) {
    this.view = view;
  }
}
