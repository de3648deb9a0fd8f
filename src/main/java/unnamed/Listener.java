package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One stone on the board: its kind, the cell it stands on, its selection and
 * move/teleport stages, the marks of the line search, and its drawing.
 *
 * Kinds: 0..6 colours, 7 joker, 8 bomb, 9 tornado, 10 freeze, 11 skull.
 * The specials and the skull stand in for any colour in a line.
 */
public final class Listener {
    /**
     * COLOURS and JOKER share 7: every kind below 7 is a colour, and 7 is the first special.
     */
    public static final byte COLOURS = 7;
    public static final byte JOKER = 7;
    public static final byte BOMB = 8;
    public static final byte TORNADO = 9;
    public static final byte FREEZE = 10;
    public static final byte SKULL = 11;
    /** Mark of a direction in which the stone is in no line found yet. */
    public static final int NO_LINE = -2;

    /** The game screen the stone belongs to. */
    public StoneLevelScreen game;
    /** Kind of the stone. */
    public byte kind;
    /** The cell the stone stands on. */
    public Tile tile;
    /** Index (0..80) of that cell. */
    public int index;
    /** 1 idle, 2 selected. */
    public byte state;
    /** The selection animation runs (Board2.updateMarkers starts and stops it). */
    public boolean selected;
    public FrameAnimation animation;
    /** Drawn or not (hidden while the appear animation starts, shown during a tornado). */
    public boolean visible;
    /** 1 still, 2 vanishing (teleport out), 3 appearing (teleport in), 4 hidden. */
    public byte stage;
    /** In stages 2 and 3: how much of the stone is hidden, 0..100. */
    public byte progress;
    /** In a line found by the last search. */
    public boolean inLine;
    /** Of the colour of a line with a bomb. */
    public boolean matched;
    /** Taken by a tornado. */
    public boolean takenByTornado;
    public Image image;
    /** Centre where the stone is drawn (it follows moveTo, which does not change the cell). */
    private int drawX;
    private int drawY;
    /** Line marks by direction 1..8 (Tile.directionCodes): NO_LINE or the length of the line. */
    private final int[] marks;

    public Listener(final StoneLevelScreen game, final byte kind, final Tile tile) {
        this.game = game;
        this.kind = kind;
        this.state = 1;
        this.stage = 1;
        this.progress = 0;
        this.visible = true;
        // Index 0 is never used; directions run 1..8.
        this.marks = new int[9];
        for (int i = 0; i < this.marks.length; ++i) {
            this.marks[i] = Listener.NO_LINE;
        }
        // A kind outside stoneImages, or a game without images, leaves image null, and paint then
        // draws nothing.
        if (game != null && game.stoneImages != null && kind >= 0 && kind < game.stoneImages.length) {
            this.image = game.stoneImages[kind];
        }
        this.attach(tile);
    }

    /** A colour among the first colourCount ones (the stones that come after a move). */
    public static byte randomColor(final int colourCount) {
        return (byte)SubscriptionMidlet.randomInt(Listener.colours(colourCount));
    }

    /** The kind of a stone put on the board at random (the stones at a level's start). */
    public static byte pickKind(final int colourCount) {
        return Listener.randomColor(colourCount);
    }

    /** The colour shown in the pictures of the lines that make a special stone. */
    public static byte defaultKind() {
        return (byte)SubscriptionMidlet.randomInt(Listener.COLOURS);
    }

    /**
     * Clamps to 1..COLOURS, because Random.nextInt throws on a bound of 0 or less and kinds 7 and
     * up are not colours. For example, 0 gives only colour 0, and 9 gives 0..6.
     */
    private static int colours(final int colourCount) {
        if (colourCount < 1) {
            return 1;
        }
        if (colourCount > Listener.COLOURS) {
            return Listener.COLOURS;
        }
        return colourCount;
    }

    /** An ordinary colour stone (a tornado may take it). */
    public final boolean isColour() {
        return this.kind >= 0 && this.kind < Listener.COLOURS;
    }

    /** A special stone other than the skull. */
    public final boolean isSpecial() {
        // Kinds 7..10. The skull (11) is left out here but counts in isWildcard.
        return this.kind >= Listener.JOKER && this.kind < Listener.SKULL;
    }

    /** Stands in for any colour in a line. */
    public final boolean isWildcard() {
        return this.kind >= Listener.JOKER && this.kind <= Listener.SKULL;
    }

