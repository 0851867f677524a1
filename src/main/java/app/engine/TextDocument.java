package app.engine;

import app.layout.TextRun;
import java.util.ArrayList;

// Text in a document.
public final class TextDocument {
    // Maximum width of text in pixels, or Integer.MAX_VALUE.
    public int maxWidth;

    // Maximum number of lines of text, or Integer.MAX_VALUE.
    public int maxLines;

    // Horizontal text alignment: LEFT, CENTER, or RIGHT.
    public int alignment;

    // Vertical text alignment: TOP, MIDDLE, or BOTTOM.
    public int verticalAlign;

    // Line spacing between lines of text, in pixels.
    public int lineSpacing;

    // List of glyphs that make up the text.
    public ArrayList<Glyph> glyphs;

    // Word-break mode: 0 for character wrapping, 1 for word wrapping.
    public int wordBreak;

    // Nonzero if every glyph is measured with the width of '*' (masked text).
    public int monospace;

    // Font metrics used for glyph widths and line height.
    public Font metrics;

    public static int counter;

    /**
     * Casts on every access, so glyphs must hold an ArrayList of Glyph or these calls throw
     * ClassCastException.
     */
    public boolean isEmpty() {
        return ((ArrayList) glyphs).size() == 0;
    }

    /**
     * One character per glyph, so the builder is sized to the glyph count.
     */
    public String toText() {
        if (isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(((ArrayList) glyphs).size());
            for (int i = 0; i < ((ArrayList) glyphs).size(); i++) {
                sb.append(glyphAt(i).character);
            }
            return sb.toString();
        }
    }

    /**
     * Equal ends, or either end past the glyph count, give the empty run (0, 0). Reversed ends are
     * swapped, so a run always starts at its lower index.
     */
    public TextRun rangeOf(int start, int end) {
        TextRun res;
        if (end == start) {
            res = new TextRun(this, 0, 0);
        } else if (start > ((ArrayList) glyphs).size() || end > ((ArrayList) glyphs).size()) {
            res = new TextRun(this, 0, 0);
        } else if (end < start) {
            res = new TextRun(this, end, start);
        } else {
            res = new TextRun(this, start, end);
        }
        return res;
    }

    /**
     * A max of 0 means no limit. When the text is already full, nothing is inserted and pos comes
     * back unchanged. Otherwise characters go in one by one and stop once the count reaches max,
     * so val may be cut short. If the new layout needs more than maxLines lines, inserted glyphs
     * are removed from the end until it fits. The returned index is just past the last glyph kept.
     */
    public InsertResult insert(int pos, int max, String val) {
        if (max == 0) {
            max = Integer.MAX_VALUE;
        }
        if (((ArrayList) glyphs).size() >= max) {
            layout(pos, pos);
            return new InsertResult(pos, 4);
        } else {
            int idx = pos;
            ((ArrayList) glyphs).ensureCapacity(((ArrayList) glyphs).size() + val.length());
            for (int i = 0; i < val.length() && ((ArrayList) glyphs).size() < max; i++) {
                Glyph gly = new Glyph();
                // Position fields stay 0 until layout assigns them.
                gly.advance = gly.offset = 0;
                gly.character = val.charAt(i);
                ((ArrayList) glyphs).add(idx, gly);
                idx++;
            }
            layout(pos, idx);
            // Lines are counted as totalHeight / font height with integer division. For example,
            // height 10 and totalHeight 30 give 3 lines. A maxLines of 0 skips the check.
            if (maxLines != 0 && metrics != null && (totalHeight() / ((Font) metrics).lineHeight) > maxLines) {
                while (idx != pos) {
                    idx--;
                    delete(idx, idx + 1);
                    if ((totalHeight() / ((Font) metrics).lineHeight) <= maxLines) {
                        break;
                    }
                }
                return new InsertResult(idx, 4);
            }
            return new InsertResult(idx, 4);
        }
    }

    /**
     * The ends may come in either order. The return value is the lower one.
     */
    public int delete(int from, int to) {
        int i0 = from, i1 = to;
        int pos;
        if (i1 < i0) {
            pos = i0;
            i0 = i1;
            i1 = pos;
        }
        ((ArrayList) glyphs).subList(i0, i1).clear();
        if (maxLines > 1 && wordBreak == 1) {
            // Step back to the previous space or tab so the word is wrapped again.
            pos = i0;
            while (pos > 0) {
                pos--;
                char val = glyphAt(pos).character;
                if (val == ' ' || val == '\t') {
                    break;
                }
            }
        } else {
            pos = i0;
        }
        // i1 is an index from before the removal. Layout reaches it through lineEnd, which maps
        // any index at or past the count to the end.
        layout(pos, i1);

        return i0;
    }

