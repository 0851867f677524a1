/*
 * Builds an outgoing OPCODE_11 text packet and draws a selectable text box. parseTextEffects
 * removes an optional colour prefix and then an optional effect prefix from a message, writes the
 * codes and the remaining text, and appends the payload length. drawText places a TextDocument
 * inside this box according to its alignments and clips to the box. It fills boxes behind the
 * selected glyphs, then draws the unselected runs in defaultColor and the selected run in
 * highlightColor. When shadowed is set, it also draws a vertical line at the end of the range.
 */
package app.engine;

import app.layout.TextRun;
import java.util.ArrayList;

public final class FormattedText {

    public int x;
    public int y;
    public int width;
    public int height;
    public int scrollX;
    public int scrollY;
    public int startIndex;
    public int endIndex;
    public int defaultColor;
    public int shadowColor;
    public int highlightColor;
    public int strikeColor;
    public boolean shadowed;

    /**
     * Prefixes are matched case-insensitively, but the text keeps its original case because
     * substrings are cut from colourAndText. An unknown prefix gives colour 0 and leaves the text
     * unchanged. Writing order is a zero byte, textToI0, colour, effect, the pattern digits if
     * any, the string, and width only when textToI0 is 3.
     */
    public static ClickHandler parseTextEffects(int textToI0, int width, String colourAndText) {
        byte[] pattern = null;
        int colourI;
        ClickHandler packet = RequestQueue.createBuffer(Opcode.OPCODE_11, GameState.session.textSource);
        packet.packet.writeByte(0);
        // the payload length is written at the end, counted from here
        int payloadStart = packet.packet.position;
        packet.packet.writeByte(textToI0);
        String tr = colourAndText;
        String colourCodeTobyte = colourAndText.toLowerCase();
        if (colourCodeTobyte.startsWith("yellow:")) {
            colourI = 0;
            tr = colourAndText.substring(7);
        } else if (colourCodeTobyte.startsWith("red:")) {
            colourI = 1;
            tr = colourAndText.substring(4);
        } else if (colourCodeTobyte.startsWith("green:")) {
            colourI = 2;
            tr = colourAndText.substring(6);
        } else if (colourCodeTobyte.startsWith("cyan:")) {
            colourI = 3;
            tr = colourAndText.substring(5);
        } else if (colourCodeTobyte.startsWith("purple:")) {
            colourI = 4;
            tr = colourAndText.substring(7);
        } else if (colourCodeTobyte.startsWith("white:")) {
            colourI = 5;
            tr = colourAndText.substring(6);
        } else if (colourCodeTobyte.startsWith("flash1:")) {
            colourI = 6;
            tr = colourAndText.substring(7);
        } else if (colourCodeTobyte.startsWith("flash2:")) {
            colourI = 7;
            tr = colourAndText.substring(7);
        } else if (colourCodeTobyte.startsWith("flash3:")) {
            colourI = 8;
            tr = colourAndText.substring(7);
        } else if (colourCodeTobyte.startsWith("glow1:")) {
            colourI = 9;
            tr = colourAndText.substring(6);
        } else if (colourCodeTobyte.startsWith("glow2:")) {
            colourI = 10;
            tr = colourAndText.substring(6);
        } else if (colourCodeTobyte.startsWith("glow3:")) {
            colourI = 11;
            tr = colourAndText.substring(6);
        } else if (colourCodeTobyte.startsWith("rainbow:")) {
            colourI = 12;
            tr = colourAndText.substring(8);
        } else if (colourCodeTobyte.startsWith("pattern")) {
            // up to 8 base-36 digits follow "pattern", terminated by ':'
            byte[] digits = new byte[8];
            int effect = 0;
            // Example: "pattern3a:hi" reads the digits 3 and 10 ('a' minus 'W' is 10). It stores a
            // two-byte pattern, sets colour 12 + 2 = 14, and cuts the text at 8 + 2 = 10, which
            // leaves "hi".
            while (7 + effect < colourCodeTobyte.length()) {
                char nextchar = colourCodeTobyte.charAt(7 + effect);
                if (nextchar == ':') {
                    if (effect != 0) {
                        pattern = new byte[effect];
                        System.arraycopy(digits, 0, pattern, 0, effect);
                    }
                    break;
                }
                // A ninth digit, a character that is not base-36, or a colon with no digits before
                // it all end the scan with no pattern.
                if (8 == effect) {
                    break;
                }
                if (nextchar >= '0' && nextchar <= '9') {
                    nextchar -= '0';
                } else if (nextchar >= 'a' && nextchar <= 'z') {
                    nextchar = (char) (nextchar - 'W');
                } else {
                    break;
                }

                digits[effect] = (byte) nextchar;
                effect++;
            }
            if (pattern != null) {
                colourI = 12 + pattern.length;
                tr = colourAndText.substring(8 + pattern.length);
            } else {
                // Without a pattern the colour is 0 and the text keeps its "pattern" prefix.
                colourI = 0;
            }

        } else {
            colourI = 0;
        }
        // The effect prefix is only checked after the colour prefix has been removed. So
        // "red:wave:hi" gives colour 1, effect 1 and text "hi", while "wave:red:hi" gives colour
        // 0, effect 1 and text "red:hi".
        String effectCode = tr.toLowerCase();
        int effect = 0;
        if (effectCode.startsWith("wave:")) {
            effect = 1;
            tr = tr.substring(5);
        } else if (effectCode.startsWith("wave2:")) {
            effect = 2;
            tr = tr.substring(6);
        } else if (effectCode.startsWith("shake:")) {
            effect = 3;
            tr = tr.substring(6);
        } else if (effectCode.startsWith("scroll:")) {
            effect = 4;
            tr = tr.substring(7);
        } else if (effectCode.startsWith("slide:")) {
            effect = 5;
            tr = tr.substring(6);
        }

        packet.packet.writeByte(colourI);
        packet.packet.writeByte(effect);
        // Pattern digits are sent only when revision is 214 or higher, but the colour index counts
        // them in either case.
        if (pattern != null && GameState.revision >= 214) {
            for (int j2 = 0; j2 < pattern.length; j2++) {
                packet.packet.writeByte(pattern[j2]);
            }

        }
        TimedBuffer.writeString(packet.packet, tr);
        if (textToI0 == 3) {
            packet.packet.writeByte(width);
        }
        // The length covers every byte from textToI0 through the optional width. It excludes the
        // zero byte written before payloadStart.
        packet.packet.writeReverseByte(packet.packet.position - payloadStart);
        return packet;
    }

