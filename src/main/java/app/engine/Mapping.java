package app.engine;

import app.bits.Layout;

/**
 * A Vorbis mapping of a one-channel stream: submapIndex is the submap of the channel, and each
 * submap names its floor (submapFloors) and residue (submapResidues).
 */
public final class Mapping {
   public int submapCount;
   public int submapIndex;
   public Object submapFloors;
   public Object submapResidues;

   public Mapping(Layout bits) {
      // Mapping type 0, read for a single channel.
      this.submapCount = bits.readBit() != 0 ? bits.readBits(4) + 1 : 1;
      if(bits.readBit() != 0) {
         // The coupling steps name their two channels with ilog(channels - 1) bits each, which
         // is no bits for one channel.
         bits.readBits(8);
      }

      if(bits.readBits(2) != 0) {
         throw new RuntimeException("mapping reserved");
      }

      this.submapIndex = this.submapCount > 1 ? bits.readBits(4) : 0;
      int[] floors = new int[this.submapCount];
      int[] residues = new int[this.submapCount];

      for(int i = 0; i < this.submapCount; ++i) {
         // An unused time-domain transform number comes first.
         bits.readBits(8);
         floors[i] = bits.readBits(8);
         residues[i] = bits.readBits(8);
      }

      this.submapFloors = floors;
      this.submapResidues = residues;
   }
}
