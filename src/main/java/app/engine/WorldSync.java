package app.engine;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class WorldSync extends BaseWidget {

   public static ItemDefinition activeSet;
   public static final Cache.LruCache LOOKUP = new Cache.LruCache(64, 2);
   public boolean dirty = false;

   /**
    * Moves index to the front of the four-entry stack, keeping the others in order, then re-sorts
    * ItemTable.commands by the new order. index is expected to be in the stack already.
    */
   public static void updateSlots(int index, int value) {
      int[] indices = new int[4];
      int[] values = new int[4];
      indices[0] = index;
      values[0] = value;
      int next = 1;

      for(int i = 0; i < 4; ++i) {
         if(CommandHandler.stackIndex[i] != index) {
            indices[next] = CommandHandler.stackIndex[i];
            values[next] = CommandHandler.stackOne[i];
            ++next;
         }
      }

      CommandHandler.stackIndex = indices;
      CommandHandler.stackOne = values;
      CommandHandler[] commandHandlers = ItemTable.commands;

      CharsetTable.sort(commandHandlers, 0, commandHandlers.length - 1, CommandHandler.stackIndex, CommandHandler.stackOne);
   }

   public static Object wrapBuffer(byte[] buf) {
      if (buf == null) {
         return null;
      } else if (buf.length > 136) {
         CharClassifier buffer = new CharClassifier();
         buffer.buffer = ByteBuffer.allocateDirect(buf.length);
         ((Buffer) buffer.buffer).position(0);
         buffer.buffer.put(buf);
         return buffer;
      } else {
         return buf;
      }
   }

}