    public final void drawText(TextDocument _glyphs, Font font) {
        int lineHeight = font.lineHeight;
        // The line height is 90% of the font's line height, capped at the box height. Example:
        // lineHeight 20 and height 12 give min(12, 18) = 12.
        int baseline = (int) ((float) font.lineHeight * 0.9F);
        baseline = Math.min(height, baseline);
        int x0 = width;
        // Alignment 1 puts the origin at the horizontal centre, 2 at the right edge, and any other
        // value at the left edge. verticalAlign works the same way on height.
        switch (_glyphs.alignment) {
            case 1:
                x0 /= 2;
                break;
            case 2:
                x0 = width;
                break;
            default:
                x0 = 0;
                break;
        }
        int y0 = height;
        switch (_glyphs.verticalAlign) {
            case 1:
                y0 /= 2;
                break;
            case 2:
                y0 = height;
                break;
            default:
                y0 = 0;
                break;
        }
        // Example: x 20, width 100, alignment 1 and scrollX 5 give originX 20 + 50 - 5 = 65.
        // originY adds one lineHeight, so it is a baseline and not a top edge.
        int originX = (x + x0) - scrollX;
        int originY = (y + y0 + lineHeight) - scrollY;
        Rasterizer.setClip(x, y, width + x, height + y);
        int _startIndex = this.startIndex;
        int _endIndex = endIndex;
        // startIndex may be larger than endIndex. Swapping them keeps the three rangeOf calls
        // ordered and adjacent.
        if (_startIndex > _endIndex) {
            _startIndex = _endIndex;
            _endIndex = this.startIndex;
        }
        TextRun nonSelectedBeforeBegin = _glyphs.rangeOf(0, _startIndex);
        TextRun selected = _glyphs.rangeOf(_startIndex, _endIndex);
        TextRun nonSelectedAfterEnd = _glyphs.rangeOf(_endIndex, ((ArrayList) _glyphs.glyphs).size());
        // This range uses the unswapped endIndex, so the end line is drawn at endIndex even when
        // endIndex is the smaller bound.
        TextRun region = _glyphs.rangeOf(0, endIndex);
        // The highlight boxes are filled before any text so the glyphs draw over them. Each box is
        // the glyph's charWidth wide and maxAscent + maxDescent tall, and its top sits one
        // lineHeight above the glyph's baseline.
        if (!selected.isEmpty()) {
            int strikeThroughY = font.maxAscent + font.maxDescent;
            for (int i = 0; i < selected.end - selected.start; i++) {
                Glyph info = null;
                if (i >= 0 && i < selected.end - selected.start) {
                    info = ((TextDocument) selected.data).glyphAt(i + selected.start);
                }

                int x2 = info.advance + originX;
                int y2 = info.offset + originY - lineHeight;
                int glyphAdvance = font.charWidth(info.character);
                Rasterizer.fillRect(x2, y2, glyphAdvance, strikeThroughY, strikeColor);
            }

        }
        if (!nonSelectedBeforeBegin.isEmpty()) {
            font.drawRun(nonSelectedBeforeBegin, originX, originY, defaultColor, shadowColor);
        }
        if (!selected.isEmpty()) {
            font.drawRun(selected, originX, originY, highlightColor, shadowColor);
        }
        if (!nonSelectedAfterEnd.isEmpty()) {
            font.drawRun(nonSelectedAfterEnd, originX, originY, defaultColor, shadowColor);
        }
        if (shadowed) {
            IntPair bounds = region.endPosition();
            int leftX = bounds.first.intValue() + originX;
            int baseline2 = bounds.second.intValue() + originY;
            // The line rises from the baseline at the end position by the height computed above.
            int tipY = baseline2 - baseline;
            Rasterizer.drawLine(leftX, baseline2, leftX, tipY, defaultColor);
            // The one-pixel offset shadow copy is skipped when shadowColor equals 0xffffffff.
            if (shadowColor != 0xffffffff) {
                Rasterizer.drawLine(leftX + 1, baseline2 + 1, leftX + 1, tipY + 1, shadowColor);
            }
        }
    }
}
