package base;

import android.os.Bundle;

/**
 * Stand-in for the saved-state provider that an AppCompat activity registers under
 * "androidx:appcompat": it hands the registry the state of the activity's AppCompat delegate.
 * Without a delegate that state is an empty bundle.
 */
public final class StateProvider {

	public final BaseActivity activity;

	public StateProvider(BaseActivity activity) {
		this.activity = activity;
	}

	public final Bundle saveState() {
		return new Bundle();
	}
}
