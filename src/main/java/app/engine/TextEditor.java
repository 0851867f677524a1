/*
 * Keeps the selection, caret, scroll offset and edit rules for a TextDocument. Edits go into the
 * document, and setSelection then clamps indices to the glyph count and scrolls the caret into
 * view through setViewOffset. enforceLineLimit trims overflow, and fireChanged notifies the change
 * listener. Mouse input becomes a glyph index through the document's lineAt after undoing view
 * scroll and alignment padding; selectMode and anchor then decide whether a drag extends by glyph,
 * word or line. While attached is false, the selection and view setters only store values, without
 * clamping or scrolling.
 */
package app.engine;

import java.util.ArrayList;

// Editing state over a glyph document: activation, key input, selection and caret motion,
// mouse click and drag classification, input filtering, scrolling and length limits.
public final class TextEditor {

    /**
     * selectionEnd is the caret. selectionStart can exceed it after a backward extension, so code
     * must not assume start <= end.
     */
    public int selectionStart;
    public int selectionEnd;
    /**
     * Glyph index where the current click, word or line selection began; the triple-flag and drag
     * branches extend from it.
     */
    public int anchor;
    public int selectMode;       // 0=char, 1=word, 2=line
    /**
     * Set to 25 on each plain click; while it is above zero, a plain click on the anchor escalates
     * the selection mode.
     */
    public int multiClickTimer;
    public boolean active;
    public TextDocument document;
    public TextDocument shadowDocument;
    /**
     * Tag passed to the document's insert for typed characters.
     */
    public int insertTag;
    /**
     * When false, setSelection, setViewOffset and enforceLineLimit skip the document, and clicks
     * resolve to index 0.
     */
    public boolean attached;

    /**
     * Compared against the document's glyph count, not its line count: enforceLineLimit deletes
     * glyphs past this many.
     */
    public int maxLineCount;
    public boolean editable;
    /**
     * Selects the acceptsChar rule, 1 to 4; any other value accepts every character.
     */
    public int inputFilter;
    /**
     * Scroll offset in pixels, kept between 0 and the limit computed in setViewOffset while
     * attached.
     */
    public int viewX;
    public int viewY;
    /**
     * Treated as the visible width and height of the view when clamping scroll and keeping the
     * caret visible.
     */
    public int paddingHorizontal;
    public int paddingVertical;
    /**
     * Reset to 0 whenever the caret index moves.
     */
    public int pixelOffset;
    public int columnHint;
    /**
     * Called from setSelection whenever either selection end changes, not only when the view
     * scrolls.
     */
    public ChangeListener scrollHandler;
    /**
     * Called after the document content changes.
     */
    public ChangeListener changeListener;

    // ---- edit / selection operations ---- //

    public final boolean updateActive(boolean asPrimary) {
        boolean changed = false;
        boolean newActive = changed;
        if (asPrimary && this.editable) {
            newActive = true;
        }

        if (this.active != newActive) {
            changed = true;
        }

        this.active = newActive;
        if (!this.active) {
            this.setSelection(this.selectionEnd, this.selectionEnd);
        }

        return changed;
    }

    public final boolean setText(String rawText) {
        TextDocument self = this.document;
        // Compares against the raw text, so text that differs only in characters the filter would
        // drop still rebuilds the document.
        if (self.toText().equals(rawText)) {
            return false;
        } else {
            String filtered = this.filterText(rawText);
            ArrayList<Glyph> glyphs = self.glyphs;
            glyphs.clear();
            // After clearing, size() is 0, so the filtered text is inserted at the start with tag
            // 0.
            self.insert(glyphs.size(), 0, filtered);
            // Re-setting the current values clamps them to the new glyph count and recomputes the
            // scroll limits for the new content.
            this.setSelection(this.selectionStart, this.selectionEnd);
            this.setViewOffset(this.viewX, this.viewY);
            this.enforceLineLimit();
            this.fireChanged();
            return true;
        }
    }

