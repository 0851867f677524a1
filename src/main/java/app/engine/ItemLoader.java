/*
 * Turns login response codes into message lines and game-state and mode changes. Provides small
 * static lookups for cached game objects, object option flags and cached definitions decoded from
 * an opcode byte stream. Hosts the main script opcode dispatcher. The dispatcher works on two
 * shared operand stacks, RegionLoader.idBuffer for ints and RegionLoader.nameBuffer for strings,
 * and reads or replaces the current element held in RegionLoader.activeSlot or EventQueue2.shared.
 * Instances are masked bit-field writers: read fills index, value, startBit and endBit from a
 * Reader in a layout chosen by type, and apply then writes the masked bits into a
 * ConfigDefinition, so read must run before apply.
 */
package app.engine;

import app.platform.ClientState;
import app.tls.TlsTransport;
import client.cache.CacheServiceFactory;
import java.util.Arrays;
import layout.Layout;
import runtime.ops.OpcodeTask;

/**
 * Each instance holds one masked write. Type 0 targets the ConfigDefinition.sortKeys array, and
 * any other type targets an IntNode in the ConfigDefinition.parameters map.
 */
public final class ItemLoader extends ParamSetReader {

   /**
    * For type 0 this is the slot in sortKeys; for other types it is the key into the parameters
    * map.
    */
   public int index;
   /**
    * For type 0 this is the value to store; for other types it is the lowest bit of the field.
    */
   public int value;
   /**
    * For type 0 this is the lowest bit of the field; for other types it is the highest bit,
    * inclusive.
    */
   public int startBit;
   /**
    * For type 0 this is the highest bit, inclusive; for other types it is the value to store.
    */
   public int endBit;
   /**
    * Fixed at construction. It selects both the byte layout in read and the target in apply, so
    * one instance always reads and writes in the same shape.
    */
   public final int type;


   /**
    * The four bit fields stay at zero until read fills them.
    */
   public ItemLoader(int var1) {
      this.type = var1;
   }

