/*
 * Runs a stack-based script interpreter over shared static stacks and also serves as a plain
 * rectangle value with a kind tag. runScript loads event arguments into fresh local arrays, then
 * fetches opcodes from the script's trackIds and operands from trackDurations. It pushes and pops
 * ints on RegionLoader.idBuffer (ScriptCounters.intStackPointer) and strings on
 * RegionLoader.nameBuffer (StringCounters.stackSp). Calls save ClientState frames on
 * RegionLoader.entries and returns restore them; opcodes of 100 and above go to
 * ItemLoader.executeScriptOp. runMiscOp, runComponentOp and runGroupOp use those same stacks and
 * return 1 for a handled op and 2 for an unknown one, the codes runScript checks. loadSprites
 * turns the static tables filled by TileDecoder.loadTiles into Pixmaps and then clears them.
 */
package app.engine;

import app.layout.ClientState;
import app.script.Layout;

public final class Rect2 {

    public static int scriptCounter;

    public static boolean stereo;

    /**
     * Each constructor fixes this: the four-int constructor sets 1, the copy constructor sets 2,
     * and the single-int constructor takes the caller's value. toString returns null when it is 1.
     */
    public final int kind;

    /**
     * With width and height, this forms a half-open box that contains tests: x through x + width -
     * 1 and y through y + height - 1.
     */
    public int x;

    public int y;

    public int width;

    public int height;

    /**
     * Only the kind is set here, so x, y, width and height keep Java's default of zero.
     */
    public Rect2(int kind) {
        this.kind = kind;
    }

