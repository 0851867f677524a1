// Stand-in for the outside services library's parcel helper that writes an interface as its
// binder. Only the member ServiceProxy and ServiceProxyV2 call.
package app.ipc;

import android.os.IInterface;
import android.os.Parcel;

public final class ParcelWriter {
    private ParcelWriter() {
    }

    /**
     * Writes the binder of iface, or a null binder when iface is null.
     */
    public static void writeInterface(Parcel parcel, IInterface iface) {
        parcel.writeStrongBinder(iface == null ? null : iface.asBinder());
    }
}
