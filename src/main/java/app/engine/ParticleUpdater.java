package app.engine;

import java.util.ArrayList;

/**
 * Song requests. spawn queues the change to a new list of songs in ResourceRegistry.thirdList:
 * the songs playing now wait fadeOutDelay cycles, fade out over fadeOutTime and are cleared; then
 * the patches of the new songs load, and after fadeInDelay cycles they start and fade in over
 * fadeInTime. process runs the queue, one task a cycle.
 */
public final class ParticleUpdater {
   public static int draggedScrollY;
   // Every synthesizer that a request was given, so that finished ones leave the output.
   public static final ArrayList players = new ArrayList();

   public static void spawn(ArrayList requests, int fadeOutDelay, int fadeOutTime, int fadeInDelay, int fadeInTime, boolean keepCurrent) {
      ResourceRegistry.firstTiming = fadeOutDelay;
      ResourceRegistry.secondTiming = fadeOutTime;
      ResourceRegistry.thirdTiming = fadeInDelay;
      ResourceRegistry.fourthTiming = fadeInTime;
      // Remembered so that turning the music back on restarts them.
      ArrayList remembered = ResourceRegistry.secondList;
      if(remembered != requests) {
         remembered.clear();
         remembered.addAll(requests);
      }

      ArrayList tasks = ResourceRegistry.thirdList;
      tasks.clear();
      ArrayList current = ResourceRegistry.firstList;
      if(!keepCurrent && !current.isEmpty()) {
         tasks.add(new DelayFadeTask(null, fadeOutDelay));
         tasks.add(new DelayPulseTask(null, fadeOutTime));
         tasks.add(new BatchTask(new ArrayList(current), 1));
      }

      for(Particle request : (ArrayList<Particle>)requests) {
         if(request.animation == null) {
            Synthesizer synth = new Synthesizer();
            request.animation = synth;
            players.add(synth);
            NodeQueue.mixer.add(synth);
         }

         ++request.animation.voiceCount;
         request.speed = 0.0F;
         request.flipped = true;
         current.add(request);
      }

      PatchLoader loader = new PatchLoader(null);
      loader.description = "PatchLoader";
      loader.tintMap = ResourceRegistry.patchLoader;
      loader.lightMap = ResourceRegistry.primaryLoader;
      loader.shadowMap = ResourceRegistry.secondaryLoader;
      tasks.add(loader);
      tasks.add(new DelayFadeTask(new StartTask(requests, fadeInTime), fadeInDelay));
   }

   /**
    * Runs the first task of ResourceRegistry.thirdList. When it finishes its parent takes its
    * place; a failed task is reported and the queue dropped. Synthesizers that no request uses
    * any more leave the output.
    */
   public static void process() {
      ArrayList tasks = ResourceRegistry.thirdList;
      if(!tasks.isEmpty()) {
         Task task = (Task)tasks.get(0);
         if(task == null) {
            tasks.remove(0);
         } else if(task.execute()) {
            if(task.active) {
               System.out.println("Error in task: " + task.description + ", Error message: " + task.name);
               tasks.clear();
            } else if(task.parent != null) {
               tasks.set(0, task.parent);
            } else {
               tasks.remove(0);
            }
         }
      }

      for(int i = players.size() - 1; i >= 0; --i) {
         Synthesizer synth = (Synthesizer)players.get(i);
         if(synth.voiceCount == 0 && !synth.isActive()) {
            NodeQueue.mixer.remove(synth);
            players.remove(i);
         }
      }
   }

   /**
    * Starts the songs of a request list once their patches are loaded, silent, and fades each up
    * to its own level (alpha) over fadeInTime cycles.
    */
   public static final class StartTask extends Task {
      public final ArrayList requests;
      public final int fadeInTime;
      public int elapsed;

      public StartTask(ArrayList requests, int fadeInTime) {
         super(null);
         this.requests = requests;
         this.fadeInTime = fadeInTime;
         this.description = "StartTask";
      }

      @Override
      public final boolean execute() {
         int left = this.fadeInTime - this.elapsed;
         ++this.elapsed;

         for(Particle request : (ArrayList<Particle>)this.requests) {
            Synthesizer synth = request.animation;
            if(synth == null || request.emitterSettings == null || !ResourceRegistry.firstList.contains(request)) {
               continue;
            }

            if(!request.visible) {
               synth.setVolume(0);
               synth.setSequence(request.emitterSettings);
               request.visible = true;
            }

            if(left <= 1) {
               request.speed = request.alpha;
               request.flipped = false;
            } else {
               request.speed += (request.alpha - request.speed) / left;
            }

            synth.setVolume((int)request.speed);
         }

         return left <= 1;
      }
   }
}
