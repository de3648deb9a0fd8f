/*
 * Draws a black main menu with the title and two entries, and reacts only to key events of type 0:
 * -1 and -2 move the highlight up and down, wrapping round, and -5 acts on the highlighted entry.
 * The first entry sets the game's pending state to 100 and applies it at once; the second leaves
 * through exit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import pl.calmetix.kulki.M;

// The main menu (screen 3): play and exit
public final class MenuScreen extends Widget {

    public static final String[] ENTRIES = { "Graj", "Wyj\u015bcie" };

    public final M game;
    public int selectedEntry;

    public MenuScreen(final M game) {
        super(game.view, 128, 160);
        this.game = game;
        this.selectedEntry = 0;
    }

    public final boolean hitTest(final int type, final int key) {
        if (type != 0) {
            return false;
        }
        switch (key) {
            case -1: {
                // Adding length - 1 before the modulo keeps the index non-negative: from entry 0
                // of 2, (0 + 2 - 1) % 2 gives 1.
                this.selectedEntry = (this.selectedEntry + ENTRIES.length - 1) % ENTRIES.length;
                break;
            }
            case -2: {
                this.selectedEntry = (this.selectedEntry + 1) % ENTRIES.length;
                break;
            }
            case -5: {
                if (this.selectedEntry == 0) {
                    this.game.pendingState = 100;
                    this.game.applyPendingState();
                }
                else {
                    this.game.exit();
                }
                break;
            }
        }
        // Every key, fire included, returns false.
        return false;
    }

    public final boolean update() {
        final Graphics g = this.graphics;
        final AdBanner font = this.game.fonts[0];
        g.setColor(0x000000);
        g.fillRect(0, 0, this.width, this.height);
        // The shift binds looser than the minus, so this centres the title: (width - textWidth) >>
        // 1.
        font.drawString(g, "Kulki", this.width - font.stringWidth("Kulki") >> 1, 30, 0);
        final AdBanner entryFont = this.game.defaultFont;
        for (int i = 0; i < ENTRIES.length; ++i) {
            final int y = 80 + i * (entryFont.height + 8);
            final int x = this.width - entryFont.stringWidth(ENTRIES[i]) >> 1;
            if (i == this.selectedEntry) {
                g.setColor(0x8c1e1e);
                // The highlight reaches 3 pixels above and below the text, and rows are font
                // height + 8 apart, so highlights never touch.
                g.fillRoundRect(20, y - 3, this.width - 40, entryFont.height + 6, 8, 8);
            }
            entryFont.drawString(g, ENTRIES[i], x, y, 0);
        }
        return true;
    }
}
