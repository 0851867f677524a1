/*
 * Combines a configurable Comparator over EntitySync entries with static helpers for the client's
 * menu, interface and script state. compare picks one of eight orderings by mode, and every tie or
 * pair a mode does not decide goes to compareFallback, which asks the next comparator linked by
 * chain, so a primary key and its tie-breakers form one chain. The static helpers read and write
 * shared globals in GameState, RegionLoader, ScriptCounters and SoundSystem; executeOpcode pops
 * its arguments from RegionLoader.idBuffer through ScriptCounters.intStackPointer, and
 * processEntities walks an element tree depth first, running script handlers by phase.
 */
package app.engine;

import java.util.Comparator;
import runtime.ops.OpcodeTask;

/**
 * Comparator whose sort mode and direction are fixed at construction.
 * Ties are passed on to a chained comparator, if one is set.
 */
public final class ItemComparator implements Comparator {

    /* ---- Static fields ---- */

    public static int selectedCount;
    /**
     * The sibling array of the element being dragged, kept by UiController.drawComponents when it
     * skips the element in place, with its scroll offsets in WorldSelectScreen.draggedScrollX and
     * ParticleUpdater.draggedScrollY, so that a later pass draws it on top.
     */
    public static Element[] draggedWidgets;

    public static FileLoader cachedObject;

    public static Element[] entities;

    public static int[] entityIds;

    /**
     * Read by SoundSystem.stopAllSounds as the number of index files to flush and close.
     */
    public static int entityCount;

    public static FileLoader cachedMenu;

    public static int[] menuIndexes;

    /* ---- Instance state ---- */

    /** Fallback comparator to chain when this one ties */
    public Comparator next;

    /* ---- Constructor state ---- */

    public final int mode;
    /**
     * When true, the numeric modes return first minus second, which places smaller values first.
     */
    public final boolean descending;

    /* ================================================================== */
    /*  Constructor                                                       */
    /* ================================================================== */

    public ItemComparator(int mode, boolean descending) {
        this.mode = mode;
        this.descending = descending;
    }

    /* ================================================================== */
    /*  Static utilities                                                  */
    /* ================================================================== */

    /**
     * Resets the menu state to a single "Cancel" entry.
     */
    public static void resetDialogState() {
        // The count is set to 0 first and to 1 last, so slot 0 is fully rewritten before it counts
        // as an entry; the one entry left is a Cancel item with opcode 1006 and an empty target.
        GameState.entryCount = 0;
        GameState.dialogOpen = false;
        GameState.entryLabels[0] = "Cancel";
        GameState.entryTargets[0] = "";
        GameState.entryOpcodes[0] = 1006;
        GameState.entryFlags[0] = false;
        GameState.entryCount = 1;
    }

    public static void setSources(FileLoader primarySource, FileLoader secondarySource) {
        ResourceRegistry.primaryLoader = primarySource;
        ResourceRegistry.secondaryLoader = secondarySource;
    }

    /**
     * Attaches a new group to the element with the given key and refreshes
     * the affected elements.
     */
    public static final IdSequence addSpawnedEntity(int key, int flags, int extra) {
        // Makes a hidden group holding flags in width and extra in height, registers it in
        // openInterfaces under key, then refreshes the element for key, any pending element, and
        // the element at index key >> 16 (for key 327683 that index is 5).
        IdSequence group = new IdSequence();
        group.visible = false;
        group.width = flags;
        group.height = extra;
        GameState.openInterfaces.put(group, key);

        RegionLoadTask.clearLocalFlags(flags);
        Element element = SoundSystem.sceneManager.getElement(key);
        ViewRefresher.refresh(element);
        Element pending = GameState.pendingElement;
        // The pending element is refreshed once and then cleared, so the next call does not
        // refresh it again.
        if (pending != null) {
            ViewRefresher.refresh(pending);
            GameState.pendingElement = null;
        }

        Category.updateLinked(SoundSystem.sceneManager.elements[key >> 16], element, false);
        ValueType.notifyWidget(flags, 0);
        // -1 means no loading group; otherwise that group is notified with phase 1, after flags
        // was notified with phase 0.
        if (GameState.loadingGroup != -1) {
            ValueType.notifyWidget(GameState.loadingGroup, 1);
        }
        // The new group stays registered in openInterfaces under key after it is returned.
        return group;
    }

