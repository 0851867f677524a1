// Stand-in for the outside layout library's constraint set: captureFrom records, for each child
// of a ConstraintLayout that has an id, a copy of its layout parameters.
package constraints;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;

public class ConstraintApplier {
    public final HashMap<Integer, ViewGroup.LayoutParams> constraints = new HashMap<>();

    public void captureFrom(ConstraintLayout layout) {
        constraints.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            int id = child.getId();
            if (id == View.NO_ID) {
                throw new RuntimeException("All children of ConstraintLayout must have ids to use ConstraintSet");
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            constraints.put(id, params == null ? null : new ViewGroup.LayoutParams(params));
        }
    }
}
