/*
 * Reads an optional long and a nullable string from a Reader, then applies them to a
 * ConfigDefinition. Kind 0 passes both to addEntry. Any other kind checks them against the
 * config's key flags and appends them at extraCount to the extra arrays, which grow by five slots.
 */
package app.engine;

public final class ValueRecord extends ParamSetReader {
   public long timestamp;
   public String text;
   public final int kind;

   public ValueRecord(int kind) {
      this.kind = kind;
   }

   @Override
   public final void read(Reader buf) {
      // Both branches read the same layout; kind only changes what apply does.
      switch(this.kind) {
         case 0:
            // a leading 255 means no long value follows
            int flag0 = buf.readUnsignedByte();
            if (flag0 != 255) {
               // Stepping back one byte lets readLong read the non-255 flag as the first byte of
               // the long.
               buf.position--;
               this.timestamp = buf.readLong();
            }
            this.text = buf.readNullableCString();
            break;
         default:
            // a leading 255 means no long value follows
            int flag1 = buf.readUnsignedByte();
            if (flag1 != 255) {
               buf.position--;
               this.timestamp = buf.readLong();
            }
            this.text = buf.readNullableCString();
      }

   }

   @Override
   public final void apply(ConfigDefinition config) {
      switch(this.kind) {
         case 0:
            config.addEntry(0, this.timestamp, this.text);
            break;
         default:
            long value = this.timestamp;
            String str = this.text;
            // An empty string counts as no string for the checks and the stored value.
            if (str != null && str.length() == 0)
               str = null;

            // The long must be positive exactly when the config has long keys; a record with no
            // long keeps timestamp 0 and counts as having none.
            if (config.hasLongKeys != value > 0L)
               throw new RuntimeException("");

            if (config.hasStringKeys != (str != null))
               throw new RuntimeException("");

            // Arrays grow when the one this record needs is missing or full; five stored entries
            // become a size of 10.
            if (value > 0L && (config.extraLongs == null || config.extraCount >= config.extraLongs.length)
                  || str != null && (config.extraStrings == null || config.extraCount >= config.extraStrings.length)) {
               int newSize = config.extraCount + 5;

               if (config.hasLongKeys) {
                  if (config.extraLongs != null) {
                     long[] grownLongs = new long[newSize];
                     System.arraycopy(config.extraLongs, 0, grownLongs, 0, config.extraCount);
                     config.extraLongs = grownLongs;
                  } else {
                     config.extraLongs = new long[newSize];
                  }
               }

               if (config.hasStringKeys) {
                  if (config.extraStrings != null) {
                     String[] grownStrings = new String[newSize];
                     System.arraycopy(config.extraStrings, 0, grownStrings, 0, config.extraCount);
                     config.extraStrings = grownStrings;
                  } else {
                     config.extraStrings = new String[newSize];
                  }
               }
            }

            // Both arrays share the extraCount index, so a value and its string land in the same
            // slot.
            if (config.extraLongs != null) {
               config.extraLongs[config.extraCount] = value;
            }

            if (config.extraStrings != null) {
               config.extraStrings[config.extraCount] = str;
            }

            ++config.extraCount;
      }
   }
}