    /**
     * Returns whether the clamped offsets differ from the old ones; a detached editor stores the
     * values unclamped and reports false.
     */
    public final boolean setViewOffset(int newX, int newY) {
        boolean changed = false;
        if (!this.attached) {
            this.viewX = newX;
            this.viewY = newY;
            return false;
        } else {
            int oldX = this.viewX;
            int oldY = this.viewY;
            TextDocument doc = this.document;
            int contentWidth;
            // For a single line of text, the width is the last glyph's x (advance) plus its width.
            if (!doc.glyphs.isEmpty() && doc.totalHeight() / doc.metrics.lineHeight == 1) {
                contentWidth = doc.glyphs.isEmpty() ? 0 : doc.glyphs.get(doc.glyphs.size() - 1).advance + (doc.isEmpty() ? 0 : doc.glyphWidth(doc.glyphs.get(doc.glyphs.size() - 1)));
            } else {
                contentWidth = 0;
                int lastLine = -1;
                // Widest line: the last glyph of each line gives that line's width.
                for (int i = doc.glyphs.size() - 1; i >= 0; --i) {
                    Glyph ci = doc.glyphs.get(i);
                    // Walking backward, the first glyph met for each offset value is the last
                    // glyph of that run, so only it is measured.
                    if (lastLine != ci.offset) {
                        contentWidth = Math.max(doc.glyphWidth(ci) + ci.advance, contentWidth);
                        lastLine = ci.offset;
                    }
                }
            }

            // The scroll limit is content size minus visible size plus a small margin. For
            // example, content width 300 with padding 100 allows viewX up to 202; content narrower
            // than the view gives 0.
            int maxScrollX = Math.max(0, contentWidth - this.paddingHorizontal + 2);
            int contentHeight = doc.totalHeight();
            int maxScrollY = Math.max(0, contentHeight - this.paddingVertical + 1);
            this.viewX = Math.max(0, Math.min(maxScrollX, newX));
            this.viewY = Math.max(0, Math.min(maxScrollY, newY));
            if (oldX != this.viewX || oldY != this.viewY) {
                changed = true;
            }

            return changed;
        }
    }

    public final void insertChar(int codePoint) {
        if (this.acceptsChar(codePoint)) {
            this.removeSelection();
            int caret = this.selectionEnd;
            TextDocument adapter = this.document;
            String text = Character.toString((char) codePoint);
            int newCaret = adapter.insert(caret, this.insertTag, text).caretIndex;
            this.setSelection(newCaret, newCaret);
            this.enforceLineLimit();
            this.fireChanged();
        }
    }

    /**
     * Indices above the glyph count are clamped to it; negative ones are not checked.
     */
    public final boolean setSelection(int newStart, int newEnd) {
        if (!this.attached) {
            this.selectionStart = newStart;
            this.selectionEnd = newEnd;
            return false;
        } else {
            TextDocument doc = this.document;
            if (newStart > doc.glyphs.size()) {
                newStart = doc.glyphs.size();
            }

            if (newEnd > doc.glyphs.size()) {
                newEnd = doc.glyphs.size();
            }

            boolean changed = this.selectionStart != newStart || newEnd != this.selectionEnd;
            this.selectionStart = newStart;
            // The view only follows the caret when selectionEnd moves; changing just the start
            // never scrolls.
            if (newEnd != this.selectionEnd) {
                this.selectionEnd = newEnd;
                this.pixelOffset = 0;
                // pos.first is the caret's x and pos.second its y, measured from the document
                // origin.
                IntPair pos = doc.rangeOf(0, newEnd).endPosition();
                int lineH = doc.lineSpacing;
                // The horizontal target keeps 10 pixels on either side of the caret. The vertical
                // target spans from 3 above the line top to lineSpacing + 3 below it.
                int below = pos.first + 10;
                int belowEnd = pos.first - 10;
                int above = pos.second - 3;
                int aboveEnd = lineH + above + 6;
                int vx0 = this.viewX;
                int vxEnd = this.viewX + this.paddingHorizontal;
                int vy0 = this.viewY;
                int vyEnd = this.viewY + this.paddingVertical;
                // Scroll only as far as needed to keep the caret in view.
                if (belowEnd >= vx0) {
                    // For example, with viewX 0, width 100 and caret x 150: 140 >= 0 and 160 >
                    // 100, so viewX becomes 60. A caret left of the view instead scrolls to x -
                    // 10, which setViewOffset clamps at 0.
                    if (below > vxEnd) {
                        belowEnd = below - this.paddingHorizontal;
                    } else {
                        belowEnd = vx0;
                    }
                }

                // The same rule applies vertically: scroll down until the bottom margin fits, or
                // up to the top margin when the caret is above the view.
                if (above >= vy0) {
                    if (aboveEnd > vyEnd) {
                        above = aboveEnd - this.paddingVertical;
                    } else {
                        above = vy0;
                    }
                }

                this.setViewOffset(belowEnd, above);
            }

            if (changed && this.scrollHandler != null) {
                this.scrollHandler.onChanged();
            }

            return changed;
        }
    }

