/*
 * Base for applying TextView settings to a StaticLayout.Builder; the horizontal-scrolling flag is
 * read reflectively, with false as the default.
 */
package client.cache;

import android.text.StaticLayout;
import android.widget.TextView;

public abstract class StaticLayoutHelper {
    public boolean isHorizontallyScrolling(final TextView textView) {
        return (Boolean) ReflectiveAccess.invokeGetter(textView, Boolean.valueOf(false), "getHorizontallyScrolling");
    }

    abstract public void applyLayout(final StaticLayout.Builder staticLayoutBuilder, final TextView textView);
}
