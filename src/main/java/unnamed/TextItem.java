/*
 * Breaks a string into lines that fit a pixel width, measuring each character with the font, and
 * then draws those lines one per row. The constructor runs wrap once, which splits the text at
 * '\n' and passes each piece to wrapParagraph. It then stores the lines and sets the height to
 * line count times font height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text inside a dialog, wrapped to its width in the font it is given.
 * '\n' breaks a line; a word wider than the width is broken where it overflows.
 */
public final class TextItem extends Widget {
    private final AdBanner font;
    public final String[] lines;

    public TextItem(final GameView owner, final int x, final int y, final int width, final String text, final AdBanner font) {
        super(owner, x, y, width, 0);
        this.font = font;
        final Vector wrapped = TextItem.wrap(text, width, font);
        this.lines = new String[wrapped.size()];
        wrapped.copyInto(this.lines);
        // With a null font, wrap returns no lines, so the height is zero.
        this.height = font == null ? 0 : this.lines.length * font.height;
    }

    public static Vector wrap(final String text, final int width, final AdBanner font) {
        final Vector lines = new Vector();
        if (text == null || font == null) {
            return lines;
        }
        final int length = text.length();
        int start = 0;
        // The test is <= so that text ending in a break still ends the loop. For example, "a\n\nb"
        // yields "a", "" and "b", while "a\n" yields only "a".
        while (start <= length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            // the empty piece after a closing '\n' is no line
            if (end == length && start == length) {
                break;
            }
            TextItem.wrapParagraph(text.substring(start, end), width, font, lines);
            start = end + 1;
        }
        return lines;
    }

    private static void wrapParagraph(final String text, final int width, final AdBanner font, final Vector lines) {
        final int length = text.length();
        if (length == 0) {
            lines.addElement("");
            return;
        }
        int lineStart = 0;
        while (lineStart < length) {
            int lineWidth = 0;
            int lastSpace = -1;
            int i = lineStart;
            while (i < length) {
                final char c = text.charAt(i);
                final int w = font.charWidth(c);
                // The i > lineStart condition keeps at least one character on each line, so a
                // character wider than the width still advances the loop.
                if (lineWidth + w > width && i > lineStart) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                lineWidth += w;
                ++i;
            }
            if (i >= length) {
                lines.addElement(text.substring(lineStart));
                return;
            }
            int end;
            int next;
            if (text.charAt(i) == ' ') {
                end = i;
                next = i + 1;
            }
            else if (lastSpace > lineStart) {
                end = lastSpace;
                next = lastSpace + 1;
            }
            else {
                end = i;
                next = i;
            }
            lines.addElement(text.substring(lineStart, end));
            lineStart = next;
            // Spaces at the start of a continued line are dropped.
            while (lineStart < length && text.charAt(lineStart) == ' ') {
                ++lineStart;
            }
        }
    }

    public final boolean update() {
        final Graphics g = this.graphics;
        if (this.font != null) {
            for (int i = 0; i < this.lines.length; ++i) {
                this.font.drawString(g, this.lines[i], 0, i * this.font.height, 0);
            }
        }
        // Row i is drawn at y = i times font height, and the inherited dirty flag is returned
        // unchanged.
        return this.dirty;
    }
}
