package watch;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import callbacks.ListenerKey;

import java.util.HashMap;

/**
 * Detects the soft keyboard from layout changes: when the visible part of the root view is more
 * than 100 dp shorter than the view, the keyboard covers the rest. The key's callback hears each
 * change; state holds the last result (null before the first layout).
 */
public final class LayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

	// One watcher per key, so repeated onStart calls replace their watcher.
	public static final HashMap<ListenerKey, LayoutWatcher> watchers = new HashMap<>();

	public Boolean state;

	public ListenerKey listener;

	public View rootView;

	public float density;

	@Override
	public final void onGlobalLayout() {
		View root = rootView;
		if (root == null) {
			return;
		}
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		int covered = root.getRootView().getHeight() - visible.height();
		boolean shown = covered > 100.0f * density;
		if (state == null || state.booleanValue() != shown) {
			state = Boolean.valueOf(shown);
			if (listener != null) {
				listener.onKeyboardChanged(shown);
			}
		}
	}
}
