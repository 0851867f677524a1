// Stand-in for the outside services library's binder proxy base: it writes the interface token
// into a fresh parcel and runs a transaction, handing back the reply after checking it for an
// exception. Only the members ServiceProxy and ServiceProxyV2 call.
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;
    // Which proxy this is; kept for the subclasses, not read here.
    public final int kind;

    public BinderProxy(IBinder remote, String descriptor, int kind) {
        this.remote = remote;
        this.descriptor = descriptor;
        this.kind = kind;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * A parcel that already holds the interface token of descriptor.
     */
    public final Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends data as transaction code and returns the reply; data is recycled either way. A remote
     * exception written into the reply, or a failed transaction, is thrown here after the reply is
     * recycled.
     */
    public final Parcel transact(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
