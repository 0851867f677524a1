/*
 * Holds an actor's model definition and overrides and turns them into the animated model drawn
 * each frame, combining the current and movement sequences and applying a timed tint. It also
 * keeps a short step history, newest first, for moving the actor. Static helpers provide a
 * coordinate hash, a recursive reset of a node tree and a lenient integer parser.
 */
package app.engine;

public final class QueryState extends Actor {
   public static int secondaryCount = 1;
   public static int primaryCount = 1;
   public String label;
   public int flags;
   public ModelOverrides table;
   public ModelDefinition target;
   /**
    * The combat level the menu shows for this NPC instead of its definition's (Opcode's examine
    * entries): -1 keeps the definition's, 0 shows none. Nothing in this code's NPC update sets it.
    */
   public int levelOverride = -1;
   public PersistentStore primaryFilter;
   public PersistentStore secondaryFilter;

   /**
    * Gives a value in 0..255 from the low 8 bits after shifting right by 19; for x=0, y=0 the
    * masked sum is 1376312589, shifted to 2625, giving 65.
    */
   public static final int mixHash(int x, int y) {
      int seed = y * 57 + x;
      int mixed = seed << 13 ^ seed;
      return (0x7fffffff & (mixed * mixed * 15731 + 789221) * mixed + 1376312589) >> 19 & 255;
   }

   /**
    * Clears the link flag and the owner's source length on this node, then recurses into each node
    * returned by n.getChild and then n.getSibling until one is null.
    */
   public static final void clearSubtree(QueueNode n) {
      n.linked = false;
      if(n.owner != null) {
         n.owner.sourceLength = 0;
      }

      for(QueueNode child = n.getChild(); child != null; child = n.getSibling()) {
         clearSubtree(child);
      }

   }

   /**
    * Parses a leading number and stops at the first character that is not a digit for the radix,
    * returning what was read; for example "12z" in radix 10 gives 12. A sign is only accepted
    * first, and letters of either case count from 10. It throws NumberFormatException when no
    * digit was read, as for "" or "-".
    */
   public static int parseRadix(String s, int radix) {
      if(radix < 2 || radix > 36) {
         throw new IllegalArgumentException("" + radix);
      } else {
         int length = s.length();
         boolean negative = false;
         boolean digitSeen = false;
         int value = 0;
         int index = 0;

         while(true) {
            if(index < length) {
               char c = s.charAt(index);
               int digit;
               if(index == 0) {
                  if(c == 45) {
                     negative = true;
                     ++index;
                     continue;
                  }

                  if(c == 43) {
                     ++index;
                     continue;
                  }
               }

               if(c >= 48 && c <= 57) {
                  digit = c - 48;
               } else if(c >= 65 && c <= 90) {
                  digit = c - 55;
               } else {
                  if(c < 97 || c > 122) {
                     break;
                  }

                  digit = c - 87;
               }

               if(digit >= radix) {
                  break;
               }

               int digitValue;
               // Negative numbers are built downward so the most negative int can be reached
               // without overflow.
               if(negative) {
                  digitValue = -digit;
               } else {
                  digitValue = digit;
               }

               int result = value * radix + digitValue;
               // Overflow stops parsing: 214748364 then digit 8 in radix 10 wraps to a value whose
               // quotient differs, so 214748364 is returned.
               if(result / radix != value) {
                  break;
               }

               value = result;
               digitSeen = true;
               ++index;
               continue;
            }

            if(!digitSeen) {
               break;
            }

            return value;
         }

         throw new NumberFormatException();
      }
   }

   @Override
   public final AnimatedModel getChild() {
      if(this.target == null) {
         return null;
      } else {
         PathState anim1 = null;
         // The first sequence is used only when no delay is pending. The second is used only if it
         // differs from idleAnim or the first is absent.
         if(this.seqId != -1 && this.lockTicks == 0) {
            anim1 = SequenceNode.loadSequence(this.seqId);
         }

         PathState anim2 = null;
         if(this.animId != -1 && (this.animId != this.idleAnim || anim1 == null)) {
            anim2 = SequenceNode.loadSequence(this.animId);
         }

         AnimatedModel result;
         // While the filter is marked dirty, the model is built from the last event's appearance
         // instead of this definition.
         if(this.primaryFilter != null && this.primaryFilter.dirty) {
            result = SharedState.lastEvent.appearance.getModel(anim1, this.frameIndex, anim2, this.animFrame);
         } else {
            result = this.target.getRenderedModel(anim1, this.frameIndex, anim2, this.animFrame, this.primaryFilter);
         }

         if(result != null) {
            result.calculateBounds();
            this.animSpeed = result.sceneValue;
            // The key is read before combineModel replaces the model.
            int key = result.height;
            result = combineModel(result);
            if(this.target.size == 1) {
               result.flagged = true;
            }

            // The tint applies only while the game cycle is in [tintStartTick, tintEndTick).
            if(this.tintAmount != 0 && GameState.cycle >= this.tintStartTick && GameState.cycle < this.tintEndTick) {
               result.tintA = this.tintHue;
               result.tintB = this.tintSaturation;
               result.tintC = this.tintLightness;
               result.tintMode = this.tintAmount;
               result.scaleY = (short) key;
            } else {
               result.tintMode = 0;
            }

            return result;
         } else {
            return null;
         }
      }
   }

   @Override
   public final boolean isReady() {
      return this.target != null;
   }

   /**
    * Steps the newest history entry one tile in one of eight directions; any other value repeats
    * the newest position.
    */
   public final void pushHistory(int direction, Gait gait) {
      int heading = this.slotIds[0];
      int dx = this.slotTimes[0];
      if(direction == 0) {
         --heading;
         ++dx;
      }

      if(direction == 1) {
         ++dx;
      }

      if(direction == 2) {
         ++heading;
         ++dx;
      }

      if(direction == 3) {
         --heading;
      }

      if(direction == 4) {
         ++heading;
      }

      if(direction == 5) {
         --heading;
         --dx;
      }

      if(direction == 6) {
         --dx;
      }

      if(direction == 7) {
         ++heading;
         --dx;
      }

      // A sequence whose posY is 1 is cancelled as soon as the actor moves.
      if(this.seqId != -1 && SequenceNode.loadSequence(this.seqId).posY == 1) {
         this.seqId = -1;
      }

      // History is capped at 9 steps, so shifting writes up to index 9 and the slot arrays need at
      // least 10 entries.
      if(this.pathLength < 9) {
         this.pathLength++;
      }

      for(int slot = this.pathLength; slot > 0; --slot) {
         this.slotIds[slot] = this.slotIds[slot - 1];
         this.slotTimes[slot] = this.slotTimes[slot - 1];
         this.slotModels[slot] = this.slotModels[slot - 1];
      }

      this.slotIds[0] = heading;
      this.slotTimes[0] = dx;
      this.slotModels[0] = gait;
   }

   /**
    * Creates the override table from the current target on first use, then stores the value and
    * priority at the same index.
    */
   public final void setEntry(int index, int intValue, short shortValue) {
      if(this.table == null) {
         this.table = new ModelOverrides(this.target);
      }

      ModelOverrides queue = this.table;
      queue.replacements[index] = intValue;
      queue.priorities[index] = shortValue;
   }
}
