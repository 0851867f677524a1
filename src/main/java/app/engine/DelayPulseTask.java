package app.engine;

import java.util.ArrayList;

/**
 * Fades every song of ResourceRegistry.firstList out over duration cycles, lowering each one's
 * volume (speed) in equal steps from where it stood when the fade began. A duration of 0 or less
 * silences them at once.
 */
public final class DelayPulseTask extends Task {
   public final int duration;
   public int elapsed;

   public DelayPulseTask(Task parent, int duration) {
      super(parent);
      this.duration = duration;
      super.description = "DelayPulseTask";
   }

   @Override
   public final boolean execute() {
      int left = this.duration - this.elapsed;
      ++this.elapsed;

      for(Particle particle : (ArrayList<Particle>)ResourceRegistry.firstList) {
         if(particle != null && particle.animation != null) {
            // flipped keeps setVolume from overriding the fade.
            particle.flipped = true;
            if(left <= 1) {
               particle.speed = 0.0F;
            } else {
               particle.speed -= particle.speed / left;
            }

            particle.animation.setVolume((int)particle.speed);
         }
      }

      return left <= 1;
   }
}
