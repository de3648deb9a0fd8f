package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a single spot on the 9x9 board: position, links to neighbours, and rendering logic.
 */
public final class Tile {
    public StoneLevelScreen game;
    public Board2 board;

    /**
     * Indexed as neighbors[dy + 1][dx + 1]. Code n maps to directions[n - 1] = {dx, dy}, and -n
     * returns the tile in the opposite direction.
     */
    public Tile[][] neighbors = new Tile[3][3];
    public final int index;
    public final int column;
    public final int row;
    public final int centerX;
    public final int centerY;
    private int pixelX, pixelY;
    Image image;
    private final byte state;
    public Listener primary;
    public Listener secondary;
    public int distance;
    public static final byte[][] directions = new byte[][]{
            new byte[]{-1, 0},
            new byte[]{1, 0},
            new byte[]{ 0,-1},
            new byte[]{ 0,1},
            new byte[]{ -1,-1},
            new byte[]{ 1,-1},
            new byte[]{ -1,1},
            new byte[]{ 1,1}
    };
    public static final int[] directionCodes = new int[]{ 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Codes for right, down and both downward diagonals, one for each line axis. Passing the
     * negated code to neighbor walks the other half of the line.
     */
    public static final int[] lineDirectionsDiagonal = new int[]{ 2, 4, 8, 7 };
    public static final int[] lineDirectionsStraight = new int[]{ 2, 4 };
    private static int[] transforms = new int[]{ 0, 5, 3, 6, 2, 7, 1, 4 };

    /**
     * Check whether the path search has reached this tile.
     *
     * @return true when the distance is not Integer.MIN_VALUE
     */
    public final boolean isReached() {
        if(distance != Integer.MIN_VALUE) return true;
        else return false;
    }
    
    /**
     * Build a tile for the given board index.
     *
     * @param game owning screen
     * @param board board the tile belongs to
     * @param index absolute index on the board (0-80)
     */
    public Tile( StoneLevelScreen game,  Board2 board,  int index) {
        this.game = game;
        this.board = board;
        this.index = index;
        image = this.game.fieldImage;
        state = 0;
        // Indices outside 0-80 fall back to column and row 0.
        column = index >= 0 && index <= 80 ? index % 9 : 0;
        row = index >= 0 && index <= 80 ? index / 9 : 0;
        // Cells are 10 pixels square. Index 40 gives column 4 and row 4, pixel 40,40 and centre
        // 45,45.
        pixelX = column * 10;
        pixelY = row * 10;
        centerX = pixelX + 5;
        centerY = pixelY + 5;
        primary = null;
        secondary = null;
    }
    
    /** Construct an empty placeholder tile with no metadata. */
    public Tile() {
        // MIN_VALUE marks a placeholder. Its negative state makes paintField draw nothing.
        centerY = Integer.MIN_VALUE;
        centerX = Integer.MIN_VALUE;
        pixelY = Integer.MIN_VALUE;
        pixelX = Integer.MIN_VALUE;
        row = Integer.MIN_VALUE;
        column = Integer.MIN_VALUE;
        index = Integer.MIN_VALUE;
        state = Byte.MIN_VALUE;
    }
    
    /**
     * Retrieve the neighbouring tile in the requested direction.
     *
     * @param direction signed offset representing movement
     * @return adjacent tile in that direction or null when unavailable
     */
    public final Tile neighbor(int direction) {
        switch(direction) {
            case -1:
            case 2: return this.neighbors[1][2];
            case -2:
            case 1: return this.neighbors[1][0];
            case -3:
            case 4: return this.neighbors[2][1];
            case -4:
            case 3: return this.neighbors[0][1];
            case -5:
            case 8: return this.neighbors[2][2];
            case -6:
            case 7: return this.neighbors[2][0];
            case -7:
            case 6: return this.neighbors[0][2];
            case -8:
            case 5: return this.neighbors[0][0];
            // Any other value gives the same tile as code 2.
            default: return this.neighbors[1][2];
        }
    }
    
    /**
     * Draw the semi-transparent cell overlay.
     *
     * @param graphics target graphics context
     */
    public final void paintReachable(Graphics graphics) {
        if(board.reachableOverlay == null) {
            // Built once and shared through the board: a 10×10 buffer with the same ARGB value in
            // every pixel.
            board.reachableOverlay = new int[100];
            for(int i = 0; i < 100; ++i)
                board.reachableOverlay[i] = 855703551;
        }
        Board.drawRgbClipped( graphics,  board.reachableOverlay, 0, 10, pixelX, pixelY, 10, 10);
    }
    
    /**
     * Render the tile image with the transform selected by its state.
     *
     * @param graphics graphics context to draw into
     */
    public final void paintField(Graphics graphics) {
        // A state outside the transform table draws nothing.
        if(this.state >= 0 && this.state < transforms.length) {
            int transform = transforms[this.state];
            if( image != null) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, pixelX, pixelY, 20);
            }
        }
    }
    
}