    /**
     * Removes at most one icon tag from the start of text: the first of 28 options whose iconId is
     * set and whose tag starts the text. The cut is the decimal digits of the id plus six
     * characters, so for iconId 12 the first 8 characters go. allPlayerTypes must return at least
     * 28 entries.
     */
    public static String stripPrefix(String text) {
        ChatOptions[] options = PlayerTypeTable.allPlayerTypes();
        for (int index = 0; index < 28; index++) {
            ChatOptions option = options[index];
            if (option.iconId != -1 && text.startsWith(PolynomialRoots.imgTag(option.iconId))) {
                text = text.substring(Integer.toString(option.iconId).length() + 6);
                break;
            }
        }

        return text;
    }

    /**
     * Sets the current mode.
     *
     * @param mode the new mode
     */
    public static void setMode(int mode) {
        // Writes only when the value changes; the resulting index is the same either way.
        if (mode != DataDirectory.loginIndex) {
            DataDirectory.loginIndex = mode;
        }
    }

    /**
     * For kind-0 elements the children are handled first, then the interface group found under
     * lastFrame is notified with the same phase. After that, phase 0 runs the element's layers
     * handler and phase 1 its poses handler.
     */
    public static final void processEntities(Element[] elements, int phase) {
        for (int index = 0; index < elements.length; index++) {
            Element element = elements[index];
            if (element != null) {
                if (element.kind == 0) {
                    Element[] children = element.subElements;
                    if (children != null) {
                        processEntities(children, phase);
                    }

                    IdSequence group = (IdSequence) GameState.openInterfaces.get(element.lastFrame);
                    if (group != null) {
                        ValueType.notifyWidget(group.width, phase);
                    }
                }

                if (phase == 0) {
                    Object[] handler = element.layers;
                    if (handler != null) {
                        ScriptEvent event = new ScriptEvent();
                        event.script = element;
                        event.args = handler;
                        // The handler runs at once through renderTile with the fixed arguments
                        // 500000 and 475000, not through the script queue.
                        OpcodeTask.renderTile(event, 500000, 475000);
                    }
                }

                if (phase == 1 && element.poses != null) {
                    // a child element only counts while it is still at its slot in the parent
                    if (element.currentFrame >= 0) {
                        // Here element.lastFrame names the parent; a missing parent or a parent with no
                        // child array also skips the handler.
                        Element parent = SoundSystem.sceneManager.getElement(element.lastFrame);
                        if (parent == null) {
                            continue;
                        }

                        Element[] siblings = parent.subElements;
                        if (siblings == null) {
                            continue;
                        }

                        // The length check comes before the array read, so a currentFrame past the
                        // end skips the handler instead of throwing.
                        if (element.currentFrame >= siblings.length || element != siblings[element.currentFrame]) {
                            continue;
                        }
                    }

                    ScriptEvent event = new ScriptEvent();
                    event.script = element;
                    event.args = element.poses;
                    OpcodeTask.renderTile(event, 500000, 475000);
                }
            }
        }
    }

    /**
     * -2 and -1 map to fixed values; any other value keeps bits 7 to 15, drops bits above 15, and
     * scales its low 7 bits by 96/128 with a floor of 2. Example: 4660 has low bits 52, scaled to
     * 39, and high part 4608, giving 4647; a low part of 1 scales to 0 and is raised to 2.
     */
    public static int encodeSkillValue(int value) {
        if (value == -2) {
            return 12345678;
        }
        if (value == -1) {
            return 31;
        }
        // scale the low 7 bits and keep them within [2, 126]
        int scaled = (value & 127) * 96 / 128;
        if (scaled < 2) {
            scaled = 2;
        } else if (scaled > 126) {
            scaled = 126;
        }
        return (value & 65408) + scaled;
    }

