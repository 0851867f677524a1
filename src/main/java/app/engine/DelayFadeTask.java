/*
 * A task whose execute reports unfinished for delay calls, counting them in elapsed, and finished
 * afterwards; a static helper resets cached state to UNKNOWN on pooled render entries and on
 * HttpResponse.EMPTY's components.
 */
package app.engine;

public final class DelayFadeTask extends Task {

   public final int delay;
   public long elapsed;
   public static UiController pendingTask;

   public DelayFadeTask(Task parent, int delay) {
      super(parent);
      this.delay = delay;
      super.description = "DelayFadeTask";
   }

   /**
    * Marks every pooled render entry, and each component in HttpResponse.EMPTY when that list
    * isn't null, as UNKNOWN.
    */
   public static final void resetDelayedObjects() {
      EntryPoolIterator iterator = new EntryPoolIterator(RenderCache.pool);

      while (iterator.hasNext()) {
         ((TrackEntry)iterator.next()).cacheState = ValueType.UNKNOWN;
      }

      BaseMenuItem components = HttpResponse.EMPTY;
      if (components != null) {
         for (int i = 0; i < components.size; i++) {
            ((ToolbarState)components.get(i)).footerPanel = ValueType.UNKNOWN;
         }
      }
   }

   @Override
   public final boolean execute() {
      long elapsed = this.elapsed;
      // With delay 3, calls see elapsed 0, 1 and 2 and return false; the fourth call returns true,
      // as does every later call.
      if (elapsed < this.delay) {
         this.elapsed = elapsed + 1L;
         return false;
      }
      return true;
   }
}