   /**
    * Up to three message lines go to SceneLoader.setConfig. Most codes also fall through to the
    * shared tail at the end, which switches to game state 10. Codes 56, 57, 62, 63, 65, 67 and a
    * first 68 return early and skip that tail.
    */
   public static void showLoginResponse(int var0) {
      // DataDirectory.sequence is captured before any call below, so the tail can tell whether one
      // of those calls advanced it.
      int var1 = DataDirectory.sequence;
      // The three negative codes all report a connection failure and suggest another world; they
      // differ only in the first line.
      if(var0 == -3) {
         SceneLoader.setConfig("Connection timed out.", "Please try using a different world.", "");
      } else if(var0 == -2) {
         SceneLoader.setConfig("Error connecting to server.", "Please try using a different world.", "");
      } else if(var0 == -1) {
         SceneLoader.setConfig("No response from server.", "Please try using a different world.", "");
      } else if(var0 == 3) {
         // Code 3 sets no message here; it switches to mode 3 and sets DataDirectory.stage to 1
         // before reaching the tail.
         ItemComparator.setMode(3);
         DataDirectory.stage = 1;
      } else if(var0 == 4) {
         // Codes 4, 18 and 32 all select mode 14 and differ only in DataDirectory.variant, which
         // becomes 0, 1 or 2 respectively.
         ItemComparator.setMode(14);
         DataDirectory.variant = 0;
      } else if(var0 == 5) {
         DataDirectory.stage = 2;
         SceneLoader.setConfig("Either your account is still logged in, or the last", "world you were using has become unavailable.", "Please try again later.");
      } else if(var0 == 68) {
         // The first 68 only sets updateShown, resets client state through ClientReset and returns
         // before the tail. A later 68, while the flag is still set, shows the update message and
         // goes through the tail like any other code.
         if(!GameState.updateShown) {
            GameState.updateShown = true;
            ClientReset.resetState();
            return;
         }

         SceneLoader.setConfig("Ironvale has been updated!", "Please reload this page.", "");
      } else if(var0 == 6) {
         SceneLoader.setConfig("Ironvale has been updated!", "Please reload this page.", "");
         // Besides the message, code 6 asks EventQueue2.openUrl to open a download page; code 39
         // below does the same with a registration page.
         EventQueue2.openUrl("https://ironvale.example/downloads/", true);
      } else if(var0 == 7) {
         SceneLoader.setConfig("This world is full.", "Please use a different world.", "");
      } else if(var0 == 8) {
         SceneLoader.setConfig("Unable to connect.", "Login server offline.", "");
      } else if(var0 == 9) {
         SceneLoader.setConfig("Login limit exceeded.", "Too many connections from your address.", "");
      } else if(var0 == 10) {
         SceneLoader.setConfig("Unable to connect.", "Bad session id.", "");
      } else if(var0 == 11) {
         SceneLoader.setConfig("We suspect someone knows your password.", "Press \'change your password\' on front page.", "");
      } else if(var0 == 12) {
         SceneLoader.setConfig("You need a members account to login to this world.", "Please subscribe, or use a different world.", "");
      } else if(var0 == 13) {
         SceneLoader.setConfig("Could not complete login.", "Please try using a different world.", "");
      } else if(var0 == 14) {
         SceneLoader.setConfig("The server is being updated.", "Please wait 1 minute and try again.", "");
      } else if(var0 == 16) {
         SceneLoader.setConfig("Too many login attempts.", "You can use the Jagex Launcher to continue playing.", "Press the button below to download it now.");
         ItemComparator.setMode(33);
      } else if(var0 == 17) {
         SceneLoader.setConfig("To access this free world, log into a", "members world and move your character", "to a non-members area.");
      } else if(var0 == 18) {
         ItemComparator.setMode(14);
         DataDirectory.variant = 1;
      } else if(var0 == 19) {
         SceneLoader.setConfig("This world is running a closed Beta.", "Sorry invited players only.", "Please use a different world.");
      } else if(var0 == 20) {
         SceneLoader.setConfig("Invalid loginserver requested.", "Please try using a different world.", "");
      } else if(var0 == 22) {
         SceneLoader.setConfig("Malformed login packet.", "Please try again.", "");
      } else if(var0 == 23) {
         SceneLoader.setConfig("No reply from loginserver.", "Please wait 1 minute and try again.", "");
      } else if(var0 == 24) {
         SceneLoader.setConfig("Error loading your profile.", "Please contact customer support.", "");
      } else if(var0 == 25) {
         SceneLoader.setConfig("Unexpected loginserver response.", "Please try using a different world.", "");
      } else if(var0 == 26) {
         SceneLoader.setConfig("This computers address has been blocked", "as it was used to break our rules.", "");
      } else if(var0 == 27) {
         SceneLoader.setConfig("", "Service unavailable.", "");
      } else if(var0 == 31) {
         SceneLoader.setConfig("Your account must have a displayname set", "in order to play the game.  Please set it", "via the website, or the main game.");
      } else if(var0 == 32) {
         ItemComparator.setMode(14);
         DataDirectory.variant = 2;
      } else if(var0 == 37) {
         SceneLoader.setConfig("Your account is currently inaccessible.", "Please try again in a few minutes.", "");
      } else if(var0 == 38) {
         SceneLoader.setConfig("You need to vote to play!", "Visit ironvale.example and vote,", "and then come back here!");
      } else if(var0 == 39) {
         SceneLoader.setConfig("This account is not yet registered.", "Please visit ironvale.example/register", "");
         EventQueue2.openUrl("https://ironvale.example/register", true);
      } else if(var0 == 40) {
         SceneLoader.setConfig("This account has exceeded the", "playtime for King of the Skill", "");
      } else if(var0 == 55) {
         ItemComparator.setMode(8);
      } else if(var0 == 58) {
         SceneLoader.setConfig("Only email addresses are valid!", "Please use an email to log in...", "");
      } else if(var0 == 56) {
         // Codes 56 and 57 move to game state 11 and return at once, so the state-10 switch in the
         // tail never overrides them.
         SceneLoader.setConfig("Enter the 6-digit code generated by your", "authenticator app.", "");
         MapZone.setGameState(11);
         return;
      } else if(var0 == 57) {
         SceneLoader.setConfig("The code you entered was incorrect.", "Please try again.", "");
         MapZone.setGameState(11);
         return;
      } else if(var0 == 61) {
         SceneLoader.setConfig("", "Please enter your date of birth (DD/MM/YYYY)", "");
         ItemComparator.setMode(7);
      } else if(var0 == 62) {
         // Codes 62 and 63 set state 10 and mode 9 themselves and return. Mode 9 is therefore
         // applied unconditionally for them, unlike the sequence-checked mode 9 in the tail.
         MapZone.setGameState(10);
         ItemComparator.setMode(9);
         SceneLoader.setConfig("Login attempt timed out.", "Please try again.", "");
         return;
      } else if(var0 == 63) {
         MapZone.setGameState(10);
         ItemComparator.setMode(9);
         SceneLoader.setConfig("You were signed out.", "Please sign in again.", "");
         return;
      } else if(var0 != 65 && var0 != 67) {
         if(var0 == 71) {
            // Codes 71 and 73 set state 10 with modes 7 and 6 and a message; code 72 sets mode 32
            // with no message. All three still continue into the tail, which sets state 10 again.
            MapZone.setGameState(10);
            ItemComparator.setMode(7);
            SceneLoader.setConfig("There was a problem updating your DOB.", "Please try again later. If the problem ", "persists, please contact Jagex Support.");
         } else if(var0 == 73) {
            MapZone.setGameState(10);
            ItemComparator.setMode(6);
            SceneLoader.setConfig("Your date of birth information is waiting", "to be reviewed by our staff.", "It will be processed shortly.");
         } else if(var0 == 72) {
            MapZone.setGameState(10);
            ItemComparator.setMode(32);
         } else {
            // This is the fallback for every code not listed above, for example 0, 15 or 21.
            SceneLoader.setConfig("Unexpected server response", "Please try using a different world.", "");
         }
      } else {
         MapZone.setGameState(10);
         ItemComparator.setMode(9);
         SceneLoader.setConfig("Failed to login.", "Please try again.", "");
         return;
      }

      // Every branch that did not return reaches this shared tail. Mode 9 is applied only if the
      // sequence is unchanged since entry and actionKind is holdKind. For example, code 7 with
      // nothing advancing the sequence and holdKind active ends in mode 9 with the full-world
      // message set.
      MapZone.setGameState(10);
      if(var1 == DataDirectory.sequence && GameState.actionKind == ActionKind.holdKind) {
         ItemComparator.setMode(9);
      }

   }

   /**
    * Returns the cached GameObject when the id lies within GameObject.cache and that slot is
    * filled. Negative or too-large ids and empty slots get a fresh GameObject that this method
    * does not store back, so each such call yields a new instance.
    */
   public static GameObject lookup(int var0) {
      GameObject var1;
      if(var0 >= 0 && var0 < GameObject.cache.length) {
         var1 = GameObject.cache[var0];
         if(var1 != null) {
            return var1;
         }
      }

      var1 = new GameObject(var0);
      return var1;
   }

   /**
    * Asks the object's definition whether an option slot is enabled, after normalising the slot
    * number.
    */
   public static final boolean checkFlag(int var0, int var1) {
      ObjectDefinition var2 = MapZone.loadDefinition(var0);
      // Slot 11 is treated as 10, and slots 5 to 8 are then collapsed to 4. For example, 7 checks
      // 4, 11 checks 10, and 3 or 9 are passed through unchanged.
      if(var1 == 11) {
         var1 = 10;
      }

      return var2.isOptionEnabled(var1 < 5 || var1 > 8?var1:4);
   }

