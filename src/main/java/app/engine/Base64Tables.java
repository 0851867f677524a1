/*
 * Builds three 64-entry encoding alphabets and one shared decoding table once, when the class
 * loads; all four are public static arrays that other code reads directly. The three alphabets are
 * the same for indices 0-61 ('A'-'Z', 'a'-'z', '0'-'9') and differ only in the characters at 62
 * and 63.
 */
package app.engine;

public abstract class Base64Tables {
   public static final char[] standardEncodeTable;
   public static final char[] urlSafeEncodeTable;
   public static final char[] urlSafeStarEncodeTable;
   public static final int[] decodeTable;

   static {
      standardEncodeTable = new char[64];

      int i;
      // Index plus 65 gives 'A'-'Z' for 0-25, index plus 71 gives 'a'-'z' for 26-51 (26 + 71 =
      // 97), and index minus 4 gives '0'-'9' for 52-61 (52 - 4 = 48).
      for(i = 0; i < 26; ++i) {
         standardEncodeTable[i] = (char)(i + 65);
      }

      for(i = 26; i < 52; ++i) {
         standardEncodeTable[i] = (char)(i + 71);
      }

      for(i = 52; i < 62; ++i) {
         standardEncodeTable[i] = (char)(i - 4);
      }

      // The standard alphabet ends with '+' at 62 and '/' at 63.
      standardEncodeTable[62] = 43;
      standardEncodeTable[63] = 47;
      urlSafeStarEncodeTable = new char[64];

      for(i = 0; i < 26; ++i) {
         urlSafeStarEncodeTable[i] = (char)(i + 65);
      }

      for(i = 26; i < 52; ++i) {
         urlSafeStarEncodeTable[i] = (char)(i + 71);
      }

      for(i = 52; i < 62; ++i) {
         urlSafeStarEncodeTable[i] = (char)(i - 4);
      }

      // This variant puts '*' at 62 and '-' at 63.
      urlSafeStarEncodeTable[62] = 42;
      urlSafeStarEncodeTable[63] = 45;
      urlSafeEncodeTable = new char[64];

      for(i = 0; i < 26; ++i) {
         urlSafeEncodeTable[i] = (char)(i + 65);
      }

      for(i = 26; i < 52; ++i) {
         urlSafeEncodeTable[i] = (char)(i + 71);
      }

      for(i = 52; i < 62; ++i) {
         urlSafeEncodeTable[i] = (char)(i - 4);
      }

      // The url-safe variant puts '-' at 62 and '_' at 63.
      urlSafeEncodeTable[62] = 45;
      urlSafeEncodeTable[63] = 95;
      // The table is indexed by character code, so only codes 0-127 can be looked up; every slot
      // starts at -1, which marks a character outside all three alphabets.
      decodeTable = new int[128];

      int[] table;
      for(i = 0; i < decodeTable.length; ++i) {
         table = decodeTable;
         table[i] = -1;
      }

      for(i = 65; i <= 90; ++i) {
         decodeTable[i] = i - 65;
      }

      for(i = 97; i <= 122; ++i) {
         decodeTable[i] = i - 71;
      }

      // Digits decode to 52-61; for example '7' (code 55) gives 59.
      for(i = 48; i <= 57; ++i) {
         decodeTable[i] = i + 4;
      }

      // accept the symbols of every alphabet variant
      table = decodeTable;
      // '+' and '*' both decode to 62; '/', '-' and '_' decode to 63, so the url-safe '-' (its
      // 62) reads as the star alphabet's 63.
      table[43] = 62;
      table[47] = 63;
      table[42] = 62;
      table[45] = 63;
      table[95] = 63;
   }
}
