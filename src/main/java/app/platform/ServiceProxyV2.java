/*
 * Offers two remote calls over a binder that send identical parcels, with the callback interface,
 * string, int and second interface in that order, and differ only in transaction code, 2 or 3.
 * Each turns the reply's strong binder into a ServiceHandle and recycles the reply.
 */
package app.platform;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.ServiceHandle;
import app.remote.ServiceStub;

import app.ipc.BinderProxy;
import app.ipc.ParcelWriter;

public final class ServiceProxyV2 extends BinderProxy {

	public ServiceProxyV2(IBinder binder, String descriptor, int kind) {
		super(binder, descriptor, kind);
	}

	// Transaction code 2.
	public final ServiceHandle connect(ServiceStub callback,
			String str, int code, ServiceStub binder)
			throws RemoteException {
		Parcel data = obtainParcel();
		ParcelWriter.writeInterface(data, callback);
		data.writeString(str);
		data.writeInt(code);
		ParcelWriter.writeInterface(data, binder);
		// Since both methods send the same arguments, swapping codes 2 and 3 would invoke the
		// other remote operation.
		Parcel reply = transact(data, 2);
		ServiceHandle handle = ServiceStub.asInterface(
			reply.readStrongBinder());
		reply.recycle();
		return handle;
	}

	// Transaction code 3.
	public final ServiceHandle connectWithCallback(ServiceStub callback,
			String str, int code, ServiceStub binder)
			throws RemoteException {
		Parcel data = obtainParcel();
		ParcelWriter.writeInterface(data, callback);
		data.writeString(str);
		data.writeInt(code);
		ParcelWriter.writeInterface(data, binder);
		Parcel reply = transact(data, 3);
		ServiceHandle handle = ServiceStub.asInterface(
			reply.readStrongBinder());
		reply.recycle();
		return handle;
	}
}
