// Stand-in for the outside services library's remote object handle interface (an object passed
// across a binder). ServiceProxy and ServiceProxyV2 only pass it on.
package app.remote;

import android.os.IInterface;

public interface ServiceHandle extends IInterface {
}
