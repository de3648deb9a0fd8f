/*
 * Lays out and draws a modal box over a copy of the scene, keeping the selected button and the
 * body's scroll offset as the state that key events change and the drawing reads. The constructor
 * sizes the buttons first and then the box, because the box height depends on the button rows;
 * update repeats the box layout on every frame, so body widgets that change height reflow. Only a
 * fire key with at least one button makes hitTest return true, which is what makes the event
 * dispatcher call the scene's onNotify with this dialog.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The modal dialog drawn over the dimmed scene (GameView's overlay layer): a box with its body
 * widgets (TextItem, MessageScreen, GoalView) one under the other and its buttons in rows under them.
 * Left/right move the selected button (round the row), up/down scroll a body taller than the screen,
 * fire picks the selected button: hitTest returns true and the scene's onNotify reads code and selection().
 */
public final class MessageDialog extends Widget {
    private static final int SCREEN_WIDTH = 128;
    private static final int SCREEN_HEIGHT = 160;
    private static final int MARGIN = 4;
    private static final int PADDING = 4;
    private static final int BOX_WIDTH = SCREEN_WIDTH - 2 * MARGIN;
    /**
     * With the 128-pixel screen: box 120 wide, content 112 wide, 4 pixels of padding each side.
     */
    private static final int CONTENT_WIDTH = BOX_WIDTH - 2 * PADDING;
    private static final int BODY_GAP = 2;
    private static final int BUTTON_GAP = 4;
    private static final int BUTTON_PAD = 4;

    private static final int COLOR_BOX = 0x1C2438;
    private static final int COLOR_BORDER = 0xB8C4E0;
    private static final int COLOR_BUTTON = 0x38445C;
    private static final int COLOR_BUTTON_BORDER = 0x7080A0;
    private static final int COLOR_SELECTED = 0x2F6FD0;
    private static final int COLOR_SELECTED_BORDER = 0xFFFFFF;

    public final int code;
    public final Widget[] body;
    public final String[] buttons;
    /**
     * Volatile because hitTest writes it and update reads it; a change made in one is seen by the
     * other's thread.
     */
    private volatile int selected;
    private final AdBanner font;
    private final int requestedX;
    private final int requestedY;
    // the dimmed scene, made by createBackdrop
    private Image backdrop;

    // layout: button boxes relative to the box, body viewport and scrolling
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int buttonHeight;
    private int buttonsHeight;
    private int boxX;
    private int boxY;
    private int boxHeight;
    private int bodyHeight;
    private int viewHeight;
    private volatile int scrollY;
    private volatile int maxScroll;

