/*
 * Keeps a volatile flag that says whether a default network exists. The constructor seeds the flag
 * from the active network and then registers for default-network changes, and later onAvailable
 * and onLost set the flag.
 */
package monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.vallafen.mobile.VallafenActivity;

/**
 * Follows whether the device has a network, through the system's default-network callback
 * (permission ACCESS_NETWORK_STATE).
 */
public final class ConnectivityMonitor extends ConnectivityManager.NetworkCallback {

	public final VallafenActivity activity;

	public volatile boolean available;

	public ConnectivityMonitor(VallafenActivity activity, Context context) {
		this.activity = activity;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			// If no ConnectivityManager is returned, nothing is registered and available stays
			// false.
			available = manager.getActiveNetwork() != null;
			manager.registerDefaultNetworkCallback(this);
		}
	}

	@Override
	public final void onAvailable(Network network) {
		available = true;
	}

	@Override
	public final void onLost(Network network) {
		available = false;
	}
}
