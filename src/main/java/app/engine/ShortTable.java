/*
 * Holds two short arrays, keys and values, plus two static fields.
 */
package app.engine;

public final class ShortTable {
    public static int count;

    public static ActionKind sharedBuffer;

    public short[] keys;

    public short[] values;
}
