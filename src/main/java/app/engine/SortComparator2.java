/*
 * Orders objects in one of four ways chosen by mode at construction, with the descending flag
 * reversing or adjusting each order; compare casts both arguments to the type its mode expects.
 * evaluateStack is a separate static helper that runs a small integer script from an element and
 * folds game-state values into one result.
 */
package app.engine;

import java.util.Comparator;

// Comparator with several sort modes, selected by mode

public final class SortComparator2 implements Comparator {

    public final int mode;
    /**
     * Set only through the two-argument constructor; the no-argument one leaves mode 0 and false.
     */
    public boolean descending;

    public static FileLoader cache;
    public static int counter;

    public SortComparator2() {
        mode = 0;
    }

    public SortComparator2(int i, boolean b) {
        mode = i;
        descending = b;
    }

    /**
     * Runs script pos of e.matrix: returns -2 when there is no such script, -1 when any step
     * throws, e.g. a bad index or a failing opcode 4 or 10, and otherwise the accumulated state
     * once opcode 0 is read.
     */
    public final static int evaluateStack(Element e, int pos) {
        int[][] stacks = e.matrix;
        if (stacks != null && pos < stacks.length) {
            try {
                int[] stack = stacks[pos];
                int ptr = 0, op_type = 0, state = 0;

                for (; ; ) {
                    // Each opcode may consume operands that follow it; an opcode not handled below
                    // yields a value of 0 and consumes nothing.
                    int next = stack[ptr++];
                    if (next == 0) {
                        return state;
                    }
                    int val = 0;

                    if (next == 1) {
                        val = GameState.baseLevels[stack[ptr++]];
                    }
                    if (next == 2) {
                        val = GameState.skillLevels[stack[ptr++]];
                    }
                    if (next == 3) {
                        val = GameState.skillBoosts[stack[ptr++]];
                    }
                    if (next == 4) {

                        int interfaceId = stack[ptr++];
                        int childId = stack[ptr++];
                        // The component id packs the interface id into the high 16 bits and the
                        // child id into the low bits.
                        Element component = SoundSystem.sceneManager.getElement((interfaceId << 16) + childId);
                        int subChildId = stack[ptr++];
                        if (subChildId != -1) {
                            ItemType definition = DefinitionLoader.decode(subChildId);
                            if (!definition.members || GameState.membersWorld) {
                                // fails the whole script (caught below, yields -1)
                                component.getClass();
                                throw null;
                            }
                        }
                    }
                    if (next == 5) {
                        val = BitTables.queueY[stack[ptr++]];
                    }
                    if (next == 6) {
                        // Looks up the entry at the skill level minus one, so a level of 0 indexes
                        // -1 and ends the script with -1.
                        val = ExperienceTable.XP_TABLE[GameState.skillLevels[stack[ptr++]] - 1];
                    }
                    if (next == 7) {
                        // Scales the stored setting by 100/46875 with integer division, so 93750
                        // gives 200.
                        val = BitTables.queueY[stack[ptr++]] * 100 / 46875;
                    }
                    if (next == 8) {
                        val = SharedState.lastEvent.combatLevel;
                    }
                    if (next == 9) {
                        // Sums the levels of those of the first 25 skills whose enabled flag is
                        // set.
                        for (int i = 0; i < 25; i++) {
                            if (ExperienceTable.ENABLED_FLAGS[i]) {
                                val += GameState.skillLevels[i];
                            }
                        }

                    }
                    if (next == 10) {
                        int interfaceId = stack[ptr++];
                        int componentId = stack[ptr++];
                        Element component = SoundSystem.sceneManager.getElement((interfaceId << 16) + componentId);
                        int itemId = stack[ptr++];
                        if (itemId != -1) {
                            ItemType definition = DefinitionLoader.decode(itemId);
                            if (!definition.members || GameState.membersWorld) {
                                // fails the whole script (caught below, yields -1)
                                component.getClass();
                                throw null;
                            }
                        }
                    }
                    if (next == 11) {
                        val = GameState.runEnergy;
                    }
                    if (next == 12) {
                        val = GameState.weight;
                    }
                    if (next == 13) {
                        int setting = BitTables.queueY[stack[ptr++]];
                        // Bit test on a setting: value 6 with bit 1 gives 1, with bit 0 gives 0.
                        val = (setting & 1 << stack[ptr++]) != 0 ? 1 : 0;
                    }
                    if (next == 14) {
                        val = EventQueue2.lookupBits(stack[ptr++]);
                    }
                    // Opcodes 15, 16 and 17 produce no value; they choose subtract, divide or
                    // multiply for the next value.
                    int nop_type = 0;

                    if (next == 15) {
                        nop_type = 1;
                    }
                    if (next == 16) {
                        nop_type = 2;
                    }
                    if (next == 17) {
                        nop_type = 3;
                    }
                    if (next == 18) {
                        // The position shifted right by 7 plus a base offset: x 1280 with count 50
                        // gives 60.
                        val = (SharedState.lastEvent.x >> 7) + PersistentStore.count;
                    }
                    if (next == 19) {
                        val = (SharedState.lastEvent.y >> 7) + CharsetTable.baseY;
                    }
                    if (next == 20) {
                        val = stack[ptr++];
                    }
                    // Each value joins state under the pending operator, which then returns to
                    // add: script 20 10, 15, 20 3, 0 gives 10, then 10 - 3 = 7. Dividing by a zero
                    // value leaves state unchanged.
                    if (nop_type == 0) {
                        if (op_type == 0) {
                            state += val;
                        }
                        if (op_type == 1) {
                            state -= val;
                        }
                        if (op_type == 2 && val != 0) {
                            state /= val;
                        }
                        if (op_type == 3) {
                            state *= val;
                        }
                        op_type = 0;
                    } else {
                        op_type = nop_type;
                    }
                }
            } catch (java.lang.Exception _ex) {
                return -1;
            }
        }
        return -2;
    }