    /**
     * Maps the click to a glyph index, then picks the selection from the flags and the repeat
     * state; only the plain-click branch restarts the timer.
     */
    public final void handleClick(int mouseX, int mouseY, boolean isDoubleClick, boolean isTripleClick) {
        int clickIndex = 0;
        if (this.attached) {
            int absX = mouseX + this.viewX;
            int absY = mouseY + this.viewY;
            int hOffset = this.paddingHorizontal;
            // Alignment 1 shifts content by half the padding and 2 by all of it, so the click is
            // moved back by the same amount before hit testing.
            switch (this.document.alignment) {
            case 1:
                hOffset /= 2;
                break;
            case 2:
                hOffset = this.paddingHorizontal;
                break;
            default:
                hOffset = 0;
            }

            int vOffset = this.paddingVertical;
            switch (this.document.verticalAlign) {
            case 1:
                vOffset /= 2;
                break;
            case 2:
                vOffset = this.paddingVertical;
                break;
            default:
                vOffset = 0;
            }

            // lineAt returns a glyph index here, which is used directly as a caret position.
            clickIndex = this.document.lineAt(absX - hOffset, absY - vOffset);
        }

        // With both flags set, the selection extends by whole words from the anchor's word to the
        // clicked word.
        if (isDoubleClick && isTripleClick) {
            this.selectMode = 1;
            IntPair clicked = this.wordRangeAt(clickIndex);
            IntPair anchorWord = this.wordRangeAt(this.anchor);
            this.extendSelection(anchorWord, clicked);
        } else if (isDoubleClick) {
            this.selectMode = 1;
            IntPair word = this.wordRangeAt(clickIndex);
            this.setSelection(word.first, word.second);
            this.anchor = word.first;
        } else if (isTripleClick) {
            this.setSelection(this.anchor, clickIndex);
        } else {
            // A quick repeat on the anchor escalates: a collapsed caret becomes a word selection,
            // and an existing selection becomes the whole line.
            if (this.multiClickTimer > 0 && clickIndex == this.anchor) {
                if (this.selectionStart != this.selectionEnd) {
                    this.selectMode = 2;
                    IntPair lineRange = this.lineRangeAt(clickIndex);
                    this.setSelection(lineRange.first, lineRange.second);
                } else {
                    this.selectMode = 1;
                    IntPair word = this.wordRangeAt(clickIndex);
                    this.setSelection(word.first, word.second);
                }
            } else {
                // Any other plain click collapses the caret at the index and makes it the new
                // anchor.
                this.selectMode = 0;
                this.setSelection(clickIndex, clickIndex);
                this.anchor = clickIndex;
            }

            this.multiClickTimer = 25;
        }

    }

    /**
     * Ignored unless attached and active; uses the same alignment correction as handleClick.
     */
    public final void handleDrag(int mouseX, int mouseY) {
        if (this.attached && this.active) {
            int absX = mouseX + this.viewX;
            int absY = mouseY + this.viewY;
            int hOffset = this.paddingHorizontal;
            switch (this.document.alignment) {
            case 1:
                hOffset /= 2;
                break;
            case 2:
                hOffset = this.paddingHorizontal;
                break;
            default:
                hOffset = 0;
            }

            int vOffset = 0;
            switch (this.document.verticalAlign) {
            case 1:
                vOffset = this.paddingVertical / 2;
                break;
            case 2:
                vOffset = this.paddingVertical;
                break;
            default:
                vOffset = 0;
            }

            int dragIndex = this.document.lineAt(absX - hOffset, absY - vOffset);
            // Mode 0 extends from selectionStart. Modes 1 and 2 snap both ends to word or line
            // ranges around the anchor and the drag point. Other modes leave the selection alone.
            switch (this.selectMode) {
            case 0:
                this.setSelection(this.selectionStart, dragIndex);
                break;
            case 1:
                IntPair clicked = this.wordRangeAt(dragIndex);
                IntPair anchorWord = this.wordRangeAt(this.anchor);
                this.extendSelection(anchorWord, clicked);
                break;
            case 2:
                IntPair clickedLine = this.lineRangeAt(dragIndex);
                IntPair anchorLine = this.lineRangeAt(this.anchor);
                this.extendSelection(anchorLine, clickedLine);
            }

        }
    }

    public final boolean getEditable() {
        return this.editable;
    }

    // ---- glue operations ---- //

