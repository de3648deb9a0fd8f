package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's font. Its glyph sheet and charset were stripped from the first commit,
 * so it draws with the device font (javax.microedition.lcdui.Font), light on dark,
 * with a one pixel shadow so it stays readable on the HUD art too.
 * getFrame(i) gives the variants of the font set (M.slots): 1 bold gold, 2 pale yellow, 3 pale blue.
 */
public final class AdBanner {
    private static final int[] FRAME_COLORS = { 0xFFFFFF, 0xFFD850, 0xFFF0A0, 0xC8D8FF };
    private static final int[] FRAME_STYLES = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_PLAIN };

    private final Image sheet;
    private final String charset;
    private final Font font;
    private final int color;
    // false when no device answers the font's metrics (plain unit tests): widths are estimated
    private final boolean measured;
    public final int height;

    public AdBanner(final Image sheet, final String charset) {
        this(sheet, charset, 0);
    }

    private AdBanner(final Image sheet, final String charset, final int frame) {
        this.sheet = sheet;
        this.charset = charset;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, FRAME_STYLES[frame], Font.SIZE_SMALL);
        this.color = FRAME_COLORS[frame];
        int h;
        boolean measured;
        try {
            h = this.font.getHeight();
            measured = true;
        }
        catch (final Throwable t) {
            h = 12;
            measured = false;
        }
        this.height = h;
        this.measured = measured;
    }

    public final AdBanner getFrame(final int i) {
        final int frame = i < 0 ? 0 : i % FRAME_COLORS.length;
        if (frame == 0) {
            return this;
        }
        return new AdBanner(this.sheet, this.charset, frame);
    }

    public final int charWidth(final char c) {
        if (this.measured) {
            return this.font.charWidth(c);
        }
        return c == ' ' ? 3 : 6;
    }

    public final int stringWidth(final String s) {
        if (s == null) {
            return 0;
        }
        if (this.measured) {
            return this.font.stringWidth(s);
        }
        int w = 0;
        for (int i = 0; i < s.length(); ++i) {
            w += this.charWidth(s.charAt(i));
        }
        return w;
    }

    // anchor 0 is TOP | LEFT; other Graphics anchors are passed on
    public final void drawString(final Graphics g, final String s, final int x, final int y, final int anchor) {
        if (s == null || s.length() == 0) {
            return;
        }
        int a = anchor;
        if ((a & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            a |= Graphics.LEFT;
        }
        if ((a & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            a |= Graphics.TOP;
        }
        final int oldColor = g.getColor();
        final Font oldFont = g.getFont();
        g.setFont(this.font);
        g.setColor(0x000000);
        g.drawString(s, x + 1, y + 1, a);
        g.setColor(this.color);
        g.drawString(s, x, y, a);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
}
