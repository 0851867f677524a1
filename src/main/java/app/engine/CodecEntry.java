package app.engine;

import app.bits.Layout;

/**
 * A Vorbis residue: the spectrum from begin to end is cut into partitions of partitionSize, each
 * given a class by classBook; books holds, eight per class, the codebook of each pass (-1 for
 * none). Type 0 interleaves a vector's values over the partition, types 1 and 2 write them in a
 * row.
 */
public final class CodecEntry {
   public int type;
   public int begin;
   public int end;
   public int partitionSize;
   public int classificationCount;
   public int classBook;
   public int[] books;

   public CodecEntry(Layout bits, int type) {
      this.type = type;
      this.begin = bits.readBits(24);
      this.end = bits.readBits(24);
      this.partitionSize = bits.readBits(24) + 1;
      this.classificationCount = bits.readBits(6) + 1;
      this.classBook = bits.readBits(8);
      int[] cascade = new int[this.classificationCount];

      for(int c = 0; c < this.classificationCount; ++c) {
         int low = bits.readBits(3);
         int high = bits.readBit() != 0 ? bits.readBits(5) : 0;
         cascade[c] = high << 3 | low;
      }

      this.books = new int[this.classificationCount * 8];

      for(int c = 0; c < this.classificationCount; ++c) {
         for(int pass = 0; pass < 8; ++pass) {
            this.books[c * 8 + pass] = (cascade[c] & 1 << pass) != 0 ? bits.readBits(8) : -1;
         }
      }
   }
}
