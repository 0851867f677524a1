package app.engine;

import app.bits.Layout;
import app.codec.VectorTable;

/**
 * The Vorbis decoder's tables. The statics hold the setup that every sample shares (block sizes,
 * codebooks, floors, residues, mappings, modes and the transform tables); an instance is the
 * state of one sample: its header, its packets and the decoding under way in
 * AudioResetter.decodeSamples.
 */
public final class CodecTables {
   public static int smallBlockSize;
   public static int largeBlockSize;
   public static VectorTable[] codebooks;
   public static Codebook[] floors;
   public static CodecEntry[] residues;
   public static Mapping[] mappings;
   public static boolean[] modeLongBlocks;
   public static int[] modeMappings;
   public static float[] shortTrigA;
   public static float[] shortTrigB;
   public static float[] shortTrigC;
   public static int[] shortBitReverse;
   public static float[] longTrigA;
   public static float[] longTrigB;
   public static float[] longTrigC;
   public static int[] longBitReverse;
   public static boolean setupLoaded = false;

   public int sampleRate;
   public int sampleCount;
   public int loopStart;
   public int loopEnd;
   public boolean looping;
   public byte[][] packets;
   public int packetIndex;
   public byte[] output;
   public int outputPosition;
   public float[] window;
   public float[] previousWindow;
   public int previousBlockSize;
   public int previousOverlap;
   public boolean previousSkipped;

   /**
    * Reads a sample file: rate, length in samples, loop start and end, the looping flag, then the
    * audio packets, each with its length before it.
    */
   public CodecTables(byte[] data) {
      Reader reader = new Reader(data);
      this.sampleRate = reader.readInt();
      this.sampleCount = reader.readInt();
      this.loopStart = reader.readInt();
      this.loopEnd = reader.readInt();
      this.looping = reader.readUnsignedByte() != 0;
      int count = reader.readUnsignedShort();
      this.packets = new byte[count][];

      for(int i = 0; i < count; ++i) {
         int length = reader.readVarInt();
         byte[] packet = this.packets[i] = new byte[length];
         reader.readBytes(length, packet);
      }
   }

   /**
    * Reads the shared setup: the two block size exponents (4 bits each), then a Vorbis setup
    * header body: codebooks, time-domain transforms, floors (type 1), residues, mappings and
    * modes. The transform tables follow from the block sizes.
    */
   public static void loadSetup(byte[] data) {
      Layout bits = new Layout();
      bits.data = data;
      bits.bytePosition = 0;
      bits.bitPosition = 0;
      smallBlockSize = 1 << bits.readBits(4);
      largeBlockSize = 1 << bits.readBits(4);
      int count = bits.readBits(8) + 1;
      codebooks = new VectorTable[count];

      for(int i = 0; i < count; ++i) {
         codebooks[i] = new VectorTable(bits);
      }

      count = bits.readBits(6) + 1;

      for(int i = 0; i < count; ++i) {
         bits.readBits(16);
      }

      count = bits.readBits(6) + 1;
      floors = new Codebook[count];

      for(int i = 0; i < count; ++i) {
         if(bits.readBits(16) != 1) {
            throw new RuntimeException("floor type");
         }

         floors[i] = new Codebook(bits);
      }

      count = bits.readBits(6) + 1;
      residues = new CodecEntry[count];

      for(int i = 0; i < count; ++i) {
         int type = bits.readBits(16);
         if(type > 2) {
            throw new RuntimeException("residue type");
         }

         residues[i] = new CodecEntry(bits, type);
      }

      count = bits.readBits(6) + 1;
      mappings = new Mapping[count];

      for(int i = 0; i < count; ++i) {
         if(bits.readBits(16) != 0) {
            throw new RuntimeException("mapping type");
         }

         mappings[i] = new Mapping(bits);
      }

      count = bits.readBits(6) + 1;
      modeLongBlocks = new boolean[count];
      modeMappings = new int[count];

      for(int i = 0; i < count; ++i) {
         modeLongBlocks[i] = bits.readBit() != 0;
         // Window and transform types, always 0.
         bits.readBits(16);
         bits.readBits(16);
         modeMappings[i] = bits.readBits(8);
      }

      shortTrigA = trigA(smallBlockSize);
      shortTrigB = trigB(smallBlockSize);
      shortTrigC = trigC(smallBlockSize);
      shortBitReverse = bitReverse(smallBlockSize);
      longTrigA = trigA(largeBlockSize);
      longTrigB = trigB(largeBlockSize);
      longTrigC = trigC(largeBlockSize);
      longBitReverse = bitReverse(largeBlockSize);
      setupLoaded = true;
   }

   // The inverse transform's rotations for a block of n: A pairs cos and -sin of 4k pi / n, B of
   // (2k + 1) pi / 2n, C of 2(2k + 1) pi / n.
   public static float[] trigA(int n) {
      float[] table = new float[n >> 1];

      for(int k = 0; k < n >> 2; ++k) {
         table[k * 2] = (float)Math.cos(k * 4 * Math.PI / n);
         table[k * 2 + 1] = (float)-Math.sin(k * 4 * Math.PI / n);
      }

      return table;
   }

   public static float[] trigB(int n) {
      float[] table = new float[n >> 1];

      for(int k = 0; k < n >> 2; ++k) {
         table[k * 2] = (float)Math.cos((k * 2 + 1) * Math.PI / (n * 2));
         table[k * 2 + 1] = (float)Math.sin((k * 2 + 1) * Math.PI / (n * 2));
      }

      return table;
   }

   public static float[] trigC(int n) {
      float[] table = new float[n >> 2];

      for(int k = 0; k < n >> 3; ++k) {
         table[k * 2] = (float)Math.cos((k * 2 + 1) * 2 * Math.PI / n);
         table[k * 2 + 1] = (float)-Math.sin((k * 2 + 1) * 2 * Math.PI / n);
      }

      return table;
   }

   /**
    * Entry k is k with its low log2(n) - 3 bits reversed.
    */
   public static int[] bitReverse(int n) {
      int bits = NodeQueue.ilog(n - 1) - 3;
      int[] table = new int[n >> 3];

      for(int k = 0; k < table.length; ++k) {
         table[k] = Integer.reverse(k) >>> 32 - bits;
      }

      return table;
   }
}
