/*
 * Holds a value exposed through get. The no-argument constructor fills it with a fresh Object and
 * creates a Handler bound to the main looper, with a callback that receives this holder.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import u0.b;

public final class MainThreadHolder implements b {
    public static MainThreadHolder instance;
    public Object value;

    // Leaves the holder without a value.
    public MainThreadHolder(int i) {
    }

    public MainThreadHolder() {
        this.value = new Object();
        new Handler(Looper.getMainLooper(), new HandlerCallback(0, this));
    }

    @Override
    public Object get() {
        // Returns null when the holder was built with the int constructor.
        return this.value;
    }
}
