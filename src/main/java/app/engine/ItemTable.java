package app.engine;

/**
 * Static tables: the world list as loaded (CharsetTable.readWorlds), CommandHandler.pendingCount
 * worlds long, in the order of the current sort.
 */
public final class ItemTable {

   public static CommandHandler[] commands;

   /**
    * The element's click mask (see Element.clickMask).
    */
   public static int getDepth(Element element) {
      return element.clickMask;
   }
}
