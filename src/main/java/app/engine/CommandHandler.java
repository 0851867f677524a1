/*
 * Executes one script opcode per runOpcode call against two shared operand stacks, then reports
 * whether it recognised the opcode: it returns 1 after handling one and 2 otherwise. A branch pops
 * its arguments by lowering a stack pointer and pushes results by writing at the pointer and then
 * raising it. Each branch must therefore move each pointer by exactly its argument and result
 * counts, or later opcodes read the wrong slots. Branches either write game, audio or mode state,
 * or build a ClickHandler packet through RequestQueue.createBuffer and hand it to
 * GameState.session.enqueue. decodeString separately turns a byte range into a String, mapping
 * some byte values through CharsetTable.
 */
package app.engine;

/**
 * Static interpreter for script opcodes 3100-3189. Ints live in RegionLoader.idBuffer at
 * ScriptCounters.intStackPointer, and strings live in RegionLoader.nameBuffer at
 * StringCounters.stackSp.
 */
public final class CommandHandler {
   public static int[] stackOne = new int[]{1, 1, 1, 1};
   public static int[] stackIndex = new int[]{0, 1, 2, 3};
   public static int pendingCount;
   public static int pendingIndex;
   public int id;
   public int type;
   public int flags;
   public String name;
   public String description;
   public int location;
   public int count;

   public CommandHandler() {
   }

   public CommandHandler(int variant) {
   }

   /**
    * Builds a String from length bytes starting at offset, reading each byte as unsigned. The
    * result has at most length characters, because zero bytes add nothing; for example the bytes
    * 65, 0, 66 give "AB".
    */
   public static String decodeString(byte[] bytes, int offset, int length) {
      char[] chars = new char[length];
      int count = 0;

      for(int index = 0; index < length; ++index) {
         int value = bytes[index + offset] & 255;
         // A zero byte is skipped rather than treated as an end marker, so the bytes after it
         // still appear in the result.
         if(value != 0) {
            // bytes 128-159 go through the extended charset table; unmapped ones become '?'
            if(value >= 128 && value < 160) {
               value = CharsetTable.charTable[value - 128];
               if(value == 0) {
                  value = 63;
               }
            }

            // Values outside 128-159 become the char with the same code, so 65 gives 'A' and 233
            // gives U+00E9.
            chars[count++] = (char)value;
         }
      }

      // Only the first count slots hold characters; the unused tail left by skipped zeros is
      // dropped.
      return new String(chars, 0, count);
   }