    /**
     * Maps a point to a glyph index, not a line number. Without metrics it returns 0. In
     * multi-line mode, an x past maxWidth returns the glyph count. A glyph's line covers y from
     * offset to offset + lineSpacing inclusive.
     */
    public int lineAt(int x, int y) {
        Font metrics = (Font) this.metrics;
        if (metrics == null) {
            return 0;
        }

        boolean multi = maxLines > 1;
        if (multi && x > maxWidth) {
            return ((ArrayList) glyphs).size();
        } else if (!((ArrayList) glyphs).isEmpty()) {
            for (int i = 0; i < ((ArrayList) glyphs).size(); i++) {
                Glyph gly = glyphAt(i);
                if (y <= gly.offset + lineSpacing) {
                    if (y < gly.offset) {
                        break;
                    } else if (x < gly.advance) {
                        // The point is before some glyph on the same line, so
                        // return the index of the previous glyph.
                        return i > 0 ? i - 1 : 0;
                    } else if (i + 1 != ((ArrayList) glyphs).size() && glyphAt(i + 1).offset != gly.offset) {
                        // This glyph ends its line.
                        if (x < gly.advance + glyphWidth(gly)) {
                            return i;
                        } else if (y <= gly.offset + lineSpacing) {
                            // The point is past the end of this line.
                            return i + 1;
                        }
                    }
                }
            }
            Glyph end = glyphAt(((ArrayList) glyphs).size() - 1);
            // The list is non-empty in this branch, so the last glyph's width is always added.
            int endX = end.advance + (((ArrayList) glyphs).isEmpty() ? 0 : glyphWidth(glyphAt(((ArrayList) glyphs).size() - 1)));
            if (x < end.advance ||
                    x > endX ||
                    y < end.offset ||
                    y > end.offset + lineSpacing) {
                // The point is outside the last glyph.
                return ((ArrayList) glyphs).size();
            } else {
                return ((ArrayList) glyphs).size() - 1;
            }
        } else {
            return ((ArrayList) glyphs).size();
        }
    }

    /**
     * Finds the index delta lines below (positive) or above (otherwise) whose right edge is
     * nearest the right edge of the glyph before index. A delta of 0 searches backward on the
     * current line. Missing metrics, empty text or an index past the count give 0.
     */
    public int offsetAt(int index, int delta) {
        if (metrics == null || isEmpty() || index > ((ArrayList) glyphs).size()) {
            return 0;
        }

        // Compute a direction (+1 or -1); delta becomes the
        // number of lines to move.
        int dir;
        if (delta > 0) {
            dir = +1;
        } else {
            dir = -1;
            delta = -delta;
        }

        // Compute the right edge of the glyph before the index
        // and the line it is on.
        int x = 0;
        int prev_y = 0;
        if (index > 0) {
            Glyph gly = glyphAt(index - 1);
            x = gly.advance + (index - 1 < ((ArrayList) glyphs).size() ? glyphWidth(glyphAt(index - 1)) : 0);
            prev_y = gly.offset;
        } else if (dir == -1 && index == 0) {
            // Nothing lies before the start of the text.
            return 0;
        }

        int line = 0;
        int res = index;
        // Starting value that marks "no candidate yet"; it is tested again after the loop.
        int res_diff = 0xffffff;

        // Compute the appropriate "limit" of iteration by
        // choosing the end or the beginning of the list,
        // depending on the direction.
        final int limit = (dir == +1 ? ((ArrayList) glyphs).size() + 1 : 0);

        for (int i = index + dir; i != limit; i += dir) {
            Glyph gly = glyphAt(i - 1);
            if (prev_y != gly.offset) {
                prev_y = gly.offset;
                // A line is counted each time the offset changes. Once the target line has been
                // passed, the best candidate so far is final.
                if (++line > delta) {
                    return res;
                }
            }

            if (line == delta) {
                int diff = Math.abs((gly.advance + (i - 1 < ((ArrayList) glyphs).size() ? glyphWidth(glyphAt(i - 1)) : 0)) - x);
                if (diff < res_diff) {
                    res_diff = diff;
                    res = i;
                } else {
                    // The diff was increasing. Stop looking.
                    return res;
                }
            }
        }

        if (dir == +1) {
            return ((ArrayList) glyphs).size();
        } else if (res_diff != 0xffffff) {
            // Index 0 is the caret left of the first glyph. It wins when x is nearer to it than
            // the best candidate.
            if ((prev_y == 0 ? line : (line + 1)) == delta && x < res_diff) {
                return 0;
            } else {
                return res;
            }
        } else {
            return 0;
        }
    }

    public void clear2() {
        layout(0, ((ArrayList) glyphs).size());
    }

