/*
 * Runs a list in one of two ways set by mode. In mode 0, execute steps the listed subtasks, drops
 * finished ones and queues their parents until the list empties or one fails. Otherwise it
 * releases each listed Particle still in ResourceRegistry.firstList, freeing its animation when no
 * voices remain.
 */
package app.engine;

import java.util.ArrayList;

public final class BatchTask extends Task {
   public final ArrayList tasks;
   public final int mode;

   public BatchTask(ArrayList tasks, int mode) {
      super(null);
      this.mode = mode;
      // Any mode other than 0 runs the request branch of execute.
      switch(mode) {
      case 0:
         this.tasks = tasks;
         this.description = "ConcurrentMidiTask";
         return;
      case 1:
         this.description = "ClearRequestTask";
         this.tasks = tasks;
         return;
      default:
         this.tasks = tasks;
         this.description = "ConcurrentMidiTask";
      }
   }

   public final boolean execute() {
      switch(this.mode) {
      case 0:
         ArrayList pending = this.tasks;
         int index = 0;

         while(true) {
            // Size is reread each turn, so appended parents run in this same call; false means
            // subtasks remain for a later call.
            if (index >= pending.size()) {
               if (!pending.isEmpty()) {
                  return false;
               }
               break;
            }

            Task task;
            if ((task = (Task)pending.get(index)) == null) {
               pending.remove(index);
               // Stepping back keeps the element after a removed one from being skipped when index
               // is raised.
               --index;
            } else if (task.execute()) {
               if (!task.active) {
                  if (task.parent != null) {
                     pending.add(task.parent);
                  }

                  this.done = task.done;
                  pending.remove(index);
                  --index;
               } else {
                  this.setName("Error in task: " + task.description + ", Error message: " + task.name);
                  pending.clear();
                  break;
               }
            }

            ++index;
         }

         return true;
      default:
         ArrayList requests = this.tasks;
         if (!requests.isEmpty()) {
            for(Object entry : requests) {
               Particle request = (Particle)entry;

               try {
                  ArrayList registered = ResourceRegistry.firstList;
                  if (registered.contains(request)) {
                     if (request == null) {
                        registered.remove(request);
                     } else {
                        // A count already at zero stays at zero and still closes the animation
                        // below.
                        if (request.animation.voiceCount > 0) {
                           --request.animation.voiceCount;
                        }

                        if (request.animation.voiceCount == 0) {
                           request.animation.close();
                           request.animation.releaseCache();
                           request.animation.setVolume(0);
                        }

                        ResourceRegistry.firstList.remove(request);
                     }
                  }
               } catch (Exception exception) {
                  // A failure records its message, clears the whole registry list and ends the
                  // call with true.
                  exception.printStackTrace();
                  this.setName(exception.getMessage());
                  ResourceRegistry.firstList.clear();
                  return true;
               }
            }

            return true;
         }

         return true;
      }
   }
}
