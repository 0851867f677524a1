// Stand-in for the outside services library's platform version check: whether the device runs
// Android 8.0 (API 26) or later.
package platform;

import android.os.Build;

public final class Checks {
    private Checks() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
