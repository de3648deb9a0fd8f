/*
 * Draws a strip of labelled boxes for StoneLevelScreen. Each entry i takes its label, check-box
 * flag and shake flag through its kind in cellKinds, and its screen position from the rows
 * position table, rotated by scrollOffset. The constructor derives all cell and check-box sizes
 * from the screen's button font, so that font must exist before construction. layoutFor lists the
 * label indices for each menu mode, and paint reads check-box ticks from the live game state on
 * every call instead of storing them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders a scrolling strip of labelled entries, with optional check boxes
 * and shaking labels.
 */
public final class BoardView {

    // ---- References & state ----
    public StoneLevelScreen game;
    // setMode() requests a mode in pendingMode and mode; StoneLevelScreen.updatePauseMenu latches
    // pendingMode into prevMode and mode (the mode shown), StoneLevelScreen.setActive latches mode
    // into lastMode and cellFlags (non-zero while the menu is open; GoalList reads it too)
    volatile Byte mode;
    volatile Byte pendingMode;
    Byte prevMode;
    Byte lastMode;
    byte cellSize;
    byte cellFlags;
    int delay;

    // ---- Cell label rendering ----
    public final AdBanner font;
    /**
     * Kind of each entry, used as the index into cellLabels, cellHighlight and cellAnimated and as
     * the case in the tick switch; it needs at least rows.count elements.
     */
    public byte[] cellKinds;
    public String[] cellLabels;
    public boolean[] cellHighlight;
    public boolean[] cellAnimated;
    private int cellHeight;
    public int cellWidth;
    /**
     * Pixel width of each entry's label, indexed by entry position i rather than by kind, and used
     * to centre the text in its cell.
     */
    public int[] cellTextWidths;

    // ---- Highlight geometry ----
    private int innerHeight;
    public int innerWidth;
    public int marginX;
    private int marginY;

    // ---- Visual labels for UI elements ----
    public static final String[] LABEL_STRINGS = {
        "Ułatwienia",       // 0
        "Zakończ planszę",  // 1
        "Resetuj grę",      // 2
        "Opcje",            // 3
        "- - 4 DEVEL - -",  // 4
        "Wznów grę",        // 5
        "Wibracje",         // 6
        "Dźwięki",          // 7
        "Wolniej",          // 8
        "Wróć",             // 9
        "Propozycja!",      // 10
        "3 pozycje",        // 11
        "3 kolory",         // 12
        "5 kolorów",        // 13
        "Czas na ruch",     // 14
        "Osiągalne pola",   // 15
        "Wróć",             // 16
        "Czas",             // 17
        "Sprawdzaj ukośne", // 18
        "Gdzie następne",   // 19
        "3newXStones",      // 20
        "Resetuj-losowa",   // 21
        "Resetuj-testowa",  // 22
        "Wróć"              // 23
    };

    /** Per-label flags, indexed like {@link #LABEL_STRINGS}. */
    public static final boolean[] ringEnabled = {
        false, false, false, false, false,
        false, true, true,  true,  false,
        false, true, true, true, true,
        true, false, true, true, true,
        true, false, false, false
    };

    /** Per-label flags, indexed like {@link #LABEL_STRINGS}. */
    public static final boolean[] DEFAULT_FLAGS = {
        true,  false, false, false, true,
        false, false, false, false, false,
        false, false, false, false, false,
        false, false, false, false, false,
        false, false, true,  false
    };

    /** Positions of the entries painted by {@link #paint}. */
    public Wave rows;

    // ---- Cell grid ----
    int rowCount;

    // ---- Animation ----
    volatile int scrollOffset;
    volatile boolean animating;
    int offsetX;
    /** Vertical offset added to every entry when painting. */
    int offsetY;
    public boolean enabled = false;
    private final int shakeRange;
    /**
     * Current jitter, shared by all animated entries; paint toggles it between a random offset and
     * zero, so successive passes alternate a label between shaken and resting positions.
     */
    private int shakeX;
    private int shakeY;

    public BoardView(StoneLevelScreen game) {
        this.game = game;
        this.font = this.game.buttonFont;
        // Cells are at least 11 px tall even with a smaller font.
        cellHeight = Math.max(font.height, 11);
        shakeRange = font.height / 10;
        // The check box is square, 60% of the cell height, and centred by equal margins; a font
        // height of 20 gives cellHeight 20, a 12 by 12 box and margins of 4.
        innerHeight = (int) (cellHeight * 0.6F);
        innerWidth = innerHeight;
        marginY = cellHeight - innerHeight >> 1;
        marginX = marginY;
        // Starts in mode 1, so mode and pendingMode are non-null from construction on.
        setMode((byte) 1);
    }

    /**
     * Sets the shown and the requested mode to the same value in one call; each field gets its own
     * Byte object.
     */
    public final void setMode(byte mode) {
        this.mode = new Byte(mode);
        pendingMode = new Byte(mode);
    }

    /**
     * Maps the check-box kinds 11 to 15 to a code; any other kind gets the same code as kind 14.
     */
    public static short getIconCode(int kind) {
        switch (kind) {
            case 11:
                return 2065;
            case 12:
                return 2063;
            case 13:
                return 2066;
            case 14:
                return 2054;
            case 15:
                return 2061;
            default:
                return 2054;
        }
    }

