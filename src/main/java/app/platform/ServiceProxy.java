/*
 * Wraps a binder as typed remote calls. Each method fills a parcel from obtainParcel with the
 * callback interface, a string and further arguments, and sends it with transact under a fixed
 * transaction code. It then turns the strong binder read from the reply into a ServiceHandle
 * through ServiceStub.asInterface.
 */
package app.platform;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.ServiceHandle;
import app.remote.ServiceStub;

import app.ipc.BinderProxy;
import app.ipc.ParcelWriter;

public final class ServiceProxy extends BinderProxy {

	public ServiceProxy(IBinder binder, String descriptor, int kind) {
		super(binder, descriptor, kind);
	}

	// Transaction code 2.
	public final ServiceHandle connect(ServiceStub callback,
			String str, int code)
			throws RemoteException {
		Parcel data = obtainParcel();
		ParcelWriter.writeInterface(data, callback);
		data.writeString(str);
		data.writeInt(code);
		// The write order must match what the receiving side reads for code 2; the reply is
		// recycled only after its binder has been read.
		Parcel reply = transact(data, 2);
		ServiceHandle handle = ServiceStub.asInterface(
			reply.readStrongBinder());
		reply.recycle();
		return handle;
	}

	// Transaction code 4.
	public final ServiceHandle attach(ServiceStub callback,
			String str, int code)
			throws RemoteException {
		Parcel data = obtainParcel();
		ParcelWriter.writeInterface(data, callback);
		data.writeString(str);
		data.writeInt(code);
		Parcel reply = transact(data, 4);
		ServiceHandle handle = ServiceStub.asInterface(
			reply.readStrongBinder());
		reply.recycle();
		return handle;
	}

	// Transaction code 8: also passes a second binder.
	public final ServiceHandle connectWithCallback(ServiceStub callback,
			String str, int code, ServiceStub binder)
			throws RemoteException {
		Parcel data = obtainParcel();
		ParcelWriter.writeInterface(data, callback);
		data.writeString(str);
		data.writeInt(code);
		// The second interface goes last, after the int.
		ParcelWriter.writeInterface(data, binder);
		Parcel reply = transact(data, 8);
		ServiceHandle handle = ServiceStub.asInterface(
			reply.readStrongBinder());
		reply.recycle();
		return handle;
	}

	// Transaction code 7: passes a flag and a long value.
	public final ServiceHandle attachTimed(ServiceStub callback,
			String str, boolean flag, long timeout)
			throws RemoteException {
		Parcel data = obtainParcel();
		ParcelWriter.writeInterface(data, callback);
		data.writeString(str);
		// The boolean is sent as an int, 1 or 0, followed by the long, so the receiver for code 7
		// must read an int and then a long.
		data.writeInt(flag ? 1 : 0);
		data.writeLong(timeout);
		Parcel reply = transact(data, 7);
		ServiceHandle handle = ServiceStub.asInterface(
			reply.readStrongBinder());
		reply.recycle();
		return handle;
	}
}