   /**
    * Runs one script opcode. Ints go through idBuffer with ScriptCounters.intStackPointer as the stack top,
    * and strings go through nameBuffer with StringCounters.stackSp. A result of 1 means handled and 2 means
    * not handled in this range. The flag chooses activeSlot (true) or shared (false) as the
    * current element. Ranges without a local case are handed to other dispatchers.
    */
   public static int executeScriptOp(int var0, boolean var1) {
      // var6 stays null unless a 3400 or 3408 key search runs off the end. var7 and var8 are the
      // empty string and the 0 that are pushed when an element lacks an editor, animator or
      // helper.
      ElementState var6 = null;
      String var7 = "";
      byte var8 = 0;
      // This is the result for any opcode that no branch below handles; callers use it to tell an
      // unhandled opcode from a handled one.
      byte var3 = 2;
      // Opcodes below 1000 create, remove and select child elements, using the flag to pick which
      // current-element slot receives a selection.
      if(var0 < 1000) {
         if(var0 == 100) {
            // Opcode 100 pops the parent id, the kind and the slot index, in the order they were
            // pushed. A kind of 0 is rejected with an exception before anything is changed.
            ScriptCounters.intStackPointer -= 3;
            int var4 = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int var5 = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            int var11 = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
            if(var5 == 0) {
               throw new RuntimeException();
            }

            Element var10 = SoundSystem.sceneManager.getElement(var4);
            // A missing array is allocated at slot plus one, so the grow step below only runs when
            // an existing array is too short.
            if(var10.subElements == null) {
               var10.subElements = new Element[var11 + 1];
            }

            // The array grows to exactly slot plus one and the old entries are copied. For
            // example, slot 3 with an array of length 2 gives length 4, keeping entries 0 and 1.
            if(var10.subElements.length <= var11) {
               Element[] var9 = new Element[var11 + 1];

               for(var4 = 0; var4 < var10.subElements.length; ++var4) {
                  var9[var4] = var10.subElements[var4];
               }

               var10.subElements = var9;
            }

            // Slots must be filled in order. In the example above slot 2 is still null, so the
            // call throws with the message "2" and the new child is never stored.
            if(var11 > 0 && var10.subElements[var11 - 1] == null) {
               throw new RuntimeException("" + (var11 - 1));
            }

            // The new child copies the parent's lastFrame into both its mode and lastFrame, and
            // records its own slot in currentFrame. Opcode 101 later uses this pair to find the
            // parent and clear the slot.
            Element var12 = new Element();
            var12.kind = var5;
            var12.mode = var12.lastFrame = var10.lastFrame;
            var12.currentFrame = var11;
            var12.dirty = true;
            // A kind-12 child gets a TextEditor with a main and a shadow TextDocument, both forced
            // to wordBreak 1. It also gets a CacheServiceFactory that holds the editor, a
            // ClientState and an m_2 helper whose two int arrays of 112 and 192 entries start
            // filled with 3.
            if(var5 == 12) {
               CacheServiceFactory var13 = new CacheServiceFactory();
               TextEditor var14 = new TextEditor();
               TextDocument var15 = new TextDocument();
               var14.document = var15;
               TextDocument var17 = new TextDocument();
               var14.shadowDocument = var17;
               var14.active = false;
               var14.editable = true;
               var14.pixelOffset = 0;
               var14.attached = false;
               var14.columnHint = 0;
               var14.selectMode = 0;
               var14.inputFilter = 0;
               var14.selectionEnd = 0;
               var14.selectionStart = 0;
               var14.anchor = 0;
               var14.multiClickTimer = 0;
               var14.insertTag = Integer.MAX_VALUE;
               var14.maxLineCount = Integer.MAX_VALUE;
               var14.paddingHorizontal = 0;
               var14.paddingVertical = 0;
               var14.viewX = 0;
               var14.viewY = 0;
               // clear2 runs only when wordBreak actually changes from another value to 1.
               if(var15.wordBreak != 1) {
                  var15.wordBreak = 1;
                  var15.clear2();
               }

               if(var17.wordBreak != 1) {
                  var17.wordBreak = 1;
                  var17.clear2();
               }

               var13.contextHolder = var14;
               var13.fileStoreProvider = new ClientState(0);
               androidx.emoji2.text.m_2 var21 = new androidx.emoji2.text.m_2(14, false);
               int[] var18 = new int[112];
               var21.l_3 = var18;
               int[] var20 = new int[192];
               var21.m = var20;
               Arrays.fill(var18, 3);
               Arrays.fill(var20, 3);
               var13.clientProvider = var21;
               var12.cacheFactory = var13;

               // The helper then receives G calls for codes 1 to 12, H calls for characters 0 to
               // 31 and 128, and finally G calls for 82, 81 and 86, in that order.
               int var19;
               for(var19 = 1; var19 <= 12; ++var19) {
                  ((androidx.emoji2.text.m_2)var12.cacheFactory.clientProvider).G(var19, 0);
               }

               for(var19 = 0; var19 < 32; ++var19) {
                  ((androidx.emoji2.text.m_2)var12.cacheFactory.clientProvider).H((char)var19, 0);
               }

               ((androidx.emoji2.text.m_2)var12.cacheFactory.clientProvider).H('\u0080', 0);
               ((androidx.emoji2.text.m_2)var12.cacheFactory.clientProvider).G(82, 2);
               ((androidx.emoji2.text.m_2)var12.cacheFactory.clientProvider).G(81, 2);
               ((androidx.emoji2.text.m_2)var12.cacheFactory.clientProvider).G(86, 2);
               // Two ChangeListener objects bound to the new element, tagged 0 and 1, become the
               // editor's scrollHandler and changeListener respectively.
               var12.getDataState().scrollHandler = new ChangeListener(var12, 0);
               var12.getDataState().changeListener = new ChangeListener(var12, 1);
            }

            // The child is stored, becomes the current element for the caller's flag, and its
            // parent is refreshed so the new slot is picked up.
            var10.subElements[var11] = var12;
            if(var1) {
               RegionLoader.activeSlot = var12;
            } else {
               EventQueue2.shared = var12;
            }

            ViewRefresher.refresh(var10);
            return 1;
         }

         // Opcode 101 removes the current element by clearing its slot in the element found
         // through its lastFrame. The slot array keeps its length, and the current-element
         // reference is left pointing at the removed element.
         if(var0 == 101) {
            Element var22;
            if(var1) {
               var22 = RegionLoader.activeSlot;
            } else {
               var22 = EventQueue2.shared;
            }

            Element var23 = SoundSystem.sceneManager.getElement(var22.lastFrame);
            var23.subElements[var22.currentFrame] = null;
            ViewRefresher.refresh(var23);
            return 1;
         }

         // Opcode 102 pops an element id, drops its whole child array and refreshes the element.
         if(var0 == 102) {
            Element var24 = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            var24.subElements = null;
            ViewRefresher.refresh(var24);
            return 1;
         }

         // Opcode 200 pops a parent id and a child index, then pushes one result. It pushes 1 and
         // selects the child when getChild finds it and the index is not -1; otherwise it pushes 0
         // and leaves the current element alone.
         if(var0 == 200) {
            ScriptCounters.intStackPointer -= 2;
            int var25 = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int var30 = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            Element var28 = SoundSystem.sceneManager.getChild(var25, var30);
            if(var28 == null || var30 == -1) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
            } else {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
               if(var1) {
                  RegionLoader.activeSlot = var28;
               } else {
                  EventQueue2.shared = var28;
               }
            }

            return 1;
         }

         if(var0 == 201) {
            LevelLoader var29 = SoundSystem.sceneManager;
            // Opcode 201 pops an id; it pushes 1 and selects the element when getElement returns
            // one, and pushes 0 otherwise.
            int var31 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            Element var33 = var29.getElement(var31);
            if(var33 == null) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
            } else {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
               if(var1) {
                  RegionLoader.activeSlot = var33;
               } else {
                  EventQueue2.shared = var33;
               }
            }

            return 1;
         }

