package app.engine;

/**
 * One step of the music work queued in ResourceRegistry.thirdList. execute is called once per
 * cycle until it returns true; parent then runs in its place. setName records an error: a task
 * that returns true while active has failed, and name holds the message.
 */
public abstract class Task {
   public final Task parent;
   public String description;
   public String name;
   public boolean active;
   public boolean done;

   public Task(Task parent) {
      this.parent = parent;
   }

   public abstract boolean execute();

   public final void setName(String message) {
      this.name = message;
      this.active = true;
   }
}
