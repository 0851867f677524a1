package security;

import android.content.Context;

/**
 * Stand-in for the outside security library's trust-manager holder that the activity sets up at
 * the start: one instance per process, made from the application context on first use.
 */
public final class TrustManagerManager {

	private static TrustManagerManager instance;

	public final Context context;

	private TrustManagerManager(Context context) {
		this.context = context;
	}

	public static synchronized TrustManagerManager getOrCreate(Context context) {
		if (instance == null) {
			Context application = context.getApplicationContext();
			instance = new TrustManagerManager(application != null ? application : context);
		}
		return instance;
	}
}
