/*
 * Routes typed characters and key codes to the TextEditor of one focused Element held in target.
 * attach and detach switch that focus and queue a ScriptEvent from the element's cacheFactory when
 * its editor turns active or inactive. In acceptsCode, code 81 sets ctrlHeld and 82 sets
 * shiftHeld, and acceptsKey clears them on the same codes; shiftHeld picks between key variants
 * and ctrlHeld is passed to every moveCaret. Whether an input is acted on and whether true is
 * returned come separately from per-code tables in the element's m_2 object.
 */
package app.engine;

import androidx.emoji2.text.m_2;
import client.cache.CacheServiceFactory;
import java.util.ArrayList;

public final class TextInputHandler implements CharFilter {
    public Element target;
    public boolean shiftHeld;
    public boolean ctrlHeld;

    /**
     * Returns a new one-element array {1} on each call.
     */
    public static int[] createDefaultFlags() {
        return new int[]{1};
    }

    /**
     * Returns false with no effect unless target is set, c is printable, the editor is attached
     * and getSpanHelper() is non-null. When m_2.I(c) holds, the value at c in its m table decides:
     * 2 or 3 inserts c and refreshes the view, 1 or 3 makes the result true, so 2 inserts yet
     * returns false.
     */
    @Override
    public final boolean acceptsChar(char c) {
        if (this.target == null) {
            return false;
        }
        if (!CharClassifier.isPrintable(c)) {
            return false;
        }

        TextEditor editor = target.getDataState();
        if (editor == null || !editor.attached) {
            return false;
        }

        m_2 scriptContext = target.getSpanHelper();
        if (scriptContext == null) {
            return false;
        }

        if (m_2.I(c)) {
            int val = ((int[]) scriptContext.m)[c];
            if (val == 2 || val == 3) {
                editor.insertChar(c);
                ViewRefresher.refresh(this.target);
            }
        }

        if (m_2.I(c)) {
            int val = ((int[]) scriptContext.m)[c];
            return val == 1 || val == 3;
        }

        return false;
    }

