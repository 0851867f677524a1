/*
 * Wraps an X509TrustManager so that two wrappers are equal exactly when they hold the same trust
 * manager instance. equals compares by reference and hashCode uses the identity hash, which keeps
 * the two consistent in hash-based collections.
 */
package trust;

import app.platform.Manager;

import android.net.http.X509TrustManagerExtensions;

import javax.net.ssl.X509TrustManager;

public final class TrustManagerWrapper extends Manager {
    public final X509TrustManager trustManager;

    public TrustManagerWrapper(X509TrustManager trustManager, X509TrustManagerExtensions trustManagerExt) {
        this.trustManager = trustManager;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof TrustManagerWrapper && ((TrustManagerWrapper) obj).trustManager == trustManager;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(trustManager);
    }
}
