package app.engine;

/**
 * Maps a name's characters to the form names are compared, hashed and sorted in.
 */
public final class CharMapper {

   /**
    * The canonical char of c: letters lower-cased, the accented Latin-1 letters of
    * CharsetTable.allowedSymbols as their plain lower-case letter, spaces (CharUtil.isSpace) as
    * '_', digits as they are; 0 for anything else, which DisplayName drops.
    */
   public static char toCanonical(char c) {
      if (c >= '0' && c <= '9' || c >= 'a' && c <= 'z') {
         return c;
      }

      if (c >= 'A' && c <= 'Z') {
         return (char) (c + 32);
      }

      if (CharUtil.isSpace(c)) {
         return '_';
      }

      char[] symbols = CharsetTable.allowedSymbols;
      for (int i = 0; i < symbols.length; ++i) {
         if (symbols[i] == c) {
            return CharsetTable.symbolLetters.charAt(i);
         }
      }

      return 0;
   }
}