   /**
    * Returns 1 once the opcode is handled and 2 when no branch matches. flag picks the target for
    * 3109 and 3140: RegionLoader.activeSlot when true, EventQueue2.shared when false. It is also
    * reused as scratch for boolean arguments. When a branch pops several ints, it lowers the
    * pointer first and reads upward, so the value pushed first sits at the lowest index: with the
    * pointer at 10, 3101 reads its first argument from slot 8 and its second from slot 9.
    */
   public static int runOpcode(int opcode, boolean flag) {
      AudioSettings settings;
      if(opcode == 3100) {
         // Pops one string and adds it as a cache entry of kind 0, with an empty string as the
         // second argument.
         ColorCache.addCacheEntry(0, "", RegionLoader.nameBuffer[--StringCounters.stackSp], (String)null);
         return 1;
      } else {
         PacketSender session;
         String text;
         int value;
         Player player;
         if(opcode == 3101) {
            ScriptCounters.intStackPointer -= 2;
            player = SharedState.lastEvent;
            int[] ints = RegionLoader.idBuffer;
            value = ScriptCounters.intStackPointer;
            Opcode.updateTargetState(player, ints[value], ints[value + 1]);
            return 1;
         } else if(opcode == 3103) {
            // The request takes effect only while RegionLoader.loaded is false; once loaded, 3103
            // pops nothing and changes nothing.
            if(!RegionLoader.loaded) {
               RegionLoader.sortingEnabled = true;
            }

            return 1;
         } else if(opcode == 3104) {
            text = RegionLoader.nameBuffer[--StringCounters.stackSp];
            value = 0;
            // Text that fails Opcode.isParsableInt sends 0 instead of failing, so "12" sends 12
            // and "abc" sends 0.
            if(Opcode.isParsableInt(text)) {
               value = QueryState.parseRadix(text, 10);
            }

            session = GameState.session;
            ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_53, session.textSource);
            packet.packet.writeInt(value);
            session.enqueue(packet);
            return 1;
         } else if(opcode == 3105) {
            text = RegionLoader.nameBuffer[--StringCounters.stackSp];
            session = GameState.session;
            ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_44, session.textSource);
            // The leading byte is the text's character count plus one, for example 4 for "abc",
            // and the string follows it.
            packet.packet.writeByte(text.length() + 1);
            packet.packet.writeCString(text);
            session.enqueue(packet);
            return 1;
         } else if(opcode == 3106) {
            text = RegionLoader.nameBuffer[--StringCounters.stackSp];
            session = GameState.session;
            // Same layout as 3105; only the packet opcode differs.
            ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_48, session.textSource);
            packet.packet.writeByte(text.length() + 1);
            packet.packet.writeCString(text);
            session.enqueue(packet);
            return 1;
         } else {
            int index;
            int id;
            if(opcode == 3107) {
               // The action int and the name string come from separate stacks, so the order in
               // which a script pushes them does not matter.
               int action = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
               text = RegionLoader.nameBuffer[--StringCounters.stackSp];
               value = RegionData.count;
               int[] playerIds = RegionData.indices;
               // The name is built once and compared with each player's position through equals.
               DisplayName targetName = new DisplayName(text, Tier.handler);

               // Scans the first RegionData.count ids in RegionData.indices. It skips empty slots,
               // the player in SharedState.lastEvent and players without a position, and acts only
               // on the first match.
               for(index = 0; index < value; ++index) {
                  id = playerIds[index];
                  player = GameState.players[id];
                  if(player != null && player != SharedState.lastEvent && player.position != null && player.position.equals(targetName)) {
                     // Actions 1, 4, 6 and 7 each send one packet carrying the matched player's
                     // id. Each action uses its own opcode, field order and byte or short
                     // encoding, and these layouts must match what the receiving side decodes.
                     if(action == 1) {
                        session = GameState.session;
                        ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_51, session.textSource);
                        packet.packet.writeShort(playerIds[index]);
                        packet.packet.writeByteNeg(0);
                        session.enqueue(packet);
                        return 1;
                     }

                     if(action == 4) {
                        session = GameState.session;
                        ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_23, session.textSource);
                        packet.packet.writeByteC(0);
                        packet.packet.writeShortB(playerIds[index]);
                        session.enqueue(packet);
                        return 1;
                     }

                     if(action == 6) {
                        session = GameState.session;
                        ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_41, session.textSource);
                        packet.packet.writeByteC(0);
                        packet.packet.writeShort(playerIds[index]);
                        session.enqueue(packet);
                        return 1;
                     }

                     // Action 7 reaches the shared return below. Any action other than 1, 4, 6 or
                     // 7 also reaches it, sending nothing but still ending the search.
                     if(action == 7) {
                        session = GameState.session;
                        ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_18, session.textSource);
                        packet.packet.writeShortA(playerIds[index]);
                        packet.packet.writeByteC(0);
                        session.enqueue(packet);
                     }

                     return 1;
                  }
               }

               // Reached only when no player matched; the name is reported as an entry of kind 4.
               ColorCache.addCacheEntry(4, "", (String)("Unable to find " + text), (String)null);
               return 1;
            } else {
               if(opcode == 3108) {
                  // Pops three ints: the last one pushed selects the scene element, and the two
                  // below it are the placement arguments.
                  ScriptCounters.intStackPointer -= 3;
                  value = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
                  index = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
                  id = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
                  Alignment2.applyPlacement(SoundSystem.sceneManager.getElement(id), value, index);
                  return 1;
               } else if(opcode == 3109) {
                  ScriptCounters.intStackPointer -= 2;
                  value = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
                  index = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
                  // Same placement as 3108, but the target comes from flag instead of a popped id.
                  Alignment2.applyPlacement(flag?RegionLoader.activeSlot:EventQueue2.shared, value, index);
                  return 1;
               } else {
                  if(opcode == 3110) {
                     // Only exactly 1 counts as true; 0, 2 or -1 all give false. Every boolean pop
                     // below uses the same test.
                     if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                        flag = true;
                     } else {
                        flag = false;
                     }

                     RequestTask.initialized = flag;
                     return 1;
                  } else if(opcode == 3111) {
                     // Pushes the setting as 1 or 0, the same encoding that 3112 accepts.
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = AudioSettings.settings.enabled?1:0;
                     return 1;
                  } else if(opcode == 3112) {
                     if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                        flag = true;
                     } else {
                        flag = false;
                     }

                     AudioSettings.settings.enabled = flag;
                     // Animation.saveState follows each change to AudioSettings.settings in this
                     // method.
                     Animation.saveState();
                     return 1;
                  } else if(opcode == 3113) {
                     // The url string and the flag int are popped from their own stacks.
                     text = RegionLoader.nameBuffer[--StringCounters.stackSp];
                     if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                        flag = true;
                     } else {
                        flag = false;
                     }

                     EventQueue2.openUrl(text, flag);
                     return 1;
                  } else {
                     int intArg;
                     if(opcode == 3115) {
                        // Pops one int and sends it as a short in an OPCODE_59 packet.
                        intArg = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                        session = GameState.session;
                        ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_59, session.textSource);
                        packet.packet.writeShort(intArg);
                        session.enqueue(packet);
                        return 1;
                     } else if(opcode == 3116) {
                        // Pops one int and two strings; the string pushed first becomes firstText.
                        intArg = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                        StringCounters.stackSp -= 2;
                        String firstText = RegionLoader.nameBuffer[StringCounters.stackSp];
                        String secondText = RegionLoader.nameBuffer[StringCounters.stackSp + 1];
                        // overlong strings are silently dropped
                        if(firstText.length() > 500) {
                           // All three pops have already happened, so this early return leaves
                           // both stacks balanced and sends no packet.
                           return 1;
                        }

                        if(secondText.length() > 500) {
                           return 1;
                        }

                        session = GameState.session;
                        ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_32, session.textSource);
                        Reader buffer = packet.packet;
                        String tag = ItemDefinition.tag;
                        // The size short is both text lengths plus three; for example, lengths 4
                        // and 6 give 6 + 6 + 1 = 13.
                        id = firstText.length() + 2;
                        packet.packet.writeShort(id + secondText.length() + 1);
                        // secondText is written before firstText, and the popped int follows as
                        // one byte.
                        packet.packet.writeCString(secondText);
                        packet.packet.writeCString(firstText);
                        packet.packet.writeByteA(intArg);
                        session.enqueue(packet);
                        return 1;
                     } else if(opcode == 3117) {
                        // Discards one int argument without using it.
                        --ScriptCounters.intStackPointer;
                        return 1;
                     } else if(opcode == 3118) {
                        // Only the pop changes any state in this branch.
                        value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                        int gameValue = GameState.gameValue;
                        return 1;
                     } else if(opcode == 3119) {
                        if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                           flag = true;
                        } else {
                           flag = false;
                        }

                        GameState.flagA = flag;
                        return 1;
                     } else if(opcode == 3120) {
                        if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                           // Each of 3120-3123 sets or clears one bit of GameState.flagBits and
                           // leaves the other bits alone. -2 is ~1, so clearing turns 0b1011 into
                           // 0b1010; 3121-3123 handle bits 2, 4 and 8 with the masks -3, -5 and
                           // -9.
                           GameState.flagBits |= 1;
                        } else {
                           GameState.flagBits &= -2;
                        }

                        return 1;
                     } else if(opcode == 3121) {
                        if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                           GameState.flagBits |= 2;
                        } else {
                           GameState.flagBits &= -3;
                        }

                        return 1;
                     } else if(opcode == 3122) {
                        if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                           GameState.flagBits |= 4;
                        } else {
                           GameState.flagBits &= -5;
                        }

                        return 1;
                     } else if(opcode == 3123) {
                        if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                           GameState.flagBits |= 8;
                        } else {
                           GameState.flagBits &= -9;
                        }

                        return 1;
                     } else if(opcode == 3124) {
                        // Clears those four bits at once, together with any other bits set in
                        // flagBits.
                        GameState.flagBits = 0;
                        return 1;
                     } else if(opcode == 3125) {
                        if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                           flag = true;
                        } else {
                           flag = false;
                        }

                        GameState.flagB = flag;
                        return 1;
                     } else if(opcode == 3126) {
                        if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                           flag = true;
                        } else {
                           flag = false;
                        }

                        GameState.flagC = flag;
                        return 1;
                     } else if(opcode == 3127) {
                        if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                           flag = true;
                        } else {
                           flag = false;
                        }

                        GameState.flagD = flag;
                        return 1;
                     } else if(opcode == 3128) {
                        // Pushes flagD as 1 or 0, so the value set by 3127 can be read back.
                        RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.flagD?1:0;
                        return 1;
                     } else if(opcode == 3129) {
                        // The int pushed first becomes viewX and the second becomes viewY.
                        ScriptCounters.intStackPointer -= 2;
                        GameState.viewX = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
                        GameState.viewY = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
                        return 1;
                     } else if(opcode == 3130) {
                        // Pops and ignores two ints; 3131 below ignores one.
                        ScriptCounters.intStackPointer -= 2;
                        return 1;
                     } else if(opcode == 3131) {
                        --ScriptCounters.intStackPointer;
                        return 1;
                     } else if(opcode == 3132) {
                        // Pushes two results; Language.count ends up below Language.height.
                        RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Language.count;
                        RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Language.height;
                        return 1;
                     } else if(opcode != 3133) {
                        if(opcode == 3134) {
                           // 3134, 3145, 3148, 3156, 3169, 3176, 3177 and 3179 touch neither
                           // stack.
                           return 1;
                        } else if(opcode == 3135) {
                           ScriptCounters.intStackPointer -= 2;
                           return 1;
                        } else if(opcode == 3136) {
                           // 3136 and 3137 pop the mode argument. 3138 and 3139 change only
                           // modeValue and keep the previous modeArg.
                           GameState.modeValue = 3;
                           GameState.modeArg = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                           return 1;
                        } else if(opcode == 3137) {
                           GameState.modeValue = 2;
                           GameState.modeArg = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                           return 1;
                        } else if(opcode == 3138) {
                           GameState.modeValue = 0;
                           return 1;
                        } else if(opcode == 3139) {
                           GameState.modeValue = 1;
                           return 1;
                        } else if(opcode == 3140) {
                           GameState.modeValue = 3;
                           // Mode 3 again, but the argument is the lastFrame of the target chosen
                           // by flag rather than a popped int.
                           GameState.modeArg = (flag?RegionLoader.activeSlot:EventQueue2.shared).lastFrame;
                           return 1;
                        } else if(opcode == 3141) {
                           if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                              flag = true;
                           } else {
                              flag = false;
                           }

                           AudioSettings.settings.muted = flag;
                           Animation.saveState();
                           return 1;
                        } else if(opcode == 3142) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = AudioSettings.settings.muted?1:0;
                           return 1;
                        } else if(opcode == 3143) {
                           if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                              flag = true;
                           } else {
                              flag = false;
                           }

                           // A false value also empties AudioSettings.settings.text and saves it;
                           // true leaves the text as it was.
                           GameState.flagE = flag;
                           if(!flag) {
                              settings = AudioSettings.settings;
                              settings.text = "";
                              Animation.saveState();
                           }

                           return 1;
                        } else if(opcode == 3144) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.flagE?1:0;
                           return 1;
                        } else if(opcode == 3145) {
                           return 1;
                        } else if(opcode == 3146) {
                           if(RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1) {
                              flag = true;
                           } else {
                              flag = false;
                           }

                           // The stored setting is the negation: popping 1 stores inverted =
                           // false, and any other value stores true.
                           if(!flag) {
                              flag = true;
                           } else {
                              flag = false;
                           }

                           settings = AudioSettings.settings;
                           settings.inverted = flag;
                           Animation.saveState();
                           return 1;
                        } else if(opcode == 3147) {
                           // Pushes the negation back, so 3146 with 1 followed by 3147 pushes 1.
                           if(AudioSettings.settings.inverted) {
                              RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           } else {
                              RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
                           }

                           return 1;
                        } else if(opcode == 3148) {
                           return 1;
                        } else if(opcode == 3149) {
                           // Opcodes 3149-3152 push a constant 0 and pop nothing.
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3150) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3151) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3152) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3153) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = DataDirectory.value;
                           return 1;
                        } else if(opcode == 3154) {
                           int i;
                           int[] stack = RegionLoader.idBuffer;
                           // The result slot is claimed before the computation, so the pointer
                           // already points past it.
                           value = ScriptCounters.intStackPointer++;
                           int progress;
                           // progress scaled to 0..10000; full when no messages are pending
                           if(GameState.chatMessages != null && GameState.chatIndex < GameState.chatMessages.size()) {
                              progress = 0;

                              // Sums readyCount over messages 0 through chatIndex inclusive.
                              for(i = 0; i <= GameState.chatIndex; ++i) {
                                 progress += ((ColorCache)GameState.chatMessages.get(i)).readyCount;
                              }

                              // Scales the sum to 0..10000: readyCounts summing to 30 with
                              // chatTotal 120 give 30 * 10000 / 120 = 2500. The multiplication
                              // comes before the integer division, so fractions are not truncated
                              // early.
                              progress = progress * '\u2710' / GameState.chatTotal;
                           } else {
                              progress = 10000;
                           }

                           stack[value] = progress;
                           return 1;
                        } else if(opcode == 3155) {
                           // From here to 3180, each branch only pops its inputs and pushes fixed
                           // results (0 for ints, "" for strings), so stack depths stay where a
                           // script expects them.
                           --StringCounters.stackSp;
                           return 1;
                        } else if(opcode == 3156) {
                           return 1;
                        } else if(opcode == 3157) {
                           ScriptCounters.intStackPointer -= 2;
                           return 1;
                        } else if(opcode == 3158) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3159) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3160) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3161) {
                           --ScriptCounters.intStackPointer;
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3162) {
                           --ScriptCounters.intStackPointer;
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3163) {
                           --StringCounters.stackSp;
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3164) {
                           --ScriptCounters.intStackPointer;
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           return 1;
                        } else if(opcode == 3165) {
                           --ScriptCounters.intStackPointer;
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3166) {
                           ScriptCounters.intStackPointer -= 2;
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3167) {
                           ScriptCounters.intStackPointer -= 2;
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3168) {
                           // Pops two ints and pushes nine empty strings onto the string stack.
                           ScriptCounters.intStackPointer -= 2;
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                           return 1;
                        } else if(opcode == 3169) {
                           return 1;
                        } else if(opcode == 3170) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3171) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3172) {
                           --ScriptCounters.intStackPointer;
                           return 1;
                        } else if(opcode == 3173) {
                           --ScriptCounters.intStackPointer;
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3174) {
                           --ScriptCounters.intStackPointer;
                           return 1;
                        } else if(opcode == 3175) {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                           return 1;
                        } else if(opcode == 3176) {
                           return 1;
                        } else if(opcode == 3177) {
                           return 1;
                        } else if(opcode == 3178) {
                           --StringCounters.stackSp;
                           return 1;
                        } else if(opcode == 3179) {
                           return 1;
                        } else if(opcode == 3180) {
                           --StringCounters.stackSp;
                           return 1;
                        } else if(opcode == 3181) {
                           // Pops one int and passes it unchanged to VolumeControl.setVolume.
                           VolumeControl.setVolume(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
                           return 1;
                        } else if(opcode == 3182) {
                           settings = AudioSettings.settings;
                           // Maps brightness to a value that falls as brightness rises: 0.5 gives
                           // 100, 0.7 gives 100 - 40 = 60, and 1.0 gives 0.
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 100 - Math.round(((float)settings.brightness - 0.5F) * 200.0F);
                           return 1;
                        } else if(opcode == 3189) {
                           // Loads the sequence for a popped id. Its entity id is added to
                           // GameState.visibleIds only if the sequence has an entity and
                           // MouseSampler.getLoadState returns 2 for it.
                           PathState sequence = SequenceNode.loadSequence(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
                           if(sequence.hasEntity() && MouseSampler.getLoadState(sequence.entityId) == 2) {
                              GameState.visibleIds.add(Integer.valueOf(sequence.entityId));
                           }

                           return 1;
                        } else {
                           // No branch matched, and neither stack has been touched.
                           return 2;
                        }
                     } else {
                        // Opcode 3133: pops one int and ignores it.
                        --ScriptCounters.intStackPointer;
                        return 1;
                     }
                  }
               }
            }
         }
      }
   }
}
