/*
 * Turns pointer presses into game actions, and defines a small set of ActionKind constants that
 * pair a kind with an index value. Each cycle, processMenu reads the press from ValueType. It
 * either opens the option menu through openMenu, which stores the menu rectangle in DecodeTables
 * and sets GameState.dialogOpen, or it picks an entry and hands it to runEntry. runEntry unpacks
 * that entry from GameState's parallel arrays into dispatchAction, which tests the opcode against
 * a long run of independent checks. Most matches record the pointer and selected coordinates in
 * GameState and queue a packet on GameState.session; the rest change local state such as
 * BitTables.queueY, a pending Region tile or a script event.
 */
package app.engine;

import runtime.ops.OpcodeTask;

/**
 * A pair of final ints. kind decides how toString prints, and value serves as the index reported
 * through Indexed.
 */
public final class ActionKind implements Indexed {

    /**
     * Second constructor argument. A kind of 0 makes toString return an empty string; any other
     * kind falls back to Object's text.
     */
    public final int kind;

    /**
     * First constructor argument, returned unchanged by getIndex.
     */
    public final int value;

    /**
     * Not assigned anywhere in this class, so as a static field without an initializer it stays
     * null until other code sets it.
     */
    public static Pixmap[] kindTable;

    /**
     * Both fields are zero. Because kind is 0, toString gives an empty string.
     */
    public static final ActionKind noneKind =
        new ActionKind(0, 0);

    /**
     * Built by the no-argument constructor, so it has kind 0 and value 2. It prints like noneKind
     * but reports index 2 instead of 0.
     */
    public static final ActionKind defaultKind =
        new ActionKind();

    /**
     * Constants pass value first and kind second, so moveKind has value 0 and kind 1. noneKind,
     * moveKind, buildKind and stopKind all report index 0 and differ only in kind.
     */
    public static final ActionKind moveKind =
        new ActionKind(0, 1);

    public static final ActionKind attackKind =
        new ActionKind(1, 1);

    public static final ActionKind guardKind =
        new ActionKind(2, 1);

    /**
     * Value 0, kind 2. repairKind, harvestKind and trainKind share kind 2, with values 4, 8 and
     * 10.
     */
    public static final ActionKind buildKind =
        new ActionKind(0, 2);

    public static final ActionKind repairKind =
        new ActionKind(4, 2);

    public static final ActionKind harvestKind =
        new ActionKind(8, 2);

    public static final ActionKind trainKind =
        new ActionKind(10, 2);

    /**
     * stopKind and holdKind share kind 3, with values 0 and 2. holdKind's value of 2 matches
     * guardKind and defaultKind.
     */
    public static final ActionKind stopKind =
        new ActionKind(0, 3);

    public static final ActionKind holdKind =
        new ActionKind(2, 3);

    @Override
    public int getIndex() {
        // The index is the value field alone. Constants that share a value, such as guardKind,
        // holdKind and defaultKind at 2, give the same index even though their kinds differ.
        return value;
    }

