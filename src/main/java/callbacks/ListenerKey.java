package callbacks;

import com.vallafen.mobile.VallafenActivity;

/**
 * A callback picked by number; equal numbers are equal keys, so a second registration under the
 * same number finds the first (VallafenActivity.onStart keeps one layout watcher per key).
 * 27 follows the soft keyboard: while it is shown the login screen pans left (panLeft).
 * 28 is a handler of the HTTP client that onStart builds.
 */
public final class ListenerKey {

	public final int id;

	public ListenerKey(int id) {
		this.id = id;
	}

	// Called by the layout watcher whose key this is when the keyboard appears or goes away.
	public final void onKeyboardChanged(boolean shown) {
		if (id == 27) {
			VallafenActivity.panLeft = shown;
		}
	}

	@Override
	public final boolean equals(Object other) {
		return other instanceof ListenerKey && ((ListenerKey) other).id == id;
	}

	@Override
	public final int hashCode() {
		return id;
	}
}
