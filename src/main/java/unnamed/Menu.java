/*
 * Computes the size and position of a popup panel, built either around a list of text labels or
 * around one widget, using the width of the first image in a shared sprite sheet as its border
 * unit. The sprite sheet is loaded once into a static array that every menu shares. The panel is
 * centred horizontally, starts with menuY at the screen height, and is at least 42 by 22 pixels.
 * state and stateTimer decide what hasShown reports.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.kulki.M;

public final class Menu {
    public StoneLevelScreen game;
    public static Image[] images;
    public AdBanner font;
    public final int textShift;
    public final int itemHeight;
    public byte state;
    public final int iconWidth;
    public final int doubleIconWidth;
    private final int padding;
    public final int menuWidth;
    public final int menuHeight;
    public final int menuX;
    public int menuY;
    public Widget widget;
    public String[] items;
    public final int[] itemX;
    public final int textY;
    public int stateTimer;

    public Menu(StoneLevelScreen game, final String[] labels) {
        this.game = game;

        if (Menu.images == null) {
            // Loaded on the first construction only; later menus reuse the same static images.
            Menu.images = M.splitSprites(M.loadImage("dc"));
        }
        this.iconWidth = Menu.images[0].getWidth();
        // padding and doubleIconWidth are both twice iconWidth.
        this.padding = (this.doubleIconWidth = this.iconWidth << 1);
        this.font = this.game.textFont;
        this.textShift = this.game.menuTextShift;
        this.itemHeight = this.font.height;
        this.widget = null;
        this.items = labels;
        final int length;
        this.itemX = new int[length = this.items.length];
        int maxWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < length; ++i) {
            final int textWidth = this.font.stringWidth(this.items[i]);
            if (textWidth > maxWidth) {
                maxWidth = textWidth;
            }
            // Raw text widths are stored for now and turned into x offsets once menuWidth is
            // known.
            this.itemX[i] = textWidth;
            totalHeight += this.itemHeight;
        }
        // Example: iconWidth 4, padding 8, widest label 50 gives 4 + 8 + 50 + 8 + 4 = 74; anything
        // narrower than 42 is raised to 42. The height adds only one icon and one padding on top
        // of the text.
        this.menuWidth = Math.max(this.iconWidth + this.padding + maxWidth + this.padding + this.iconWidth, 42);
        this.menuHeight = Math.max(this.iconWidth + this.padding + totalHeight, 22);
        // Subtraction binds tighter than the shift, so this is (screenWidth - menuWidth) / 2, e.g.
        // (128 - 74) >> 1 = 27.
        this.menuX = this.game.width - this.menuWidth >> 1;
        this.menuY = this.game.height;
        // Text widths become centered x offsets
        for (int j = 0; j < length; ++j) {
            // Example: menuWidth 74 and a label 50 wide give (74 - 50) >> 1 = 12.
            this.itemX[j] = this.menuWidth - this.itemX[j] >> 1;
        }
        // Example: iconWidth 4, three items 12 high (36 total), menuHeight 4 + 8 + 36 = 48 gives
        // textY = 4 + ((48 - 4 - 36) >> 1) = 8.
        this.textY = this.iconWidth + (this.menuHeight - this.iconWidth - totalHeight >> 1);
        this.state = 0;
    }

    public Menu(StoneLevelScreen game, final Widget widget) {
        this.game = game;

        if (Menu.images == null) {
            Menu.images = M.splitSprites(M.loadImage("dc"));
        }
        this.iconWidth = Menu.images[0].getWidth();
        this.padding = (this.doubleIconWidth = this.iconWidth << 1);
        this.font = null;
        this.textShift = 0;
        this.itemHeight = 0;
        this.widget = widget;
        this.items = null;
        this.itemX = null;
        // Same sizing rule as the label constructor, with the widget's size in place of the text
        // block.
        this.menuWidth = Math.max(this.iconWidth + this.padding + this.widget.width + this.padding + this.iconWidth, 42);
        this.menuHeight = Math.max(this.iconWidth + this.padding + this.widget.height, 22);
        this.menuX = this.game.width - this.menuWidth >> 1;
        this.menuY = this.game.height;
        this.textY = 0;
        this.state = 0;
    }

    /**
     * States 0 and 1 report false; state 2 reports true only while stateTimer is at most 500;
     * states 3, 4 and any other value report true.
     */
    public final boolean hasShown() {
        switch (this.state) {
            case 0:
            case 1: {
                return false;
            }
            case 2: {
                if (this.stateTimer > 500) {
                    return false;
                }
                return true;
            }
            case 3:
            case 4: {
                return true;
            }
            default: {
                return true;
            }
        }
    }
}
