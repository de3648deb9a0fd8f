/*
 * Lays out and draws a one-line overlay message chosen by a numeric kind: a level label, a text
 * followed by up to five animated dots, a single button image, or a row of six to nine stone
 * images. layoutItems fills a one-row, ten-cell grid of drawables (items) with their positions
 * (bounds) and returns the content size, which the constructor uses to resize the widget. update
 * advances timers measured against the widget's elapsed value, rebuilds the layout when a step is
 * due, then draws each non-null cell inside a clip of the widget's size. release drops the cached
 * data, so update must not run after it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Generic widget that renders short text or icon based messages on the overlay.
 */
public final class MessageScreen extends Widget {
    /**
     * Fixed at construction; it selects both the layout built in layoutItems and the timed
     * behaviour in update.
     */
    private final short kind;
    private AdBanner font;
    private final int spacing;
    /**
     * One row of ten cells, each holding a String, an Image or null; null cells are skipped when
     * drawing.
     */
    private Object[][] items;
    /**
     * Per cell, [0] is the x position and [1] first holds the item height, which layoutItems then
     * turns into the y offset that centers the item.
     */
    private int[][][] bounds;
    /**
     * The timer fields use -1 for "not started", and update sets them from the first elapsed value
     * it sees.
     */
    private long nextRefresh;
    /**
     * Number of dots shown by kind 2012, cycling from 1 to 5.
     */
    private int frame;
    private long nextTick;
    private long nextHint;
    private final StoneLevelScreen game;
    
    /**
     * Create a message overlay for the supplied code and view.
     *
     * @param game owning screen
     * @param view parent overlay view
     * @param kind message identifier
     */
    private MessageScreen( StoneLevelScreen game,  GameView view,  short kind) {
        super( view,  MessageDialog.dialogWidth(),  game.labelFont.height);
        this.game = game;
        nextRefresh = -1L;
        frame = 1;
        nextTick = -1L;
        nextHint = -1L;

        this.kind = kind;
        font = game.labelFont;
        spacing = font.height;
        items = new Object[ 1][ 10];
        bounds = new int[ 1][ 10][ 2];
        int[] size = layoutItems(this.kind);
        int oldHeight = this.height;
        int oldWidth = this.width;
        // The height always follows the laid-out content, but the width only shrinks: content
        // wider than the dialog keeps the full dialog width.
        if(size[1] != oldHeight) {
            this.height = size[1];
        }
        if(size[0] <= oldWidth) {
            this.width = size[0];
        }
        switch(this.kind) {
            case 2000:
            case 2001:
            case 2002: {
                // Centers the level label: a 200 px dialog holding 120 px of text gives originX
                // 40, and a width that was not narrowed gives 0.
                originX = oldWidth - this.width >> 1;
            }
        }
    }
    
    /**
     * Reset stored message entries before recalculating layout.
     */
    private void clearItems() {
        for(int i = 0; i < 1; ++i) {
            for(int j = 0; j < 10; ++j) {
                items[i][j] = null;
                bounds[i][j][0] = 0;
                bounds[i][j][1] = 0;
            }
        }
    }
    
    /**
     * Compute item positions for the provided message kind.
     *
     * @param kind message identifier
     * @return array containing the overlay width and height
     */
    private int[] layoutItems(short kind) {
        int offset = 0;
        int height = 0;
        bounds[0][0][0] = 0;
        bounds[0][0][1] = 0;
        switch(kind) {
            case 2000:
            case 2001:
            case 2002: {
                String label = new StringBuffer("Poziom nr ").append(game.levelNumber).toString();
                items[0][0] = label;
                // Each item's x is the sum of the widths before it, stored in the next cell so the
                // following item starts where this one ends.
                bounds[0][1][0] = offset = 0 + font.stringWidth(label);
                height = Math.max(0, spacing);
                bounds[0][0][1] = spacing;
                break;
            }
            case 2012: {
                items[0][0] = "Losuj\u0119";
                bounds[0][1][0] = offset = 0 + font.stringWidth("Losuj\u0119");
                height = Math.max(0, spacing);
                bounds[0][0][1] = spacing;
                for(int i = 0; i < 5; ++i) {
                    if(i < frame) {
                        // Dots beyond the current frame stay null, but their positions are still
                        // reserved, so the text does not shift while the dots animate.
                        items[0][i + 1] =  " .";
                    }
                    bounds[0][i + 1 + 1][0] = offset += font.stringWidth(" .");
                    height = Math.max(height, spacing);
                    bounds[0][i + 1][1] = spacing;
                }
                break;
            }
            case 2090: {
                Image btn = game.pauseButtonImage;
                items[0][0] = btn;
                bounds[0][1][0] = offset = 0 + btn.getWidth();
                height = Math.max(0, btn.getHeight());
                bounds[0][0][1] = btn.getHeight();
                break;
            }
            case 2091:
            case 2092:
            case 2093:
            case 2094: {
                int count;
                if(kind == 2091) {
                    count = 6;
                } else if(kind == 2092) {
                    count = 7;
                } else if(kind == 2093) {
                    count = 8;
                } else {
                    count = 9;
                }
                byte stoneKind = Listener.defaultKind();
                Image img = game.getStoneImage(stoneKind);
                for(int i = 0; i < count; ++i) {
                    items[0][i] = img;
                    // The stones overlap by one pixel: with 10 px images and count 6 the x
                    // positions are 0, 9, 18, 27, 36 and 45, offset ends at 54, and the increment
                    // below makes the width 55.
                    bounds[0][i + 1][0] = offset += img.getWidth() - 1;
                    height = Math.max(height, img.getHeight());
                    bounds[0][i][1] = img.getHeight();
                }
                ++offset;
            }
        }
        // turn stored item heights into vertical offsets that center each item
        for(int i = 0; i < 10; ++i) {
            final int itemHeight = bounds[0][i][1];
            if(itemHeight != 0) {
                // The shift applies after the subtraction, so a 12 px row with an 8 px item gives
                // a y offset of 2.
                bounds[0][i][1] = height - itemHeight >> 1;
            }
        }
        switch(kind) {
            case 2000:
            case 2001:
            case 2002: {
                // Adds half a line of bottom padding under the level label, for example 7 px for a
                // 14 px font.
                height += spacing >> 1;
            }
        }
        return new int[] { offset, height };
    }
    
