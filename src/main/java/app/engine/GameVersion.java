/*
 * Fixed set of named versions, each giving its label and the index getIndex returns, which matches
 * declaration order.
 */
package app.engine;

public enum GameVersion implements Indexed {
   runescape("runescape", 0),
   stellardawn("stellardawn", 1),
   game3("game3", 2),
   game4("game4", 3),
   game5("game5", 4),
   oldscape("oldscape", 5);

   public final String label;
   public final int index;

   private GameVersion(String label, int index) {
      this.label = label;
      this.index = index;
   }

   @Override
   public final int getIndex() {
      return this.index;
   }
}