    @Override
    public final int compare(Object first, Object second) {

        switch (mode) {
            case 0:
                return compareMenuEntries((Record) first, (Record) second);
            case 1:
                return compareFileLoaders((CacheEntry2) first, (CacheEntry2) second);
            case 2:
                return compareByFileName((CacheEntry2) first, (CacheEntry2) second);
            default:
                return compare_sync_pos((EntitySync) first, (EntitySync) second);
        }
    }

    /**
     * Distinct ids never compare equal, so the result is -1 or 1 whenever ids differ.
     */
    private int compareMenuEntries(Record entryA, Record entryB) {

        //if the same, treat as equal
        if (entryB.id == entryA.id)
            return 0;

        // when the flag is set, the focused id is placed first
        if (descending) {

            // the focused entry comes first
            if (GameState.focusedId == entryA.id)
                return -1;

            // the other one being focused puts this one last
            if (entryB.id == GameState.focusedId)
                return 1;

        }

        // otherwise ascending by id
        return entryA.id < entryB.id ? -1 : 1;
    }

    private int compareFileLoaders(CacheEntry2 a, CacheEntry2 b) {
        // descending true keeps compareKey's own order from a's side; false swaps the arguments to
        // reverse it.
        return descending ? a.compareKey(b) : b.compareKey(a);
    }

    private int compareByFileName(CacheEntry2 a, CacheEntry2 b) {
        // Same pattern on the primary keys' normalized comparison.
        return descending ? a.primaryKey.compareNormalized(b.primaryKey) : b.primaryKey.compareNormalized(a.primaryKey);
    }

    private int compare_sync_pos(EntitySync a, EntitySync b) {
        // Subtracts scene x positions: with descending set, a at 5 and b at 3 gives 2, so smaller
        // x sorts first; unset reverses that.
        return descending ? a.sceneX - b.sceneX : b.sceneX - a.sceneX;
    }

}