    public static MoveMode[] getPlayerSkills() {
        // A new array is built on each call, so a caller may reorder it without affecting other
        // callers.
        return new MoveMode[] {MoveMode.FOURTH, MoveMode.THIRD, MoveMode.NONE, MoveMode.FIFTH, MoveMode.SECOND, MoveMode.FIRST};
    }

    /**
     * Pending when thirdList has any entry; otherwise only when the head of firstList is a
     * Particle whose animation reports active. A null head or null animation counts as not
     * pending.
     */
    public static boolean hasPendingInput() {
        boolean pending;
        if (!ResourceRegistry.thirdList.isEmpty()) {
            pending = true;
        } else if (!ResourceRegistry.firstList.isEmpty() && ResourceRegistry.firstList.get(0) != null && ((Particle) ResourceRegistry.firstList.get(0)).animation != null) {
            pending = ((Particle) ResourceRegistry.firstList.get(0)).animation.isActive();
        } else {
            pending = false;
        }

        return pending;
    }

    /**
     * Executes a script opcode.
     *
     * @param opcode the opcode
     * @param local  true if RegionLoader.activeSlot should be the target
     * @return 0 if the script didn't run, 1 if it did run, 2 if the opcode
     *         is not handled here
     */
    public static int executeOpcode(int opcode, boolean local) {
        // Opcodes 1927 and 2927 queue the element's trigger handler; 2927 takes the element id
        // from the int stack, while 1927 picks the active slot or the shared element by local.
        if (opcode == 1927 || opcode == 2927) {
            // Queued events carry depth index + 1, and this throws once RegionLoader.index is 10
            // or more.
            if (RegionLoader.index >= 10) {
                throw new RuntimeException();
            }

            Element element;
            if (opcode >= 2000) {
                element = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            } else if (local) {
                element = RegionLoader.activeSlot;
            } else {
                element = EventQueue2.shared;
            }

            Object[] handler = element.triggerHandler;
            // 0 means nothing was queued because the element has no trigger handler; for 2927 the
            // stack has already been popped.
            if (handler == null) {
                return 0;
            }

            ScriptEvent event = new ScriptEvent();
            event.script = element;
            event.args = handler;
            event.depth = RegionLoader.index + 1;
            GameState.scriptQueue.addLast(event);
            return 1;
        } else if (opcode == 1928) {
            Element element;
            if (local) {
                element = RegionLoader.activeSlot;
            } else {
                element = EventQueue2.shared;
            }

            // Pops one kind value, which must lie in 1 to 10; any other value throws after the
            // pop.
            int kind = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            if (kind >= 1 && kind <= 10) {
                Bounds bounds = new Bounds(kind, element.lastFrame, element.currentFrame, element.selectedIndex);
                RegionLoader.pendingList.add(bounds);
                return 1;
            } else {
                throw new RuntimeException();
            }
        } else if (opcode == 2928) {
            // Three values are popped at once and read in push order: id, then child index, then
            // kind; with the pointer at 7, slots 4, 5 and 6 are read and the pointer ends at 4.
            ScriptCounters.intStackPointer -= 3;
            int id = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int childIndex = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            int kind = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
            if (kind >= 1 && kind <= 10) {
                Element target = SoundSystem.sceneManager.getElement(id);
                // Unlike 1928, the Bounds take id and childIndex from the stack and only
                // selectedIndex from the element, so getElement must find an element for id.
                Bounds bounds = new Bounds(kind, id, childIndex, target.selectedIndex);
                RegionLoader.pendingList.add(bounds);
                return 1;
            } else {
                throw new RuntimeException();
            }
        } else {
            // 2 tells the caller this opcode is handled elsewhere.
            return 2;
        }
    }

