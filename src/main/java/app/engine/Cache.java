package app.engine;

import java.util.HashMap;

// Holds a global flag; its static initializer builds a map that is not kept.
public abstract class Cache {
    /**
     * Starts false; nothing in this class changes it.
     */
    public static boolean ready = false;

    static {
        new HashMap();
    }
}
