/*
 * Thread factory whose kind picks the thread name: 0 gives the animation-load name, and any other
 * value gives the WAV-load name.
 */
package app.engine;

import java.util.concurrent.ThreadFactory;

public final class ThreadNamer implements ThreadFactory {
    public final int kind;

    public ThreadNamer(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                return new Thread(runnable, "OSRS Maya Anim Load");
            }

            default: {
                return new Thread(runnable, "OSRS WAV Load");
            }
        }
    }
}