    /**
     * Runs script on event, stopping after at most sizeLimit ops. When trace is positive and a
     * successful run reaches trace ops, it logs a warning. Any exception inside the run is caught
     * and logged, so callers never see it.
     */
    public static void runScript(ScriptEvent event, PlaylistEntry script, int sizeLimit, int trace) {
        Object[] args = event.args;
        // Both value stacks and the call-frame stack are reset so nothing left by an earlier run
        // is visible. sortingEnabled is cleared so the finally block calls Tables.reset only if
        // this run sets it.
        ScriptCounters.intStackPointer = 0;
        StringCounters.stackSp = 0;
        int[] ops = script.trackIds;
        int[] operands = script.trackDurations;
        RegionLoader.bufferCount = 0;
        RegionLoader.sortingEnabled = false;
        // Holds the opcode most recently fetched, so the failure message can report the op that
        // was executing.
        int errorCode = -1;
        int opCount = 0;
        boolean failed = false;

        try {
            // Int locals are sized by script.count and string locals by script.offset. Argument
            // values take the first slots, and the remaining slots keep 0 or null.
            RegionLoader.sizes = new int[script.count];
            Layout.strings = new String[script.offset];
            int intIndex = 0;
            int stringIndex = 0;

            // Element 0 of args is not copied. Integers fill int locals in order and strings fill
            // string locals in order; values of any other type are skipped without using a slot.
            for (int argIndex = 1; argIndex < args.length; argIndex++) {
                if (args[argIndex] instanceof Integer) {
                    int value = (Integer) args[argIndex];
                    // placeholder arguments are replaced by values taken from the event
                    if (value == -2147483647) {
                        value = event.slotG;
                    }
                    if (value == -2147483646) {
                        value = event.slotH;
                    }
                    if (value == -2147483645) {
                        value = event.script != null ? event.script.lastFrame : -1;
                    }
                    if (value == -2147483644) {
                        value = event.slotI;
                    }
                    if (value == -2147483643) {
                        value = event.script != null ? event.script.currentFrame : -1;
                    }
                    if (value == -2147483642) {
                        value = event.nextScript != null ? event.nextScript.lastFrame : -1;
                    }
                    if (value == -2147483641) {
                        value = event.nextScript != null ? event.nextScript.currentFrame : -1;
                    }
                    if (value == -2147483640) {
                        value = event.keyCode;
                    }
                    if (value == -2147483639) {
                        value = event.keyChar;
                    }
                    RegionLoader.sizes[intIndex++] = value;
                } else if (args[argIndex] instanceof String) {
                    String value = (String) args[argIndex];
                    // Only this exact literal is swapped for event.label; every other string is
                    // stored as given.
                    if (value.equals("event_opbase")) {
                        value = event.label;
                    }
                    Layout.strings[stringIndex++] = value;
                }
            }
            RegionLoader.index = event.depth;
            // opCount is raised before the test, so at most sizeLimit ops run. pc starts at -1 and
            // is pre-incremented, so the first op is at 0 and a jump operand counts from the op
            // after the jump. Example: a jump at pc 5 with operand 3 sets pc to 8, and the next op
            // runs at 9.
            for (int pc = -1; ++opCount <= sizeLimit; ) {
                ++pc;
                int opcode = ops[pc];
                errorCode = opcode;
                if (opcode >= 100) {
                    // The operand becomes a boolean flag for the delegated op. A result of 0 ends
                    // the script normally, 2 is reported as a failure, and any other value
                    // continues the loop.
                    boolean flag = script.trackDurations[pc] == 1;
                    int result = ItemLoader.executeScriptOp(opcode, flag);
                    if (result == 0) {
                        return;
                    }
                    if (result == 2) {
                        throw new IllegalStateException();
                    }
                } else if (opcode == 0) {
                    // Op 0 pushes its literal operand.
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = operands[pc];
                } else if (opcode == 1) {
                    // Op 1 pushes an entry of BitTables.queueY, and op 2 below stores into it.
                    int id = operands[pc];
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = BitTables.queueY[id];
                } else if (opcode == 2) {
                    int id = operands[pc];
                    BitTables.queueY[id] = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                    // Called after each store with the id that changed, so the new value is
                    // handled at once.
                    Projectile.applySetting(id);
                } else if (opcode == 3) {
                    // Op 3 pushes the script's constant string for this instruction from
                    // trackNames.
                    RegionLoader.nameBuffer[StringCounters.stackSp++] = script.trackNames[pc];
                } else if (opcode == 6) {
                    // Op 6 is an unconditional relative jump.
                    pc += operands[pc];
                } else if (opcode == 7) {
                    // Ops 7, 8, 9, 10, 31 and 32 pop two ints and jump when the comparison holds.
                    // The deeper value is the left side. Example: push 3, then 5, then op 9 tests
                    // 3 < 5 and jumps.
                    ScriptCounters.intStackPointer -= 2;
                    if (RegionLoader.idBuffer[ScriptCounters.intStackPointer] != RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1]) {
                        pc += operands[pc];
                    }
                } else if (opcode == 8) {
                    ScriptCounters.intStackPointer -= 2;
                    if (RegionLoader.idBuffer[ScriptCounters.intStackPointer] == RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1]) {
                        pc += operands[pc];
                    }
                } else if (opcode == 9) {
                    ScriptCounters.intStackPointer -= 2;
                    if (RegionLoader.idBuffer[ScriptCounters.intStackPointer] < RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1]) {
                        pc += operands[pc];
                    }
                } else if (opcode == 10) {
                    ScriptCounters.intStackPointer -= 2;
                    if (RegionLoader.idBuffer[ScriptCounters.intStackPointer] > RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1]) {
                        pc += operands[pc];
                    }
                } else if (opcode == 21) {
                    // Op 21 returns. With no saved frame the whole run ends; otherwise the
                    // caller's script, code, locals and pc are restored. The restored pc is that
                    // of the call op, so the next pre-increment resumes after it.
                    if (RegionLoader.bufferCount == 0) {
                        return;
                    }
                    ClientState frame = RegionLoader.entries[--RegionLoader.bufferCount];
                    script = (PlaylistEntry) frame.script;
                    ops = script.trackIds;
                    operands = script.trackDurations;
                    pc = frame.pc;
                    RegionLoader.sizes = (int[]) frame.intLocals;
                    Layout.strings = (String[]) frame.stringLocals;
                } else if (opcode == 25) {
                    int id = operands[pc];
                    // Op 25 pushes the value EventQueue2.lookupBits gives for the operand id. Op
                    // 27 pops a value and passes it to ValueType.setConfigBits with that id.
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = EventQueue2.lookupBits(id);
                } else if (opcode == 27) {
                    int value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                    ValueType.setConfigBits(operands[pc], value);
                } else if (opcode == 31) {
                    ScriptCounters.intStackPointer -= 2;
                    if (RegionLoader.idBuffer[ScriptCounters.intStackPointer] <= RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1]) {
                        pc += operands[pc];
                    }
                } else if (opcode == 32) {
                    ScriptCounters.intStackPointer -= 2;
                    if (RegionLoader.idBuffer[ScriptCounters.intStackPointer] >= RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1]) {
                        pc += operands[pc];
                    }
                } else if (opcode == 33) {
                    int id = operands[pc];
                    // Ops 33 and 34 read and write int locals, and ops 35 and 36 do the same for
                    // string locals. The operand is the local's index.
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = RegionLoader.sizes[id];
                } else if (opcode == 34) {
                    int id = operands[pc];
                    RegionLoader.sizes[id] = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                } else if (opcode == 35) {
                    int id = operands[pc];
                    RegionLoader.nameBuffer[StringCounters.stackSp++] = Layout.strings[id];
                } else if (opcode == 36) {
                    int id = operands[pc];
                    Layout.strings[id] = RegionLoader.nameBuffer[--StringCounters.stackSp];
                } else if (opcode == 37) {
                    // Op 37 joins the top count strings into one. The pointer is lowered first, so
                    // the result replaces them. Example: count 3 with sp 5 joins entries 2 to 4,
                    // writes the result at 2, and leaves sp at 3.
                    int count = operands[pc];
                    StringCounters.stackSp -= count;
                    String joined = SceneRegion.joinSequences(RegionLoader.nameBuffer, StringCounters.stackSp, count);
                    RegionLoader.nameBuffer[StringCounters.stackSp++] = joined;
                } else if (opcode == 38) {
                    // Ops 38 and 39 discard the top int or the top string.
                    ScriptCounters.intStackPointer--;
                } else if (opcode == 39) {
                    StringCounters.stackSp--;
                } else if (opcode == 40) {
                    // Op 40 calls another script. The top called.length ints and called.position
                    // strings become its first locals in push order. Example: length 2 with sp 7
                    // copies idBuffer[5] and idBuffer[6] into intLocals[0] and [1], and leaves sp
                    // at 5.
                    int scriptId = operands[pc];
                    // A script not yet cached is loaded from the scripts archive, parsed, and cached
                    // under its id.
                    PlaylistEntry called = (PlaylistEntry) PlaylistEntry.sizeLimit.get(scriptId);
                    if (called == null) {
                        byte[] data = FileLoader.scripts.loadFile(scriptId, 0, null);
                        if (data == null) {
                            called = null;
                        } else {
                            called = PersistentStore.parse(data);
                            called.scriptId = scriptId;
                            PlaylistEntry.sizeLimit.put(called, scriptId);
                        }
                    }
                    int[] intLocals = new int[called.count];
                    String[] stringLocals = new String[called.offset];

                    int localIndex;
                    for (localIndex = 0; localIndex < called.length; localIndex++) {
                        intLocals[localIndex] = RegionLoader.idBuffer[ScriptCounters.intStackPointer - called.length + localIndex];
                    }

                    for (localIndex = 0; localIndex < called.position; localIndex++) {
                        stringLocals[localIndex] = RegionLoader.nameBuffer[StringCounters.stackSp - called.position + localIndex];
                    }

                    ScriptCounters.intStackPointer -= called.length;
                    StringCounters.stackSp -= called.position;
                    // The frame saves the caller's script, pc and local arrays, and op 21 restores
                    // them later.
                    ClientState frame = new ClientState(3, (byte) 0);
                    frame.script = script;
                    frame.pc = pc;
                    frame.intLocals = RegionLoader.sizes;
                    frame.stringLocals = Layout.strings;
                    RegionLoader.entries[RegionLoader.bufferCount++] = frame;
                    ops = called.trackIds;
                    operands = called.trackDurations;
                    RegionLoader.sizes = intLocals;
                    Layout.strings = stringLocals;
                    script = called;
                    // Set to -1 so the next pre-increment starts the called script at op 0.
                    pc = -1;
                } else if (opcode == 42) {
                    int id = operands[pc];
                    // Ops 42 and 43 read and write ints in PersistentStore.current by id. Ops 47
                    // to 50 below do the same for names and strings.
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = PersistentStore.current.getInt(id);
                } else if (opcode == 43) {
                    int id = operands[pc];
                    PersistentStore.current.putInt(id, RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
                } else if (opcode == 44) {
                    // Op 44 sizes and fills an int array. The operand's high 16 bits select the
                    // array and its low 16 bits give a type. Example: 0x20069 selects array 2 with
                    // type 105. The length is popped and must be 0 to 5000.
                    int operand = operands[pc];
                    int array = operand >> 16;
                    int type = operand & 0xffff;
                    int length = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                    if (length < 0 || length > 5000) {
                        throw new RuntimeException();
                    }

                    // counters records the logical length, and ops 45 and 46 check indexes against
                    // it rather than against the array's real size.
                    RegionLoader.counters[array] = length;
                    int fill = -1;
                    // Type 105 fills with 0; every other type fills with -1.
                    if (type == 105) {
                        fill = 0;
                    }

                    for (int element = 0; element < length; element++) {
                        RegionLoader.slotArrays[array][element] = fill;
                    }
                } else if (opcode == 45) {
                    int array = operands[pc];
                    // Op 45 pops an index and pushes the element. An index outside 0 to
                    // counters[array] - 1 throws, which ends the run as a failure.
                    int element = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                    if (element >= 0 && element < RegionLoader.counters[array]) {
                        RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = RegionLoader.slotArrays[array][element];
                    } else {
                        throw new RuntimeException();
                    }
                } else if (opcode == 46) {
                    int array = operands[pc];
                    ScriptCounters.intStackPointer -= 2;
                    // Op 46 pops two values: the deeper one is the index and the top one is the
                    // value to store. An index out of range throws.
                    int element = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
                    if (element < 0 || element >= RegionLoader.counters[array]) {
                        throw new RuntimeException();
                    }

                    RegionLoader.slotArrays[array][element] = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
                } else if (opcode == 47) {
                    int id = operands[pc];
                    String name = PersistentStore.current.getName(id);
                    // A missing name is pushed as the four-letter text "null", so string ops
                    // always receive a non-null value.
                    if (name == null) {
                        name = "null";
                    }
                    RegionLoader.nameBuffer[StringCounters.stackSp++] = name;
                } else if (opcode == 48) {
                    int id = operands[pc];
                    PersistentStore.current.setName(RegionLoader.nameBuffer[--StringCounters.stackSp], id);
                } else if (opcode == 49) {
                    int id = operands[pc];
                    String value = PersistentStore.current.getString(id);
                    RegionLoader.nameBuffer[StringCounters.stackSp++] = value;
                } else if (opcode == 50) {
                    int id = operands[pc];
                    PersistentStore.current.putString(RegionLoader.nameBuffer[--StringCounters.stackSp], id);
                } else if (opcode == 60) {
                    int table = operands[pc];
                    int key = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                    // Op 60 pops a key and looks it up in the script's table chosen by the
                    // operand. A hit jumps by the node's offset and a miss falls through to the
                    // next op.
                    IntNode node = (IntNode) script.items[table].get(key);
                    if (node != null) {
                        pc += node.value;
                    }
                } else if (opcode == 74) {
                    int id = operands[pc];
                    // Op 74 pushes -1 when the selected definition has no int param for the id.
                    Integer param = ActivityStats.instance.getParamInt(id);
                    if (param == null) {
                        RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                    } else {
                        RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = param;
                    }
                } else {
                    // Op 76 is the last known op below 100. Any other unlisted opcode throws, and
                    // the catch reports it as a failure.
                    if (opcode != 76) {
                        throw new IllegalStateException();
                    }

                    int id = operands[pc];
                    int value = GameState.hostApi.hostValue(id);
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = value;
                }
            }
            // the script ran out of its op budget
            throw new RuntimeException();
        } catch (Exception e) {
            // The message lists the failing script's id, then each saved caller's id from
            // innermost to outermost, then the last opcode. Example: script 57 called from 12
            // failing on op 40 gives "57 12 40".
            failed = true;
            StringBuilder message = new StringBuilder(30);
            message.append("").append(script.scriptId).append(" ");

            for (int frameIndex = RegionLoader.bufferCount - 1; frameIndex >= 0; frameIndex--) {
                message.append("").append(((PlaylistEntry) RegionLoader.entries[frameIndex].script).scriptId).append(" ");
            }
            message.append("").append(errorCode);
            Log.warn(message.toString(), e);
        } finally {
            // Runs after a normal end, an early return or a failure. It drains every pending
            // Bounds and sends each one to HslColor.sendAction with an empty string.
            while (RegionLoader.pendingList.size() > 0) {
                Bounds bounds = (Bounds) RegionLoader.pendingList.remove(0);
                HslColor.sendAction(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY, "");
            }

            // The flag is cleared before Tables.reset, so a later run does not reset again unless
            // it sets the flag itself.
            if (RegionLoader.sortingEnabled) {
                RegionLoader.sortingEnabled = false;
                Tables.reset();
            }
            // Only successful runs are checked. opCount includes the op that ended the script, so
            // trace 100 warns when exactly 100 ops were fetched.
            if (!failed && trace > 0 && opCount >= trace) {
                Log.warn("Warning: Script " + script.playlistName + " finished at op count " + opCount + " of max " + sizeLimit, null);
            }

        }
    }

    /**
     * Handles keyboard queries. Each pops a key code and pushes 1 or 0. 3500 asks the keyboard
     * whether the key is held; 3501 and 3502 check the key is in 0 to 111 before indexing the
     * per-frame pressed and released arrays, and push 0 outside that range.
     */
    public static int runMiscOp(int i) {
        if (i == 3500) {
            int key = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.keyboard.isKeyHeld(key) ? 1 : 0;
            return 1;
        } else if (i == 3501) {
            int key = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = key >= 0 && key < 112 && GameState.keyboard.pressedThisFrame[key] ? 1 : 0;
            return 1;
        } else if (i == 3502) {
            int key = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = key >= 0 && key < 112 && GameState.keyboard.releasedThisFrame[key] ? 1 : 0;
            return 1;
        } else {
            return 2;
        }
    }

    public static int runComponentOp(int op, boolean arg) {
        Element element;
        boolean activeComponent;
        // Ops 2000 and above pop an element id and act on that element as the op 1000 lower would.
        // Example: 2300 behaves as 1300. Lower ops use activeSlot or EventQueue2.shared, chosen by
        // arg.
        if (op >= 2000) {
            op -= 1000;
            element = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            activeComponent = false;
        } else {
            element = arg ? RegionLoader.activeSlot : EventQueue2.shared;
            activeComponent = true;
        }

        if (op == 1300) {
            // Slots are popped 1-based, so 1 to 10 map to indexes 0 to 9.
            int slot = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] - 1;
            if (slot >= 0 && slot <= 9) {
                String name = RegionLoader.nameBuffer[--StringCounters.stackSp];
                // The array grows to exactly slot + 1 and keeps existing names. Example: length 2
                // with slot 4 becomes length 5, with entries 2 and 3 null.
                if (element.fileNames == null || element.fileNames.length <= slot) {
                    String[] kept = new String[slot + 1];
                    if (element.fileNames != null) {
                        for (int index = 0; index < element.fileNames.length; index++) {
                            kept[index] = element.fileNames[index];
                        }
                    }
                    element.fileNames = kept;
                }
                element.fileNames[slot] = name;
                return 1;
            } else {
                // An out-of-range slot still pops the string, so the string stack stays balanced.
                StringCounters.stackSp--;
                return 1;
            }
        }
        if (op == 1301) {
            // The deeper value is x and the top value is y.
            ScriptCounters.intStackPointer -= 2;
            int x = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int y = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            element.overlayElement = SoundSystem.sceneManager.getChild(x, y);
            return 1;
        }
        if (op == 1302) {
            element.trimmed = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
            return 1;
        }
        if (op == 1303) {
            element.styleIndex = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            return 1;
        }
        if (op == 1304) {
            element.styleCount = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            return 1;
        }
        if (op == 1305) {
            element.tooltip = RegionLoader.nameBuffer[--StringCounters.stackSp];
            return 1;
        }
        if (op == 1306) {
            element.fontName = RegionLoader.nameBuffer[--StringCounters.stackSp];
            return 1;
        }
        if (op == 1307) {
            element.fileNames = null;
            return 1;
        }
        if (op == 1308) {
            element.hovered = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
            return 1;
        }
        if (op == 1309) {
            ScriptCounters.intStackPointer--;
            return 1;
        }
        if (op == 1350) {
            int index = -1;
            byte[] data = null;
            byte[] tooltip;
            if (activeComponent) {
                // The lower-numbered ops always pop ten ints. The higher-numbered form pops one
                // pair.
                ScriptCounters.intStackPointer -= 10;

                // up to five pairs, terminated by the first negative value
                int count;
                for (count = 0; count < 10 && RegionLoader.idBuffer[ScriptCounters.intStackPointer + count] >= 0; count += 2) {
                }

                // The scan counts two per pair, so count / 2 is the number of pairs. Example:
                // values 4, 7, 9, 2, -1 stop the scan at count 4 and give data {4, 9} and tooltip
                // {7, 2}. Each int is cast to a byte.
                if (count > 0) {
                    index = count / 2;
                    data = new byte[index];
                    tooltip = new byte[index];

                    // Fills the arrays from the last pair back to the first. When no pair is kept,
                    // data and tooltip both stay null.
                    for (count -= 2; count >= 0; count -= 2) {
                        index = count / 2;
                        data[index] = (byte) RegionLoader.idBuffer[ScriptCounters.intStackPointer + count];
                        tooltip[index] = (byte) RegionLoader.idBuffer[ScriptCounters.intStackPointer + count + 1];
                    }
                } else {
                    tooltip = null;
                }
            } else {
                ScriptCounters.intStackPointer -= 2;
                index = 1;
                data = new byte[index];
                data[0] = (byte) RegionLoader.idBuffer[ScriptCounters.intStackPointer];
                tooltip = new byte[index];
                tooltip[0] = (byte) RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            }

            // The slot sits below the pairs. It is 1-based and must give 0 to 9, or the op throws.
            index = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] - 1;
            if (index >= 0 && index <= 9) {
                element.setKeySlot(index, data, tooltip);
                return 1;
            }
            throw new RuntimeException();
        } else if (op == 1351) {
            ScriptCounters.intStackPointer -= 2;
            byte[] data = new byte[]{(byte) RegionLoader.idBuffer[ScriptCounters.intStackPointer]};
            byte[] tooltip = new byte[]{(byte) RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1]};
            // Ops 1351, 1353 and 1355 always use index 10, one past the ten numbered slots.
            element.setKeySlot(10, data, tooltip);
            return 1;
        } else if (op == 1352) {
            // Pops a 1-based slot, x and y, with the slot deepest. It throws if the slot is
            // outside 1 to 10 or the element has no offsets array.
            ScriptCounters.intStackPointer -= 3;
            int slot = RegionLoader.idBuffer[ScriptCounters.intStackPointer] - 1;
            int x = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            int y = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
            if (slot < 0 || slot > 9) {
                throw new RuntimeException();
            }
            if (element.offsets == null) {
                throw new RuntimeException();
            }

            element.offsets[slot] = x;
            element.lengths[slot] = y;
            return 1;
        } else if (op == 1353) {
            // x is taken from the top of the stack and y from the value below it.
            int x = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            int y = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            if (element.offsets == null) {
                throw new RuntimeException();
            }
            element.offsets[10] = x;
            element.lengths[10] = y;
            return 1;
        } else if (op == 1354) {
            ScriptCounters.intStackPointer--;
            // The slot is popped and must be 1 to 10. The element's rawChunks must exist.
            int slot = RegionLoader.idBuffer[ScriptCounters.intStackPointer] - 1;
            if (slot < 0 || slot > 9) {
                throw new RuntimeException();
            }
            if (element.rawChunks == null) {
                throw new RuntimeException();
            }
            // flags is created on first use with the same length as rawChunks.
            if (element.flags == null) {
                element.flags = new int[element.rawChunks.length];
            }
            element.flags[slot] = Integer.MAX_VALUE;
            return 1;
        } else if (op == 1355) {
            if (element.rawChunks == null) {
                throw new RuntimeException();
            }
            if (element.flags == null) {
                element.flags = new int[element.rawChunks.length];
            }
            element.flags[10] = Integer.MAX_VALUE;
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Handles two selection-based groups. 3800 and 3801 pick the ConfigDefinition in
     * ActivityStats.instance that 3802 to 3822 read. 3850 and 3851 pick the ItemDefinition in
     * WorldSync.activeSet that 3852 to 3861 read. A select pushes 1 on success and 0 otherwise,
     * and keeps the earlier selection on failure.
     */
    public static int runGroupOp(int op) {
        if (op == 3800) {
            // The selection is replaced only when a source exists. Either way, 1 or 0 is pushed so
            // the script can branch.
            if (ColorTables.paletteSource != null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
                ActivityStats.instance = ColorTables.paletteSource;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
            }
            return 1;
        } else if (op == 3801) {
            // The popped id indexes GameState.configs directly, and a null entry pushes 0.
            int configId = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            ConfigDefinition definition = GameState.configs[configId];
            if (definition == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
                ActivityStats.instance = definition;
            }
            return 1;
        } else if (op == 3802) {
            RegionLoader.nameBuffer[StringCounters.stackSp++] = ActivityStats.instance.name;
            return 1;
        } else if (op == 3803) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.flagged ? 1 : 0;
            return 1;
        } else if (op == 3804) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.dataType;
            return 1;
        } else if (op == 3805) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.dataFlag;
            return 1;
        } else if (op == 3806) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.dataMode;
            return 1;
        } else if (op == 3807) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.dataExtra;
            return 1;
        } else if (op == 3809) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.size;
            return 1;
        } else if (op == 3810) {
            int index = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.nameBuffer[StringCounters.stackSp++] = ActivityStats.instance.stringKeys[index];
            return 1;
        } else if (op == 3811) {
            int index = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.keyBytes[index];
            return 1;
        } else if (op == 3812) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.extraCount;
            return 1;
        } else if (op == 3813) {
            int index = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.nameBuffer[StringCounters.stackSp++] = ActivityStats.instance.extraStrings[index];
            return 1;
        } else if (op == 3814) {
            // Pops an index, a low bit and a high bit, and pushes bits lowBit to highBit of
            // sortKeys[index].
            ScriptCounters.intStackPointer -= 3;
            int index = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int lowBit = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            int highBit = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
            ConfigDefinition definition = ActivityStats.instance;
            int mask;
            // highBit 31 needs its own case because Java masks int shift counts to five bits, so 1
            // << 32 equals 1 and would give a mask of 0.
            if (highBit != 31) {
                mask = (1 << highBit + 1) - 1;
            } else {
                mask = -1;
            }

            int packed = definition.sortKeys[index];
            // Example: packed 54 (binary 110110) with lowBit 1 and highBit 3 gives mask 15, then
            // 54 & 15 = 6, then 6 >>> 1 = 3.
            int bits = (packed & mask) >>> lowBit;
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = bits;
            return 1;
        } else if (op == 3815) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.firstIndex;
            return 1;
        } else if (op == 3816) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.maxIndex;
            return 1;
        } else if (op == 3817) {
            String key = RegionLoader.nameBuffer[--StringCounters.stackSp];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.findIndex(key);
            return 1;
        } else if (op == 3818) {
            ConfigDefinition definition = ActivityStats.instance;
            // Built only while intValues is null. Later calls reuse the cached array.
            if (definition.intValues == null) {
                String[] keys = new String[definition.size];
                definition.intValues = new int[definition.size];

                for (int index = 0; index < definition.size; index++) {
                    keys[index] = definition.stringKeys[index];
                    if (keys[index] != null) {
                        keys[index] = keys[index].toLowerCase();
                    }
                    definition.intValues[index] = index;
                }

                // Lower-cased copies of stringKeys are sorted together with the index array 0 to
                // size - 1. A null key stays null.
                SharedState.quickSort(keys, definition.intValues, 0, keys.length - 1);
            }

            // The top int is replaced in place by intValues at that position, so the stack pointer
            // does not move.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer - 1] = definition.intValues[RegionLoader.idBuffer[ScriptCounters.intStackPointer - 1]];
            return 1;
        } else if (op == 3819) {
            ScriptCounters.intStackPointer -= 2;
            int entryIndex = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int groupIndex = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            ItemDefinition group = GameState.items[groupIndex];
            // Invalid group or entry indexes send nothing, and the op still returns 1.
            if (group != null && entryIndex >= 0 && entryIndex < group.entries.size()) {
                ConfigEntry entry = (ConfigEntry) GameState.items[groupIndex].entries.get(entryIndex);
                // A request goes out only for entries whose kind is -1.
                if (entry.kind == -1) {
                    ClickHandler request = RequestQueue.createBuffer(Opcode.OPCODE_4, GameState.session.textSource);
                    // The size byte counts the string plus one group byte and a two-byte entry
                    // index. 3821 adds one more for its enabled byte.
                    request.packet.writeByte(ItemDefinition.stringSize(entry.label.rawName) + 3);
                    request.packet.writeByte(groupIndex);
                    request.packet.writeShort(entryIndex);
                    request.packet.writeString(entry.label.rawName);
                    GameState.session.enqueue(request);
                }
            }

            return 1;
        } else if (op == 3820) {
            int index = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.levels[index];
            return 1;
        } else if (op == 3821) {
            ScriptCounters.intStackPointer -= 3;
            int entryIndex = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            // Pops entry index, enabled and group index. Any value other than 1 is sent as 0.
            int enabled = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1] == 1 ? 1 : 0;
            int groupIndex = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
            ItemDefinition group = GameState.items[groupIndex];
            if (group != null && entryIndex >= 0 && entryIndex < group.entries.size()) {
                ConfigEntry entry = (ConfigEntry) GameState.items[groupIndex].entries.get(entryIndex);
                ClickHandler request = RequestQueue.createBuffer(Opcode.OPCODE_8, GameState.session.textSource);
                request.packet.writeByte(ItemDefinition.stringSize(entry.label.rawName) + 4);
                request.packet.writeByte(groupIndex);
                request.packet.writeShort(entryIndex);
                request.packet.writeByte(enabled);
                request.packet.writeString(entry.label.rawName);
                GameState.session.enqueue(request);
            }
            return 1;
        } else if (op == 3822) {
            int index = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ActivityStats.instance.flags[index] ? 1 : 0;
            return 1;
        } else if (op == 3850) {
            if (Selection.item != null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
                WorldSync.activeSet = Selection.item;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
            }
            return 1;
        } else if (op == 3851) {
            int groupIndex = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            ItemDefinition group = GameState.items[groupIndex];
            if (group == null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
                WorldSync.activeSet = group;
                DecodeTables.selectedIndex = groupIndex;
            }
            return 1;
        } else if (op == 3852) {
            RegionLoader.nameBuffer[StringCounters.stackSp++] = WorldSync.activeSet.label;
            return 1;
        } else if (op == 3853) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = WorldSync.activeSet.mode;
            return 1;
        } else if (op == 3854) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = WorldSync.activeSet.flags;
            return 1;
        } else if (op == 3855) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = WorldSync.activeSet.entries.size();
            return 1;
        } else if (op == 3856) {
            int entryIndex = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.nameBuffer[StringCounters.stackSp++] = ((ConfigEntry) WorldSync.activeSet.entries.get(entryIndex)).label.rawName;
            return 1;
        } else if (op == 3857) {
            int entryIndex = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ((ConfigEntry) WorldSync.activeSet.entries.get(entryIndex)).kind;
            return 1;
        } else if (op == 3858) {
            int entryIndex = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ((ConfigEntry) WorldSync.activeSet.entries.get(entryIndex)).value;
            return 1;
        } else if (op == 3859) {
            int entryIndex = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            // Uses the index saved by 3851. A negative index falls back to Selection.item.
            int groupIndex = DecodeTables.selectedIndex;
            FileLoader cache = CompressionUtil.bufferCache;
            ItemDefinition group = groupIndex >= 0 ? GameState.items[groupIndex] : Selection.item;
            if (group != null && entryIndex >= 0 && entryIndex < group.entries.size()) {
                ConfigEntry entry = (ConfigEntry) group.entries.get(entryIndex);
                if (entry.kind == -1) {
                    String name = entry.label.rawName;
                    ClickHandler request = RequestQueue.createBuffer(Opcode.OPCODE_10, GameState.session.textSource);
                    request.packet.writeByte(ItemDefinition.stringSize(name) + 3);
                    request.packet.writeByte(groupIndex);
                    request.packet.writeShort(entryIndex);
                    request.packet.writeString(name);
                    GameState.session.enqueue(request);
                }
            }
            return 1;
        } else if (op == 3860) {
            // The result slot is reserved before the string is popped, and the search result is
            // written into it afterwards.
            int slot = ScriptCounters.intStackPointer++;
            ItemDefinition group = WorldSync.activeSet;
            String name = RegionLoader.nameBuffer[--StringCounters.stackSp];
            // The group must have hasExtra set. The name is then matched case-insensitively
            // against each entry's rawName, and -1 is pushed when none matches.
            if (!group.hasExtra) {
                throw new RuntimeException("Displaynames not available");
            }
            int found = -1;
            for (int index = 0; index < group.entries.size(); index++) {
                if (((ConfigEntry) group.entries.get(index)).label.rawName.equalsIgnoreCase(name)) {
                    found = index;
                    break;
                }
            }
            RegionLoader.idBuffer[slot] = found;
            return 1;
        } else if (op == 3861) {
            ItemDefinition group = WorldSync.activeSet;
            // Same scheme as 3818, but sorts on label.normalizedName without lower-casing and caches in
            // sortedOrder.
            if (group.sortedOrder == null) {
                int size = group.entries.size();
                String[] keys = new String[size];
                group.sortedOrder = new int[group.entries.size()];
                for (int index = 0; index < group.entries.size(); index++) {
                    keys[index] = ((ConfigEntry) group.entries.get(index)).label.normalizedName;
                    group.sortedOrder[index] = index;
                }
                SharedState.quickSort(keys, group.sortedOrder, 0, size - 1);
            }
            // As with 3818, the top int is replaced in place by the cached order entry at that
            // position.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer - 1] = group.sortedOrder[RegionLoader.idBuffer[ScriptCounters.intStackPointer - 1]];
            return 1;
        } else if (op == 3890) {
            // Pushes 1 when GameState.hostApi is set and 0 otherwise.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.hostApi != null ? 1 : 0;
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Half-open test. Example: x 10 with width 5 contains 10 to 14 but not 15.
     */
    public boolean contains(int x, int y) {
        return x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height;
    }

    /**
     * Stores the loader in WorldSelectScreen.archive for later use.
     */
    public static void setCacheSource(FileLoader source) {
        WorldSelectScreen.archive = source;
    }

    /**
     * Loads file (g, f) from cache. TileDecoder.loadTiles fills the static decode tables, then one
     * Pixmap is built per group. Returns null when the loader returns no data.
     */
    public static Pixmap[] loadSprites(FileLoader cache, int g, int f) {
        byte[] data = cache.loadFile(g, f, null);
        if (data != null) {
            TileDecoder.loadTiles(data);
            Pixmap[] sprites = new Pixmap[DecodeTables.groupCount];

            for (int i = 0; i < DecodeTables.groupCount; i++) {
                // Every sprite shares the same maximum size. Offsets and dimensions come from each
                // group's table entry.
                Pixmap s = sprites[i] = new Pixmap();
                s.maxWidth = DecodeTables.originWidth;
                s.maxHeight = TileSettings.baseSize;
                s.offsetX = DecodeTables.offsetsX[i];
                s.offsetY = DecodeTables.offsetsY[i];
                s.width = DecodeTables.widths[i];
                s.height = Tables.heights[i];
                int bitCount = s.width * s.height;
                byte[] bts = CharsetTable.pixelData[i];
                s.pixels = new int[bitCount];

                for (int a = 0; a < bitCount; a++) {
                    // The & 255 turns the signed byte into a palette index from 0 to 255.
                    s.pixels[a] = DecodeTables.palette[bts[a] & 255];
                }
            }

            // The static tables are cleared after use, so each call depends on loadTiles filling
            // them again.
            DecodeTables.offsetsX = null;
            DecodeTables.offsetsY = null;
            DecodeTables.widths = null;
            Tables.heights = null;
            DecodeTables.palette = null;
            CharsetTable.pixelData = null;
            return sprites;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // Kind 1, set by the four-int constructor, returns null. Every other kind falls back to
        // Object's text.
        switch (this.kind) {
            case 1:
                return null;
            default:
                return super.toString();
        }
    }

    /**
     * Creates a rectangle of kind 1 from position (i, j) and size k by l.
     */
    public Rect2(int i, int j, int k, int l) {
        this.kind = 1;
        this.x = i;
        this.y = j;
        this.width = k;
        this.height = l;
    }

    /**
     * Copies position and size from item and marks the copy with kind 2. item's kind is not
     * copied.
     */
    public Rect2(Rect2 item) {
        this.kind = 2;
        this.x = item.x;
        this.y = item.y;
        this.width = item.width;
        this.height = item.height;
    }
}
