package app.engine;

/**
 * A linked node that holds a name.
 */
public final class NamedValue extends LinkedNode {
   public final String value;


   public NamedValue(String name) {
      this.value = name;
   }
}