    /* ================================================================== */
    /*  Instance methods                                                  */
    /* ================================================================== */

    public final void chain(Comparator comparator) {
        // Appends at the end of the chain by walking ItemComparator links; if next is some other
        // Comparator type, the call changes nothing.
        if (next == null) {
            next = comparator;
        } else if (next instanceof ItemComparator) {
            ((ItemComparator) next).chain(comparator);
        }
    }

    @Override
    public final int compare(Object left, Object right) {
        EntitySync first;
        EntitySync second;
        // Every mode casts both sides to EntitySync, so comparing any other type throws
        // ClassCastException.
        switch (mode) {
            case 0:
                first = (EntitySync) left;
                second = (EntitySync) right;
                // Mode 0 orders by rank: with descending true, ranks 3 and 5 give -2, placing 3
                // first.
                if (second.rank != first.rank) {
                    return descending ? first.rank - second.rank : second.rank - first.rank;
                }
                return compareFallback(first, second);

            case 1:
                first = (EntitySync) left;
                second = (EntitySync) right;
                // Mode 1 compares sceneX only when both entries have localIndex as their index;
                // every other pair goes to the fallback.
                if (GameState.localIndex == first.index && second.index == GameState.localIndex) {
                    return descending ? first.sceneX - second.sceneX : second.sceneX - first.sceneX;
                }
                return compareFallback(first, second);

            case 2:
                first = (EntitySync) left;
                second = (EntitySync) right;
                return second.index != first.index ? (descending ? first.index - second.index : second.index - first.index) : compareFallback(first, second);

            case 3:
                first = (EntitySync) left;
                second = (EntitySync) right;
                // Mode 3 separates zero and non-zero indices: with descending true a non-zero
                // entry sorts before a zero one, otherwise after; two of the same kind fall
                // through.
                if (first.index != 0) {
                    if (second.index == 0) {
                        return descending ? -1 : 1;
                    }
                } else if (second.index != 0) {
                    return descending ? 1 : -1;
                }
                return compareFallback(first, second);

            case 4:
                first = (EntitySync) left;
                second = (EntitySync) right;
                // Modes 4 and 5 compare sortKey or sceneX only when both indices are non-zero;
                // otherwise the fallback decides.
                return first.index != 0 && second.index != 0 ? (descending ? first.sortKey.compareTo(second.sortKey) : second.sortKey.compareTo(first.sortKey)) : compareFallback(first, second);

            case 5:
                first = (EntitySync) left;
                second = (EntitySync) right;
                return first.index != 0 && second.index != 0 ? (descending ? first.sceneX - second.sceneX : second.sceneX - first.sceneX) : compareFallback(first, second);

            case 6:
                first = (EntitySync) left;
                second = (EntitySync) right;
                // Mode 6 puts the local entry first when descending is true and last otherwise.
                if (GameState.localIndex == first.index) {
                    if (second.index != GameState.localIndex) {
                        return descending ? -1 : 1;
                    }
                } else if (second.index == GameState.localIndex) {
                    return descending ? 1 : -1;
                }
                return compareFallback(first, second);

            // Modes above 6 and negative modes use sortKey, and only for pairs where both entries
            // are local.
            default:
                first = (EntitySync) left;
                second = (EntitySync) right;
                if (GameState.localIndex == first.index && second.index == GameState.localIndex) {
                    return descending ? first.sortKey.compareTo(second.sortKey) : second.sortKey.compareTo(first.sortKey);
                }
                return compareFallback(first, second);
        }
    }

    /**
     * Returns 0 when the chain ends, so a sort treats the pair as equal.
     */
    public final int compareFallback(CacheEntry2 first, CacheEntry2 second) {
        return next == null ? 0 : next.compare(first, second);
    }
}
