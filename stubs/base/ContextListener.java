package base;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the context-available listener of an AppCompat activity: once the activity has its
 * context it takes the state saved under "androidx:appcompat" back from the registry, for the
 * delegate that this stand-in does not have.
 */
public final class ContextListener {

	public final BaseActivity activity;

	public Bundle restoredState;

	public ContextListener(BaseActivity activity) {
		this.activity = activity;
	}

	public final void onContextAvailable(Context context) {
		restoredState = activity.savedStateController.registry.consumeRestoredState("androidx:appcompat");
	}
}
