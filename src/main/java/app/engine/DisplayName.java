/*
 * Turns a raw name into a normalized key and gives names value semantics by that key, while
 * toString still shows the raw text. Each constructor trims the input and caps its trimmed length.
 * It then drops control characters and anything outside the allowed letters and the two symbol
 * tables, and maps the rest through CharMapper.toCanonical. The key is null when nothing usable is
 * left. Equality, hashing and ordering read only normalizedName.
 */
package app.engine;

public final class DisplayName implements Comparable {
   public final String rawName;
   public final String normalizedName;

   /**
    * The length cap depends on the kind: 12 by default or for a null kind, 20 when its value is 1.
    * For example, a trimmed 15-character name gets a null key by default but is processed under
    * value 1. The cap counts trimmed characters before any are dropped.
    */
   public DisplayName(String var1, ActionKind var2) {
      this.rawName = var1;
      String var3 = null;
      if(var1 != null) {
         int var4 = var1.length();

         int var5;
         // Skips leading spaces as CharUtil.isSpace judges them, and the loop below backs off
         // trailing ones. Input that is all spaces leaves an empty range, so the key stays null.
         for(var5 = 0; var5 < var4 && CharUtil.isSpace(var1.charAt(var5)); ++var5) {
            ;
         }

         while(var4 > var5 && CharUtil.isSpace(var1.charAt(var4 - 1))) {
            --var4;
         }

         int var6 = var4 - var5;
         if(var6 >= 1) {
            boolean var7 = true;
            if(var2 != null && var2.value == 1) {
               var7 = false;
            }

            if(var6 <= (var7?12:20)) {
               StringBuilder var8 = new StringBuilder(var6);

               label65:
               for(int var9 = var5; var9 < var4; ++var9) {
                  char var10 = var1.charAt(var9);
                  if(!Character.isISOControl(var10)) {
                     // A character that is not an allowed letter survives only if it is among the
                     // first 53 entries of allowedSymbols or the first 3 of allowedExtras.
                     // Otherwise the outer loop continues, so the character is dropped and the
                     // rest of the name is still read.
                     if(!LetterUtil.isAllowed(var10)) {
                        char[] var11 = CharsetTable.allowedSymbols;
                        int var12 = 0;

                        label57:
                        while(true) {
                           if(var12 < 53) {
                              if(var11[var12] != var10) {
                                 ++var12;
                                 continue;
                              }
                              break;
                           }

                           char[] var13 = CharsetTable.allowedExtras;

                           for(int var14 = 0; var14 < 3; ++var14) {
                              if(var13[var14] == var10) {
                                 break label57;
                              }
                           }
                           continue label65;
                        }
                     }

                     // A canonical value of 0 means the character maps to nothing and is left out.
                     char var15 = CharMapper.toCanonical(var10);
                     if(var15 != 0) {
                        var8.append(var15);
                     }
                  }
               }

               if(var8.length() != 0) {
                  var3 = var8.toString();
               }
            }
         }
      }

      this.normalizedName = var3;
   }

   public final boolean isValid() {
      return this.normalizedName != null;
   }

   /**
    * Names without a key sort after every keyed name, and two keyless names compare equal. For
    * example, a null key against "bob" returns 1.
    */
   public final int compareNormalized(DisplayName var1) {
      String var2 = this.normalizedName;
      String var3 = var1.normalizedName;
      return var2 == null?(var3 == null?0:1):(var3 == null?-1:var2.compareTo(var3));
   }

   @Override
   public final int compareTo(Object var1) {
      return this.compareNormalized((DisplayName)var1);
   }

   @Override
   public final boolean equals(Object var1) {
      boolean var2 = false;
      if(var1 instanceof DisplayName) {
         DisplayName var3 = (DisplayName)var1;
         if(this.normalizedName == null) {
            var2 = var3.normalizedName == null;
         } else if(var3.normalizedName != null && this.hashCode() == var3.hashCode()) {
            var2 = this.normalizedName.equals(var3.normalizedName);
         }
      }

      return var2;
   }

   @Override
   public final int hashCode() {
      return this.normalizedName == null?0:this.normalizedName.hashCode();
   }

   @Override
   public final String toString() {
      return this.rawName;
   }

   /**
    * Applies the same rules with the 12-character cap fixed. The two bodies share no code, so a
    * rule change belongs in both.
    */
   public DisplayName(String var1) {
      this.rawName = var1;
      String var2 = null;
      if(var1 != null) {
         int var3 = var1.length();

         int var4;
         for(var4 = 0; var4 < var3 && CharUtil.isSpace(var1.charAt(var4)); ++var4) {
            ;
         }

         while(var3 > var4 && CharUtil.isSpace(var1.charAt(var3 - 1))) {
            --var3;
         }

         int var5 = var3 - var4;
         if(var5 >= 1 && var5 <= 12) {
            StringBuilder var6 = new StringBuilder(var5);

            label61:
            for(int var7 = var4; var7 < var3; ++var7) {
               char var8 = var1.charAt(var7);
               if(!Character.isISOControl(var8)) {
                  if(!LetterUtil.isAllowed(var8)) {
                     char[] var9 = CharsetTable.allowedSymbols;
                     int var10 = 0;

                     label53:
                     while(true) {
                        if(var10 < 53) {
                           if(var8 != var9[var10]) {
                              ++var10;
                              continue;
                           }
                           break;
                        }

                        char[] var11 = CharsetTable.allowedExtras;

                        for(int var12 = 0; var12 < 3; ++var12) {
                           if(var11[var12] == var8) {
                              break label53;
                           }
                        }
                        continue label61;
                     }
                  }

                  char var13 = CharMapper.toCanonical(var8);
                  if(var13 != 0) {
                     var6.append(var13);
                  }
               }
            }

            if(var6.length() != 0) {
               var2 = var6.toString();
            }
         }
      }

      this.normalizedName = var2;
   }
}
