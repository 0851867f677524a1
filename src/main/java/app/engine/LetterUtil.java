package app.engine;

/**
 * Letter tests: which characters a name or a filtered text field takes as they are.
 */
public final class LetterUtil {

   /** Whether c is an ASCII letter or digit (text-input filter 1). */
   public static boolean isAlphanumeric(char c) {
      return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
   }

   /**
    * Whether a name keeps c without looking it up in CharsetTable.allowedSymbols/allowedExtras:
    * the same ASCII letters and digits.
    */
   public static boolean isAllowed(char c) {
      return isAlphanumeric(c);
   }
}