    /**
     * Mirrors acceptsChar with the l_3 table: a value of 2 or 3 runs the action for code, 1 or 3
     * makes the result true.
     */
    @Override
    public final boolean acceptsCode(int code) {
        if (this.target == null) {
            return false;
        }
        m_2 scriptContext = target.getSpanHelper();
        if (scriptContext == null) {
            return false;
        }

        handled:
        if (m_2.J(code)) {
            int attr = ((int[]) scriptContext.l_3)[code];
            if (attr == 2 || attr == 3) {
                if (code == 81) {
                    this.ctrlHeld = true;
                } else if (code == 82) {
                    this.shiftHeld = true;
                } else if (this.target != null) {
                    TextEditor editor = target.getDataState();
                    if (editor != null && editor.attached) {
                        // Code 13 detaches the editor.
                        if (code == 13) {
                            detach();
                        } else {
                            TextDocument doc = editor.document;
                            switch (code) {
                                // Code 48 selects from glyph 0 to the glyph count, only with
                                // shiftHeld.
                                case 48:
                                    if (this.shiftHeld) {
                                        editor.setSelection(0, ((ArrayList) doc.glyphs).size());
                                    }
                                    break;
                                // Code 84 inserts a newline when columnHint is 0, or with ctrlHeld
                                // when maxLines is over 1; otherwise it queues a ScriptEvent with
                                // the element's configProvider args and detaches.
                                case 84:
                                    if (editor.columnHint == 0) {
                                        editor.insertChar('\n');
                                    } else {
                                        if (this.ctrlHeld && doc.maxLines > 1) {
                                            editor.insertChar('\n');
                                        } else {
                                            Element scriptSelf = this.target;
                                            CacheServiceFactory scriptCtx = scriptSelf.cacheFactory;
                                            ScriptEvent event = new ScriptEvent();
                                            event.script = scriptSelf;
                                            event.args = (Object[]) scriptCtx.configProvider;
                                            if (FeatureFlags.enabled) ;
                                            GameState.events.addLast(event);
                                            detach();
                                        }
                                    }
                                    break;
                                // Code 85 deletes backwards: removeSelection goes first, and only
                                // if it removed nothing and the caret is past 0 is one glyph cut,
                                // or with shiftHeld everything back to the start of the word
                                // before the caret. The caret lands where doc.delete returns.
                                case 85:
                                    if (this.shiftHeld) {
                                        if (!editor.removeSelection() && editor.selectionEnd > 0) {
                                            int cutStart = editor.wordRangeAt(editor.selectionEnd - 1).first;
                                            int cursor = doc.delete(cutStart, editor.selectionEnd);
                                            editor.fireChanged();
                                            editor.setSelection(cursor, cursor);
                                        }
                                    } else if (!editor.removeSelection() && editor.selectionEnd > 0) {
                                        int cursor = doc.delete(editor.selectionEnd - 1, editor.selectionEnd);
                                        editor.fireChanged();
                                        editor.setSelection(cursor, cursor);
                                    }
                                    break;
                                // Codes 96 and 97 move the caret one glyph back or forward, or
                                // with shiftHeld to the word boundary; without ctrlHeld an
                                // existing selection first collapses to its lower or upper end.
                                case 96:
                                    if (this.shiftHeld) {
                                        boolean ctrl = this.ctrlHeld;
                                        if (editor.selectionEnd > 0) {
                                            editor.moveCaret(editor.wordRangeAt(editor.selectionEnd - 1).first, ctrl);
                                        }
                                    } else {
                                        boolean ctrl = this.ctrlHeld;
                                        if (editor.selectionEnd != editor.selectionStart && !ctrl) {
                                            editor.moveCaret(Math.min(editor.selectionStart, editor.selectionEnd), ctrl);
                                        } else if (editor.selectionEnd > 0) {
                                            editor.moveCaret(editor.selectionEnd - 1, ctrl);
                                        }
                                    }
                                    break;
                                case 97:
                                    if (this.shiftHeld) {
                                        boolean ctrl = this.ctrlHeld;
                                        if (editor.selectionEnd < ((ArrayList) doc.glyphs).size()) {
                                            editor.moveCaret(editor.wordRangeAt(editor.selectionEnd + 1).second, ctrl);
                                        }
                                    } else {
                                        boolean ctrl = this.ctrlHeld;
                                        if (editor.selectionEnd != editor.selectionStart && !ctrl) {
                                            editor.moveCaret(Math.max(editor.selectionStart, editor.selectionEnd), ctrl);
                                        } else if (editor.selectionEnd < ((ArrayList) doc.glyphs).size()) {
                                            editor.moveCaret(editor.selectionEnd + 1, ctrl);
                                        }
                                    }
                                    break;
                                // With shiftHeld, codes 98 and 99 scroll viewY by one lineSpacing,
                                // kept between 0 and totalHeight minus paddingVertical; without it
                                // the caret moves one line through offsetAt.
                                case 98:
                                    if (this.shiftHeld) {
                                        editor.viewY = Math.max(0, editor.viewY - doc.lineSpacing);
                                    } else {
                                        boolean ctrl = this.ctrlHeld;
                                        if (editor.selectionEnd > 0) {
                                            editor.moveCaret(doc.offsetAt(editor.selectionEnd, -1), ctrl);
                                        }
                                    }
                                    break;
                                case 99:
                                    if (this.shiftHeld) {
                                        int visibleH = Math.max(0, doc.totalHeight() - editor.paddingVertical);
                                        editor.viewY = Math.min(visibleH, editor.viewY + doc.lineSpacing);
                                    } else {
                                        boolean ctrl = this.ctrlHeld;
                                        if (editor.selectionEnd < ((ArrayList) doc.glyphs).size()) {
                                            editor.moveCaret(doc.offsetAt(editor.selectionEnd, 1), ctrl);
                                        }
                                    }
                                    break;
                                // Code 101 is the forward form of 85, cutting one glyph or up to
                                // the end of the word at the caret.
                                case 101:
                                    if (this.shiftHeld) {
                                        if (!editor.removeSelection() && editor.selectionEnd < ((ArrayList) doc.glyphs).size()) {
                                            int cutEnd = editor.wordRangeAt(editor.selectionEnd).second;
                                            int cursor = doc.delete(editor.selectionEnd, cutEnd);
                                            editor.fireChanged();
                                            editor.setSelection(cursor, cursor);
                                        }
                                    } else if (!editor.removeSelection() && editor.selectionEnd < ((ArrayList) doc.glyphs).size()) {
                                        int cursor = doc.delete(editor.selectionEnd, editor.selectionEnd + 1);
                                        editor.fireChanged();
                                        editor.setSelection(cursor, cursor);
                                    }
                                    break;
                                // Codes 102 and 103 go to the start or end of the caret's line, or
                                // with shiftHeld to the document's start or end.
                                case 102:
                                    if (this.shiftHeld) {
                                        editor.moveCaret(0, this.ctrlHeld);
                                    } else {
                                        boolean ctrl = this.ctrlHeld;
                                        editor.moveCaret(editor.lineRangeAt(editor.selectionEnd).first, ctrl);
                                    }
                                    break;
                                case 103:
                                    if (this.shiftHeld) {
                                        boolean ctrl = this.ctrlHeld;
                                        editor.moveCaret(((ArrayList) doc.glyphs).size(), ctrl);
                                    } else {
                                        boolean ctrl = this.ctrlHeld;
                                        editor.moveCaret(editor.lineRangeAt(editor.selectionEnd).second, ctrl);
                                    }
                                    break;
                                // Codes 104 and 105 step by paddingVertical / lineSpacing lines,
                                // e.g. 120 / 12 = 10; with shiftHeld the caret goes to lineAt the
                                // view's top (viewY) or bottom (viewY + paddingVertical).
                                case 104:
                                    if (this.shiftHeld) {
                                        boolean ctrl = this.ctrlHeld;
                                        int currentLine = doc.rangeOf(0, editor.selectionEnd).endPosition().first;
                                        editor.moveCaret(doc.lineAt(currentLine, editor.viewY), ctrl);
                                    } else {
                                        boolean ctrl = this.ctrlHeld;
                                        if (editor.selectionEnd > 0) {
                                            editor.moveCaret(doc.offsetAt(editor.selectionEnd, -(editor.paddingVertical / doc.lineSpacing)), ctrl);
                                        }
                                    }
                                    break;
                                case 105:
                                    if (this.shiftHeld) {
                                        boolean ctrl = this.ctrlHeld;
                                        int currentLine = doc.rangeOf(0, editor.selectionEnd).endPosition().first;
                                        editor.moveCaret(doc.lineAt(currentLine, editor.paddingVertical + editor.viewY), ctrl);
                                    } else {
                                        boolean ctrl = this.ctrlHeld;
                                        if (editor.selectionEnd < ((ArrayList) doc.glyphs).size()) {
                                            int fixedStep = editor.paddingVertical / editor.document.lineSpacing;
                                            editor.moveCaret(doc.offsetAt(editor.selectionEnd, fixedStep), ctrl);
                                        }
                                    }
                                    break;
                                default:
                                    // keys without an action skip the refresh
                                    break handled;
                            }
                        }

                        // Reached for every code the switch handles and for code 13.
                        ViewRefresher.refresh(this.target);
                    }
                }
            }
        }

        // The result is taken apart from the action, so a value of 1 accepts the code without
        // acting on it.
        if (m_2.J(code)) {
            int attr = ((int[]) scriptContext.l_3)[code];
            return attr == 1 || attr == 3;
        }

        return false;
    }

