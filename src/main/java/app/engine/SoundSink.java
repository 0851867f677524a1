package app.engine;

/**
 * Mixes a list of sound nodes into one output: the root that the audio output renders, and the
 * sink of an AudioMixer where released voices play out their fade. A node stays in the list until
 * it unlinks itself at its end or is removed. Nodes that the output's scheduling skipped this round
 * (linked false) are advanced without being heard.
 */
public final class SoundSink extends QueueNode {
   public final NodeList2 nodes = new NodeList2();

   public final synchronized void add(QueueNode node) {
      this.nodes.addLast(node);
   }

   public final synchronized void remove(QueueNode node) {
      node.unlink();
   }

   @Override
   public final synchronized void render(int offset, int length, int[] buffer) {
      for(QueueNode node = (QueueNode)this.nodes.popLast(); node != null; node = (QueueNode)this.nodes.nextNode()) {
         if(node.linked) {
            node.render(offset, length, buffer);
         } else {
            node.advance(length);
         }
      }
   }

   @Override
   public final synchronized void advance(int length) {
      for(QueueNode node = (QueueNode)this.nodes.popLast(); node != null; node = (QueueNode)this.nodes.nextNode()) {
         node.advance(length);
      }
   }

   @Override
   public final synchronized QueueNode getChild() {
      return (QueueNode)this.nodes.popLast();
   }

   @Override
   public final int getCost() {
      return 0;
   }

   @Override
   public final synchronized QueueNode getSibling() {
      return (QueueNode)this.nodes.nextNode();
   }
}
