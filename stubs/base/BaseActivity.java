package base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import state.StateRegistry;

/**
 * Stand-in for the AndroidX activity base (androidx.activity.ComponentActivity, as AppCompat
 * extends it): the saved-state registry behind savedStateController and the listeners that run
 * once the activity has its context, called before onCreate's own work.
 */
public class BaseActivity extends Activity {

	public final SavedStateController savedStateController = new SavedStateController();

	private final ArrayList<ContextListener> contextListeners = new ArrayList<>();

	private Context availableContext;

	public final void addContextListener(ContextListener listener) {
		if (availableContext != null) {
			listener.onContextAvailable(availableContext);
		}
		contextListeners.add(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		savedStateController.registry.performRestore(savedInstanceState);
		availableContext = this;
		for (ContextListener listener : contextListeners) {
			listener.onContextAvailable(this);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savedStateController.registry.performSave(outState);
	}

	/** Stand-in for androidx.savedstate.SavedStateRegistryController. */
	public static final class SavedStateController {

		public final StateRegistry registry = new StateRegistry();
	}
}
