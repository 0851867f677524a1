/*
 * Starts element drags and hands out pooled click handlers, alongside an enum whose constants each
 * carry a code and a separate rank. applyPlacement stores the pressed element, its top-level
 * parent and the press offset in GameState, then copies the newest of GameState's parallel entry
 * arrays into a new Slot at ChecksumBase.activeLoader. obtainBuffer pops a ClickHandler from its
 * pool, or makes one, and resets it.
 */
package app.engine;

public enum Alignment2 implements Indexed {
   NONE(0, 0),
   HorizontalAlignment_centered(2, 1),
   ALTERNATE(1, 2);
   public final int code;
   public final int rank;
   public static Pixmap[] pendingNodes;

   Alignment2(int code, int rank) {
      this.code = code;
      this.rank = rank;
   }

   @Override
   public final int getIndex() {
      // The index is the rank, not the code or ordinal: ALTERNATE has code 1 but index 2.
      return this.rank;
   }

   public static final void applyPlacement(Element element, int x, int y) {
      // A drag starts only when none is active, GameState.busy is false and the element is
      // non-null; otherwise nothing changes.
      if (GameState.dragTarget == null && !GameState.busy && element != null) {
         // determine the top-level element
         Element rootElement = Buffers.walkParents(element);
         if (rootElement == null) {
            rootElement = element.overlayElement;
         }
         // Returning here, before dragTarget is set, means an element with no root from
         // walkParents or overlayElement never starts a drag.
         if (rootElement == null)
            return;

         GameState.dragTarget = element;
         // root element of active target
         rootElement = Buffers.walkParents(element);
         if (rootElement == null) {
            rootElement = element.overlayElement;
         }
         GameState.dragParent = rootElement;
         GameState.dragOffsetX = x;
         GameState.dragOffsetY = y;
         ByteSetting.lastIndex = 0;
         GameState.dragMoved = false;
         // entryCount - 1 is the index of the newest entry; with no entries it is -1 and
         // activeLoader keeps its old value.
         int cachedIndex = GameState.entryCount - 1;
         if (cachedIndex != -1) {
            ChecksumBase.activeLoader = new Slot();
            ChecksumBase.activeLoader.id = GameState.entryIds[cachedIndex];
            ChecksumBase.activeLoader.op = GameState.entryOpcodes[cachedIndex];
            ChecksumBase.activeLoader.arg1 = GameState.entryParams1[cachedIndex];
            ChecksumBase.activeLoader.arg2 = GameState.entryParams2[cachedIndex];
            ChecksumBase.activeLoader.arg3 = GameState.entryItemIds[cachedIndex];
            ChecksumBase.activeLoader.setName(GameState.entryTargets[cachedIndex]);
            ChecksumBase.activeLoader.text = GameState.entryLabels[cachedIndex];
         }
      }
   }

   /**
    * Takes a {@link ClickHandler} from {@link ClickHandler#pool}, or creates one.
    *
    * @return a {@link ClickHandler} with no target and a fresh {@link BitStream}
    */
   public static ClickHandler obtainBuffer() {
      ClickHandler buffer;
      if (ClickHandler.clickCount == 0) {
         buffer = new ClickHandler();
      } else {
         // clickCount is decremented before the read, so it always equals the number of handlers
         // left in the pool.
         buffer = ClickHandler.pool[--ClickHandler.clickCount];
      }
      // A pooled handler keeps its previous opcode and packet, so both are reset on every call.
      buffer.opcode = null;
      buffer.packet = new BitStream(5000);
      return buffer;
   }
}
