package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.kulki.M;

public final class Board {
    public volatile byte[] cells;
    public volatile int cursorSince;

    public Board() {
        this.cells = new byte[81];
        this.reset();
    }


    public final void reset() {
        this.cursorSince = Integer.MIN_VALUE;
        this.clearCells();
    }

    public final void load(final ByteArrayInputStream byteArrayInputStream) {
        this.cursorSince = (int) M.readLong(byteArrayInputStream, 4);
        for (byte b = 0; b < 81; ++b) {
            this.cells[b] = (byte) M.readLong(byteArrayInputStream, 1);
        }
    }

    public final void update(final StoneLevelScreen stoneLevelScreen) {
        for (int i = 0; i < 81; ++i) {
            final byte b;
            // Empty cells are skipped; value 11 is skipped while the game state is dirty
            if ((b = this.cells[i]) != Byte.MIN_VALUE && (b != 11 || !stoneLevelScreen.game.board.dirty)) {
                stoneLevelScreen.board.placeMarker(b, i);
            }
        }
    }

    public final void clearCells() {
        for (int i = 0; i < 81; ++i) {
            this.cells[i] = Byte.MIN_VALUE;
        }
    }


    // Returns true with a probability of n percent
    public static boolean chance(final int n) {
        if (n >= 100) {
            return true;
        }
        if (n <= 0) {
            return false;
        }
        if (M.randomInt(100) < n) {
            return true;
        }
        return false;
    }

    public static int ceilDiv(final int n, final int n2) {
        if (n2 == 0) {
            return n;
        }
        return (n + n2 - 1) / n2;
    }




    public static int pow(final int n, final int n2) {
        if (n2 < 0) {
            return 0;
        }
        if (n2 == 0) {
            return 1;
        }
        if (n2 == 1) {
            return n;
        }
        if (n == 2) {
            return n << n2 - 1;
        }
        int n3 = n;
        for (int i = 1; i < n2; ++i) {
            n3 *= n;
        }
        return n3;
    }

    // Draws RGB data at the given position relative to the current translation
    public static void drawRgbClipped(final Graphics graphics, final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int translateX = graphics.getTranslateX();
        final int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        try {
            // the host's drawRGB does not blend: drawn as an image (all callers pass offset 0, scanlength = width)
            graphics.drawImage(Image.createRGBImage(array, n5, n6, true), n3 + translateX, n4 + translateY, 20);
        } finally {
            graphics.translate(translateX, translateY);
        }
    }
}
