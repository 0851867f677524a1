package app.engine;

/**
 * The stream cipher that masks packet opcodes: an ISAAC generator seeded with the session keys.
 * Each side keeps one for its sending direction: BitStream.setKeys seeds the one that unmasks
 * incoming opcodes, and PacketSender.textSource masks the outgoing ones. Both ends seeded with
 * the same keys give the same sequence.
 */
public final class HuffmanTable {

   static final int GOLDEN_RATIO = 0x9e3779b9;

   /** The results of the last round, handed out from the top down. */
   public int[] table = new int[256];

   /** How many results of the last round are still unused. */
   public int tableSize;

   int[] memory = new int[256];
   int accumulator;
   int last;
   int counter;

   /**
    * Up to 256 keys seed the results; the rest stay 0.
    */
   public HuffmanTable(int[] keys) {
      for(int i = 0; i < keys.length && i < 256; ++i) {
         this.table[i] = keys[i];
      }

      this.init();
   }

   /**
    * The next value of the stream. A fresh round of 256 is made when the last is spent.
    */
   public final int nextValue() {
      if(this.tableSize-- == 0) {
         this.buildTable();
         this.tableSize = 255;
      }

      return this.table[this.tableSize];
   }

   /**
    * Makes the next round of 256 results into table.
    */
   public final void buildTable() {
      this.last += ++this.counter;

      for(int i = 0; i < 256; ++i) {
         int x = this.memory[i];
         switch(i & 3) {
         case 0:
            this.accumulator ^= this.accumulator << 13;
            break;
         case 1:
            this.accumulator ^= this.accumulator >>> 6;
            break;
         case 2:
            this.accumulator ^= this.accumulator << 2;
            break;
         default:
            this.accumulator ^= this.accumulator >>> 16;
         }

         this.accumulator += this.memory[i + 128 & 255];
         int y = this.memory[(x & 1020) >> 2] + this.accumulator + this.last;
         this.memory[i] = y;
         this.last = this.memory[(y >> 8 & 1020) >> 2] + x;
         this.table[i] = this.last;
      }

   }

   final void init() {
      int a = GOLDEN_RATIO;
      int b = GOLDEN_RATIO;
      int c = GOLDEN_RATIO;
      int d = GOLDEN_RATIO;
      int e = GOLDEN_RATIO;
      int f = GOLDEN_RATIO;
      int g = GOLDEN_RATIO;
      int h = GOLDEN_RATIO;
      int[] s = new int[8];

      for(int round = 0; round < 4; ++round) {
         s[0] = a; s[1] = b; s[2] = c; s[3] = d; s[4] = e; s[5] = f; s[6] = g; s[7] = h;
         mix(s);
         a = s[0]; b = s[1]; c = s[2]; d = s[3]; e = s[4]; f = s[5]; g = s[6]; h = s[7];
      }

      // Two passes: the first folds in the seed, the second spreads the first pass's result
      // over the whole memory.
      for(int pass = 0; pass < 2; ++pass) {
         int[] source = pass == 0 ? this.table : this.memory;
         for(int i = 0; i < 256; i += 8) {
            a += source[i];
            b += source[i + 1];
            c += source[i + 2];
            d += source[i + 3];
            e += source[i + 4];
            f += source[i + 5];
            g += source[i + 6];
            h += source[i + 7];
            s[0] = a; s[1] = b; s[2] = c; s[3] = d; s[4] = e; s[5] = f; s[6] = g; s[7] = h;
            mix(s);
            a = s[0]; b = s[1]; c = s[2]; d = s[3]; e = s[4]; f = s[5]; g = s[6]; h = s[7];
            this.memory[i] = a;
            this.memory[i + 1] = b;
            this.memory[i + 2] = c;
            this.memory[i + 3] = d;
            this.memory[i + 4] = e;
            this.memory[i + 5] = f;
            this.memory[i + 6] = g;
            this.memory[i + 7] = h;
         }
      }

      this.buildTable();
      this.tableSize = 256;
   }

   static void mix(int[] s) {
      s[0] ^= s[1] << 11; s[3] += s[0]; s[1] += s[2];
      s[1] ^= s[2] >>> 2; s[4] += s[1]; s[2] += s[3];
      s[2] ^= s[3] << 8; s[5] += s[2]; s[3] += s[4];
      s[3] ^= s[4] >>> 16; s[6] += s[3]; s[4] += s[5];
      s[4] ^= s[5] << 10; s[7] += s[4]; s[5] += s[6];
      s[5] ^= s[6] >>> 4; s[0] += s[5]; s[6] += s[7];
      s[6] ^= s[7] << 8; s[1] += s[6]; s[7] += s[0];
      s[7] ^= s[0] >>> 9; s[2] += s[7]; s[0] += s[1];
   }
}