    /**
     * Clears ctrlHeld on 81 and shiftHeld on 82; the result is false for every key.
     */
    @Override
    public final boolean acceptsKey(int key) {
        switch (key) {
            case 81:
                this.ctrlHeld = false;
                return false;
            case 82:
                this.shiftHeld = false;
                return false;
            default:
                return false;
        }
    }

    /**
     * Switching to another element detaches the old one first, queuing its event. The activation
     * event is queued only when the editor is not yet active and executorProvider holds args;
     * updateActive(true) runs whenever cacheFactory is set.
     */
    public final void attach(Element element) {
        if (element != this.target) {
            detach();
            this.target = element;
        }

        CacheServiceFactory ctx = element.cacheFactory;
        if (ctx != null) {
            TextEditor editor = (TextEditor) ctx.contextHolder;
            if (!editor.active) {
                Object[] scriptArgs = (Object[]) ctx.executorProvider;
                if (scriptArgs != null) {
                    ScriptEvent event = new ScriptEvent();
                    event.script = element;
                    event.args = scriptArgs;
                    if (FeatureFlags.enabled) ;
                    GameState.events.addLast(event);
                }
            }
            editor.updateActive(true);
        }
    }

    /**
     * target is cleared before the event is queued, so the event names the saved prevTarget; it is
     * queued only if the editor was active, with the same executorProvider args attach uses.
     */
    public final void detach() {
        if (this.target != null) {
            CacheServiceFactory ctx = this.target.cacheFactory;
            Element prevTarget = this.target;
            this.target = null;
            if (ctx != null) {
                TextEditor editor = (TextEditor) ctx.contextHolder;
                if (editor.active) {
                    Object[] scriptArgs = (Object[]) ctx.executorProvider;
                    if (scriptArgs != null) {
                        ScriptEvent event = new ScriptEvent();
                        event.script = prevTarget;
                        event.args = scriptArgs;
                        if (FeatureFlags.enabled) ;
                        GameState.events.addLast(event);
                    }
                }
                editor.updateActive(false);
            }
        }
    }
}
