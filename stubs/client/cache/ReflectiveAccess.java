// Stand-in for the outside text-view autosize library's reflection helper (the piece that calls a
// TextView getter by name and falls back to a default). Only the member StaticLayoutHelper calls.
package client.cache;

import java.lang.reflect.Method;

public final class ReflectiveAccess {
    private ReflectiveAccess() {
    }

    /**
     * Calls the public no-argument method methodName on target and returns its result. Any
     * failure to find or call the method gives defaultValue instead.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeGetter(Object target, T defaultValue, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return (T) method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return defaultValue;
        }
    }
}
