/*
 * Saves each provider's bundle under its key, keeping restored keys not yet consumed. Unlike
 * androidx, consuming before any restore gives null rather than throwing, and restoring twice is
 * allowed.
 */
package state;

import android.os.Bundle;

import base.StateProvider;

import java.util.LinkedHashMap;

/**
 * Stand-in for androidx.savedstate.SavedStateRegistry: providers registered by key write their
 * state into the activity's saved bundle, and the restored state is handed back once per key.
 */
public final class StateRegistry {

	private static final String KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key";

	private final LinkedHashMap<String, StateProvider> providers = new LinkedHashMap<>();

	private Bundle restored;

	public final void registerProvider(String key, StateProvider provider) {
		if (providers.containsKey(key)) {
			throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
		}
		providers.put(key, provider);
	}

	public final Bundle consumeRestoredState(String key) {
		if (restored == null) {
			return null;
		}
		Bundle state = restored.getBundle(key);
		restored.remove(key);
		if (restored.isEmpty()) {
			restored = null;
		}
		return state;
	}

	public final void performRestore(Bundle savedState) {
		restored = savedState != null ? savedState.getBundle(KEY) : null;
	}

	public final void performSave(Bundle outState) {
		Bundle components = new Bundle();
		if (restored != null) {
			components.putAll(restored);
		}
		for (java.util.Map.Entry<String, StateProvider> entry : providers.entrySet()) {
			components.putBundle(entry.getKey(), entry.getValue().saveState());
		}
		if (!components.isEmpty()) {
			outState.putBundle(KEY, components);
		}
	}
}
