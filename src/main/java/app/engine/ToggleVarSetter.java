/*
 * Config param that reads a flag index and a boolean, then writes that boolean into the config's
 * flag array.
 */
package app.engine;

public final class ToggleVarSetter extends ParamSetReader {

  public static FileLoader target;
  public static int counter = 0;
  public int index;
  public boolean value;

  @Override
  public final void read(Reader buf) {
    index = buf.readUnsignedShort();
    // Only a byte of exactly 1 means true.
    value = 1 == buf.readUnsignedByte();
  }

  @Override
  public final void apply(ConfigDefinition config) {
    int i = index;
    boolean v = value;
    boolean[] flags = config.flags;
    // index must be within config.flags, or the array access throws.
    if (flags[i] != v) {
      flags[i] = v;
    }
  }
}
