/*
 * A Callable that bakes one FloatCurve into a sample table and stores it in a SceneLoader grid; a
 * static helper resets two fields on a scene's elements.
 */
package app.engine;

import java.util.concurrent.Callable;

public final class RegionLoadTask implements Callable {
   public final Category kind;
   public final FloatCurve source;
   public final Level key;
   public static SpriteRasteriser[] pendingTasks;
   public final int slot;
   public final SceneLoader target;

   public RegionLoadTask(SceneLoader target, FloatCurve source, Category kind, Level key, int slot) {
      this.target = target;
      this.source = source;
      this.kind = kind;
      this.key = key;
      this.slot = slot;
   }

   /**
    * Does nothing unless ensureLoaded(sceneId) returns true; null elements are skipped.
    */
   public static final void clearLocalFlags(int sceneId) {
      if (SoundSystem.sceneManager.ensureLoaded(sceneId)) {
         Element[] elements = SoundSystem.sceneManager.elements[sceneId];

         for(int i = 0; i < elements.length; ++i) {
            Element element = elements[i];
            if (element != null) {
               element.scrollY = 0;
               element.gridSize = 0;
            }
         }
      }

   }

   @Override
   public Object call() {
      FloatCurve curve = this.source;
      // Samples cover each integer time from the first to the last keyframe. Example: keyframes at
      // 2 and 5 give 4 samples for times 2..5. At least one keyframe is needed.
      curve.firstIndex = curve.keyframes[0].time;
      curve.lastIndex = curve.keyframes[curve.getKeyframeCount() - 1].time;
      curve.samples = new float[curve.lastIndex - curve.firstIndex + 1];

      for(int i = curve.firstIndex; i <= curve.lastIndex; ++i) {
         curve.samples[i - curve.firstIndex] = IndexedPriorityQueue.evaluateCurve(curve, i);
      }

      // keyframes is cleared before the two values one step outside the range are evaluated.
      curve.keyframes = null;
      curve.firstValue = IndexedPriorityQueue.evaluateCurve(curve, curve.firstIndex - 1);
      curve.lastValue = IndexedPriorityQueue.evaluateCurve(curve, curve.lastIndex + 1);
      FloatCurve built;
      // FIRST stores into curves, and any other kind into frontGrid, both at [slot][key.offset].
      // The method always returns null.
      if (this.kind == Category.FIRST) {
         built = this.source;
         this.target.curves[this.slot][this.key.offset] = built;
         return null;
      } else {
         built = this.source;
         this.target.frontGrid[this.slot][this.key.offset] = built;
         return null;
      }
   }
}