    /**
     * Puts every entry back at its table position.
     */
    final void resetOffset() {
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Marks the strip as animating and sets delay to 500.
     */
    final void startAnimation() {
        animating = true;
        delay = 500;
    }

    /**
     * Returns a new array of label indices for a menu mode; unknown modes fall back to the single
     * entry of mode 0, and mode 2, for example, gives 6, 9, 8.
     */
    public static byte[] layoutFor(byte mode) {
        switch (mode) {
            case 0: return new byte[] {5};
            case 1: return new byte[] {0, 1, 5, 3, 2};
            case 2: return new byte[] {6, 9, 8};
            case 3: return new byte[] {10, 13, 16, 12, 14, 15, 11};
            default: return new byte[] {5};
        }
    }

    /** Paint the strip. {@code shiftY} is added to the y position of every entry. */
    public final void paint(Graphics gfx, int shiftY) {
        // Reads the volatile scroll and offset once, so every entry in one pass uses the same
        // values even if they change mid-paint.
        int scroll = this.scrollOffset;
        int dy = this.offsetY;
        // The body never runs with zero rows, so slot is 0 for a single row and otherwise (i +
        // scroll) modulo count, brought into 0..count-1 for negative scrolls: count 5, i 0, scroll
        // -2 gives -2 % 5 = -2, then 3.
        for (int i = 0; i < this.rows.count; i++) {
            // shift the entry by the scroll offset and wrap it into the position table
            int slot = this.rows.count == 0 ? 1
                    : this.rows.count == 1 ? 0
                    : ((i + scroll) % this.rows.count < 0
                            ? (i + scroll) % this.rows.count + Math.abs(this.rows.count)
                            : (i + scroll) % this.rows.count);
            // Table positions are cell centres; subtracting half the width and height turns them
            // into top-left corners.
            int x = this.rows.xs[slot]
                    - (this.cellWidth >> 1)
                    + 0;
            int y = (this.rows.ys[slot] - (this.cellHeight >> 1)) + shiftY + dy;
            // Selection is matched on the entry index i, not the rotated slot; the selected entry
            // gets a band across the full rows.width behind its cell and a different cell colour.
            if (i == this.rows.selected) {
                gfx.setColor(0xFFDECD9F);
                gfx.fillRect(0, y, this.rows.width, this.cellHeight);
                gfx.setColor(0xFF776F55);
            } else {
                gfx.setColor(0xFF544F3C);
            }
            gfx.fillRect(x, y, this.cellWidth, this.cellHeight);
            // Centres the label using its measured width and the font height.
            int textX = x + ((cellWidth - this.cellTextWidths[i]) >> 1);
            int textY = y + ((this.cellHeight - this.font.height) >> 1);
            if (this.font != null) {
                if (cellAnimated[cellKinds[i]]) {
                    // Because the toggle runs once per animated entry, a second animated entry in
                    // the same pass resets the offset the first one set.
                    if (shakeX == 0 && shakeY == 0) {
                        shakeX = SubscriptionMidlet.randomInt(shakeRange + 1)
                               - (shakeRange >> 1);
                        shakeY = SubscriptionMidlet.randomInt(shakeRange + 1)
                               - (shakeRange >> 1);
                    } else {
                        shakeX = 0;
                        shakeY = 0;
                    }
                    int sx = textX + shakeX;
                    int sy = textY + shakeY;
                    this.font.drawString(gfx, cellLabels[cellKinds[i]], sx, sy, 0);
                } else {
                    this.font.drawString(gfx, cellLabels[cellKinds[i]], textX, textY, 0);
                }
            }
            if (cellHighlight[cellKinds[i]]) {
                // Draws the box as a light rounded rectangle with a dark one inset by 1 px, which
                // leaves a 1 px border.
                int gx = x + marginX;
                int gy = y + marginY;
                gfx.setColor(0xFFE9E7E1);
                gfx.fillRoundRect(gx, gy, innerWidth, innerHeight, 8, 8);
                gfx.setColor(0xFF544F3C);
                gfx.fillRoundRect(gx + 1, gy + 1, innerWidth - 2, innerHeight - 2, 8, 8);
                boolean tickVisible = false;
                // Kinds without a case here draw an empty box.
                switch (cellKinds[i]) {
                    case 6: tickVisible = this.game.game.gameState.vibration;   break;
                    case 8: tickVisible = this.game.game.slowMode;              break;
                    case 11: tickVisible = this.game.game.gameState.lost;       break;
                    case 12: tickVisible = this.game.game.gameState.won;        break;
                    case 13: tickVisible = this.game.game.gameState.frozen;     break;
                    case 14: tickVisible = this.game.game.gameState.bonusEnabled; break;
                    case 15: tickVisible = this.game.game.gameState.paused;     break;
                }
                if (tickVisible && game.tickImage != null) {
                    // Centres the tick image on the box whatever its size; with a 12 px box and a
                    // 16 px image it moves 2 px left and up. Anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    gx -= (game.tickImage.getWidth()  - innerWidth)  >> 1;
                    gy -= (game.tickImage.getHeight() - innerHeight) >> 1;
                    gfx.drawImage(game.tickImage, gx, gy, 20);
                }
            }
        }
    }
}
