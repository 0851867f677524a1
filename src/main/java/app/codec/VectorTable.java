package app.codec;

import app.bits.Layout;
import app.engine.NodeQueue;

/**
 * A Vorbis codebook: the Huffman code of its entries and, when it has a lookup table, the vector
 * of dimensions values that each entry stands for (vectors, a float[entries][dimensions]).
 */
public final class VectorTable {
   public int dimensions;
   public int entries;
   public int[] lengths;
   public Object vectors;
   // The decode tree: node n has children tree[2n] and tree[2n + 1]; a negative child -1 - e is
   // the leaf of entry e, 0 is a missing branch.
   public int[] tree;

   /**
    * Reads one codebook from the setup: the sync pattern 0x564342, the sizes, the code lengths
    * (ordered, sparse or plain) and the lookup table.
    */
   public VectorTable(Layout bits) {
      if(bits.readBits(24) != 0x564342) {
         throw new RuntimeException("codebook sync");
      }

      this.dimensions = bits.readBits(16);
      this.entries = bits.readBits(24);
      int[] lengths = this.lengths = new int[this.entries];
      if(bits.readBit() != 0) {
         int entry = 0;
         int length = bits.readBits(5) + 1;

         while(entry < this.entries) {
            int count = bits.readBits(NodeQueue.ilog(this.entries - entry));

            for(int i = 0; i < count; ++i) {
               lengths[entry++] = length;
            }

            ++length;
         }
      } else {
         boolean sparse = bits.readBit() != 0;

         for(int entry = 0; entry < this.entries; ++entry) {
            if(sparse && bits.readBit() == 0) {
               lengths[entry] = 0;
            } else {
               lengths[entry] = bits.readBits(5) + 1;
            }
         }
      }

      this.buildTree();
      int lookupType = bits.readBits(4);
      if(lookupType == 1 || lookupType == 2) {
         float minimum = unpackFloat(bits.readBits(32));
         float delta = unpackFloat(bits.readBits(32));
         int valueBits = bits.readBits(4) + 1;
         boolean sequence = bits.readBit() != 0;
         int count = lookupType == 1 ? lookupValues(this.entries, this.dimensions) : this.entries * this.dimensions;
         int[] multiplicands = new int[count];

         for(int i = 0; i < count; ++i) {
            multiplicands[i] = bits.readBits(valueBits);
         }

         float[][] vectors = new float[this.entries][this.dimensions];

         for(int entry = 0; entry < this.entries; ++entry) {
            float last = 0.0F;
            int divisor = 1;

            for(int d = 0; d < this.dimensions; ++d) {
               // Type 1 takes the digits of the entry number in base count; type 2 one value per
               // element.
               int offset = lookupType == 1 ? entry / divisor % count : entry * this.dimensions + d;
               float value = multiplicands[offset] * delta + minimum + last;
               vectors[entry][d] = value;
               if(sequence) {
                  last = value;
               }

               divisor *= count;
            }
         }

         this.vectors = vectors;
      } else if(lookupType != 0) {
         throw new RuntimeException("codebook lookup " + lookupType);
      }
   }

   /**
    * Gives each used entry, in order, the lowest free code of its length, as Vorbis assigns them,
    * and adds it to the tree with its top bit first.
    */
   public final void buildTree() {
      int[] lengths = this.lengths;
      // next[k] is the lowest free code of k bits.
      int[] next = new int[33];
      this.tree = new int[4];
      int nodes = 1;

      for(int entry = 0; entry < lengths.length; ++entry) {
         int length = lengths[entry];
         if(length == 0) {
            continue;
         }

         int code = next[length];
         if(length < 32 && code >>> length != 0) {
            throw new RuntimeException("codebook overspecified");
         }

         // The code is used up: move each shorter prefix on to its next free branch ...
         for(int k = length; k > 0; --k) {
            if((next[k] & 1) != 0) {
               next[k] = k == 1 ? next[1] + 1 : next[k - 1] << 1;
               break;
            }

            ++next[k];
         }

         // ... and let the longer codes that started below it start below the next one.
         int taken = code;
         for(int k = length + 1; k < 33; ++k) {
            if(next[k] >>> 1 != taken) {
               break;
            }

            taken = next[k];
            next[k] = next[k - 1] << 1;
         }

         int node = 0;
         for(int bit = length - 1; bit >= 0; --bit) {
            int slot = node * 2 + (code >>> bit & 1);
            if(bit == 0) {
               this.tree[slot] = -1 - entry;
            } else {
               if(this.tree[slot] <= 0) {
                  if(nodes * 2 + 2 > this.tree.length) {
                     int[] grown = new int[this.tree.length * 2];
                     System.arraycopy(this.tree, 0, grown, 0, this.tree.length);
                     this.tree = grown;
                  }

                  this.tree[slot] = nodes++;
               }

               node = this.tree[slot];
            }
         }
      }
   }

   /**
    * Reads bits until they reach a leaf and returns its entry.
    */
   public final int decode(Layout bits) {
      int node = 0;

      while(true) {
         int child = this.tree[node * 2 + bits.readBit()];
         if(child < 0) {
            return -1 - child;
         }

         if(child == 0) {
            throw new RuntimeException("codebook decode");
         }

         node = child;
      }
   }

   /**
    * The largest r with r to the power dimensions at most entries.
    */
   public static int lookupValues(int entries, int dimensions) {
      int r = (int)Math.pow(entries, 1.0D / dimensions) + 1;

      while(r > 0) {
         long power = 1L;

         for(int i = 0; i < dimensions; ++i) {
            power *= r;
         }

         if(power <= entries) {
            return r;
         }

         --r;
      }

      return 0;
   }

   /**
    * Vorbis packs a float as a 21-bit mantissa, a 10-bit exponent biased by 788 and a sign bit.
    */
   public static float unpackFloat(int packed) {
      int mantissa = packed & 0x1fffff;
      int exponent = (packed & 0x7fe00000) >>> 21;
      float value = (float)(mantissa * Math.pow(2.0D, exponent - 788));
      return (packed & 0x80000000) != 0 ? -value : value;
   }
}