         // Any other opcode below 1000 is unhandled here.
         return var3;
      } else if(var0 < 1100) {
         return LevelLoader.executeCommand(var0, var1);
      } else if(var0 < 1200) {
         return Opcode.executeWidgetCommand(var0, var1);
      } else if(var0 < 1300) {
         return DecodeTables.runDecodeOpA(var0, var1);
      } else if(var0 < 1400) {
         return Rect2.runComponentOp(var0, var1);
      } else if(var0 < 1500) {
         return OpcodeTask.popOperandsIntoState(var0, var1);
      } else {
         Element var34;
         // Opcodes 1500 to 1899 read from the current element chosen by the flag. The matching
         // 2500 to 2899 opcodes read the same fields from an element whose id is popped first; for
         // example, 1503 and 2503 both push paddingRight.
         if(var0 < 1600) {
            if(var1) {
               var34 = RegionLoader.activeSlot;
            } else {
               var34 = EventQueue2.shared;
            }

            if(var0 == 1500) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.originY;
               return 1;
            } else if(var0 == 1501) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.paddingLeft;
               return 1;
            } else if(var0 == 1502) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.paddingTop;
               return 1;
            } else if(var0 == 1503) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.paddingRight;
               return 1;
            } else if(var0 == 1504) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.hidden?1:0;
               return 1;
            } else if(var0 == 1505) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.mode;
               return 1;
            } else {
               return var3;
            }
         } else if(var0 < 1700) {
            if(var1) {
               var34 = RegionLoader.activeSlot;
            } else {
               var34 = EventQueue2.shared;
            }

            if(var0 == 1600) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.anchorX;
               return 1;
            } else if(var0 == 1601) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.anchorY;
               return 1;
            } else {
               TextEditor var41;
               if(var0 == 1602) {
                  // Only a kind-12 element with editor state reports the editor's document text.
                  // Any other element, or a kind-12 one whose getDataState is null, pushes
                  // richText.
                  if(var34.kind == 12) {
                     var41 = var34.getDataState();
                     if(var41 != null) {
                        RegionLoader.nameBuffer[StringCounters.stackSp++] = var41.document.toText();
                        return 1;
                     }
                  }

                  RegionLoader.nameBuffer[StringCounters.stackSp++] = var34.richText;
                  return 1;
               } else if(var0 == 1603) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.tilesWide;
                  return 1;
               } else if(var0 == 1604) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.tilesHigh;
                  return 1;
               } else if(var0 == 1605) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.modelZoom;
                  return 1;
               } else if(var0 == 1606) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.modelAngleX;
                  return 1;
               } else if(var0 == 1607) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.modelAngleZ;
                  return 1;
               } else if(var0 == 1608) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.modelAngleY;
                  return 1;
               } else if(var0 == 1609) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.transparency;
                  return 1;
               } else if(var0 == 1610) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.shadowRadius;
                  return 1;
               } else if(var0 == 1611) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.color;
                  return 1;
               } else if(var0 == 1612) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.activeColor;
                  return 1;
               } else if(var0 == 1613) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.fillStyle.id;
                  return 1;
               } else if(var0 == 1614) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.bold?1:0;
                  return 1;
               } else {
                  ClientState var37;
                  if(var0 == 1617) {
                     // Opcodes 1617, 1618 and 1620 push the animator's major, minor and patch
                     // fields, or 0 when getAnimator returns null.
                     var37 = var34.getAnimator();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var37 != null?var37.versionMajor:0;
                     return 1;
                  }

                  if(var0 == 1618) {
                     var37 = var34.getAnimator();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var37 != null?var37.versionMinor:var8;
                     return 1;
                  } else if(var0 == 1619) {
                     // Opcodes 1619 to 1632 read editor state and push an empty string or 0 when
                     // getDataState returns null. Opcode 1626 pushes the document text between
                     // selectionStart and selectionEnd.
                     var41 = var34.getDataState();
                     RegionLoader.nameBuffer[StringCounters.stackSp++] = var41 != null?var41.shadowDocument.toText():var7;
                     return 1;
                  } else if(var0 == 1620) {
                     var37 = var34.getAnimator();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var37 != null?var37.versionPatch:var8;
                     return 1;
                  } else if(var0 == 1621) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null?var41.document.maxWidth:var8;
                     return 1;
                  } else if(var0 == 1622) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null?var41.document.maxLines:var8;
                     return 1;
                  } else if(var0 == 1623) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null?var41.maxLineCount:var8;
                     return 1;
                  } else if(var0 == 1624) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null && var41.active?1:var8;
                     return 1;
                  } else if(var0 == 1625) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null && var41.editable?1:var8;
                     return 1;
                  } else if(var0 == 1626) {
                     var41 = var34.getDataState();
                     String[] var38 = RegionLoader.nameBuffer;
                     int var35 = StringCounters.stackSp++;
                     String var40 = var7;
                     if(var41 != null) {
                        int var39 = var41.selectionStart;
                        int var32 = var41.selectionEnd;
                        var40 = var41.document.rangeOf(var39, var32).asString();
                     }

                     var38[var35] = var40;
                     return 1;
                  } else if(var0 == 1627) {
                     // Opcode 1627 pushes the selection as an ordered pair, lower end first, so a
                     // selection with start 7 and end 3 pushes 3 and then 7. var0 is reused for
                     // selectionEnd because the opcode is no longer needed past this point.
                     var41 = var34.getDataState();
                     var8 = 0;
                     int var36;
                     if(var41 != null) {
                        var36 = var41.selectionStart;
                     } else {
                        var36 = 0;
                     }

                     var0 = var8;
                     if(var41 != null) {
                        var0 = var41.selectionEnd;
                     }

                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Math.min(var36, var0);
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Math.max(var36, var0);
                     return 1;
                  } else if(var0 == 1628) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null?var41.selectionEnd:var8;
                     return 1;
                  } else if(var0 == 1629) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null?var41.document.wordBreak:var8;
                     return 1;
                  } else if(var0 == 1630) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null?var41.columnHint:var8;
                     return 1;
                  } else if(var0 == 1631) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null?var41.inputFilter:var8;
                     return 1;
                  } else if(var0 == 1632) {
                     var41 = var34.getDataState();
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var41 != null?var41.document.monospace:var8;
                     return 1;
                  } else if(var0 == 1633) {
                     androidx.emoji2.text.m_2 var42 = var34.getSpanHelper();
                     // replaces the top of the stack in place
                     int[] var57 = RegionLoader.idBuffer;
                     int var58 = ScriptCounters.intStackPointer - 1;
                     int var36 = var8;
                     // Without a span helper, or when the static J check rejects the index on top
                     // of the stack, the top becomes 0. Otherwise it becomes that entry of the
                     // helper's l_3 array.
                     if(var42 != null) {
                        int var62 = var57[var58];
                        if(androidx.emoji2.text.m_2.J(var62)) {
                           var36 = ((int[])var42.l_3)[var62];
                        }
                     }

                     var57[var58] = var36;
                     return 1;
                  } else if(var0 == 1634) {
                     androidx.emoji2.text.m_2 var43 = var34.getSpanHelper();
                     // replaces the top of the stack in place
                     int[] var57 = RegionLoader.idBuffer;
                     int var58 = ScriptCounters.intStackPointer - 1;
                     int var36 = var8;
                     // The same in-place pattern as 1633, except that the top value is cast to
                     // char, checked with I, and looked up in the helper's m array.
                     if(var43 != null) {
                        char var46 = (char)var57[var58];
                        if(androidx.emoji2.text.m_2.I(var46)) {
                           var36 = ((int[])var43.m)[var46];
                        }
                     }

                     var57[var58] = var36;
                     return 1;
                  } else {
                     return var3;
                  }
               }
            }
         } else if(var0 < 1800) {
            if(var1) {
               var34 = RegionLoader.activeSlot;
            } else {
               var34 = EventQueue2.shared;
            }

            if(var0 == 1700) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.selectedIndex;
               return 1;
            } else if(var0 == 1701) {
               // Opcode 1701 pushes the quantity only while an item is selected; a selectedIndex
               // of -1 pushes 0 instead.
               if(var34.selectedIndex != -1) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.itemQuantity;
               } else {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
               }

               return 1;
            } else if(var0 == 1702) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.currentFrame;
               return 1;
            } else if(var0 == 1707) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var34.isActiveState()?1:0;
               return 1;
            } else if(var0 == 1708) {
               // Opcodes 1708 and 1709 pass the element to other helpers and push nothing.
               CharsetTable.resetElement(var34);
               return 1;
            } else if(var0 == 1709) {
               SortComparator.handleStringOperation(var34);
               return 1;
            } else {
               return var3;
            }
         } else if(var0 < 1900) {
            FileLoader var27 = ItemType.modelArchive;
            Element var26;
            if(var1) {
               var26 = RegionLoader.activeSlot;
            } else {
               var26 = EventQueue2.shared;
            }

            Element var21 = var26;
            if(var0 == 1800) {
               // Takes bits 11 to 16 of getDepth's result. For example, 0x5800 shifts down to 11,
               // and 11 masked with 63 stays 11.
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ItemTable.getDepth(var26) >> 11 & 63;
               return 1;
            } else if(var0 == 1801) {
               // The popped index is 1-based, so 1 reads fileNames[0]. A missing array, an index
               // past the end or a null entry pushes an empty string.
               var0 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] - 1;
               if(var21.fileNames != null && var0 < var21.fileNames.length && var21.fileNames[var0] != null) {
                  RegionLoader.nameBuffer[StringCounters.stackSp++] = var21.fileNames[var0];
                  return 1;
               } else {
                  RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                  return 1;
               }
            } else if(var0 == 1802) {
               // A null tooltip is pushed as an empty string, so the string stack always grows by
               // one here.
               String var45 = var21.tooltip;
               if(var45 == null) {
                  RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                  return 1;
               } else {
                  RegionLoader.nameBuffer[StringCounters.stackSp++] = var45;
                  return 1;
               }
            } else {
               return var3;
            }
         } else if(var0 < 2000) {
            return ItemComparator.executeOpcode(var0, var1);
         } else if(var0 < 2100) {
            return LevelLoader.executeCommand(var0, var1);
         } else if(var0 < 2200) {
            return Opcode.executeWidgetCommand(var0, var1);
         } else if(var0 < 2300) {
            return DecodeTables.runDecodeOpA(var0, var1);
         } else if(var0 < 2400) {
            return Rect2.runComponentOp(var0, var1);
         } else if(var0 < 2500) {
            return OpcodeTask.popOperandsIntoState(var0, var1);
         } else if(var0 < 2600) {
            // The element id is popped before the opcode is checked, so even an unhandled opcode
            // in this range consumes one int.
            Element var47 = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            if(var0 == 2500) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var47.originY;
               return 1;
            } else if(var0 == 2501) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var47.paddingLeft;
               return 1;
            } else if(var0 == 2502) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var47.paddingTop;
               return 1;
            } else if(var0 == 2503) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var47.paddingRight;
               return 1;
            } else if(var0 == 2504) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var47.hidden?1:0;
               return 1;
            } else if(var0 == 2505) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var47.mode;
               return 1;
            } else {
               return var3;
            }
         } else if(var0 < 2700) {
            return Layout.runLayoutOp(var0);
         } else if(var0 < 2800) {
            FileLoader var48 = MinimapRegion.region;
            if(var0 == 2700) {
               Element var50 = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var50.selectedIndex;
               return 1;
            } else if(var0 == 2701) {
               Element var51 = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
               if(var51.selectedIndex != -1) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var51.itemQuantity;
               } else {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
               }

               return 1;
            } else if(var0 == 2702) {
               // Opcode 2702 pops a key and pushes 1 when openInterfaces holds an entry for it,
               // otherwise 0.
               var0 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
               IdSequence var52 = (IdSequence)GameState.openInterfaces.get(var0);
               if(var52 != null) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
                  return 1;
               } else {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                  return 1;
               }
            } else if(var0 == 2706) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.queuedCount;
               return 1;
            } else if(var0 == 2707) {
               Element var53 = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var53.isActiveState()?1:0;
               return 1;
            } else if(var0 == 2708) {
               CharsetTable.resetElement(SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]));
               return 1;
            } else if(var0 == 2709) {
               SortComparator.handleStringOperation(SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]));
               return 1;
            } else {
               return var3;
            }
         } else if(var0 < 2900) {
            // As in the 2500 range, the id is popped before the opcode is checked.
            Element var49 = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            if(var0 == 2800) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ItemTable.getDepth(var49) >> 11 & 63;
               return 1;
            } else if(var0 == 2801) {
               // The second popped value is again a 1-based index into fileNames, with an empty
               // string for any miss.
               var0 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] - 1;
               if(var49.fileNames != null && var0 < var49.fileNames.length && var49.fileNames[var0] != null) {
                  RegionLoader.nameBuffer[StringCounters.stackSp++] = var49.fileNames[var0];
                  return 1;
               } else {
                  RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                  return 1;
               }
            } else if(var0 == 2802) {
               String var54 = var49.tooltip;
               if(var54 == null) {
                  RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                  return 1;
               } else {
                  RegionLoader.nameBuffer[StringCounters.stackSp++] = var54;
                  return 1;
               }
            } else {
               return var3;
            }
         } else if(var0 < 3000) {
            return ItemComparator.executeOpcode(var0, var1);
         } else if(var0 < 3200) {
            return CommandHandler.runOpcode(var0, var1);
         } else if(var0 < 3300) {
            return ViewRefresher.runViewOp(var0);
         } else if(var0 < 3400) {
            return DecodeTables.runDecodeOpB(var0);
         } else if(var0 < 3500) {
            if(var0 == 3400) {
               // Pops a config id and an int key. The string mapped to the key is pushed, or the
               // definition's label if no key matches. var6 is only set when the search runs
               // off the end.
               ScriptCounters.intStackPointer -= 2;
               int var4 = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
               int var5 = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
               ElementState var70 = ObjectDefinition.loadConfigDefinition(var4);

               // falls back to the default string when no key matches
               for(int var71 = var8; ; ++var71) {
                  if(var71 >= var70.count) {
                     var6 = var70;
                     break;
                  }

                  // A hit breaks before var6 is set, so exactly one string is pushed whether or
                  // not the key is found.
                  if(var5 == var70.keys[var71]) {
                     RegionLoader.nameBuffer[StringCounters.stackSp++] = var70.names[var71];
                     break;
                  }
               }

               if(var6 != null) {
                  RegionLoader.nameBuffer[StringCounters.stackSp++] = var6.label;
               }

               return 1;
            } else if(var0 == 3408) {
               // Opcode 3408 pops two check values, a config id and a key, in push order. Results
               // go to the string stack when the second check value is 115 and to the int stack
               // otherwise.
               ScriptCounters.intStackPointer -= 4;
               int var4 = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
               int var5 = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
               int var59 = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
               int var66 = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 3];
               ElementState var67 = ObjectDefinition.loadConfigDefinition(var59);
               // When the popped pair does not match the definition's firstChar and secondChar, no
               // search runs and the result is the string "null" or the int 0.
               if(var4 == var67.firstChar && var5 == var67.secondChar) {
                  // falls back to the default value when no key matches
                  for(int var68 = var8; ; ++var68) {
                     if(var68 >= var67.count) {
                        // As in 3400, running off the end records the definition so that its label
                        // or value is pushed as the default.
                        var6 = var67;
                        break;
                     }

                     if(var66 == var67.keys[var68]) {
                        if(var5 == 115) {
                           RegionLoader.nameBuffer[StringCounters.stackSp++] = var67.names[var68];
                        } else {
                           RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var67.values[var68];
                        }
                        break;
                     }
                  }

                  if(var6 != null) {
                     if(var5 == 115) {
                        RegionLoader.nameBuffer[StringCounters.stackSp++] = var6.label;
                     } else {
                        RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var6.value;
                     }
                  }

                  return 1;
               } else {
                  if(var5 == 115) {
                     RegionLoader.nameBuffer[StringCounters.stackSp++] = "null";
                  } else {
                     RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                  }

                  return 1;
               }
            } else if(var0 == 3411) {
               // Opcode 3411 pops a config id and pushes the number of key entries in that
               // definition.
               ElementState var60 = ObjectDefinition.loadConfigDefinition(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var60.count;
               return 1;
            } else {
               return var3;
            }
         } else if(var0 < 3600) {
            return Rect2.runMiscOp(var0);
         } else if(var0 < 3700) {
            return DecodeTables.runDecodeOpC(var0);
         } else if(var0 < 3800) {
            FileLoader var55 = PathState.primaryCache;
            return var3;
         } else if(var0 < 3900) {
            return Rect2.runGroupOp(var0);
         } else if(var0 < 4000) {
            return Actor.executeClientOp(var0);
         } else if(var0 < 4100) {
            return DecodeTables.runDecodeOpD(var0);
         } else if(var0 < 4200) {
            return FrameTimer.runTimerOp(var0);
         } else if(var0 < 4300) {
            return ScriptOpcodes.executeOpcode(var0);
         } else if(var0 < 5100) {
            return TlsSocket.runCommand(var0);
         } else if(var0 < 5400) {
            return ClientScriptOps.handleIntOperation(var0);
         } else if(var0 < 5600) {
            return UiController.executeOpcode(var0);
         } else if(var0 < 5700) {
            if(var0 == 5630) {
               // Opcode 5630 sets frameLimit to 250 and pushes nothing.
               GameState.frameLimit = 250;
               return 1;
            } else {
               return var3;
            }
         } else if(var0 < 6300) {
            return RangeTask.handleOpcode(var0);
         } else if(var0 < 6600) {
            return OpcodeTask.executeOpcode(var0);
         } else if(var0 < 6700) {
            return ScriptCommands.runCommand(var0);
         } else if(var0 < 6800) {
            return DecodeTables.runDecodeOpE(var0);
         } else if(var0 < 6900) {
            if(var0 == 6809) {
               // Opcode 6809 pops an object id and pushes its definition's name.
               ObjectDefinition var61 = MapZone.loadDefinition(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
               RegionLoader.nameBuffer[StringCounters.stackSp++] = var61.name;
               return 1;
            } else {
               return var3;
            }
         } else if(var0 < 7000) {
            return var3;
         } else if(var0 < 7100) {
            return var3;
         } else if(var0 < 7200) {
            if(var0 == 7108) {
               // Opcode 7108 pushes scriptFlag as 1 or 0.
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.scriptFlag?1:0;
               return 1;
            } else {
               return var3;
            }
         } else if(var0 < 7300) {
            return var3;
         } else if(var0 < 7500) {
            return CharsetTable.runCharOp(var0);
         } else if(var0 < 7600) {
            return TlsTransport.runInstruction(var0);
         } else if(var0 < 7700) {
            SocialState var56 = TlsSocket.clientState;
            return var3;
         } else {
            // Opcodes from 7700 to 8099 go to the extended character handler; everything from 8100
            // up is unhandled.
            return var0 < 8100?CharsetTable.runCharOpExtended(var0):var3;
         }
      }
   }

   /**
    * Returns the cached definition for the id if largeModelCache holds one. Otherwise the bytes
    * come from Base37.mainStore and are decoded over a default-filled instance. Every result,
    * including the defaults used when no data exists, is put into largeModelCache before being
    * returned.
    */
   public static Base37 getDefinition(int var0) {
      Base37 var1 = (Base37)Base37.largeModelCache.get((long)var0);
      if(var1 != null) {
         return var1;
      } else {
         byte[] var2 = Base37.mainStore.loadFile(32, var0, null);
         Base37 var3 = new Base37();
         // These are the values for fields that no opcode sets; -1 marks unset model ids and
         // indexes.
         var3.textureId = -1;
         var3.colorTableId = 16777215;
         var3.sizeIndex = 70;
         var3.tertiaryModelId = -1;
         var3.primaryModelId = -1;
         var3.secondaryModelId = -1;
         var3.quaternaryModelId = -1;
         var3.lightingId = 0;
         var3.widthTile = 0;
         var3.heightTile = -1;
         var3.nameTemplate = "";
         var3.stackCount = -1;
         var3.maxStack = 0;
         var3.varbitIndex = -1;
         var3.varpIndex = -1;
         // With no data, the defaults are cached and returned as they are.
         if(var2 != null) {
            Reader var4 = new Reader(var2);

            while(true) {
               while(true) {
                  int var5;
                  // Each step reads one opcode byte. Opcodes 15, 16 and any unlisted value read no
                  // operand and loop again. Opcodes 17 and 18 leave the do-while to read the
                  // variable block, after which the outer loop resumes reading opcodes.
                  do {
                     var5 = var4.readUnsignedByte();
                     // Opcode 0 ends the stream; only here is the decoded definition cached and
                     // returned.
                     if(var5 == 0) {
                        Base37.largeModelCache.put(var3, (long)var0);
                        return var3;
                     }

                     if(var5 == 1) {
                        var3.textureId = var4.readSmartOrNegOne();
                     } else if(var5 == 2) {
                        var3.colorTableId = var4.readMedium();
                     } else if(var5 == 3) {
                        var3.tertiaryModelId = var4.readSmartOrNegOne();
                     } else if(var5 == 4) {
                        var3.secondaryModelId = var4.readSmartOrNegOne();
                     } else if(var5 == 5) {
                        var3.primaryModelId = var4.readSmartOrNegOne();
                     } else if(var5 == 6) {
                        var3.quaternaryModelId = var4.readSmartOrNegOne();
                     } else if(var5 == 7) {
                        var3.lightingId = var4.readSignedShort();
                     } else if(var5 == 8) {
                        var3.nameTemplate = var4.readPrefixedCString();
                     } else if(var5 == 9) {
                        var3.sizeIndex = var4.readUnsignedShort();
                     } else if(var5 == 10) {
                        var3.widthTile = var4.readSignedShort();
                     } else if(var5 == 11) {
                        // Opcode 11 takes no operand and just sets heightTile to 0, while opcode
                        // 14 reads heightTile from the stream.
                        var3.heightTile = 0;
                     } else if(var5 == 12) {
                        var3.stackCount = var4.readUnsignedByte();
                     } else if(var5 == 13) {
                        var3.maxStack = var4.readSignedShort();
                     } else if(var5 == 14) {
                        var3.heightTile = var4.readUnsignedShort();
                     }
                  } while(var5 != 17 && var5 != 18);

                  // Both indexes are read as unsigned shorts, with 0xFFFF mapped to -1.
                  var3.varbitIndex = var4.readUnsignedShort();
                  if(var3.varbitIndex == '\uffff') {
                     var3.varbitIndex = -1;
                  }

                  var3.varpIndex = var4.readUnsignedShort();
                  if(var3.varpIndex == '\uffff') {
                     var3.varpIndex = -1;
                  }

                  // Only opcode 18 carries a default entry in the stream; for 17 the default stays
                  // -1.
                  int var7 = -1;
                  if(var5 == 18) {
                     var7 = var4.readUnsignedShort();
                     if(var7 == '\uffff') {
                        var7 = -1;
                     }
                  }

                  // A count byte n gives n plus one stream entries plus the default in the last
                  // slot. For example, n = 2 builds an array of length 4, reads slots 0 to 2 and
                  // puts the default in slot 3.
                  var5 = var4.readUnsignedByte();
                  var3.modelIndexes = new int[var5 + 2];

                  for(int var6 = 0; var6 <= var5; ++var6) {
                     var3.modelIndexes[var6] = var4.readUnsignedShort();
                     if(var3.modelIndexes[var6] == '\uffff') {
                        var3.modelIndexes[var6] = -1;
                     }
                  }

                  var3.modelIndexes[var5 + 1] = var7;
               }
            }
         } else {
            Base37.largeModelCache.put(var3, (long)var0);
            return var3;
         }
      }
   }

   /**
    * Writes the stored value into the bit range of the target selected by type and leaves every
    * bit outside that range as it was. Nothing is written when the bits already match.
    */
   @Override
   public final void apply(ConfigDefinition var1) {
      switch (this.type) {
         case 0: {
            int var2 = this.index;
            int var3 = this.value;
            int var4 = this.startBit;
            int var5 = this.endBit;
            // The mask covers bits startBit to endBit inclusive. endBit 31 needs its own case
            // because 1 << 32 evaluates to 1 in Java. For bits 4 to 7 the mask is 255 ^ 15, which
            // is 0xF0.
            int var6 = (var5 == 31 ? -1 : (1 << var5 + 1) - 1) ^ (1 << var4) - 1;
            // Value bits beyond the field width are dropped. For example, value 20 shifted to bit
            // 4 gives 320, and 320 & 0xF0 is 64.
            int var7 = var3 << var4 & var6;
            int[] var8 = var1.sortKeys;
            int var9 = var8[var2];
            // The array entry is rewritten only when its masked bits differ from the new ones.
            if ((var9 & var6) != var7) {
               var8[var2] = var7 | var9 & ~var6;
            }
            return;
         }
         default: {
            // here value holds the low bit, startBit the high bit and endBit the stored bits
            int var2 = this.index;
            int var5 = this.endBit;
            int var3 = this.value;
            int var4 = this.startBit;
            // This is the same mask and shift as type 0, with the roles of the fields swapped as
            // described in the comment above.
            int var6 = (var4 == 31 ? -1 : (1 << var4 + 1) - 1) ^ (1 << var3) - 1;
            int var7 = var5 << var3 & var6;
            LongHashMap var19 = var1.parameters;
            if (var19 != null) {
               LinkedNode linkedNode = var19.get(var2);
               if (linkedNode != null) {
                  // An existing IntNode is updated in place and left untouched when it already
                  // holds the same field bits.
                  if (linkedNode instanceof IntNode) {
                     IntNode var20 = (IntNode)linkedNode;
                     int var17 = var20.value;
                     if ((var17 & var6) == var7) {
                        return;
                     }
                     var20.value = var17 & ~var6 | var7;
                     return;
                  }
                  // Any other node under this key is unlinked so that the new IntNode below
                  // replaces it.
                  linkedNode.unlink();
               }
            } else {
               // A missing map is created first. A newly put IntNode holds only the field bits,
               // with every bit outside the mask set to 0.
               var1.parameters = new LongHashMap(4);
            }
            var1.parameters.put(new IntNode(var7), var2);
            return;
         }
      }
   }

   /**
    * Fields are filled in the order the stream stores them for this type. The two layouts differ
    * in both field widths and field order.
    */
   @Override
   public final void read(Reader reader) {
        switch (this.type) {
            // For any non-zero type the stream holds an int key, the int value to store, and then
            // the low and high bit as unsigned bytes.
            default: {
                this.index = reader.readInt();
                this.endBit = reader.readInt();
                this.value = reader.readUnsignedByte();
                this.startBit = reader.readUnsignedByte();
                return;
            }
            // Type 0 falls out of the switch to the reads below: an unsigned-short slot, an int
            // value, and then the low and high bit as unsigned bytes.
            case 0: 
        }
        this.index = reader.readUnsignedShort();
        this.value = reader.readInt();
        this.startBit = reader.readUnsignedByte();
        this.endBit = reader.readUnsignedByte();
   }

}
