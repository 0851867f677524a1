package app.engine;

public final class IdSequence extends LinkedNode {

    public boolean visible;
    public int width;
    public int height;

    public static boolean debugEnabled;
    public static String characterId;

    // Returns the shared counter's current value and advances it.
    public static int nextId() {
        // The post-increment returns the value before it is advanced.
        return ValueType.backgroundColor++;
    }

}