    /** Puts the stone on a cell: the cell, its index and the place where it is drawn. */
    public final void attach(final Tile tile) {
        this.tile = tile;
        if (tile != null) {
            this.index = tile.index;
            this.moveTo(tile);
        }
    }

    /** Draws the stone at a cell without changing the cell it stands on. */
    public final void moveTo(final Tile tile) {
        // tile must not be null here.
        this.drawX = tile.centerX;
        this.drawY = tile.centerY;
    }

    public final void markDirection(final int direction, final int mark) {
        // direction must be 0..8, or the array index throws.
        this.marks[direction] = mark;
    }

    /**
     * The line search in one direction (Tile.directionCodes), driven by Board2.searchLinesFrom
     * with from == null on the stone where the line would start. It walks on from
     * stone to stone (from = the stone before) while the stones fit one colour,
     * counting them in Board2.lineLength, with the colour in Board2.lineKind. A line is
     * five stones or more: each of its stones is marked inLine, and the start
     * leaves in Board2 the line's kind (lineKind), its length (lineLength), changed,
     * changedAny, isHit, and the specials' effects: bombLine (a bomb), tornadoLine
     * (a tornado), freezeLine (a freeze), skullLine (a skull). With no line,
     * lineKind is Integer.MIN_VALUE and lineLength the length of the run (below five).
     */
    public final void followLine(final Listener from, final int direction) {
        // this.tile must be set; a stone without a cell throws here.
        final Board2 board = this.tile.board;
        // Only the starting call resets the shared counters; every later call in the walk adds to
        // them.
        if (from == null) {
            board.lineLength = 0;
            board.lineKind = Integer.MIN_VALUE;
            if (this.marks[direction] != Listener.NO_LINE) {
                // already in a line found from a stone before it
                return;
            }
        }
        // Wildcards count towards any line without fixing its colour, so a run may begin with
        // specials and take the colour of the first ordinary stone. A stone of another colour ends
        // the walk and is not counted.
        if (!this.isWildcard()) {
            if (board.lineKind == Integer.MIN_VALUE) {
                board.lineKind = this.kind;
            }
            else if (board.lineKind != this.kind) {
                return;
            }
        }
        ++board.lineLength;
        // The walk goes on before this stone checks the length. On the way back lineLength holds
        // the whole run, so every stone of a run of 6 is marked with 6, not only the last ones.
        final Tile next = this.tile.neighbor(direction);
        // The edge (NO_CELL) and empty cells end the run.
        if (next != null && next != Board2.NO_CELL && next.primary != null) {
            next.primary.followLine(this, direction);
        }
        if (board.lineLength >= 5) {
            this.inLine = true;
            this.markDirection(direction, board.lineLength);
            switch (this.kind) {
                case BOMB: {
                    board.bombLine = true;
                    break;
                }
                case TORNADO: {
                    board.tornadoLine = true;
                    break;
                }
                case FREEZE: {
                    board.freezeLine = true;
                    break;
                }
                case SKULL: {
                    board.skullLine = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (from == null) {
            if (board.lineLength >= 5) {
                board.changed = true;
                board.changedAny = true;
                board.isHit = true;
                if (board.lineKind == Integer.MIN_VALUE) {
                    // a line of specials only
                    board.lineKind = this.kind;
                }
            }
            else {
                // A run under five resets lineKind but keeps its own length in lineLength.
                board.lineKind = Integer.MIN_VALUE;
            }
        }
    }

    public final void paint(final Graphics graphics) {
        final Image image = this.image;
        if (!this.visible || image == null || this.stage == 4) {
            return;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        if (this.stage == 2 || this.stage == 3) {
            // progress is the hidden share and shown the visible share, kept centred. For example,
            // a 40x40 image at progress 75 shows its middle 10x10.
            final int shown = 100 - this.progress;
            if (shown <= 0) {
                return;
            }
            if (shown < 100) {
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                // At least one pixel stays visible while shown is above 0.
                final int partWidth = Math.max(1, width * shown / 100);
                final int partHeight = Math.max(1, height * shown / 100);
                graphics.clipRect(this.drawX - (partWidth >> 1), this.drawY - (partHeight >> 1), partWidth, partHeight);
                graphics.drawImage(image, this.drawX - (width >> 1), this.drawY - (height >> 1), Graphics.TOP | Graphics.LEFT);
                // The clip is put back so later drawing is not cut down to the stone.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
        }
        graphics.drawImage(image, this.drawX - (width >> 1), this.drawY - (height >> 1), Graphics.TOP | Graphics.LEFT);
    }
}
