package app.engine;

import app.bits.Layout;

/**
 * A Vorbis floor of type 1: the curve is a line through points whose x positions (xList) are
 * fixed here and whose heights each packet codes, by partitions of the classes read below.
 */
public final class Codebook {
   // The height range of each multiplier 1 to 4.
   public static final int[] ranges = new int[]{256, 128, 86, 64};
   // Floor heights to amplitudes: entry i is 1.0649863^(i - 255), from about 1.06e-7 up to 1.
   public static final float[] inverseDbTable = new float[256];

   static {
      for(int i = 0; i < 256; ++i) {
         inverseDbTable[i] = (float)Math.pow(1.0649863D, i - 255);
      }
   }

   public int[] partitionClasses;
   public int[] classDimensions;
   public int[] classSubclassBits;
   public int[] classMasterbooks;
   public int[][] subclassBooks;
   public int multiplier;
   public int[] xList;

   public Codebook(Layout bits) {
      int partitions = bits.readBits(5);
      this.partitionClasses = new int[partitions];
      int classCount = 0;

      for(int i = 0; i < partitions; ++i) {
         int type = bits.readBits(4);
         this.partitionClasses[i] = type;
         if(type >= classCount) {
            classCount = type + 1;
         }
      }

      this.classDimensions = new int[classCount];
      this.classSubclassBits = new int[classCount];
      this.classMasterbooks = new int[classCount];
      this.subclassBooks = new int[classCount][];

      for(int c = 0; c < classCount; ++c) {
         this.classDimensions[c] = bits.readBits(3) + 1;
         int subclassBits = this.classSubclassBits[c] = bits.readBits(2);
         if(subclassBits != 0) {
            this.classMasterbooks[c] = bits.readBits(8);
         }

         int[] books = this.subclassBooks[c] = new int[1 << subclassBits];

         for(int b = 0; b < books.length; ++b) {
            // A book of -1 codes nothing: the value stays 0.
            books[b] = bits.readBits(8) - 1;
         }
      }

      this.multiplier = bits.readBits(2) + 1;
      int rangeBits = bits.readBits(4);
      int count = 2;

      for(int i = 0; i < partitions; ++i) {
         count += this.classDimensions[this.partitionClasses[i]];
      }

      this.xList = new int[count];
      this.xList[0] = 0;
      this.xList[1] = 1 << rangeBits;
      int index = 2;

      for(int i = 0; i < partitions; ++i) {
         for(int d = 0; d < this.classDimensions[this.partitionClasses[i]]; ++d) {
            this.xList[index++] = bits.readBits(rangeBits);
         }
      }
   }
}
