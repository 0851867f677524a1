package app.engine;

import java.util.ArrayList;
import java.util.Base64;
import runtime.ops.OpcodeTask;

/**
 * The SwapSongTask (mode 1) of SongSwap.swapSongs: starts the second song of
 * ResourceRegistry.firstList silently, so that the fades queued after it can bring it in while the
 * first one goes out.
 */
public final class ScriptJob extends Task {
   public static Element tooltipWidget;
   public final int mode;

   public ScriptJob(Task parent, int mode) {
      super(parent);
      this.mode = mode;
   }

   @Override
   public final boolean execute() {
      ArrayList list = ResourceRegistry.firstList;
      if(list.size() < 2) {
         return true;
      }

      Particle particle = (Particle)list.get(1);
      if(particle != null && particle.animation != null && particle.emitterSettings != null) {
         Synthesizer synth = particle.animation;
         if(!synth.isActive()) {
            synth.setVolume(0);
            synth.setSequence(particle.emitterSettings);
         }

         particle.speed = 0.0F;
         particle.flipped = true;
      }

      return true;
   }

   public static String encodeBase64(byte[] data) {
      return Base64.getEncoder().encodeToString(data);
   }

   /**
    * Hands an array back to the pool that Opcode.acquireBuffer draws on for its length. An array
    * of no pool size, or one whose pool is full, is left to the collector.
    */
   public static void recycleBuffer(byte[] data) {
      synchronized(ClientReset.LOCK) {
         if(data.length == 100 && ClientReset.frameCounter < ClientReset.largeBuffers.length) {
            ClientReset.largeBuffers[ClientReset.frameCounter++] = data;
         } else if(data.length == 5000 && ClientReset.cycleCounter < ClientReset.mediumBuffers.length) {
            ClientReset.mediumBuffers[ClientReset.cycleCounter++] = data;
         } else if(data.length == 10000 && ClientReset.tickCounter < ClientReset.smallBuffers.length) {
            ClientReset.smallBuffers[ClientReset.tickCounter++] = data;
         } else if(data.length == 30000 && ClientReset.lastTick < ClientReset.tinyBuffers.length) {
            ClientReset.tinyBuffers[ClientReset.lastTick++] = data;
         } else if(OpcodeTask.sharedBlocks != null) {
            for(int level = 0; level < CharsetTable.sizes.length; ++level) {
               if(data.length == CharsetTable.sizes[level] && BuildType.levelIndices[level] < OpcodeTask.sharedBlocks[level].length) {
                  OpcodeTask.sharedBlocks[level][BuildType.levelIndices[level]++] = data;
                  return;
               }
            }
         }
      }
   }
}
