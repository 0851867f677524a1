/*
 * Reads a byte buffer bit by bit and also byte by byte, with the byte reads decoded through a key
 * table. setKeys must run before any keyed byte read, since those reads draw on huffman, which
 * stays null until then. beginByteAlign and endByteAlign move between bit mode and byte mode, and
 * the two positions are not kept in step otherwise.
 */
package app.engine;

public final class BitStream extends Reader {

   /**
    * MASKS[n] has the low n bits set, for n from 0 to 32.
    */
   public static final int[] MASKS = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, Short.MAX_VALUE, '\uffff', 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823, Integer.MAX_VALUE, -1};
   public int bitPosition;
   public HuffmanTable huffman;

   public BitStream(int size) {
      super(size);
   }

   /**
    * Rounds up to the next whole byte, so bitPosition 13 gives position 2.
    */
   public final void beginByteAlign() {
      this.position = (this.bitPosition + 7) / 8;
   }

   /**
    * Call this before readBits after byte reads, because readBits only uses bitPosition.
    */
   public final void endByteAlign() {
      this.bitPosition = this.position * 8;
   }

   /**
    * Looks at the current byte without advancing position, and builds the table on first use when
    * tableSize is 0.
    */
   public final boolean readFlag() {
      byte value = this.data[this.position];
      HuffmanTable huffman = this.huffman;
      if(huffman.tableSize == 0) {
         huffman.buildTable();
         huffman.tableSize = 256;
      }

      // The last table entry is subtracted and the result is kept to 8 bits, so the flag is true
      // when bit 7 of the difference is set.
      int result = (byte)(value - ((int[])huffman.table)[huffman.tableSize - 1]);
      result &= 255;
      return result >= 128;
   }

   /**
    * Each byte has the next key value subtracted, so length keyed reads are used up.
    */
   public final void readBytes2(int length, byte[] dest) {
      for(int i = 0; i < length; ++i) {
         dest[i] = (byte)(this.data[this.position++] - this.huffman.nextValue());
      }

   }

   public final void setKeys(int[] keys) {
      this.huffman = new HuffmanTable(keys);
   }

   /**
    * Reads most significant bit first. For example, with bitPosition 5 and count 6, the 3 bits
    * left in byte 0 are shifted left by 3 and the top 3 bits of byte 1 are added to them.
    */
   public final int readBits(int count) {
      int byteIndex = this.bitPosition >> 3;
      int bitsLeft = 8 - (this.bitPosition & 7);
      int value = 0;
      this.bitPosition += count;

      // take whole remaining bits of each byte until the rest fits in one byte
      for(; count > bitsLeft; bitsLeft = 8) {
         value += (this.data[byteIndex++] & MASKS[bitsLeft]) << count - bitsLeft;
         count -= bitsLeft;
      }

      // A remainder that ends exactly on a byte boundary takes the low bits with no shift.
      if(bitsLeft == count) {
         value += this.data[byteIndex] & MASKS[bitsLeft];
      } else {
         value += this.data[byteIndex] >> bitsLeft - count & MASKS[count];
      }

      return value;
   }

   public final int readUByte() {
      int value = this.data[this.position++] - this.huffman.nextValue() & 255;
      return value;
   }

   /**
    * Values below 128 take one byte. Otherwise the result is (first - 128) * 256 + second, so 0x81
    * then 0x02 gives 258, and the largest value is 32767.
    */
   public final int readSmart2() {
      int value = this.data[this.position++] - this.huffman.nextValue() & 255;
      if(value >= 128) {
         int low = this.data[this.position++] - this.huffman.nextValue() & 255;
         value = (value - 128 << 8) + low;
      }

      return value;
   }

   /**
    * Default buffer of 500 bytes.
    */
   public BitStream() {
      super(500);
   }
}
