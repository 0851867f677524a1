package app.engine;

/**
 * The member list of the chat channel the player has joined (HttpResponse.EMPTY): entries are
 * ToolbarState members, whose friend and ignore states DelayFadeTask.resetDelayedObjects clears
 * when the social lists change.
 */
public final class BaseMenuItem extends EntryCache {

   public BaseMenuItem(int capacity) {
      super(capacity);
   }

   @Override
   public final CacheEntry2 createEntry() {
      return new ToolbarState();
   }

   @Override
   public final CacheEntry2[] createArray(int capacity) {
      return new ToolbarState[capacity];
   }
}
