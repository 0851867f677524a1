// Stand-in for the outside compat library's soft-keyboard controller for Android 11 (API 30) and
// later, made for a view. FeatureFactory only constructs it.
package app.compat;

import android.view.View;

public class ViewHelperApi30 {
  public final View view;

  public ViewHelperApi30(View view) {
    this.view = view;
  }
}
