// Stand-in for the outside services library's local side of ServiceHandle (a Binder) and its
// asInterface, which turns a binder from a reply back into a ServiceHandle.
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class ServiceStub extends Binder implements ServiceHandle {
    public static final String DESCRIPTOR = "app.remote.ServiceHandle";

    public ServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * The local object when binder lives in this process, else a proxy over it; null stays null.
     */
    public static ServiceHandle asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ServiceHandle) {
            return (ServiceHandle) local;
        }
        return new Proxy(binder);
    }

    static final class Proxy implements ServiceHandle {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
