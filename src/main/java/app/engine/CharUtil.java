package app.engine;

/**
 * Character tests shared by the name code.
 */
public final class CharUtil {

   /**
    * Whether c counts as a space in a name: the space, the no-break space, the underscore and the
    * hyphen. DisplayName trims these from both ends; CharMapper turns the ones kept inside a name
    * into '_'.
    */
   public static boolean isSpace(char c) {
      return c == ' ' || c == '\u00a0' || c == '_' || c == '-';
   }
}