    public final String filterText(String input) {
        // Drops every character acceptsChar rejects and keeps the rest in order; an empty input
        // gives an empty string.
        StringBuilder sb = new StringBuilder(input.length());

        for (int i = 0; i < input.length(); ++i) {
            char ch = input.charAt(i);
            if (this.acceptsChar(ch)) {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    public final void extendSelection(IntPair anchorWord, IntPair clickedWord) {
        // When the click lies before the anchor unit, the selection runs backward from the anchor
        // unit's end, so start exceeds end. For example, anchor word [10,15] and clicked word
        // [2,6] give setSelection(15, 2), which keeps the whole anchor word selected.
        if (clickedWord.first < anchorWord.first) {
            this.setSelection(anchorWord.second, clickedWord.first);
        } else {
            this.setSelection(anchorWord.first, clickedWord.second);
        }

    }

    public final boolean acceptsChar(int codePoint) {
        // The code point is cast to char, so values above 0xFFFF are tested by their low 16 bits.
        switch (this.inputFilter) {
        case 1:
            return LetterUtil.isAllowed((char) codePoint);
        case 2:
            // Filter 2 accepts only ASCII letters.
            return (char) codePoint >= 'A' && (char) codePoint <= 'Z' || (char) codePoint >= 'a' && (char) codePoint <= 'z';
        case 3:
            return Player.isDigit((char) codePoint);
        case 4:
            char ch = (char) codePoint;
            // Filter 4 accepts whatever Player.isDigit accepts, plus k, m and b in either case.
            return Player.isDigit(ch) || ch == 'k' || ch == 'K' || ch == 'm' || ch == 'M' || ch == 'b' || ch == 'B';
        default:
            return true;
        }
    }

    /**
     * Returns whether anything was deleted; the selection is only touched after a trim.
     */
    public final boolean enforceLineLimit() {
        if (!this.attached) {
            return false;
        } else {
            boolean trimmed = false;
            TextDocument doc = this.document;
            // maxLineCount caps the glyph count: glyphs from that index to the end are deleted.
            if (doc.glyphs.size() > this.maxLineCount) {
                doc.delete(this.maxLineCount, doc.glyphs.size());
                trimmed = true;
            }

            int maxHeight = doc.maxLines;
            // If the laid-out height exceeds doc.maxLines lines, deletion starts one glyph before
            // the offset doc.offsetAt returns for (0, maxLines) and runs to the end.
            if (doc.totalHeight() / doc.metrics.lineHeight > maxHeight) {
                int cutAt = doc.offsetAt(0, maxHeight);
                doc.delete(cutAt - 1, doc.glyphs.size());
                trimmed = true;
            }

            if (trimmed) {
                int newEnd = this.selectionEnd;
                int newStart = this.selectionStart;
                int maxPos = doc.glyphs.size();
                if (this.selectionEnd > maxPos) {
                    newEnd = maxPos;
                }

                if (this.selectionStart > maxPos) {
                    newStart = maxPos;
                }

                this.setSelection(newStart, newEnd);
            }

            return trimmed;
        }
    }

    // ---- selection-range queries ---- //

    public final IntPair lineRangeAt(int pos) {
        // Returns [start, end) of the line holding pos, excluding the newline. The start follows
        // the previous newline or is 0; the end is the next newline's index or the glyph count.
        TextDocument doc = this.document;
        int lineEnd = doc.glyphs.size();

        int lineStart;
        for (lineStart = pos; lineStart > 0 && doc.glyphAt(lineStart - 1).character != '\n'; --lineStart) {
        }

        while (pos < lineEnd) {
            if (doc.glyphAt(pos).character == '\n') {
                lineEnd = pos;
                break;
            }

            ++pos;
        }

        return new IntPair(lineStart, lineEnd);
    }

    /**
     * Deletes the selected range, notifies, then collapses the caret at the index delete returns.
     * An empty selection changes nothing and returns false.
     */
    public final boolean removeSelection() {
        if (this.selectionEnd != this.selectionStart) {
            int caret = this.document.delete(this.selectionStart, this.selectionEnd);
            this.fireChanged();
            this.setSelection(caret, caret);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same scan as lineRangeAt, with space, tab and newline all ending a word. A pos on a
     * separator yields the word ending there, or an empty range when a separator also precedes it.
     */
    public final IntPair wordRangeAt(int pos) {
        TextDocument doc = this.document;
        int wordEnd = doc.glyphs.size();

        int wordStart;
        backward:
        for (wordStart = pos; wordStart > 0; --wordStart) {
            char ch = doc.glyphAt(wordStart - 1).character;
            switch (ch) {
            case '\t':
            case '\n':
            case ' ':
                break backward;
            default:
                break;
            }
        }

        while (pos < wordEnd) {
            char ch = doc.glyphAt(pos).character;
            switch (ch) {
            case '\t':
            case '\n':
            case ' ':
                // There is no break, so control falls into ++pos; pos then exceeds the new wordEnd
                // and the loop ends.
                wordEnd = pos;
            default:
                ++pos;
            }
        }

        return new IntPair(wordStart, wordEnd);
    }

    // ---- input dispatch ---- //

    public final void moveCaret(int pos, boolean extendSelection) {
        // Extending keeps selectionStart fixed and moves only the caret end.
        if (extendSelection) {
            this.setSelection(this.selectionStart, pos);
        } else {
            this.setSelection(pos, pos);
        }

    }

    public final void fireChanged() {
        // Without a listener, edits happen without notification.
        if (this.changeListener != null) {
            this.changeListener.onChanged();
        }

    }
}