    /**
     * Advance the animated effects associated with the current message and draw it.
     *
     * @return the widget's dirty flag
     */
    public final boolean update() {
        // The timers compare against this value, so they run on the widget's elapsed time and not
        // on how often update is called.
        long deltaMs = this.elapsed;
        switch(this.kind) {
            case 2012: {
                if(this.nextTick == -1L) this.nextTick = deltaMs + 300L;
                if(this.nextHint == -1L) this.nextHint = deltaMs + 1200L;
                // Every 300 ms one dot is added, wrapping from five back to one, and the layout is
                // rebuilt.
                if(deltaMs > this.nextTick) {
                    this.nextTick = deltaMs + 300L;
                    ++this.frame;
                    if(this.frame > 5) {
                        this.frame = 1;
                    }
                    this.clearItems();
                    this.layoutItems(this.kind);
                }
                short hint;
                // Checked only once 1200 ms have passed; -32767 marks that no code has been
                // picked, and only codes listed in dialogCodes can open a dialog.
                if(deltaMs > this.nextHint && (hint = this.game.pickedCode) != -32767 && StoneLevelScreen.containsCode(hint, StoneLevelScreen.dialogCodes)) {
                    // the drawn offer replaces this dialog, once
                    this.game.pickedCode = -32767;
                    this.game.showDialog(hint);
                }
                break;
            }
            case 2091:
            case 2092:
            case 2093:
            case 2094: {
                if(this.nextRefresh == -1L) this.nextRefresh = deltaMs + 1000L;
                // The first rebuild comes after one second and later ones every two seconds; each
                // rebuild asks Listener.defaultKind() again, so the stone image shown can change.
                if(deltaMs > this.nextRefresh) {
                    this.nextRefresh = deltaMs + 2000L;
                    this.clearItems();
                    this.layoutItems(this.kind);
                }
                break;
            }
        }
        Graphics graphics = this.graphics;
        this.pushClip();
        graphics.clipRect( 0, 0, this.width, this.height);
        for(int row = 0; row < 1; ++row) {
            for(int col = 0; col < 10; ++col) {
                if(this.items[row][col] == null) continue;
                final Object cell = this.items[row][col];
                if(cell instanceof String) {
                    this.font.drawString(graphics, (String)cell, this.bounds[row][col][0], this.bounds[row][col][1], 0);
                    continue;
                }
                if(!( cell instanceof Image)) continue;
                 // Anchor 20 is Graphics.TOP | Graphics.LEFT, which matches the top-left
                 // coordinates stored in bounds.
                 graphics.drawImage((Image)cell, this.bounds[row][col][0], this.bounds[row][col][1], 20);
            }
        }
        this.popClip();
        return this.dirty;
    }
    
    /** Release cached message data. */
    public final void release() {
        font = null;
        for(int i = 0; i < 1; ++i) {
            for(int j = 0; j < 10; ++j) {
                if(items[i][j] == null) continue;
                Object[][] arr = items;
            }
        }
        items = null;
        bounds = null;
    }

    /**
     * A package-visible constructor that delegates to the private one; the byte argument is not
     * used.
     */
    MessageScreen( StoneLevelScreen game,  GameView view,  short kind, byte unused) {
        this(game, view, kind);
    }
}
