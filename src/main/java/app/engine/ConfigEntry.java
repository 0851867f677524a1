/*
 * Plain holder for one entry's display label, kind byte and value.
 */
package app.engine;

public final class ConfigEntry {
    public DisplayName label;

    public byte kind;

    public int value;
}
