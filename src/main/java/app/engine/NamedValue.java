package app.engine;

/**
 * A linked node that holds a name.
 */
public final class NamedValue extends LinkedNode {
   public final String name;


   public NamedValue(String name) {
      this.name = name;
   }
}
