package app.bits;

/**
 * Reads a Vorbis packet bit by bit: bits are taken from the low end of each byte upward, and a
 * value of several bits is built with its first bit lowest.
 */
public final class Layout {
   public byte[] data;
   public int bytePosition;
   public int bitPosition;

   public final int readBit() {
      int bit = this.data[this.bytePosition] >> this.bitPosition & 1;
      if(++this.bitPosition > 7) {
         this.bitPosition = 0;
         ++this.bytePosition;
      }

      return bit;
   }

   public final int readBits(int count) {
      int value = 0;

      for(int shift = 0; shift < count; ++shift) {
         value |= this.readBit() << shift;
      }

      return value;
   }
}
