// Stand-in for the outside services library's package-manager wrapper: package look-ups through
// the context's package manager.
package playservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageHelper {
    public final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    public static PackageHelper forContext(Context context) {
        return new PackageHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }
}
