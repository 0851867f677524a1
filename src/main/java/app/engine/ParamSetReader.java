/*
 * Base for config params that decode themselves with read and write into a ConfigDefinition with
 * apply. readParams decodes a counted list of int or string values keyed by 24-bit ids.
 */
package app.engine;

public abstract class ParamSetReader extends LinkedNode {

   public abstract void read(Reader buffer);

   public abstract void apply(ConfigDefinition config);

   /**
    * A null map is created with a capacity based on the count, while a map that is passed in is
    * filled in place.
    */
   public static final LongHashMap readParams(Reader buffer, LongHashMap params) {
      int count = buffer.readUnsignedByte();
      if(params == null) {
         int capacity = ArrayUtil.nextCapacity(count);
         params = new LongHashMap(capacity);
      }

      for(int i = 0; i < count; ++i) {
         // A type byte of exactly 1 means a C string, and any other value means a 4-byte int.
         boolean isString = buffer.readUnsignedByte() == 1;
         int key = buffer.readMedium();
         params.put(isString?new NamedValue(buffer.readCString()):new IntNode(buffer.readInt()), key);
      }

      return params;
   }
}
