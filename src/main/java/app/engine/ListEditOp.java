/*
 * Holds one edit to a ConfigDefinition: read stores an unsigned short position, and apply uses it
 * according to the kind fixed at construction. Kind 0 removes an entry from the main parallel
 * arrays, and kind 1 removes one from the extra arrays. Any other kind moves the marker byte to a
 * new index. read must run before apply, since position otherwise stays 0.
 */
package app.engine;

public final class ListEditOp extends ParamSetReader {
   public int position;
   public final int kind;

   public ListEditOp(int var1) {
      this.kind = var1;
   }

   @Override
   public final void apply(ConfigDefinition var1) {
      int var2;
      switch(this.kind) {
      case 0:
         var2 = this.position;
         if(var2 < 0 || var2 >= var1.size) {
            throw new RuntimeException("");
         }

         // Entries after the position shift down by one, and the copy length is the new size minus
         // the position. For example, size 5 and position 2 leave size 4, with indices 3 and 4
         // moved to 2 and 3. The arrays keep their length, and intValues is dropped on every
         // removal.
         var1.size = var1.size - 1;
         var1.intValues = null;
         if(var1.size == 0) {
            var1.longValues = null;
            var1.stringKeys = null;
            var1.keyBytes = null;
            var1.sortKeys = null;
            var1.levels = null;
            var1.flags = null;
            var1.firstIndex = -1;
            var1.maxIndex = -1;
         } else {
            System.arraycopy(var1.keyBytes, var2 + 1, var1.keyBytes, var2, var1.size - var2);
            System.arraycopy(var1.sortKeys, var2 + 1, var1.sortKeys, var2, var1.size - var2);
            System.arraycopy(var1.levels, var2 + 1, var1.levels, var2, var1.size - var2);
            System.arraycopy(var1.flags, var2 + 1, var1.flags, var2, var1.size - var2);
            if(var1.longValues != null) {
               System.arraycopy(var1.longValues, var2 + 1, var1.longValues, var2, var1.size - var2);
            }

            if(var1.stringKeys != null) {
               System.arraycopy(var1.stringKeys, var2 + 1, var1.stringKeys, var2, var1.size - var2);
            }

            var1.findBestIndex();
         }

         return;
      case 1:
         var2 = this.position;
         var1.extraCount = var1.extraCount - 1;
         if(var1.extraCount == 0) {
            var1.extraLongs = null;
            var1.extraStrings = null;
         } else {
            if(var1.extraLongs != null) {
               System.arraycopy(var1.extraLongs, var2 + 1, var1.extraLongs, var2, var1.extraCount - var2);
            }

            if(var1.extraStrings != null) {
               System.arraycopy(var1.extraStrings, var2 + 1, var1.extraStrings, var2, var1.extraCount - var2);
            }
         }

         return;
      default:
         var2 = this.position;
         // The entry at the position takes byte 126 and becomes firstIndex. The previous
         // firstIndex is rewritten to 125 and recorded as maxIndex. Nothing changes if the
         // position already holds 126 or already is firstIndex.
         if(var1.firstIndex != var2 && var1.keyBytes[var2] != 126) {
            var1.keyBytes[var1.firstIndex] = 125;
            var1.maxIndex = var1.firstIndex;
            var1.keyBytes[var2] = 126;
            var1.firstIndex = var2;
         }
      }
   }

   @Override
   public final void read(Reader var1) {
      switch(this.kind) {
      case 0:
         this.position = var1.readUnsignedShort();
         return;
      case 1:
         this.position = var1.readUnsignedShort();
         return;
      default:
         this.position = var1.readUnsignedShort();
      }
   }
}
