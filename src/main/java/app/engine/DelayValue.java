package app.engine;

import java.util.ArrayList;

/**
 * Moves the volume of one song of ResourceRegistry.firstList over duration cycles: down to 0
 * when fading out, or up to the song's own level (alpha) when fading in. The form with a parent
 * fades the first song out. A song that is missing ends the task at once.
 */
public final class DelayValue extends Task {
   public final int slot;
   public final int duration;
   public final boolean fadeOut;
   public int elapsed;

   public DelayValue(Task parent, int duration) {
      super(parent);
      this.slot = 0;
      this.duration = duration;
      this.fadeOut = true;
      super.description = "DelayValue";
   }

   public DelayValue(int slot, int duration, boolean fadeOut) {
      super(null);
      this.slot = slot;
      this.duration = duration;
      this.fadeOut = fadeOut;
      super.description = "DelayValue";
   }

   @Override
   public final boolean execute() {
      ArrayList list = ResourceRegistry.firstList;
      Particle particle = this.slot < list.size() ? (Particle)list.get(this.slot) : null;
      if(particle == null || particle.animation == null) {
         return true;
      }

      float target = this.fadeOut ? 0.0F : (float)particle.alpha;
      int left = this.duration - this.elapsed;
      ++this.elapsed;
      particle.flipped = true;
      if(left <= 1) {
         particle.speed = target;
      } else {
         particle.speed += (target - particle.speed) / left;
      }

      particle.animation.setVolume((int)particle.speed);
      if(left <= 1) {
         // A song that has faded in takes volume changes again.
         particle.flipped = this.fadeOut;
         return true;
      }

      return false;
   }
}
