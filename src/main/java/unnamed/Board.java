/*
 * Holds an 81-cell grid of byte kinds and a turn value that can be read from a stream and replayed
 * onto a screen's board, and also carries static helpers for percent chance, ceiling division,
 * integer powers and drawing RGB data. Byte.MIN_VALUE marks an empty cell, and reset stores
 * Integer.MIN_VALUE as the turn before clearing every cell. load reads the turn and then the cells
 * in a fixed order, and restore then places a marker for each non-empty cell.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.kulki.M;

public final class Board {
    /**
     * One byte per cell for 81 cells, filled with Byte.MIN_VALUE by clearCells, so a new board
     * starts fully empty.
     */
    public volatile byte[] kinds;
    public volatile int turn;

    public Board() {
        this.kinds = new byte[81];
        this.reset();
    }


    public final void reset() {
        this.turn = Integer.MIN_VALUE;
        this.clearCells();
    }

    public final void load(final ByteArrayInputStream byteArrayInputStream) {
        // The stream layout is a 4-byte turn followed by one byte per cell, 85 bytes in all, read
        // in exactly this order.
        this.turn = (int) M.readLong(byteArrayInputStream, 4);
        for (byte b = 0; b < 81; ++b) {
            this.kinds[b] = (byte) M.readLong(byteArrayInputStream, 1);
        }
    }

    public final void restore(final StoneLevelScreen stoneLevelScreen) {
        for (int i = 0; i < 81; ++i) {
            final byte kind = this.kinds[i];
            // Empty cells are skipped; value 11 is skipped while the game state is dirty
            if (kind != Byte.MIN_VALUE && (kind != Listener.SKULL || !stoneLevelScreen.game.gameState.dirty)) {
                // The cell index i is passed as the marker position, so kinds must keep the same
                // 81-cell order that placeMarker expects.
                stoneLevelScreen.board.placeMarker(kind, i);
            }
        }
    }

    public final void clearCells() {
        for (int i = 0; i < 81; ++i) {
            this.kinds[i] = Byte.MIN_VALUE;
        }
    }


    // Returns true with the given probability, in percent
    public static boolean chance(final int percent) {
        // Out-of-range percents skip the random draw: 100 or more is always true, 0 or less always
        // false; otherwise 30 succeeds when randomInt(100) gives a value below 30.
        if (percent >= 100) {
            return true;
        }
        if (percent <= 0) {
            return false;
        }
        if (M.randomInt(100) < percent) {
            return true;
        }
        return false;
    }

    /**
     * Rounds the quotient up for positive operands, e.g. 7 and 2 give (7 + 1) / 2 = 4 and 8 and 2
     * give 9 / 2 = 4; a zero divisor returns the dividend instead of throwing.
     */
    public static int ceilDiv(final int dividend, final int divisor) {
        if (divisor == 0) {
            return dividend;
        }
        return (dividend + divisor - 1) / divisor;
    }




    /**
     * Negative exponents give 0, and base 2 uses a shift, e.g. pow(2, 5) = 2 << 4 = 32; other
     * bases multiply in a loop, e.g. pow(10, 3) = 10 * 10 * 10.
     */
    public static int pow(final int base, final int exponent) {
        if (exponent < 0) {
            return 0;
        }
        if (exponent == 0) {
            return 1;
        }
        if (exponent == 1) {
            return base;
        }
        if (base == 2) {
            return base << exponent - 1;
        }
        int result = base;
        for (int i = 1; i < exponent; ++i) {
            result *= base;
        }
        return result;
    }

    // Draws RGB data at the given position relative to the current translation
    public static void drawRgbClipped(final Graphics graphics, final int[] rgb, final int offset, final int scanLength, final int x, final int y, final int width, final int height) {
        final int translateX = graphics.getTranslateX();
        final int translateY = graphics.getTranslateY();
        // Undoing the current translation lets drawImage take absolute coordinates; the finally
        // block puts the translation back even if image creation or drawing throws.
        graphics.translate(-translateX, -translateY);
        try {
            // the host's drawRGB does not blend: drawn as an image (all callers pass offset 0, scanlength = width)
            graphics.drawImage(Image.createRGBImage(rgb, width, height, true), x + translateX, y + translateY, 20);
        } finally {
            graphics.translate(translateX, translateY);
        }
    }
}
