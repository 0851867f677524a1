/*
 * A Job carrying a name and fixed priority whose execute does no work and returns 0; hasSession
 * tells whether MapRenderer.loader is non-empty.
 */
package app.engine;

public final class NamedPriority extends Job {

    public final int priority;

    public static int instanceCount;

    public static boolean hasSession() {
        return !MapRenderer.loader.isEmpty();
    }

    @Override
    public final int getPriority() {
        return priority;
    }

    @Override
    public final int execute() {
        return 0;
    }

    public NamedPriority(String name, int priority) {
        super(name);
        this.priority = priority;
    }
}