    public Glyph glyphAt(int index) {
        return (Glyph) ((ArrayList) glyphs).get(index);
    }

    /**
     * Newlines take no width. Masked text measures every glyph as '*'. A zero advance falls back
     * to the space width, or three of them for a tab; for example, a space of 4 gives a tab of 12.
     * The character indexes advances directly, so the array must cover every character code in
     * use.
     */
    public int glyphWidth(Glyph gly) {
        int result;
        if (gly.character == '\n') {
            result = 0;
        } else if (monospace == 0) {
            result = ((Font) metrics).advances[gly.character];
            if (result == 0) {
                if (gly.character == '\t') {
                    result = ((Font) metrics).advances[' '] * 3;
                } else {
                    result = ((Font) metrics).advances[' '];
                }
            }
        } else {
            result = ((Font) metrics).advances['*'];
        }
        return result;
    }

    // Returns the index of the first glyph on the line of the given
    // index (of the line before it if exclusive is set), or 0.
    public int lineStart(int rawIndex, boolean exclusive) {
        int index = rawIndex;
        // Relies on offsets never decreasing along the list. Indices at or past the count give 0.
        if (index < ((ArrayList) glyphs).size()) {
            int offset = glyphAt(index).offset;
            while (index > 0) {
                if (glyphAt((index - 1)).offset < offset) {
                    if (!exclusive) {
                        return index;
                    } else {
                        offset = glyphAt((index - 1)).offset;

                        exclusive = false;
                    }
                }
                index--;
            }
        }
        return 0;
    }

    // Returns the index of the last glyph on the line of the given
    // index (of the line after it if exclusive is set), or the glyph
    // count if that line is the last one.
    public int lineEnd(int rawIndex, boolean exclusive) {
        int index = rawIndex;
        if (index < ((ArrayList) glyphs).size()) {
            int offset = glyphAt(index).offset;
            while (index < (((ArrayList) glyphs).size() - 1)) {
                if (glyphAt((index + 1)).offset > offset) {
                    if (!exclusive) {
                        return index;
                    } else {
                        offset = glyphAt((index + 1)).offset;

                        exclusive = false;
                    }
                }
                index++;
            }
        }
        return ((ArrayList) glyphs).size();
    }

    /**
     * Sets each glyph's advance (x) and offset (y) over the needed range. Lines end at a newline,
     * at the end of the text, or, only when maxLines > 1, when a glyph would exceed maxWidth. The
     * glyph that ends a line is not placed on it; it begins the next line.
     */
    public void layout(int i0, int i1) {
        if (isEmpty() || metrics == null) {
            return;
        }

        final int li0 = Math.min(i0, i1), li1 = Math.max(i0, i1);
        IntPair range = null;

        if (li0 == 0 && li1 == ((ArrayList) glyphs).size()) {
            // The whole text is laid out.
            range = new IntPair(0, ((ArrayList) glyphs).size());
        } else {
            // Otherwise, compute the range of glyphs that have to be
            // laid out again. It depends on:
            // - The horizontal alignment (LEFT, CENTER, RIGHT)
            // - The vertical alignment (TOP, MIDDLE, BOTTOM)
            int _i0 = lineStart(li0, false);
            int _i1 = lineEnd(li1, false);
            range = computeAreaOfInterest(range, _i0, _i1, li0, li1);
        }

        final int i0fin = range.first, i1fin = range.second;

        final boolean wholeRange = (i0fin == 0 && i1fin == ((ArrayList) glyphs).size());
        int lineFirst = i0fin;
        // A partial layout resumes at the y of its first glyph, so the lines above keep their
        // positions.
        int offset = wholeRange ? 0 : glyphAt(i0fin).offset;
        int total_width = 0;

        // Number of lines laid out, used for vertical alignment.
        int totalLines = 0;

        final int end = i1fin + 1;
        for (int i = i0fin; i < end; i++) {
            final boolean eof = i >= ((ArrayList) glyphs).size();
            // "lastl" holds the current glyph, or the last glyph
            // once the end of the text is passed.
            Glyph lastl = glyphAt((eof ? (((ArrayList) glyphs).size() - 1) : i));

            int gw = (eof ? 0 : glyphWidth(lastl));

            // There is only a newline if the character
            // is a newline character.
            boolean newl = (!eof && lastl.character == '\n');

            // Wrapping only applies when more than one line is allowed.
            boolean nextl = (!eof && maxLines > 1 && gw + total_width > maxWidth);

            // We can break lines if we have a newline character,
            // or if the line width was exceeded, or if eof was
            // reached.
            if (newl || nextl || eof) {
                int lastLine = i;
                int carried = 0;
                // With word wrapping the line ends at the last space or
                // newline, and the rest of the word moves to the next line.
                if (nextl && wordBreak == 1) {
                    int carry = 0;
                    // carry sums the widths from the break space up to the glyph before i. Example
                    // with 5-pixel glyphs "ab cd" and maxWidth 22: at 'd' the width would be 25.
                    // The space is found with carry 10, so "ab" stays at width 10, and the next
                    // line starts at 10 and grows to 15 with 'd'. If no space is found, the line
                    // breaks at i as in character wrapping.
                    for (int k = i; k > lineFirst; k--) {
                        Glyph gly = glyphAt(k);
                        carry += (k < i ? glyphWidth(gly) : 0);

                        if (gly.character == ' ' ||
                                gly.character == '\n') {
                            total_width -= carry;
                            lastLine = k;
                            carried = carry;
                            break;
                        }
                    }
                }

                // Apply horizontal alignment.
                int gx = -(alignment == CENTER ? (total_width / 2) : alignment == RIGHT ? total_width : 0);
                for (; lineFirst < lastLine; lineFirst++) {
                    Glyph gly = glyphAt(lineFirst);
                    int advance = glyphWidth(gly);

                    gly.advance = gx;
                    gly.offset = offset;

                    gx += advance;
                }
                offset += lineSpacing;
                total_width = carried;
                totalLines++;
            }
            if (i < ((ArrayList) glyphs).size()) {
                total_width += glyphWidth(glyphAt(i));
            }
        }

        // Apply vertical alignment only if we're finished
        // with a whole relayout.
        if (verticalAlign != TOP && wholeRange) {
            offset = totalLines * lineSpacing;
            int v_offset = (verticalAlign == MIDDLE ? (offset / 2) : (verticalAlign == BOTTOM ? offset : 0));
            for (int i = 0; i < ((ArrayList) glyphs).size(); i++) {
                glyphAt(i).offset -= v_offset;
            }
        }
    }

