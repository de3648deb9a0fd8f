package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's font. Its glyph sheet and charset were stripped from the first commit,
 * so it draws with the device font (javax.microedition.lcdui.Font), light on dark,
 * with a one pixel shadow so it stays readable on the HUD art too.
 * getVariant(i) gives the variants of the font set (M.fonts): 1 bold gold, 2 pale yellow, 3 pale blue.
 */
public final class AdBanner {
    private static final int[] FRAME_COLORS = { 0xFFFFFF, 0xFFD850, 0xFFF0A0, 0xC8D8FF };
    private static final int[] FRAME_STYLES = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_PLAIN };

    private final Font font;
    private final int color;
    public final int height;

    /**
     * The sheet and charset are not read: every font built this way is variant 0, the plain white
     * small proportional device font.
     */
    public AdBanner(final Image sheet, final String charset) {
        this(0);
    }

    private AdBanner(final int frame) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, FRAME_STYLES[frame], Font.SIZE_SMALL);
        this.color = FRAME_COLORS[frame];
        this.height = this.font.getHeight();
    }

    public final AdBanner getVariant(final int i) {
        // Negative indices give variant 0 and larger ones wrap round the four, so 5 gives 1 (bold
        // gold) and 4 gives 0. Variant 0 returns this font itself; any other index builds a new
        // instance on each call.
        final int frame = i < 0 ? 0 : i % FRAME_COLORS.length;
        if (frame == 0) {
            return this;
        }
        return new AdBanner(frame);
    }

    public final int charWidth(final char c) {
        return this.font.charWidth(c);
    }

    public final int stringWidth(final String s) {
        return s == null ? 0 : this.font.stringWidth(s);
    }

    // anchor 0 is TOP | LEFT; other Graphics anchors are passed on
    public final void drawString(final Graphics g, final String s, final int x, final int y, final int anchor) {
        if (s == null || s.length() == 0) {
            return;
        }
        int a = anchor;
        // Graphics.drawString wants one horizontal and one vertical anchor bit, so a missing one
        // is filled in; anchor 0 becomes TOP | LEFT.
        if ((a & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            a |= Graphics.LEFT;
        }
        if ((a & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            a |= Graphics.TOP;
        }
        final int oldColor = g.getColor();
        final Font oldFont = g.getFont();
        g.setFont(this.font);
        // The shadow is drawn first, one pixel down and right, so the coloured text covers it.
        // Colour and font are put back afterwards.
        g.setColor(0x000000);
        g.drawString(s, x + 1, y + 1, a);
        g.setColor(this.color);
        g.drawString(s, x, y, a);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
}
