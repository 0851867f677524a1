/*
 * Script reads of element properties: runLayoutOp pops an element id off the int stack
 * (RegionLoader.idBuffer, top at ScriptCounters.intStackPointer), finds the element through
 * SoundSystem.sceneManager, and pushes the requested value. Ints go to idBuffer and strings to
 * RegionLoader.nameBuffer at StringCounters.stackSp, so each handled op leaves one value on one
 * stack, except 2627 with two and 2633/2634 with a replacement in place.
 */
package layout;

import app.engine.Element;
import app.engine.RegionLoader;
import app.engine.ScriptCounters;
import app.engine.SoundSystem;
import app.engine.StringCounters;
import app.engine.TextEditor;
import app.platform.ClientState;

/**
 * Script ops 2600 to 2699: the reads of ops 1600 to 1634 on an element whose id is popped first,
 * so the id is pushed after the op's own arguments. Returns 1 when the op was handled and 2 when
 * it is not one of these.
 */
public final class Layout {

    private Layout() {
    }

    public static int runLayoutOp(int op) {
        // The id is popped before the op is checked, so an op that ends in return 2 has still
        // consumed one int from the stack.
        Element element = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
        int[] ints = RegionLoader.idBuffer;
        String[] strings = RegionLoader.nameBuffer;
        if (op == 2600) {
            ints[ScriptCounters.intStackPointer++] = element.anchorX;
            return 1;
        } else if (op == 2601) {
            ints[ScriptCounters.intStackPointer++] = element.anchorY;
            return 1;
        } else if (op == 2602) {
            // Editable text elements report the live document text; others report richText.
            TextEditor editor = element.kind == 12 ? element.getDataState() : null;
            // Kind 12 with a data state reads document.toText(); kind 12 without one, and every
            // other kind, push richText.
            strings[StringCounters.stackSp++] = editor != null ? editor.document.toText() : element.richText;
            return 1;
        } else if (op == 2603) {
            ints[ScriptCounters.intStackPointer++] = element.tilesWide;
            return 1;
        } else if (op == 2604) {
            ints[ScriptCounters.intStackPointer++] = element.tilesHigh;
            return 1;
        } else if (op == 2605) {
            ints[ScriptCounters.intStackPointer++] = element.modelZoom;
            return 1;
        } else if (op == 2606) {
            ints[ScriptCounters.intStackPointer++] = element.modelAngleX;
            return 1;
        } else if (op == 2607) {
            ints[ScriptCounters.intStackPointer++] = element.modelAngleZ;
            return 1;
        } else if (op == 2608) {
            ints[ScriptCounters.intStackPointer++] = element.modelAngleY;
            return 1;
        } else if (op == 2609) {
            ints[ScriptCounters.intStackPointer++] = element.transparency;
            return 1;
        } else if (op == 2610) {
            ints[ScriptCounters.intStackPointer++] = element.shadowRadius;
            return 1;
        } else if (op == 2611) {
            ints[ScriptCounters.intStackPointer++] = element.color;
            return 1;
        } else if (op == 2612) {
            ints[ScriptCounters.intStackPointer++] = element.activeColor;
            return 1;
        } else if (op == 2613) {
            ints[ScriptCounters.intStackPointer++] = element.fillStyle.id;
            return 1;
        } else if (op == 2614) {
            ints[ScriptCounters.intStackPointer++] = element.bold ? 1 : 0;
            return 1;
        } else if (op == 2617 || op == 2618 || op == 2620) {
            // A missing animator reads as 0.
            ClientState animator = element.getAnimator();
            int value = 0;
            if (animator != null) {
                // 2617, 2618 and 2620 pick versionMajor, versionMinor and versionPatch of the same
                // animator.
                value = op == 2617 ? animator.versionMajor : op == 2618 ? animator.versionMinor : animator.versionPatch;
            }
            ints[ScriptCounters.intStackPointer++] = value;
            return 1;
        }

        // From here on the ops read the text editor; without one they push 0 or "".
        TextEditor editor = element.getDataState();
        // Unlike 2602, the ops below ask any element kind for its data state, not only kind 12.
        if (op == 2619) {
            strings[StringCounters.stackSp++] = editor != null ? editor.shadowDocument.toText() : "";
        } else if (op == 2621) {
            ints[ScriptCounters.intStackPointer++] = editor != null ? editor.document.maxWidth : 0;
        } else if (op == 2622) {
            ints[ScriptCounters.intStackPointer++] = editor != null ? editor.document.maxLines : 0;
        } else if (op == 2623) {
            ints[ScriptCounters.intStackPointer++] = editor != null ? editor.maxLineCount : 0;
        } else if (op == 2624) {
            ints[ScriptCounters.intStackPointer++] = editor != null && editor.active ? 1 : 0;
        } else if (op == 2625) {
            ints[ScriptCounters.intStackPointer++] = editor != null && editor.editable ? 1 : 0;
        } else if (op == 2626) {
            // The selected text is taken from document with the stored start and end as they are.
            strings[StringCounters.stackSp++] = editor != null ? editor.document.rangeOf(editor.selectionStart, editor.selectionEnd).asString() : "";
        } else if (op == 2627) {
            // The lower bound is pushed first, whatever the selection direction.
            int start = editor != null ? editor.selectionStart : 0;
            int end = editor != null ? editor.selectionEnd : 0;
            ints[ScriptCounters.intStackPointer++] = Math.min(start, end);
            ints[ScriptCounters.intStackPointer++] = Math.max(start, end);
        } else if (op == 2628) {
            // Only the end of the selection is pushed, with no ordering against selectionStart.
            ints[ScriptCounters.intStackPointer++] = editor != null ? editor.selectionEnd : 0;
        } else if (op == 2629) {
            ints[ScriptCounters.intStackPointer++] = editor != null ? editor.document.wordBreak : 0;
        } else if (op == 2630) {
            ints[ScriptCounters.intStackPointer++] = editor != null ? editor.columnHint : 0;
        } else if (op == 2631) {
            ints[ScriptCounters.intStackPointer++] = editor != null ? editor.inputFilter : 0;
        } else if (op == 2632) {
            ints[ScriptCounters.intStackPointer++] = editor != null ? editor.document.monospace : 0;
        } else if (op == 2633 || op == 2634) {
            // The top of the stack is replaced by its entry in the key table (2633) or the char
            // table (2634), or by 0 when there is no table or the index is not accepted.
            androidx.emoji2.text.m_2 table = element.getSpanHelper();
            // The index stays in its slot and is overwritten by the result, so the stack depth
            // does not change: with 7 on top and a table whose entry 7 is 40, the top becomes 40.
            int top = ScriptCounters.intStackPointer - 1;
            int result = 0;
            if (table != null) {
                if (op == 2633) {
                    if (androidx.emoji2.text.m_2.J(ints[top])) {
                        result = ((int[]) table.l_3)[ints[top]];
                    }
                } else {
                    // The cast keeps the low 16 bits of the index, so 65601 becomes key 65 before
                    // the check.
                    char key = (char) ints[top];
                    if (androidx.emoji2.text.m_2.I(key)) {
                        result = ((int[]) table.m)[key];
                    }
                }
            }
            ints[top] = result;
        } else {
            // Ops from 2615, 2616 and 2635 up reach this point with the id already popped.
            return 2;
        }
        return 1;
    }
}
