package app.engine;

/**
 * Orders nodes by ascending priority. Both comparisons use the same rule and expect another
 * PriorityNode.
 */
public final class PriorityNode extends CacheEntry2 {
   public int priority;
   /**
    * A friend's online status, above 0 while the friend is logged in (Player.isInCombat). The
    * friend-list records this program reads carry no status, so it stays 0 until one sets it.
    */
   public int status;

   @Override
   public final int compareKey(CacheEntry2 other) {
      PriorityNode node = (PriorityNode)other;
      return this.priority - node.priority;
   }

   @Override
   public final int compareTo(Object other) {
      PriorityNode node = (PriorityNode)other;
      return this.priority - node.priority;
   }
}
