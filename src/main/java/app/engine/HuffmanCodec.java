package app.engine;

/**
 * The code public chat text is packed with (DecodeTables.codec; Skeleton.readString unpacks a
 * message with it). Built from a table of 256 code lengths in bits, one per byte value, 0 for a
 * value that has no code. Codes are canonical: shorter codes first, and among codes of one length
 * the smaller byte value first, each code one more than the one before it and shifted left when the
 * length grows. Bits are read from the most significant bit of each byte on.
 */
public final class HuffmanCodec {

   /** The code length of each byte value. */
   public final byte[] lengths;

   /** The code of each byte value, left-aligned in the int (TimedBuffer packs text with these). */
   public final int[] codes;

   /**
    * The decoding tree as an array: node n's children are at tree[2n] (bit 0) and tree[2n + 1]
    * (bit 1); a child holds the next node's index, or ~value for a leaf, or 0 while unset.
    */
   public int[] tree;

   public HuffmanCodec(byte[] lengths) {
      this.lengths = lengths;
      this.codes = new int[lengths.length];
      int count = 0;
      for (int value = 0; value < lengths.length; ++value) {
         if (lengths[value] != 0) {
            ++count;
         }
      }

      // A complete code with count leaves has count - 1 inner nodes; a table whose code is not
      // complete can need more, so the tree grows as nodes are added. Node 0 is the root.
      this.tree = new int[Math.max(2, 2 * count)];
      int nodes = 1;
      int code = 0;
      int codeLength = 0;
      for (int length = 1; length <= 32; ++length) {
         for (int value = 0; value < lengths.length; ++value) {
            if ((lengths[value] & 255) != length) {
               continue;
            }

            code <<= length - codeLength;
            codeLength = length;
            int node = 0;
            for (int bit = length - 1; bit > 0; --bit) {
               int slot = 2 * node + (code >>> bit & 1);
               if (tree[slot] == 0) {
                  if (2 * nodes + 2 > tree.length) {
                     tree = java.util.Arrays.copyOf(tree, 2 * tree.length + 2);
                  }
                  tree[slot] = nodes++;
               }
               node = tree[slot];
            }

            tree[2 * node + (code & 1)] = ~value;
            codes[value] = code << 32 - length;
            ++code;
         }
      }
   }

   /**
    * Unpacks length byte values from src, starting at offset, into out[0..length). Returns the
    * number of src bytes the packed text took (its last byte may be partly used).
    */
   public int decode(int offset, int length, byte[] src, byte[] out) {
      if (length == 0) {
         return 0;
      }

      int position = offset;
      int bit = 0;
      int written = 0;
      int node = 0;
      while (true) {
         int child = tree[2 * node + (src[position] >>> 7 - bit & 1)];
         if (++bit == 8) {
            bit = 0;
            ++position;
         }

         if (child < 0) {
            out[written++] = (byte) ~child;
            if (written >= length) {
               break;
            }
            node = 0;
         } else {
            node = child;
         }
      }

      return position - offset + (bit != 0 ? 1 : 0);
   }
}