    /**
     * The range argument is ignored. Vertical alignment decides which end is fixed: TOP ranges run
     * to the end of the text, BOTTOM ranges start at 0, and anything else covers all glyphs.
     */
    private IntPair computeAreaOfInterest(IntPair range, int i0, int i1, int li0, int li1) {
        switch (verticalAlign) {
            case TOP: {
                switch (alignment) {
                    case LEFT: {
                        // Everything from the start of the changed line on.
                        range = new IntPair(i0, ((ArrayList) glyphs).size());
                        break;
                    }
                    default: {
                        // Start one line earlier.
                        int _i0 = lineStart(li0, true);
                        range = new IntPair(_i0, ((ArrayList) glyphs).size());
                        break;
                    }
                }
                break;
            }

            case BOTTOM: {
                if (alignment == RIGHT) {
                    // Everything up to the end of the changed line.
                    range = new IntPair(0, i1);
                } else {
                    // End one line later.
                    int _i1 = lineEnd(li1, true);
                    range = new IntPair(0, _i1);
                }
                break;
            }

            // MIDDLE forces a full recomputation.
            default:
            case MIDDLE: {
                range = new IntPair((0), ((ArrayList) glyphs).size());
                break;
            }
        }
        return range;
    }

    // Return the total pixel height of the content.
    public int totalHeight() {
        if (isEmpty()) {
            return 0;
        }
        // Font height plus the top of the last line. For example, height 12 and last offset 24
        // give 36.
        return ((Font) metrics).lineHeight + glyphAt(((ArrayList) glyphs).size() - 1).offset;
    }

    // Horizontal text alignment constants.

    // Left-align text, forcing right-ragged edge.
    public static final int LEFT = 0;
    // Center-align text, forcing right- and left-ragged edges.
    public static final int CENTER = 1;
    // Right-align text, forcing left-ragged edge.
    public static final int RIGHT = 2;

    // Vertical text alignment constants.

    // Top-align text, forcing bottom-ragged edge.
    public static final int TOP = 0;
    // Middle-align text, forcing top- and bottom-ragged edges.
    public static final int MIDDLE = 1;
    // Bottom-align text, forcing top-ragged edge.
    public static final int BOTTOM = 2;

    /**
     * metrics stays null, so layout, lineAt and offsetAt do nothing until it is set.
     */
    public TextDocument() {
        maxWidth = Integer.MAX_VALUE;
        maxLines = Integer.MAX_VALUE;
        alignment = LEFT;
        verticalAlign = TOP;
        lineSpacing = 0;
        glyphs = new ArrayList();
        wordBreak = 0;
        monospace = 0;
    }

    /**
     * Every field keeps its default, glyphs included, so glyphs must be assigned before any method
     * that reads it.
     */
    public TextDocument(int unused) {}
}