    /**
     * Arguments come as value then kind, the reverse of the field declarations. Swapping them at a
     * call site changes both the index and the toString result without any error.
     */
    public ActionKind(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    public String toString() {
        // Only kind is tested here; value plays no part in the text.
        switch (kind) {
        case 0:
            return "";

        default:
            // Object's default text, which is the class name, an at sign and the hex hash code.
            return super.toString();
        }
    }

    public ActionKind() {
        kind = 0;
        value = 2;
    }

    /**
     * The x and y parameters are tile or element coordinates, and slot indexes the NPCs (states) or
     * players depending on the opcode. arg and option are used only by opcodes 25, 57, 1007 and
     * 58. An opcode that matches no branch sends nothing.
     */
    public static final void dispatchAction(int x, int y, int opcode, int slot, int arg, String option, int mouseX, int mouseY) {
        // A single subtraction folds the 2000 range onto the base codes, so 2022 is handled as 22
        // and 3004 as 1004. A value of 4000 or more still ends at 2000 or above and matches no
        // branch.
        if (opcode >= 2000) opcode -= 2000;
        // Opcode 1004 records the pointer and the action type but leaves selectedX and selectedY
        // unchanged, unlike the tile branches that follow.
        if (opcode == 1004) {
            GameState.mouseX = mouseX;
            GameState.mouseY = mouseY;
            GameState.actionType = 2;
            GameState.actionFlags = 0;
            Opcode op = Opcode.OPCODE_39;
            PacketSender session = GameState.session;
            // Each packet branch follows the same steps: take the session, ask RequestQueue for a
            // buffer tagged with the outgoing opcode and the session's textSource, write the
            // fields, then enqueue it. A new handler is built on every call.
            ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
            handler.packet.writeShortLE(slot);
            // Tile packets always add PersistentStore.count to x and CharsetTable.baseY to y. A
            // new tile packet must apply the same pairing.
            handler.packet.writeShort(CharsetTable.baseY + y);
            handler.packet.writeShort(PersistentStore.count + x);
            session.enqueue(handler);
        }
        // Opcode 26 only resets Tables. Because it is not 25, it still falls into the else block,
        // matches no test there, and reaches the pendingAudio step at the end.
        if (opcode == 26) Tables.reset();

        if (opcode == 22) {
            GameState.mouseX = mouseX;
            GameState.mouseY = mouseY;
            GameState.actionType = 2;
            GameState.actionFlags = 0;
            // selectedX and selectedY keep the raw x and y as passed in. The base offsets are
            // added only to the values written into the packet.
            GameState.selectedX = x;
            GameState.selectedY = y;
            Opcode op = Opcode.OPCODE_22;
            PacketSender session = GameState.session;
            ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
            handler.packet.writeShortB(CharsetTable.baseY + y);
            handler.packet.writeShortB(slot);
            handler.packet.writeShortB(PersistentStore.count + x);
            // The isKeyHeld(82) result goes out as one byte, 1 or 0. Its write method (plain, A, C
            // or Neg) and its position differ from opcode to opcode, and the order of writes is
            // the packet layout, so none may be reordered.
            handler.packet.writeByteC(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
            session.enqueue(handler);
        }
        // Opcode 25 sends no packet. It is the only opcode kept out of the else block, so the
        // trailing pendingAudio step never runs for it; finishPendingLoad is called here only when
        // the element exists.
        if (opcode == 25) {
            // getChild takes y first, then x. The other getChild calls in this method use the same
            // order.
            Element component = SoundSystem.sceneManager.getChild(y, x);
            if (component != null) {
                AudioResetter.finishPendingLoad();
                // Bits 11 to 16 of the depth become a value from 0 to 63. For a depth of 0x5800,
                // shifting right by 11 gives 11, and the mask with 0x3F keeps 11, because the
                // shift binds tighter than the mask.
                ExamineMenu.show(y, x, ItemTable.getDepth(component) >> 11 & 0x3F, arg);
                int itemIdxPrev = GameState.lastIndex;
                // A missing label is replaced by the literal text "null", so actionVerb is never
                // left null after this branch.
                if ((GameState.actionVerb = Tier.getLabel(component)) == null) GameState.actionVerb = "null";
                // A dirty element uses its tooltip followed by one colour tag. Otherwise, hintText
                // is wrapped between two colour tags.
                if (component.dirty) GameState.actionTarget = component.tooltip + ColourUtil.colourTag(16777215);
                else GameState.actionTarget = ColourUtil.colourTag(65280) + component.hintText + ColourUtil.colourTag(16777215);
            }
        } else {
            // Carries the same raw fields as opcode 22, the key byte, y, slot and x, but under a
            // different opcode, with a different field order and different encodings.
            if (opcode == 6) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_30;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortB(CharsetTable.baseY + y);
                handler.packet.writeShort(slot);
                handler.packet.writeShortLE(PersistentStore.count + x);
                session.enqueue(handler);
            }
            // The slot must be a valid index into states, or the lookup throws before the
            // guard applies. A null entry means nothing is recorded and nothing is sent.
            if (opcode == 11 && GameState.states[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_1;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                // Slot-only branches, which check the states or players arrays, send the slot and
                // the key byte. They still store selectedX and selectedY, which do not appear in
                // these packets.
                handler.packet.writeShortB(slot);
                handler.packet.writeByteC(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                session.enqueue(handler);
            }
            if (opcode == 12 && GameState.states[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_2;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeByteNeg(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShort(slot);
                session.enqueue(handler);
            }
            // The same rule holds for players: the slot must be in range, and a null entry skips
            // the branch entirely.
            if (opcode == 48 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_13;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeShortB(slot);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                session.enqueue(handler);
            }
            // Opcode 3 puts the key byte first and the slot last. Opcode 1004 instead starts with
            // the slot, so the layouts are not interchangeable even though both carry slot, x and
            // y.
            if (opcode == 3) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_37;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeByte(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortA(CharsetTable.baseY + y);
                handler.packet.writeShort(PersistentStore.count + x);
                handler.packet.writeShortLE(slot);
                session.enqueue(handler);
            }
            // Opcode 17 adds three values read from shared state: DecodeTables.key,
            // GameState.targetSlot and GameState.targetIndex. Whatever they hold when the entry
            // runs is sent. Opcodes 2, 8, 15 and 58 send the same three values, each in its own
            // order and encoding.
            if (opcode == 17) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_38;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeShortA(PersistentStore.count + x);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortLE(CharsetTable.baseY + y);
                handler.packet.writeIntInverseME(DecodeTables.key);
                handler.packet.writeShort(GameState.targetSlot);
                handler.packet.writeShort(GameState.targetIndex);
                handler.packet.writeShortLE(slot);
                session.enqueue(handler);
            }
            if (opcode == 20) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_40;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeShortLE(PersistentStore.count + x);
                handler.packet.writeShort(CharsetTable.baseY + y);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShort(slot);
                session.enqueue(handler);
            }
            if (opcode == 51 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_15;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeByte(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortA(slot);
                session.enqueue(handler);
            }
            // Runs only while lastTarget is null. It sends y as an int and x as a short, then
            // stores the element at y, x in lastTarget, so a repeat of opcode 30 does nothing
            // while lastTarget stays non-null. If getChild returns null, lastTarget stays null and
            // the next opcode 30 sends again.
            if (opcode == 30 && GameState.lastTarget == null) {
                Opcode op = Opcode.OPCODE_69;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                // Element branches send x and y as given, with none of the tile base offsets that
                // the tile branches add.
                handler.packet.writeIntInverseME(y);
                handler.packet.writeShortB(x);
                session.enqueue(handler);
                ViewRefresher.refresh(GameState.lastTarget = SoundSystem.sceneManager.getChild(y, x));
            }
            if (opcode == 21) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_50;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeShortB(CharsetTable.baseY + y);
                handler.packet.writeShort(slot);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortB(PersistentStore.count + x);
                session.enqueue(handler);
            }
            if (opcode == 50 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op = Opcode.OPCODE_18;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeShortA(slot);
                handler.packet.writeByteC(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                session.enqueue(handler);
            }
            // Both opcodes pass the whole action, including arg and option, to
            // HslColor.sendAction, but only when an element exists at y, x. No pointer state is
            // recorded here.
            if (opcode == 57 || opcode == 1007) {
                Element component = SoundSystem.sceneManager.getChild(y, x);
                if (component != null) HslColor.sendAction(slot, y, x, arg, option);
            }
            // op is declared once at this level for OPCODE_9, which opcodes 28, 24 and 29 share.
            // Later branches name their opcode op1, because Java forbids redeclaring op inside a
            // nested block while this one is in scope.
            Opcode op = Opcode.OPCODE_9;
            // The packet carrying y is queued before the element is looked up, so it goes out even
            // when there is no element or no setting to change.
            if (opcode == 28) {
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeInt(y);
                session.enqueue(handler);
                Element component = SoundSystem.sceneManager.getElement(y);
                // matrix[0][1] is read, as an index into BitTables.queueY, only when matrix[0][0]
                // is 5. Any other first value leaves the settings untouched.
                if (component != null && component.matrix != null && component.matrix[0][0] == 5) {
                    int toggleId = component.matrix[0][1];
                    int[] values = BitTables.queueY;
                    // 1 minus the value flips 0 and 1: 0 becomes 1 and 1 becomes 0. Any other
                    // stored value, such as 3, becomes -2. applySetting then runs for that id.
                    values[toggleId] = 1 - values[toggleId];
                    Projectile.applySetting(toggleId);
                }
            }
            if (opcode == 24) {
                Element component = SoundSystem.sceneManager.getElement(y);
                // Unlike 28 and 29, opcode 24 sends only when the element exists and either has a
                // contentType of 0 or below, or passes checkVisible. checkVisible is reached only
                // for a positive contentType, and nothing local changes.
                if (component != null && (component.contentType <= 0 || CharsetTable.checkVisible(component))) {
                    PacketSender session = GameState.session;
                    ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                    handler.packet.writeInt(y);
                    session.enqueue(handler);
                }
            }
            if (opcode == 47 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_23;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeByteC(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortB(slot);
                session.enqueue(handler);
            }
            if (opcode == 2) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_45;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeShortLE(slot);
                // Opcode 2 sends targetIndex and targetSlot in the reverse order from opcode 17,
                // and sends the key with writeIntLE instead of writeIntInverseME.
                handler.packet.writeShortB(GameState.targetIndex);
                handler.packet.writeShort(GameState.targetSlot);
                handler.packet.writeShortA(CharsetTable.baseY + y);
                handler.packet.writeShortLE(PersistentStore.count + x);
                handler.packet.writeIntLE(DecodeTables.key);
                handler.packet.writeByte(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                session.enqueue(handler);
            }
            // Sends only the slot. Like 1004 and 1003, it records the pointer but not selectedX
            // and selectedY, and it does not check slot against any array.
            if (opcode == 1002) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                Opcode op1 = Opcode.OPCODE_46;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeShortB(slot);
                session.enqueue(handler);
            }
            if (opcode == 8 && GameState.states[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_6;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeInt(DecodeTables.key);
                handler.packet.writeShortA(slot);
                handler.packet.writeByteNeg(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShort(GameState.targetSlot);
                handler.packet.writeShortLE(GameState.targetIndex);
                session.enqueue(handler);
            }
            // Two separate steps. A script event is fired only when the element has groups, while
            // the packet is sent whenever the element exists, even without groups.
            if (opcode == 58) {
                Element component = SoundSystem.sceneManager.getChild(y, x);
                if (component != null && component.groups != null) {
                    ScriptEvent event = new ScriptEvent();
                    event.script = component;
                    event.slotI = slot;
                    event.label = option;
                    event.args = component.groups;
                    // The two numeric arguments match those passed by the 1008 to 1012 branch.
                    // event carries the element, slot, option text and the element's groups.
                    OpcodeTask.renderTile(event, 500000, 475000);
                }
                if (component != null) {
                    Opcode op1 = Opcode.OPCODE_14;
                    PacketSender session = GameState.session;
                    ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                    // Raw x and y are sent together with arg, the key and both target fields. y
                    // goes out as a full int and x as a short.
                    handler.packet.writeIntME(DecodeTables.key);
                    handler.packet.writeShortLE(x);
                    handler.packet.writeShortLE(GameState.targetSlot);
                    handler.packet.writeIntInverseME(y);
                    handler.packet.writeShortLE(arg);
                    handler.packet.writeShortB(GameState.targetIndex);
                    session.enqueue(handler);
                }
            }
            if (opcode == 16) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_61;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeShortLE(PersistentStore.count + x);
                handler.packet.writeByte(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                // Opcode 16 writes fixed zeros into three of its fields. Only x, y, slot and the
                // key byte vary from call to call.
                handler.packet.writeShortLE(0);
                handler.packet.writeShortB(slot);
                handler.packet.writeShortB(0);
                handler.packet.writeShort(CharsetTable.baseY + y);
                handler.packet.writeInt(0);
                session.enqueue(handler);
            }
            if (opcode == 1001) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_62;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeShortLE(PersistentStore.count + x);
                handler.packet.writeShortLE(CharsetTable.baseY + y);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortLE(slot);
                session.enqueue(handler);
            }
            if (opcode == 10 && GameState.states[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_29;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortA(slot);
                session.enqueue(handler);
            }
            if (opcode == 9 && GameState.states[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_34;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeShort(slot);
                handler.packet.writeByteNeg(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                session.enqueue(handler);
            }
            if (opcode == 15 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_16;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeByteNeg(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortB(GameState.targetIndex);
                handler.packet.writeShortA(slot);
                handler.packet.writeShortLE(GameState.targetSlot);
                handler.packet.writeIntInverseME(DecodeTables.key);
                session.enqueue(handler);
            }
            if (opcode == 1) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_82;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeIntInverseME(0);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortLE(PersistentStore.count + x);
                handler.packet.writeShortA(0);
                handler.packet.writeShortLE(slot);
                handler.packet.writeShortA(0);
                handler.packet.writeShortLE(CharsetTable.baseY + y);
                session.enqueue(handler);
            }
            if (opcode == 1003) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                // The state is looked up only after the pointer fields are stored, so a null entry
                // still records the click but sends nothing.
                QueryState state = GameState.states[slot];
                if (state != null) {
                    ModelDefinition def = state.target;
                    // When parentIds is set, getParent replaces the definition, and a null result
                    // from it skips the packet. Otherwise the state's own definition is used, and
                    // its cacheKey is sent.
                    if (def.parentIds != null) def = def.getParent();
                    if (def != null) {
                        Opcode op1 = Opcode.OPCODE_55;
                        PacketSender session = GameState.session;
                        ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                        handler.packet.writeShortB(def.cacheKey);
                        session.enqueue(handler);
                    }
                }
            }
            if (opcode == 4) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_80;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeShort(CharsetTable.baseY + y);
                handler.packet.writeShortLE(PersistentStore.count + x);
                handler.packet.writeByteC(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShort(slot);
                session.enqueue(handler);
            }
            if (opcode == 1008 || opcode == 1009 || opcode == 1010 || opcode == 1011 || opcode == 1012) {
                // No packet is sent. The slot, with x and y each wrapped in a TilePosition, goes
                // into a SpriteSlot that becomes the event's single argument.
                Object spriteSlot = new SpriteSlot(slot, new TilePosition(x), new TilePosition(y));
                ScriptEvent event = new ScriptEvent();
                event.args = new Object[] { spriteSlot };
                // Priority is the opcode minus 998, so 1008 gives 10 and 1012 gives 14. The outer
                // test limits opcode to these five cases, so priority is always set.
                switch (opcode) {
                case 1008:
                    event.priority = 10;
                    break;

                case 1009:
                    event.priority = 11;
                    break;

                case 1010:
                    event.priority = 12;
                    break;

                case 1011:
                    event.priority = 13;
                    break;

                case 1012:
                    event.priority = 14;
                    break;
                }
                OpcodeTask.renderTile(event, 500000, 475000);
            }
            if (opcode == 49 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_41;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeByteC(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShort(slot);
                session.enqueue(handler);
            }
            if (opcode == 23) {
                // While the menu is open, only the dirty flag is raised and no tile is stored.
                // When the call comes through processMenu this test is false, because processMenu
                // clears dialogOpen before running the entry.
                if (GameState.dialogOpen) {
                    Region.dirty = true;
                } else {
                    // The plane is read at the moment of the click and stored with the tile.
                    int plane = SceneNode.currentPlane;
                    if (Region.dirty) {
                        int previousX = Region.resolvedX;
                    }
                    // Remember the clicked tile on the current plane as a pending request
                    Region.pending = true;
                    Region.dirty = true;
                    Region.pendingPlane = plane;
                    Region.pendingX = x;
                    Region.pendingY = y;
                    // Writing -1 replaces any resolved coordinates left over from an earlier
                    // request.
                    Region.resolvedX = -1;
                    Region.resolvedY = -1;
                }
            }
            if (opcode == 44 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_51;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeShort(slot);
                handler.packet.writeByteNeg(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                session.enqueue(handler);
            }
            if (opcode == 45 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_56;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeByteNeg(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortLE(slot);
                session.enqueue(handler);
            }
            if (opcode == 7 && GameState.states[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_73;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeShortB(slot);
                handler.packet.writeShort(0);
                handler.packet.writeByte(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeIntLE(0);
                handler.packet.writeShort(0);
                session.enqueue(handler);
            }
            if (opcode == 29) {
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op, session.textSource);
                handler.packet.writeInt(y);
                session.enqueue(handler);
                Element component = SoundSystem.sceneManager.getElement(y);
                // Uses the same element test as opcode 28, but the setting is assigned ys[0]
                // instead of being flipped. applySetting runs only when the stored value actually
                // changes, so with queueY[id] at 2 and ys[0] at 2 nothing happens beyond the
                // packet.
                if (component != null && component.matrix != null && component.matrix[0][0] == 5) {
                    int bitConfigId = component.matrix[0][1];
                    int[] values = BitTables.queueY;
                    if (values[bitConfigId] != component.ys[0]) {
                        values[bitConfigId] = component.ys[0];
                        Projectile.applySetting(bitConfigId);
                    }
                }
            }
            if (opcode == 13 && GameState.states[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_64;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeByteC(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShort(slot);
                session.enqueue(handler);
            }
            if (opcode == 19) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_88;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeByte(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortLE(PersistentStore.count + x);
                handler.packet.writeShortB(CharsetTable.baseY + y);
                handler.packet.writeShortA(slot);
                session.enqueue(handler);
            }
            if (opcode == 14 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_74;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                // Opcode 14 writes zeros in three fields around the slot and key byte, and never
                // sends x or y.
                handler.packet.writeShort(0);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortA(0);
                handler.packet.writeShortA(slot);
                handler.packet.writeInt(0);
                session.enqueue(handler);
            }
            if (opcode == 5) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_94;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeByteNeg(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShortB(CharsetTable.baseY + y);
                handler.packet.writeShortLE(PersistentStore.count + x);
                handler.packet.writeShortLE(slot);
                session.enqueue(handler);
            }
            if (opcode == 18) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_97;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeShort(CharsetTable.baseY + y);
                handler.packet.writeShort(PersistentStore.count + x);
                handler.packet.writeShortA(slot);
                handler.packet.writeByteA(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                session.enqueue(handler);
            }
            if (opcode == 46 && GameState.players[slot] != null) {
                GameState.mouseX = mouseX;
                GameState.mouseY = mouseY;
                GameState.actionType = 2;
                GameState.actionFlags = 0;
                GameState.selectedX = x;
                GameState.selectedY = y;
                Opcode op1 = Opcode.OPCODE_84;
                PacketSender session = GameState.session;
                ClickHandler handler = RequestQueue.createBuffer(op1, session.textSource);
                handler.packet.writeByte(GameState.keyboard.isKeyHeld(82) ? 1 : 0);
                handler.packet.writeShort(slot);
                session.enqueue(handler);
            }
            // Runs for every opcode except 25, after whichever branches matched, including opcodes
            // that matched none.
            if (GameState.pendingAudio) AudioResetter.finishPendingLoad();
        }
    }

    /**
     * The option menu for one cycle, once the interface walk has listed the options under the
     * pointer (entryCount of them, the last one on top). With the menu closed, a long press
     * (eventType 2) opens it at the press and a tap (eventType 1) runs the top option. With the
     * menu open, the next press runs the row under it, tested as GameLoop draws the rows, and
     * closes the menu; a press outside every row only closes it.
     */
    public static void processMenu() {
        // With an eventType of 0 the method returns without reading the pointer or changing any
        // state.
        int press = ValueType.eventType;
        if (press == 0) {
            return;
        }

        int x = ValueType.pointerX;
        int y = ValueType.pointerY;
        if (GameState.dialogOpen) {
            int chosen = -1;
            // x must lie strictly between the stored left and right edges of the menu. A press
            // exactly on either edge selects nothing.
            if (x > DecodeTables.menuX && x < DecodeTables.menuX + DecodeTables.menuWidth) {
                for (int row = 0; row < GameState.entryCount; row++) {
                    // Rows are stacked in reverse, with row entryCount - 1 at the top and row 0 at
                    // the bottom. With menuY at 100 and 3 entries, row 2 covers y from 130 to 154
                    // and row 0 covers y from 180 to 204.
                    int rowTop = DecodeTables.menuY + (GameState.entryCount - 1 - row) * 25;
                    if (y >= rowTop + 30 && y < rowTop + 55) {
                        chosen = row;
                        break;
                    }
                }
            }

            // dialogOpen is cleared before the entry runs, so the chosen action sees the menu as
            // closed. Opcode 23's dialogOpen test depends on this order.
            GameState.dialogOpen = false;
            if (chosen != -1) {
                runEntry(chosen, x, y);
            }
        } else if (GameState.entryCount > 0) {
            if (press == 2) {
                openMenu(x, y);
            } else if (press == 1) {
                // The top option is the last index, entryCount - 1.
                runEntry(GameState.entryCount - 1, x, y);
            }
        }
    }

    /**
     * Opens the menu around x, y: wide enough for the title and the widest option, 25 pixels a
     * row under a 26-pixel title bar, and kept on the canvas.
     */
    public static void openMenu(int x, int y) {
        Font font = SortComparator.canvas;
        // The title text sets the minimum width, so a menu of short options is still as wide as
        // the title.
        int width = font.stringWidth("Choose Option");
        for (int row = 0; row < GameState.entryCount; row++) {
            String target = GameState.entryTargets[row];
            // An option with a non-empty target is measured as label, space, target. A null or
            // empty target is measured as the label alone.
            String text = target != null && target.length() > 0 ? GameState.entryLabels[row] + " " + target : GameState.entryLabels[row];
            width = Math.max(width, font.stringWidth(text));
        }

        // 16 pixels are added once, to the widest text.
        width += 16;
        // Two entries give 2 * 25 + 31 = 81 pixels. processMenu's row test puts the bottom of the
        // lowest row at menuY + 25 * entryCount + 30, one pixel inside this height.
        int height = GameState.entryCount * 25 + 31;
        // The menu is centred on x, pushed left if it passes the canvas width held in
        // Language.count, then clamped to 0. With a width of 120 on a 560-pixel canvas, x at 530
        // gives left 470, which becomes 440. Because the 0 clamp comes second, a menu wider than
        // the canvas starts at 0.
        int left = x - width / 2;
        if (left + width > Language.count) {
            left = Language.count - width;
        }

        if (left < 0) {
            left = 0;
        }

        // The top edge starts 13 pixels above the press and is clamped against Language.height in
        // the same way, bottom first and then 0.
        int top = y - 13;
        if (top + height > Language.height) {
            top = Language.height - height;
        }

        if (top < 0) {
            top = 0;
        }

        // processMenu tests later presses against these stored values. It reads menuX, menuY and
        // menuWidth but works out the rows from entryCount rather than from menuHeight.
        DecodeTables.menuX = left;
        DecodeTables.menuY = top;
        DecodeTables.menuWidth = width;
        DecodeTables.menuHeight = height;
        GameState.dialogOpen = true;
    }

    /** Runs menu entry index, as dispatchAction takes it, for a press at x, y. */
    public static void runEntry(int index, int x, int y) {
        // Reads the same index from each parallel array: entryParams1 as x, entryParams2 as y,
        // entryOpcodes as the opcode, entryIds as slot, entryItemIds as arg and entryLabels as
        // option. All six arrays must hold this entry at that index.
        dispatchAction(GameState.entryParams1[index], GameState.entryParams2[index], GameState.entryOpcodes[index], GameState.entryIds[index], GameState.entryItemIds[index], GameState.entryLabels[index], x, y);
    }
}
