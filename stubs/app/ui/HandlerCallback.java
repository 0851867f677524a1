// Stand-in for the outside library's main-thread handler callback that MainThreadHolder creates.
// The holder keeps no reference to its handler, so no message ever reaches this callback.
package app.ui;

import android.os.Handler;
import android.os.Message;

public final class HandlerCallback implements Handler.Callback {
    public final int kind;
    public final Object owner;

    public HandlerCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Handles no message itself: false lets the Handler's own handleMessage run.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