    private MessageDialog(final GameView owner, final int code, final int x, final int y, final Widget[] body, final String[] buttons, final int selected, final AdBanner font) {
        super(owner, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        this.code = code;
        this.body = body;
        this.buttons = buttons;
        // a dialog without a view (GameView.KEEP_DIALOG, tests) gets the device font for its buttons
        this.font = (font != null || buttons == null) ? font : new AdBanner(null, "");
        this.requestedX = x;
        this.requestedY = y;
        final int count = buttons == null ? 0 : buttons.length;
        // An out-of-range start selection falls back to the first button.
        this.selected = (selected >= 0 && selected < count) ? selected : 0;
        // Must come before layout, which reads buttonsHeight.
        this.layoutButtons();
        this.layout();
    }

    /** A dialog with body widgets; x or y -1 centres the box on the screen. Every argument may be null. */
    public static MessageDialog create(final GameView owner, final int code, final int x, final int y, final Widget[] body, final String[] buttons, final int selected) {
        return new MessageDialog(owner, code, x, y, body, buttons, selected, MessageDialog.fontOf(owner));
    }

    /** A centred dialog showing a text wrapped to the dialog's width. */
    public static MessageDialog create(final GameView owner, final int code, final String text, final String[] buttons) {
        AdBanner font = MessageDialog.fontOf(owner);
        if (font == null) {
            font = new AdBanner(null, "");
        }
        // The text is wrapped to CONTENT_WIDTH, the same width update gives every body widget.
        final Widget[] body = { new TextItem(owner, 0, 0, CONTENT_WIDTH, text, font) };
        return new MessageDialog(owner, code, -1, -1, body, buttons, 0, font);
    }

    private static AdBanner fontOf(final GameView owner) {
        if (owner == null || owner.game == null) {
            return null;
        }
        return owner.game.defaultFont;
    }

    /** The width of the body widgets (TextItem, GoalView, MessageScreen). */
    public static int dialogWidth() {
        return CONTENT_WIDTH;
    }

    /** Keeps a copy of the view's buffer (the scene under the checkerboard dim), reusing the previous image. */
    public static Image createBackdrop(final MessageDialog dialog, final Image previous) {
        if (dialog == null || dialog.owner == null || dialog.owner.buffer == null) {
            return previous;
        }
        final Image source = dialog.owner.buffer;
        Image image = previous;
        // Image.getGraphics works only on a mutable image, so a previous image is reused only when
        // it is mutable and of the buffer's size; otherwise a new one is allocated.
        if (image == null || !image.isMutable() || image.getWidth() != source.getWidth() || image.getHeight() != source.getHeight()) {
            image = Image.createImage(source.getWidth(), source.getHeight());
        }
        // The whole buffer is copied over the reused image, so nothing of the previous scene
        // remains.
        image.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        dialog.backdrop = image;
        return image;
    }

    /** The selected button (0 with no buttons). */
    public int selection() {
        return this.selected;
    }

    public boolean hitTest(final int type, final int key) {
        if (type != 0) {
            return false;
        }
        final int count = this.buttons == null ? 0 : this.buttons.length;
        switch (key) {
            case -3: {
                if (count > 0) {
                    // Adding count - 1 before the modulo steps left and wraps: from button 0 of 3
                    // it goes to 2.
                    this.selected = (this.selected + count - 1) % count;
                }
                return false;
            }
            case -4: {
                if (count > 0) {
                    this.selected = (this.selected + 1) % count;
                }
                return false;
            }
            case -1: {
                this.scrollBy(-this.scrollStep());
                return false;
            }
            case -2: {
                this.scrollBy(this.scrollStep());
                return false;
            }
            case -5: {
                // Fire reports a choice only when a button exists; a dialog without buttons cannot
                // be closed by a key here.
                return count > 0;
            }
            default: {
                return false;
            }
        }
    }

    private int scrollStep() {
        return this.font == null ? 8 : this.font.height;
    }

    private void scrollBy(final int delta) {
        // Clamped to 0..maxScroll, so scrolling past either end stops there.
        this.scrollY = Math.max(0, Math.min(this.maxScroll, this.scrollY + delta));
    }

    // buttons flow into rows of the content width, each row centred
    private void layoutButtons() {
        final int count = this.buttons == null ? 0 : this.buttons.length;
        this.buttonX = new int[count];
        this.buttonY = new int[count];
        this.buttonWidth = new int[count];
        if (count == 0 || this.font == null) {
            this.buttonsHeight = 0;
            return;
        }
        this.buttonHeight = this.font.height + BUTTON_PAD;
        int rowStart = 0;
        int rowWidth = 0;
        int rowY = 0;
        // Runs one step past the last button so that the final row is placed by the same code as
        // the others.
        for (int i = 0; i <= count; ++i) {
            if (i < count) {
                this.buttonWidth[i] = Math.min(CONTENT_WIDTH, this.font.stringWidth(this.buttons[i]) + 2 * BUTTON_PAD);
            }
            // A row breaks when the next button would overflow the content width, but never before
            // its first button, so a button clamped to 112 wide still gets a row to itself.
            // Example with three 40-wide buttons: the first two make 40 + 4 + 40 = 84, the third
            // would make 128 > 112, so the first row is placed at x = 4 + (112 - 84) / 2 = 18 and
            // 62, and the third starts a second row at 4 + (112 - 40) / 2 = 40.
            if (i == count || (i > rowStart && rowWidth + BUTTON_GAP + this.buttonWidth[i] > CONTENT_WIDTH)) {
                // Positions are relative to the box's left edge, hence PADDING is added.
                int x = PADDING + (CONTENT_WIDTH - rowWidth >> 1);
                for (int j = rowStart; j < i; ++j) {
                    this.buttonX[j] = x;
                    this.buttonY[j] = rowY;
                    x += this.buttonWidth[j] + BUTTON_GAP;
                }
                if (i == count) {
                    break;
                }
                rowY += this.buttonHeight + BUTTON_GAP;
                rowStart = i;
                rowWidth = 0;
            }
            rowWidth += (i > rowStart ? BUTTON_GAP : 0) + this.buttonWidth[i];
        }
        // Total height of all rows: with a 12-pixel font each button is 16 tall, so two rows give
        // 16 + 4 + 16 = 36.
        this.buttonsHeight = rowY + this.buttonHeight;
    }

    // the box grows with its body up to the screen; a taller body scrolls
    private void layout() {
        int contentHeight = 0;
        int count = 0;
        if (this.body != null) {
            for (int i = 0; i < this.body.length; ++i) {
                if (this.body[i] != null) {
                    contentHeight += (count > 0 ? BODY_GAP : 0) + this.body[i].height;
                    ++count;
                }
            }
        }
        this.bodyHeight = contentHeight;
        // The padding between body and buttons is added only when both exist.
        final int buttonsPart = this.buttonsHeight > 0 ? (contentHeight > 0 ? PADDING : 0) + this.buttonsHeight : 0;
        final int maxHeight = SCREEN_HEIGHT - 2 * MARGIN;
        int boxHeight = PADDING + contentHeight + buttonsPart + PADDING;
        if (boxHeight > maxHeight) {
            boxHeight = maxHeight;
        }
        this.boxHeight = boxHeight;
        // The body gets whatever height the buttons and padding leave. Example: body 200 tall, one
        // row of 16-pixel buttons: buttonsPart 20, box 4 + 200 + 20 + 4 = 228, capped at 152; view
        // 152 - 8 - 20 = 124, so maxScroll is 200 - 124 = 76.
        this.viewHeight = boxHeight - 2 * PADDING - buttonsPart;
        this.maxScroll = Math.max(0, contentHeight - this.viewHeight);
        // Keeps the offset valid when the body shrinks between frames.
        if (this.scrollY > this.maxScroll) {
            this.scrollY = this.maxScroll;
        }
        this.boxX = this.requestedX < 0 ? (SCREEN_WIDTH - BOX_WIDTH >> 1) : this.requestedX;
        // A negative requested coordinate centres the box on that axis; the 152-high box of the
        // example sits at y = 4.
        this.boxY = this.requestedY < 0 ? (SCREEN_HEIGHT - boxHeight >> 1) : this.requestedY;
    }

    public boolean update() {
        final Graphics g = this.graphics;
        // The dialog's own copy of the scene wins; without one the view's shared backdrop is used,
        // and without either the previous frame stays under the box.
        final Image backdrop = this.backdrop != null ? this.backdrop : (this.owner != null ? this.owner.backdrop : null);
        if (backdrop != null) {
            g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.layout();
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        final int oldColor = g.getColor();
        final int x = this.boxX;
        final int y = this.boxY;
        g.setColor(COLOR_BOX);
        g.fillRect(x, y, BOX_WIDTH, this.boxHeight);
        g.setColor(COLOR_BORDER);
        g.drawRect(x, y, BOX_WIDTH - 1, this.boxHeight - 1);
        // body
        final int viewTop = y + PADDING;
        if (this.body != null && this.viewHeight > 0) {
            // clipRect intersects with the current clip, so the body cannot draw over the border,
            // the padding or the buttons.
            g.clipRect(x + PADDING, viewTop, CONTENT_WIDTH, this.viewHeight);
            int top = viewTop - this.scrollY;
            for (int i = 0; i < this.body.length; ++i) {
                final Widget w = this.body[i];
                if (w == null) {
                    continue;
                }
                // Widgets wholly above or below the viewport are skipped but their height still
                // advances top.
                if (top + w.height > viewTop && top < viewTop + this.viewHeight) {
                    // Each widget draws from its own origin; the translation is undone right after
                    // so the next widget and the buttons use box coordinates.
                    g.translate(x + PADDING, top);
                    w.render(this.now, g);
                    g.translate(-(x + PADDING), -top);
                }
                top += w.height + BODY_GAP;
            }
            // The clip is restored before the arrows, which sit in the right padding outside the
            // body's clip.
            g.setClip(clipX, clipY, clipW, clipH);
            if (this.maxScroll > 0) {
                // little arrows in the right padding: more above / below
                final int ax = x + PADDING + CONTENT_WIDTH;
                g.setColor(COLOR_SELECTED_BORDER);
                if (this.scrollY > 0) {
                    g.fillTriangle(ax, viewTop + 2, ax + 2, viewTop + 2, ax + 1, viewTop);
                }
                if (this.scrollY < this.maxScroll) {
                    final int by = viewTop + this.viewHeight - 1;
                    g.fillTriangle(ax, by - 2, ax + 2, by - 2, ax + 1, by);
                }
            }
        }
        // buttons
        if (this.buttonsHeight > 0) {
            // Button rows are anchored to the bottom of the box, so they stay in place when the
            // body is cut short and scrolled.
            final int rowsTop = y + this.boxHeight - PADDING - this.buttonsHeight;
            final int selected = this.selected;
            for (int i = 0; i < this.buttons.length; ++i) {
                final int bx = x + this.buttonX[i];
                final int by = rowsTop + this.buttonY[i];
                final int bw = this.buttonWidth[i];
                final boolean on = i == selected;
                g.setColor(on ? COLOR_SELECTED : COLOR_BUTTON);
                g.fillRect(bx, by, bw, this.buttonHeight);
                g.setColor(on ? COLOR_SELECTED_BORDER : COLOR_BUTTON_BORDER);
                g.drawRect(bx, by, bw - 1, this.buttonHeight - 1);
                // Clips the label to its button so a label wider than the 112-pixel maximum is cut
                // off; the saved clip is restored for the next button.
                g.clipRect(bx, by, bw, this.buttonHeight);
                final String label = this.buttons[i];
                if (label != null) {
                    this.font.drawString(g, label, bx + (bw - this.font.stringWidth(label) >> 1), by + (BUTTON_PAD >> 1), 0);
                }
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
        g.setColor(oldColor);
        return true;
    }
}
