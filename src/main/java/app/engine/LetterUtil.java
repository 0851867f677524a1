package app.engine;

/**
 * Letter tests: which characters a name or a filtered text field takes as they are.
 */
public final class LetterUtil {

   /**
    * Whether c is an ASCII letter or digit: text-input filter 1 (TextEditor), and the characters a
    * name keeps without looking them up in CharsetTable.allowedSymbols/allowedExtras.
    */
   public static boolean isAllowed(char c) {
      return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
   }
}
