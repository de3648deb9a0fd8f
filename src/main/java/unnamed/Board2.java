/*
 * Keeps a 9 by 9 grid of 81 Tile cells and the Listener stones placed on them, and runs each turn
 * through a byte state machine that tick advances once per frame. Callers request a state with
 * setState; tick commits it and steps the running sequence (a walk along a path, a teleport, a
 * swap, the undo reveal or a countdown). Along the way it raises flags, which flushPending then
 * turns into line searches, removals, scoring, spawning and turn saving. Line detection calls
 * Listener.followLine per direction, which reports back through shared fields such as lineKind,
 * lineLength and the bomb, tornado, freeze and skull flags. Drawing is split across paintMarkers,
 * paintSlots and paintEffects, the last drawing the FrameAnimation objects queued in effects.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board2 {
    public StoneLevelScreen game;
    /**
     * Stones keyed by the Integer index of the cell they occupy. It must stay in step with each
     * Tile's primary field: occupancy checks read this table, while path search reads primary.
     */
    public Hashtable markers;
    /**
     * All 81 tiles keyed by Integer index, where index = row * 9 + column; for example, column 3
     * of row 2 is key 21.
     */
    public Hashtable cells;
    /**
     * Last column index of the grid, set to 8 in the constructor. The undo diagonal scan uses it
     * to switch from starting on the top row to starting down the last column.
     */
    private int lastColumn;
    /**
     * Written by setState and read once per tick by commitState. Each call stores a new Byte
     * object, and the two are compared by reference.
     */
    private volatile Byte pendingState;
    private Byte lastState;
    byte currentState;
    /**
     * Sub-step inside the move, teleport and swap states. tick advances it, and updateMarkers also
     * sets it to 4 or 7 when a vanish or appear effect runs out.
     */
    public byte phase;
    /**
     * Clamped to 0..80 by moveCursor.
     */
    int cursor;
    private Listener selected;
    /**
     * firstMarker and firstCell are the stone and destination of a walk. secondMarker and
     * secondCell are used by a teleport. markerC, markerD, cellC and cellD are used by a swap, and
     * activeMarker tells which swapped stone is currently being animated.
     */
    public Listener firstMarker;
    public Tile firstCell;
    public Listener secondMarker;
    public Tile secondCell;
    public Listener markerC;
    public Listener markerD;
    public Tile cellC;
    public Tile cellD;
    public Listener activeMarker;
    /**
     * Cell index returned by releaseMarkers when a move finishes. placeSpecial prefers this cell
     * for a new special stone when it lies in the cleared line.
     */
    private int selectedIndex;
    /**
     * Scratch FIFO queue for findPath, emptied before the search starts and again after it ends.
     */
    Vector openList;
    public Stack pathStack;
    /**
     * Scratch list of candidate predecessor cells used while tracing a path back.
     */
    Vector neighbors;
    public boolean changed;
    /**
     * Kind of stone on the line currently being followed. It is reset to Integer.MIN_VALUE before
     * each direction.
     */
    int lineKind;
    public boolean flagged;
    public int lineLength;
    /**
     * Direction codes tried from each stone when looking for lines. The constructor picks the
     * diagonal or straight set according to the level settings.
     */
    private int[] lineDirections;
    /**
     * Roll value for Board.chance, set to 33 when any tornado line is found. removeLines consumes
     * it, and refreshBoard resets it.
     */
    private int tornadoChance;
    public boolean isHit;
    public boolean bombLine;
    /**
     * Kinds of the lines that contained a bomb, as Integer objects. removeLines pops each one and
     * marks every stone of that kind as matched.
     */
    public Stack bombKinds;
    public boolean tornadoLine;
    public boolean freezeLine;
    public boolean skullLine;
    public boolean changedAny;
    /**
     * Stones removed as part of a line versus stones removed by bombs or tornado in the last
     * removal. These are the two arguments passed to awardScore.
     */
    private int lineStoneCount;
    private int extraStoneCount;
    /**
     * Cell indexes of stones removed as part of a line. placeSpecial picks one of them for a new
     * special stone.
     */
    public Vector lineCells;
    /**
     * Per-cell pairs used by the undo reveal: element 0 is the Tile, element 1 is REVEALED, one of
     * the three UNDO_FRAME markers, or null. The array is not allocated in this class; paintSlots
     * checks it for null.
     */
    public Object[][] slots;
    /**
     * Compared by reference with lastUndoLoaded, so the undo scan starts only after a new Boolean
     * object has been stored here.
     */
    public volatile Boolean undoLoaded;
    private Boolean lastUndoLoaded;
    public boolean flagChanged;
    public boolean undoing;
    private byte scanIndex;
    /**
     * Marker objects compared only by identity inside slots. The three UNDO_FRAME objects count
     * the ageing steps of a cell that has just been swept.
     */
    public static final Object REVEALED = new Object();
    private static Object UNDO_FRAME_1 = new Object();
    private static Object UNDO_FRAME_2 = new Object();
    private static Object UNDO_FRAME_3 = new Object();
    /**
     * Shared placeholder used as the neighbour of any edge cell in a direction that leaves the
     * grid. Code tests it by identity instead of testing for null.
     */
    public static final Tile NO_CELL = new Tile();
    public boolean rewardPending;
    private int ticks;
    public Vector effects;
    /**
     * Evaluates to 7. Likewise, SHOW_HIDDEN_FRAMES evaluates to 2.
     */
    public static final int TORNADO_VISIBLE_FRAMES = Math.min(7, 10);
    public static final int SHOW_HIDDEN_FRAMES = Math.min(2, 3);
    private FrameAnimation vanishEffect;
    private static int vanishFrames;
    private FrameAnimation appearEffect;
    /**
     * The chained assignment sets both vanishFrames and appearFrames to 5. updateMarkers divides
     * by these counts to turn an effect's frame index into a percentage.
     */
    private static int appearFrames = vanishFrames = Math.min(5, 9);
    /**
     * Countdown state used by tick in state 8. timeLeft is the total remaining; the other fields
     * alternate a shrinking active period (cooldownLeft, refilled from cooldownBase) with a fixed
     * pause of 300 (cooldown).
     */
    private int timeLeft;
    public boolean inCooldown;
    private int cooldown;
    private int cooldownBase;
    private int cooldownLeft;
    private int toggles;
    /**
     * Request flags consumed by flushPending, each cleared as soon as it is handled.
     */
    public boolean needsReset;
    public boolean needsLineCheck;
    private boolean moveDone;
    private boolean teleportedOrSwapped;
    private boolean needsReveal;
    public boolean needsSync;
    public boolean needsPing;
    private volatile boolean dirtyBoard;
    public boolean gameOver;
    public boolean noMoves;
    /**
     * When set, the post-processing in flushPending returns before adding a turn and saving, and
     * the flag is cleared.
     */
    private boolean skipTurnCount;
    public int levelGoal;
    public int[] reachableOverlay;
    
    /**
     * Wraps the value in a new Byte each time, so commitState sees a change once per call, even
     * when the same state is requested twice. If it is called more than once before the next tick,
     * only the last request is committed.
     */
    public final void setState(final byte state) {
        this.pendingState = new Byte(state);
    }
    
    /**
     * Returns true and copies the value into currentState only when pendingState holds a different
     * object than the last one committed. While no request has been made, both fields are null and
     * nothing changes.
     */
    public final boolean commitState() {
        final Byte pendingState;
        if (this.lastState != (pendingState = this.pendingState)) {
            this.lastState = pendingState;
            this.currentState = pendingState;
            return true;
        }
        return false;
    }
    
    /**
     * The game must be assigned before initCells, because every Tile is built with it and the
     * level settings are read from it. currentState is set directly to 1, so the first commitState
     * finds nothing pending and leaves it at 1.
     */
    public Board2(final StoneLevelScreen game) {
        this.lineLength = 0;
        this.ticks = 0;
        this.toggles = 0;
        this.game = game;
        this.moveCursor(0);
        this.lastColumn = 8;
        this.markers = new Hashtable();
        this.initCells();
        this.pathStack = new Stack();
        this.bombKinds = new Stack();
        this.effects = new Vector();
        this.lineCells = new Vector();
        this.openList = new Vector();
        this.neighbors = new Vector();
        if (this.game.levelSettings.diagonals) {
            this.lineDirections = Tile.lineDirectionsDiagonal;
        }
        else {
            this.lineDirections = Tile.lineDirectionsStraight;
        }
        if (this.game.levelSettings.active) {
            this.game.resetTimer();
        }
        this.currentState = 1;
    }
    
    /**
     * Works in two passes: the first pass creates all 81 tiles, so the second can link each tile
     * to tiles that already exist. Each tile's 3 by 3 neighbors array holds the tile itself in the
     * middle and one entry per Tile.directions offset around it. An offset that leaves the grid
     * gets NO_CELL; for example, any step to column -1 from column 0 gives Integer.MIN_VALUE from
     * offsetIndex.
     */
    private void initCells() {
        this.cells = new Hashtable(81);
        for (int i = 0; i < 81; ++i) {
            final Integer key = new Integer(i);
            final Tile cell = new Tile(this.game, this, i);
            this.cells.put(key, cell);
        }
        final Enumeration elements = this.cells.elements();
        while (elements.hasMoreElements()) {
            final Tile tile = (Tile)elements.nextElement();
            tile.neighbors[1][1] = tile;
            int index = offsetIndex(tile.column, tile.row, Tile.directions[0][0], Tile.directions[0][1]);
            if (index != Integer.MIN_VALUE) {
                tile.neighbors[1][0] = (Tile)tile.board.cells.get(new Integer(index));
            }
            else {
                tile.neighbors[1][0] = Board2.NO_CELL;
            }
            tile.neighbors[1][2] = ((index = offsetIndex(tile.column, tile.row, Tile.directions[1][0], Tile.directions[1][1])) != Integer.MIN_VALUE) ? ((Tile)tile.board.cells.get(new Integer(index))) : Board2.NO_CELL;
            tile.neighbors[0][1] = ((index = offsetIndex(tile.column, tile.row, Tile.directions[2][0], Tile.directions[2][1])) != Integer.MIN_VALUE) ? ((Tile)tile.board.cells.get(new Integer(index))) : Board2.NO_CELL;
            tile.neighbors[2][1] = ((index = offsetIndex(tile.column, tile.row, Tile.directions[3][0], Tile.directions[3][1])) != Integer.MIN_VALUE) ? ((Tile)tile.board.cells.get(new Integer(index))) : Board2.NO_CELL;
            tile.neighbors[0][0] = ((index = offsetIndex(tile.column, tile.row, Tile.directions[4][0], Tile.directions[4][1])) != Integer.MIN_VALUE) ? ((Tile)tile.board.cells.get(new Integer(index))) : Board2.NO_CELL;
            tile.neighbors[0][2] = ((index = offsetIndex(tile.column, tile.row, Tile.directions[5][0], Tile.directions[5][1])) != Integer.MIN_VALUE) ? ((Tile)tile.board.cells.get(new Integer(index))) : Board2.NO_CELL;
            tile.neighbors[2][0] = ((index = offsetIndex(tile.column, tile.row, Tile.directions[6][0], Tile.directions[6][1])) != Integer.MIN_VALUE) ? ((Tile)tile.board.cells.get(new Integer(index))) : Board2.NO_CELL;
            tile.neighbors[2][2] = ((index = offsetIndex(tile.column, tile.row, Tile.directions[7][0], Tile.directions[7][1])) != Integer.MIN_VALUE) ? ((Tile)tile.board.cells.get(new Integer(index))) : Board2.NO_CELL;
        }
    }
    
    /**
     * Clamps instead of rejecting: -3 becomes 0, 95 becomes 80, and 40 stays 40.
     */
    public final void moveCursor(final int index) {
        if (index > 80) {
            this.cursor = 80;
        }
        else if (index < 0) {
            this.cursor = 0;
        }
        else {
            this.cursor = index;
        }
    }
    
    /**
     * Hashtable.contains searches the values, so a stone that was selected but has since been
     * removed from the board gives null here.
     */
    public final Listener getSelected() {
        if (this.selected == null) {
            return null;
        }
        if (!this.markers.contains(this.selected)) {
            return null;
        }
        return this.selected;
    }
    
    /**
     * Acts only on a stone that is still on the board and in state 1. Such a stone becomes
     * selected, and findPath without a target floods distances over every empty cell reachable
     * from it. The move counter is then bumped, and several if/else cascades decide whether to
     * show tip dialogs, flag a change, lock hints or start the countdown state. In each cascade
     * only the first matching condition has an effect.
     */
    public final void selectMarker(final Listener selected) {
        if (!this.markers.contains(selected)) {
            return;
        }
        switch (selected.state) {
            case 1: {
                this.unhighlightAll();
                selected.state = 2;
                // The selected state is requested first. If the countdown branch below runs, its
                // setState(8) replaces this request before the next tick commits it.
                this.setState((byte)2);
                this.selected = selected;
                this.findPath(selected.tile, null);
                ++this.game.scoreTracker.moveCount;
                final byte kind = selected.kind;
                if (this.game.levelSettings.restored) {
                    this.flagChanged = true;
                }
                else if (this.game.game.gameState.elapsed < 150000) {
                    this.flagChanged = true;
                }
                else if (this.game.game.gameState.paused) {
                    this.flagChanged = true;
                }
                else if (!this.game.checkItemFlag((byte)1, (short)2060)) {
                    if (this.game.scoreTracker.moveCount < 6) {
                        this.flagChanged = true;
                    }
                    else {
                        // Sets up the alternating countdown that tick runs in state 8. With these
                        // values the active periods last 1000, 500, 250, 125 and so on, each
                        // followed by a 300 pause, until the 4000 total runs out.
                        this.game.requestState((byte)6);
                        this.setState((byte)8);
                        this.timeLeft = 4000;
                        this.inCooldown = false;
                        this.cooldownBase = 1000;
                        this.cooldownLeft = this.cooldownBase;
                        this.cooldown = 300;
                    }
                }
                else if (this.game.game.gameState.moves >= this.levelGoal && this.game.holdBackFor((short)2061) <= 0) {
                    this.game.requestDialog((short)2061);
                    this.game.pendingHoldBack = 30000;
                }
                // The stone kind was read before the cascade above. For each special kind a tip
                // dialog is shown the first time; jokers and bombs may get a second tip if a level
                // setting asks for it, and a skull may get another dialog on a Board.chance(33)
                // roll.
                switch (kind) {
                    case Listener.JOKER: {
                        if (!this.game.checkItemFlag((byte)1, (short)2091)) {
                            this.game.requestDialog((short)2091);
                        }
                        else if (!this.game.checkItemFlag((byte)2, (short)2091) && this.game.levelSettings.showJokerInfo) {
                            this.game.requestDialog((short)2091);
                        }
                        break;
                    }
                    case Listener.BOMB: {
                        if (!this.game.checkItemFlag((byte)1, (short)2092)) {
                            this.game.requestDialog((short)2092);
                        }
                        else if (!this.game.checkItemFlag((byte)2, (short)2092) && this.game.levelSettings.showBombInfo) {
                            this.game.requestDialog((short)2092);
                        }
                        break;
                    }
                    case Listener.TORNADO: {
                        if (!this.game.checkItemFlag((byte)1, (short)2093)) {
                            this.game.requestDialog((short)2093);
                        }
                        break;
                    }
                    case Listener.FREEZE: {
                        if (!this.game.checkItemFlag((byte)1, (short)2094)) {
                            this.game.requestDialog((short)2094);
                        }
                        break;
                    }
                    case Listener.SKULL: {
                        if (!this.game.checkItemFlag((byte)1, (short)2095)) {
                            this.game.requestDialog((short)2095);
                        }
                        else if (Board.chance(33)) {
                            this.game.requestDialog((short)2053);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Another first-match cascade, this one deciding whether the colour hint is
                // locked. A frozen game locks it and also sets hintsOverride; otherwise the
                // dialogs 2062 and 2063 are requested once the move count reaches 12 or 20.
                if (this.game.game.gameState.frozen) {
                    this.game.hintsOverride = true;
                    this.game.colorHintLocked = true;
                }
                else if (this.game.levelSettings.hintOverride) {
                    this.game.colorHintLocked = true;
                }
                else if (this.game.game.gameState.elapsed < 120000) {
                    this.game.colorHintLocked = true;
                }
                else if (this.game.game.gameState.won) {
                    this.game.colorHintLocked = true;
                }
                else if (this.game.scoreDisplay.getScore() >= 100666) {
                    this.game.colorHintLocked = true;
                }
                else if (!this.game.checkItemFlag((byte)1, (short)2062)) {
                    if (this.game.scoreTracker.moveCount < 12) {
                        this.game.colorHintLocked = true;
                    }
                    else {
                        this.game.requestDialog((short)2062);
                    }
                }
                else if (!this.game.checkItemFlag((byte)2, (short)2063) && this.game.scoreTracker.moveCount >= 20) {
                    this.game.requestDialog((short)2063);
                }
                // Same pattern for threeHintLocked, with move thresholds of 16 and 24 and an extra
                // lock from level 15 upward.
                if (this.game.levelSettings.unlocked) {
                    this.game.threeHintLocked = true;
                }
                else if (this.game.game.gameState.elapsed < 210000) {
                    this.game.threeHintLocked = true;
                }
                else if (this.game.game.gameState.lost) {
                    this.game.threeHintLocked = true;
                }
                else if (this.game.levelNumber >= 15) {
                    this.game.threeHintLocked = true;
                }
                else if (!this.game.checkItemFlag((byte)1, (short)2064)) {
                    if (this.game.scoreTracker.moveCount < 16) {
                        this.game.threeHintLocked = true;
                    }
                    else {
                        this.game.requestDialog((short)2064);
                    }
                }
                else if (!this.game.checkItemFlag((byte)2, (short)2065) && this.game.scoreTracker.moveCount >= 24) {
                    this.game.requestDialog((short)2065);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Returns every stone in state 2 to state 1 and asks for state 1. It gives back the index of
     * the last such stone the enumeration met, or 0 when no stone was selected.
     */
    public final int releaseMarkers() {
        int index = 0;
        final Enumeration elements = this.markers.elements();
        while (elements.hasMoreElements()) {
            final Listener listener = (Listener)elements.nextElement();
            if (listener.state == 2) {
                listener.state = 1;
                listener.selected = false;
                index = listener.index;
            }
        }
        this.setState((byte)1);
        return index;
    }
    
    /**
     * Same reset as releaseMarkers, without reporting which cell was selected.
     */
    public final void unhighlightAll() {
        final Enumeration elements = this.markers.elements();
        while (elements.hasMoreElements()) {
            final Listener listener = (Listener)elements.nextElement();
            if (listener.state == 2) {
                listener.state = 1;
                listener.selected = false;
            }
        }
        this.setState((byte)1);
    }
    
    /**
     * Integer.MIN_VALUE marks a cell as unvisited for findPath. flushPending calls this after each
     * handled pass, so distances left by a selection do not leak into the next turn.
     */
    public final void clearDistances() {
        for (Enumeration elements = this.cells.elements(); elements.hasMoreElements(); ((Tile)elements.nextElement()).distance = Integer.MIN_VALUE) {}
    }
    
    // Breadth-first search from start; when a target is given, the route back from it is pushed onto pathStack.
    private void findPath(final Tile start, final Tile target) {
        this.clearDistances();
        this.openList.removeAllElements();
        start.distance = 0;
        this.openList.addElement(start);
        do {
            final Tile current = (Tile)this.openList.firstElement();
            this.openList.removeElement(current);
            boolean found = false;
            for (int i = 0; i < 4; ++i) {
                final Tile neighbor = current.neighbor(Tile.directionCodes[i]);
                // This sets distance only on empty cells. During the trace-back, occupied cells
                // other than the start keep Integer.MIN_VALUE, so they cannot be mistaken for a
                // route.
                if (neighbor != Board2.NO_CELL && neighbor.primary == null && neighbor.distance == Integer.MIN_VALUE) {
                    neighbor.distance = current.distance + 1;
                    if (target == null) {
                        this.openList.addElement(neighbor);
                    }
                    else {
                        // Reaching the target stops expanding the current cell. For example, a
                        // target at distance 3 leads to pushing target(3), a cell at 2 and a cell
                        // at 1; pops then yield 1, 2 and the target, in walking order.
                        if (neighbor == target) {
                            found = true;
                            break;
                        }
                        this.openList.addElement(neighbor);
                    }
                }
            }
            if (target != null && found) {
                // Emptying the queue here also ends the outer loop after the path has been built.
                this.openList.removeAllElements();
                Tile step = target;
                Tile next;
                do {
                    this.pathStack.push(step);
                    this.neighbors.removeAllElements();
                    for (int j = 0; j < 4; ++j) {
                        final Tile back = step.neighbor(Tile.directionCodes[j]);
                        if (back != Board2.NO_CELL && back.distance == step.distance - 1) {
                            this.neighbors.addElement(back);
                        }
                    }
                    next = (Tile)this.neighbors.elementAt(SubscriptionMidlet.randomInt(this.neighbors.size()));
                    this.neighbors.removeAllElements();
                    if (next == null) {
                        break;
                    }
                    step = next;
                } while (next != start);
            }
        } while (!this.openList.isEmpty());
        this.openList.removeAllElements();
    }
    
    private void removeLines() {
        // Each bomb line marks every stone of that line's kind as matched. A bomb in a skull line
        // marks nothing, and a kind popped twice only marks the same stones again.
        while (!this.bombKinds.empty()) {
            final int kind = ((Integer)this.bombKinds.pop()).intValue();
            if (kind == Listener.SKULL) {
                continue;
            }
            final Enumeration elements = this.markers.elements();
            while (elements.hasMoreElements()) {
                final Listener listener = (Listener)elements.nextElement();
                if (listener.kind == kind) {
                    listener.matched = true;
                }
            }
        }
        // The value is copied before the field is zeroed, so the roll uses the chance found during
        // the search while the next search starts from 0. Each colour stone is rolled for
        // separately.
        final int chance = this.tornadoChance;
        if (chance > 0) {
            this.tornadoChance = 0;
            final Enumeration elements = this.markers.elements();
            while (elements.hasMoreElements()) {
                final Listener listener = (Listener)elements.nextElement();
                if (listener.isColour() && Board.chance(chance)) {
                    listener.takenByTornado = true;
                }
            }
        }
        int lineStones = 0;
        int extraStones = 0;
        final Enumeration elements = this.markers.elements();
        while (elements.hasMoreElements()) {
            final Listener listener = (Listener)elements.nextElement();
            // A stone is removed if it lies in a line, was matched by a bomb or was taken by the
            // tornado. Line stones count toward lineStoneCount and are recorded in lineCells; the
            // others count as extras.
            if (!listener.inLine && !listener.matched && !listener.takenByTornado) {
                continue;
            }
            if (listener.inLine) {
                ++lineStones;
                this.lineCells.addElement(new Integer(listener.index));
            }
            else {
                ++extraStones;
            }
            switch (listener.kind) {
                case 0: {
                    ++this.game.scoreTracker.kind0Count;
                    break;
                }
                case 1: {
                    ++this.game.scoreTracker.kind1Count;
                    break;
                }
                case 2: {
                    ++this.game.scoreTracker.kind2Count;
                    break;
                }
                case 3: {
                    ++this.game.scoreTracker.kind3Count;
                    break;
                }
                case 4: {
                    ++this.game.scoreTracker.kind4Count;
                    break;
                }
                case Listener.JOKER: {
                    ++this.game.scoreTracker.kind7Count;
                    break;
                }
                case Listener.BOMB: {
                    ++this.game.scoreTracker.kind8Count;
                    break;
                }
                default: {
                    break;
                }
            }
            // The effect depends on how the stone went: a bomb match explodes with a duration
            // jitter of 350, a tornado victim gets a tornado animation that keeps a reference to
            // the stone, and a line stone fades. The effect is queued before removeMarker, because
            // each effect is centred on the stone's tile.
            if (!listener.inLine) {
                if (listener.matched) {
                    this.addExplosionEffect(listener, 350);
                }
                else if (listener.takenByTornado) {
                    // Durations below 1100 vary with SubscriptionMidlet.randomInt(550), so several
                    // tornado animations do not end together. visible is set so that paintEffects
                    // also draws the stone over its tornado animation.
                    final FrameAnimation frameAnimation = new FrameAnimation(this.game.tornadoImage, this.game.tornadoWidth, this.game.tornadoImage.getHeight(), listener.tile.centerX - (this.game.tornadoWidth >> 1), listener.tile.centerY - (this.game.tornadoImage.getHeight() >> 1), 10, 1100 - SubscriptionMidlet.randomInt(550), false, listener);
                    this.effects.addElement(frameAnimation);
                    listener.visible = true;
                }
                else {
                    this.addFadeEffect(listener);
                }
            }
            else {
                this.addFadeEffect(listener);
            }
            this.removeMarker(listener);
        }
        this.lineStoneCount = lineStones;
        this.extraStoneCount = extraStones;
        // Only exact counts are tallied: 5, 6 or 7 line stones each bump their own counter, while
        // any other count, including 8 or more, bumps nothing.
        switch (this.lineStoneCount) {
            case 5: {
                ++this.game.scoreTracker.bigClearCount;
                break;
            }
            case 6: {
                ++this.game.scoreTracker.hugeClearCount;
                break;
            }
            case 7: {
                ++this.game.scoreTracker.giantClearCount;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * For each line direction, the shared result fields are cleared and followLine is called; its
     * results are then read back from those fields. A bomb line queues its kind, a tornado line
     * sets the tornado chance, a freeze line shows the gauge for 30000 with new in and out
     * animations, and a skull line schedules a dialog, requests a save and queues a one-item Menu
     * as pendingMenu.
     */
    private void searchLinesFrom(final Listener listener) {
        for (int i = 0; i < this.lineDirections.length; ++i) {
            this.lineKind = Integer.MIN_VALUE;
            this.changed = false;
            this.isHit = false;
            this.bombLine = false;
            this.tornadoLine = false;
            this.freezeLine = false;
            this.skullLine = false;
            listener.followLine(null, this.lineDirections[i]);
            final int kind = this.lineKind;
            if (this.bombLine) {
                this.bombKinds.addElement(new Integer(kind));
            }
            if (this.tornadoLine) {
                this.tornadoChance = 33;
            }
            if (this.freezeLine) {
                this.game.gaugeShown = true;
                this.game.gaugeTimer = 30000;
                this.game.gaugeIn = new FrameAnimation(this.game.freezeImage, this.game.freezeWidth, this.game.freezeImage.getHeight(), 24, 8, 3, 1000, false);
                this.game.gaugeOut = new FrameAnimation(this.game.freezeImage, this.game.freezeWidth, this.game.freezeImage.getHeight(), 24, 8, 3, 700, false);
            }
            if (this.skullLine) {
                this.game.scheduleDialog((short)2022);
                this.game.dialogDelay = 0;
                this.game.needsSave = true;
                final Menu menu = new Menu(this.game, new String[] { "Czaszka... :-( " });
                this.game.menus.addElement(menu);
                this.game.pendingMenu = menu;
            }
            // The length tiers add up. A line of 7 of kind 2 bumps kind2Tier4, kind2Tier5 and
            // kind2Tier6. Only kinds 0 to 3 are tallied.
            if (this.lineLength >= 5) {
                switch (kind) {
                    case 0: {
                        ++this.game.scoreTracker.kind0Tier4;
                        break;
                    }
                    case 1: {
                        ++this.game.scoreTracker.kind1Tier4;
                        break;
                    }
                    case 2: {
                        ++this.game.scoreTracker.kind2Tier4;
                        break;
                    }
                    case 3: {
                        ++this.game.scoreTracker.kind3Tier4;
                        break;
                    }
                }
            }
            if (this.lineLength >= 6) {
                switch (kind) {
                    case 0: {
                        ++this.game.scoreTracker.kind0Tier5;
                        break;
                    }
                    case 1: {
                        ++this.game.scoreTracker.kind1Tier5;
                        break;
                    }
                    case 2: {
                        ++this.game.scoreTracker.kind2Tier5;
                        break;
                    }
                    case 3: {
                        ++this.game.scoreTracker.kind3Tier5;
                        break;
                    }
                }
            }
            if (this.lineLength >= 7) {
                switch (kind) {
                    case 0: {
                        ++this.game.scoreTracker.kind0Tier6;
                        break;
                    }
                    case 1: {
                        ++this.game.scoreTracker.kind1Tier6;
                        break;
                    }
                    case 2: {
                        ++this.game.scoreTracker.kind2Tier6;
                        break;
                    }
                    case 3: {
                        ++this.game.scoreTracker.kind3Tier6;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * First it clears every stone's line marks in all eight directions, along with its inLine,
     * matched and tornado flags, so nothing from the previous pass survives. It then searches from
     * each occupied cell in index order 0 to 80. The counts and lineCells are reset after the
     * search and before removeLines refills them. When nothing changed they stay at 0, which is
     * what callers pass on to scoring.
     */
    private boolean refreshBoard() {
        final Enumeration elements = this.markers.elements();
        while (elements.hasMoreElements()) {
            final Listener listener = (Listener)elements.nextElement();
            for (int i = 0; i < 8; ++i) {
                listener.markDirection(Tile.directionCodes[i], Listener.NO_LINE);
            }
            listener.inLine = false;
            listener.matched = false;
            listener.takenByTornado = false;
        }
        this.changedAny = false;
        this.tornadoChance = 0;
        for (int j = 0; j < 81; ++j) {
            final Listener primary = ((Tile)this.cells.get(new Integer(j))).primary;
            if (primary != null) {
                this.searchLinesFrom(primary);
            }
        }
        this.lineStoneCount = 0;
        this.lineCells.removeAllElements();
        this.extraStoneCount = 0;
        if (this.changedAny) {
            this.removeLines();
        }
        return this.changedAny;
    }
    
    /**
     * Ages each swept cell by one step: frame 1 becomes frame 2, frame 2 becomes frame 3, and
     * frame 3 empties the slot. REVEALED slots are left alone. For example, a cell marked on scan
     * step k shows frame 2 at step k+1 and frame 3 at k+2, and is cleared at k+3. Each step also
     * clears the tile's secondary stone.
     */
    private void advanceSlots() {
        for (int i = 0; i < 81; ++i) {
            final Tile tile = (Tile)this.slots[i][0];
            if (tile != null) {
                final Object flag = this.slots[i][1];
                if (flag != Board2.REVEALED) {
                    if (flag == Board2.UNDO_FRAME_1) {
                        tile.secondary = null;
                        this.slots[tile.index][1] = Board2.UNDO_FRAME_2;
                    }
                    else if (flag == Board2.UNDO_FRAME_2) {
                        tile.secondary = null;
                        this.slots[tile.index][1] = Board2.UNDO_FRAME_3;
                    }
                    else if (flag == Board2.UNDO_FRAME_3) {
                        tile.secondary = null;
                        this.slots[tile.index][0] = null;
                        this.slots[tile.index][1] = null;
                    }
                }
            }
        }
    }
    
    /**
     * Marks a whole diagonal with frame 1 by following direction code 7 from the start cell until
     * NO_CELL is reached.
     */
    private void markSlotsFrom(final Tile start) {
        Tile cell = start;
        do {
            if (cell == null) {
                continue;
            }
            this.slots[cell.index][1] = Board2.UNDO_FRAME_1;
        } while ((cell = cell.neighbor(7)) != Board2.NO_CELL);
    }
    
    /**
     * Returns row * 9 + column for a cell on the grid, or Integer.MIN_VALUE for one off it. For
     * example, (8, 3) gives 35.
     */
    private static int cellIndex(final int column, final int row) {
        if (column < 0 || row < 0 || column >= 9 || row >= 9) {
            return Integer.MIN_VALUE;
        }
        return offsetIndex(column, row, 0, 0);
    }
    /**
     * Both the origin and the target must lie in columns and rows 0 to 8, otherwise the result is
     * Integer.MIN_VALUE. For example, (2, 4) stepped by (1, -1) reaches column 3, row 3, giving
     * 30, while (8, 0) stepped by (1, 0) gives Integer.MIN_VALUE.
     */
    private static int offsetIndex(final int column, final int row, final int columnStep, final int rowStep) {
        if (column < 0 || row < 0 || column >= 9 || row >= 9) {
            return Integer.MIN_VALUE;
        }
        final int targetColumn = column + columnStep;
        final int targetRow = row + rowStep;
        if (targetColumn < 0 || targetRow < 0 || targetColumn >= 9 || targetRow >= 9) {
            return Integer.MIN_VALUE;
        }
        if (targetColumn < 0 || targetRow < 0 || targetColumn >= 9 || targetRow >= 9) {
            return 0;
        }
        return targetRow * 9 + targetColumn;
    }
    
    public final boolean hasFreeSpace() {
        if (this.markers.size() >= 81) {
            return false;
        }
        return true;
    }
    
    /**
     * The result fits in a byte because it is at most 81, and it is clamped at 0 in case the table
     * ever holds more than 81 entries.
     */
    public final byte freeCount() {
        final int free = 81 - this.markers.size();
        if (free < 0) {
            return 0;
        }
        return (byte)free;
    }
    
    /**
     * Works because Integer keys compare by value in a Hashtable.
     */
    public final boolean isOccupied(final Integer index) {
        return this.markers.containsKey(index);
    }
    
    public final boolean isBoardEmpty() {
        if (this.markers.isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads one kind per cell for 81 cells, with Byte.MIN_VALUE meaning empty. Skulls are dropped
     * while gameState.dirty is set, and cells that are already occupied are skipped by
     * placeMarker. dirtyBoard makes the next flushPending remove any lines the loaded board
     * already contains.
     */
    public final void loadState(final byte[] kinds) {
        for (int i = 0; i < 81; ++i) {
            final byte kind = kinds[i];
            if (kind == Byte.MIN_VALUE) {
                continue;
            }
            if (kind == Listener.SKULL && this.game.game.gameState.dirty) {
                continue;
            }
            this.placeMarker(kind, i);
        }
        this.dirtyBoard = true;
    }
    
    /**
     * The random count is capped by spawnCount at the number of free cells.
     */
    public final void spawnRandom() {
        this.spawnCount(SubscriptionMidlet.randomInt(81));
    }
    
    /**
     * Colour stones disappear on a Board.chance(80) roll and special stones on a Board.chance(20)
     * roll. Stones that are neither are kept.
     */
    public final void fadeMarkers() {
        final Enumeration elements = this.markers.elements();
        while (elements.hasMoreElements()) {
            final Listener listener = (Listener)elements.nextElement();
            if (listener.isColour()) {
                if (Board.chance(80)) {
                    this.addFadeEffect(listener);
                    this.removeMarker(listener);
                }
                continue;
            }
            if (listener.isSpecial() && Board.chance(20)) {
                this.addFadeEffect(listener);
                this.removeMarker(listener);
            }
        }
    }
    
    /**
     * Jitter 0 gives every skull explosion the same duration of 700.
     */
    public final void removeSkulls() {
        final Enumeration elements = this.markers.elements();
        while (elements.hasMoreElements()) {
            final Listener listener = (Listener)elements.nextElement();
            if (listener.kind == Listener.SKULL) {
                this.addExplosionEffect(listener, 0);
                this.removeMarker(listener);
            }
        }
    }
    
    /**
     * True only for 6 or more line stones. For example, 4 and 5 give false, and 6 gives true.
     */
    private boolean earnsSpecial(final int count) {
        if (count < 5) {
            return false;
        }
        if (count == 5) {
            return false;
        }
        return true;
    }
    
    /**
     * Only called after removeLines has recorded at least 6 line cells, so lineCells is never
     * empty here, and the chosen cell has just been emptied. The cell the player's stone ended on
     * is used if it was part of the line; otherwise a random line cell is chosen. The kind comes
     * from count - 5: 6 makes a joker, 7 a bomb, 8 a tornado, 9 a freeze, and any other count a
     * bomb.
     */
    private Listener placeSpecial(final int count) {
        boolean found = false;
        for (int i = 0; i < this.lineCells.size(); ++i) {
            if (((Integer)this.lineCells.elementAt(i)).intValue() == this.selectedIndex) {
                found = true;
                break;
            }
        }
        int index;
        if (found) {
            index = this.selectedIndex;
        }
        else {
            index = ((Integer)this.lineCells.elementAt(SubscriptionMidlet.randomInt(this.lineCells.size()))).intValue();
        }
        byte kind;
        switch (count - 5) {
            case 1: {
                kind = Listener.JOKER;
                ++this.game.scoreTracker.jokersMade;
                break;
            }
            case 2: {
                kind = Listener.BOMB;
                ++this.game.scoreTracker.bombsMade;
                break;
            }
            case 3: {
                kind = Listener.TORNADO;
                break;
            }
            case 4: {
                kind = Listener.FREEZE;
                break;
            }
            default: {
                kind = Listener.BOMB;
                ++this.game.scoreTracker.bombsMade;
                break;
            }
        }
        return this.placeMarker(kind, index);
    }
    
    /**
     * Draws random cells until it finds an empty one. On a full board it returns 0, which may be
     * occupied, so placeMarker then gives null.
     */
    public final byte randomFreeCell() {
        byte index;
        do {
            if (!this.hasFreeSpace()) {
                return 0;
            }
        } while (this.isOccupied(new Integer(index = (byte)SubscriptionMidlet.randomInt(81))));
        return index;
    }
    
    /**
     * Returns null without creating anything if the cell is taken.
     */
    public final Listener placeMarker(final int kind, final int index) {
        final Integer key = new Integer(index);
        if (this.isOccupied(key)) {
            return null;
        }
        final Tile tile = (Tile)this.cells.get(key);
        final Listener listener = new Listener(this.game, (byte)kind, tile);
        this.registerMarker(listener, tile);
        return listener;
    }
    
    /**
     * Updates both records of occupancy together: the markers key and the tile's primary.
     */
    private void registerMarker(final Listener listener, final Tile cell) {
        this.markers.put(new Integer(cell.index), listener);
        cell.primary = listener;
    }
    
    /**
     * Places up to 3 queued stones, or fewer if fewer cells are free. scoreTracker.freeCount is
     * only refreshed at the end of flushPending, so here it holds the count from the previous
     * pass. Each placement consumes the next kind and clears its slot in a ring of 5 entries.
     */
    private int spawnBatch() {
        final int count = Math.min(3, this.game.scoreTracker.freeCount);
        int placed = 0;
        for (int i = 0; i < count; ++i) {
            final byte kind = this.game.getStone(0);
            this.game.nextKinds[this.game.nextKindOffset % 5] = -128;
            ++this.game.nextKindOffset;
            byte index;
            // With the three-cell hint, the previewed cell is used. If that cell has filled up in
            // the meantime, the stone is skipped, unless only one cell is free, in which case a
            // random free cell is used.
            if (this.game.threeHintLocked) {
                index = this.game.getNextCell(0);
                this.game.clearNextCell(0);
                ++this.game.nextCellOffset;
                if (this.isOccupied(new Integer(index))) {
                    if (this.game.scoreTracker.freeCount != 1) {
                        continue;
                    }
                    index = this.randomFreeCell();
                }
            }
            else {
                index = this.randomFreeCell();
            }
            final Listener listener = this.placeMarker(kind, index);
            if (listener != null) {
                ++placed;
                final FrameAnimation frameAnimation = new FrameAnimation(this.game.stoneAnimShowImage, this.game.stoneAnimShowWidth, this.game.stoneAnimShowImage.getHeight(), listener.tile.centerX - (this.game.stoneAnimShowWidth >> 1), listener.tile.centerY - (this.game.stoneAnimShowImage.getHeight() >> 1), 3, 500, false, listener);
                this.effects.addElement(frameAnimation);
                // The new stone stays hidden while its show animation, which keeps a reference to
                // it, plays.
                listener.visible = false;
            }
            else {
                // A failed placement does not count, so the same slot in the batch is tried again.
                --i;
            }
        }
        return placed;
    }
    
    /**
     * Places up to count stones of random kinds, but never more than the free cells at entry. As
     * in spawnBatch, a failed placement is retried. dirtyBoard then makes the next flushPending
     * clear any lines the new stones formed.
     */
    public final int spawnCount(final int count) {
        final int limit = Math.min(count, this.freeCount());
        int placed = 0;
        for (int i = 0; i < limit; ++i) {
            if (this.placeMarker(Listener.pickKind(this.game.levelSettings.colorCount), this.randomFreeCell()) != null) {
                ++placed;
            }
            else {
                --i;
            }
        }
        this.dirtyBoard = true;
        return placed;
    }
    
    /**
     * Empties a cell by its tile. removeMarker below does the same starting from the stone, whose
     * own tile reference is left in place.
     */
    private void unregisterCell(final Tile tile) {
        this.markers.remove(new Integer(tile.index));
        tile.primary = null;
    }
    
    private void removeMarker(final Listener listener) {
        this.markers.remove(new Integer((listener.tile).index));
        listener.tile.primary = null;
    }
    
    /**
     * Cuts each stone's references to its image, tile, animation and game before emptying both the
     * table and every cell's primary. Stones handled here cannot be reused afterwards.
     */
    public final void clearAll() {
        final Enumeration elements = this.markers.elements();
        while (elements.hasMoreElements()) {
            final Listener listener = (Listener)elements.nextElement();
            listener.image = null;
            listener.tile = null;
            listener.animation = null;
            listener.game = null;
        }
        this.markers.clear();
        final Enumeration cellElements = this.cells.elements();
        while (cellElements.hasMoreElements()) {
            ((Tile)cellElements.nextElement()).primary = null;
        }
    }
    
    private void addFadeEffect(final Listener listener) {
        // The duration is 400 offset by SubscriptionMidlet.randomInt(400) - 200, so stones removed
        // together fade out at slightly different times.
        final FrameAnimation frameAnimation = new FrameAnimation(this.game.stoneAnimHideImage, this.game.stoneAnimHideWidth, this.game.stoneAnimHideImage.getHeight(), listener.tile.centerX - (this.game.stoneAnimHideWidth >> 1), listener.tile.centerY - (this.game.stoneAnimHideImage.getHeight() >> 1), 3, SubscriptionMidlet.randomInt(400) - 200 + 400, false);
        this.effects.addElement(frameAnimation);
    }
    
    private void addExplosionEffect(final Listener listener, final int jitter) {
        // With jitter 350, the duration is 700 plus SubscriptionMidlet.randomInt(700) - 350; with
        // jitter 0 it is exactly 700.
        final FrameAnimation frameAnimation = new FrameAnimation(this.game.explosionImage, this.game.explosionWidth, this.game.explosionImage.getHeight(), listener.tile.centerX - (this.game.explosionWidth >> 1), listener.tile.centerY - (this.game.explosionImage.getHeight() >> 1), 5, (jitter == 0) ? 700 : (SubscriptionMidlet.randomInt(jitter << 1) - jitter + 700), false);
        this.effects.addElement(frameAnimation);
    }
    
    private void addVanishEffect(final Listener listener) {
        // Kept in a field as well as in effects, because updateMarkers reads this particular
        // animation to drive a vanishing stone's progress and the next phase.
        this.vanishEffect = new FrameAnimation(this.game.stoneAnimTeleportImage, this.game.stoneAnimTeleportWidth, this.game.stoneAnimTeleportImage.getHeight(), listener.tile.centerX - (this.game.stoneAnimTeleportWidth >> 1), listener.tile.centerY - (this.game.stoneAnimTeleportImage.getHeight() >> 1), 9, 1000, false);
        this.effects.addElement(this.vanishEffect);
    }
    
    private void addAppearEffect(final Listener listener) {
        // Likewise kept in a field, for the appear stage in updateMarkers.
        this.appearEffect = new FrameAnimation(this.game.stoneAnimTeleportImage, this.game.stoneAnimTeleportWidth, this.game.stoneAnimTeleportImage.getHeight(), listener.tile.centerX - (this.game.stoneAnimTeleportWidth >> 1), listener.tile.centerY - (this.game.stoneAnimTeleportImage.getHeight() >> 1), 9, 500, true);
        this.effects.addElement(this.appearEffect);
    }
    
    /**
     * Called when the countdown runs out: it drops the selection and shows dialog 2060.
     */
    private void resetOnLoss() {
        this.releaseMarkers();
        this.game.requestDialog((short)2060);
    }
    
    /**
     * Commits any requested state first, so a request made since the last tick takes effect now.
     * After the state-specific step, flushPending and updateMarkers run on every tick, whatever
     * the state.
     */
    public final void tick(final int delta) {
        this.commitState();
        switch (this.currentState) {
            case 8: {
                // While time remains, an active period of cooldownLeft alternates with a 300
                // pause, and each pause halves the next period. For example, periods of 1000, 500
                // and 250 use 1750 of the 4000, plus the pauses.
                this.timeLeft -= delta;
                if (this.timeLeft > 0) {
                    if (!this.inCooldown) {
                        this.cooldownLeft -= delta;
                        if (this.cooldownLeft <= 0) {
                            this.inCooldown = true;
                            this.cooldown = 300;
                        }
                    }
                    else {
                        this.cooldown -= delta;
                        if (this.cooldown <= 0) {
                            this.inCooldown = false;
                            this.cooldownBase >>= 1;
                            this.cooldownLeft = this.cooldownBase;
                        }
                    }
                }
                else {
                    this.resetOnLoss();
                    this.setState((byte)9);
                }
                break;
            }
            // Returns to idle, and also moves the game out of the state that selectMarker set when
            // it started the countdown.
            case 9: {
                this.setState((byte)1);
                if (this.game.currentState == 6) {
                    this.game.requestState((byte)5);
                }
                break;
            }
            case 3: {
                boolean done;
                // Walks the first marker toward firstCell. Phase 1 waits one tick, phase 9 builds
                // the path, and phase 10 pops one step per tick, or per odd tick in slow mode.
                switch (this.phase) {
                    case 1: {
                        this.phase = 9;
                        done = false;
                        break;
                    }
                    case 9: {
                        this.phase = 10;
                        this.findPath(this.firstMarker.tile, this.firstCell);
                        done = false;
                        break;
                    }
                    case 10: {
                        final Listener firstMarker = this.firstMarker;
                        ++this.toggles;
                        if (!this.game.game.slowMode || this.toggles % 2 == 1) {
                            final Tile step = (Tile)this.pathStack.pop();
                            // The popped step is the target when the stack becomes empty. Only
                            // then is the stone re-registered, so during the walk it still
                            // occupies its starting cell and intermediate steps only move it on
                            // screen.
                            if (this.pathStack.empty()) {
                                this.removeMarker(firstMarker);
                                this.registerMarker(firstMarker, step);
                                firstMarker.attach(step);
                                done = true;
                            }
                            else {
                                firstMarker.moveTo(step);
                                done = false;
                            }
                        }
                        else {
                            done = false;
                        }
                        break;
                    }
                    default: {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    this.setState((byte)6);
                    // A plain walk reports no teleport or swap, so state 6 will spawn new stones
                    // when no line forms.
                    this.teleportedOrSwapped = false;
                }
                break;
            }
            case 4: {
                // Teleports secondMarker to secondCell. Phase 2 starts the vanish effect, and
                // phase 3 waits until updateMarkers sets phase 4 when the effect ends. The stone
                // then leaves its cell, is registered at the new one and appears, phase 6 waits
                // for updateMarkers to set 7, and phase 8 finishes.
                switch (this.phase) {
                    case 1: {
                        this.phase = 2;
                        break;
                    }
                    case 2: {
                        this.phase = 3;
                        (this.secondMarker).stage = 2;
                        this.addVanishEffect(this.secondMarker);
                        break;
                    }
                    case 4: {
                        this.phase = 5;
                        this.removeMarker(this.secondMarker);
                        break;
                    }
                    case 5: {
                        this.phase = 6;
                        this.secondMarker.stage = 3;
                        this.registerMarker(this.secondMarker, this.secondCell);
                        this.secondMarker.attach(this.secondCell);
                        this.addAppearEffect(this.secondMarker);
                        break;
                    }
                    case 7: {
                        this.phase = 8;
                        this.secondMarker.stage = 1;
                        break;
                    }
                    case 8: {
                        this.setState((byte)6);
                        this.teleportedOrSwapped = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 5: {
                boolean done;
                // Swaps markerC on cellC with markerD on cellD. Phase 1 exchanges the
                // registrations at once but moves each stone back on screen to its old cell. After
                // that, activeMarker steers the animation through four effects in turn: C
                // vanishes, D vanishes, C appears and D appears, with phases 3 and 6 waiting for
                // updateMarkers. If activeMarker is neither stone, the swap finishes at once.
                switch (this.phase) {
                    case 1: {
                        this.phase = 2;
                        this.unregisterCell(this.cellC);
                        this.unregisterCell(this.cellD);
                        this.registerMarker(this.markerC, this.cellD);
                        this.markerC.attach(this.cellD);
                        this.registerMarker(this.markerD, this.cellC);
                        this.markerD.attach(this.cellC);
                        this.markerC.moveTo(this.cellC);
                        this.markerD.moveTo(this.cellD);
                        done = false;
                        break;
                    }
                    case 2: {
                        this.phase = 3;
                        if (this.activeMarker == this.markerC) {
                            this.markerC.stage = 2;
                            // The effect is centred on markerD's tile, which after the swap is
                            // cellC, where markerC is still drawn.
                            this.addVanishEffect(this.markerD);
                            done = false;
                            break;
                        }
                        if (this.activeMarker == this.markerD) {
                            this.markerD.stage = 2;
                            this.addVanishEffect(this.markerC);
                            done = false;
                            break;
                        }
                        done = true;
                        break;
                    }
                    case 4: {
                        // After C has vanished it is moved onto its new cell and phase 2 repeats
                        // for D. After D has vanished, the sequence jumps to phase 5 with C as the
                        // next stone to appear.
                        if (this.activeMarker == this.markerC) {
                            this.phase = 2;
                            this.activeMarker = this.markerD;
                            this.markerC.stage = 4;
                            this.markerC.moveTo(this.cellD);
                            done = false;
                            break;
                        }
                        if (this.activeMarker == this.markerD) {
                            this.phase = 5;
                            this.activeMarker = this.markerC;
                            this.markerD.stage = 4;
                            this.markerD.moveTo(this.cellC);
                            done = false;
                            break;
                        }
                        done = true;
                        break;
                    }
                    case 5: {
                        this.phase = 6;
                        if (this.activeMarker == this.markerC) {
                            this.markerC.stage = 3;
                            this.addAppearEffect(this.markerC);
                            done = false;
                            break;
                        }
                        if (this.activeMarker == this.markerD) {
                            this.markerD.stage = 3;
                            this.addAppearEffect(this.markerD);
                            done = false;
                            break;
                        }
                        done = true;
                        break;
                    }
                    case 7: {
                        // After C has appeared, phase 5 repeats for D. After D has appeared, phase
                        // 8 ends the swap.
                        if (this.activeMarker == this.markerC) {
                            this.phase = 5;
                            this.markerC.stage = 1;
                            this.activeMarker = this.markerD;
                            done = false;
                            break;
                        }
                        if (this.activeMarker == this.markerD) {
                            this.phase = 8;
                            this.markerD.stage = 1;
                            this.activeMarker = null;
                            done = false;
                            break;
                        }
                        done = true;
                        break;
                    }
                    case 8: {
                        done = true;
                        break;
                    }
                    default: {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    this.setState((byte)6);
                    this.teleportedOrSwapped = true;
                }
                break;
            }
            case 6: {
                // Records where the moved stone ended up, for placeSpecial. While the freeze gauge
                // is shown, and after a teleport or swap, only lines are checked. After a plain
                // walk, moveDone also spawns new stones when no line forms.
                this.selectedIndex = this.releaseMarkers();
                if (this.game.gaugeShown) {
                    this.needsLineCheck = true;
                }
                else if (this.teleportedOrSwapped) {
                    this.needsLineCheck = true;
                }
                else {
                    this.moveDone = true;
                }
                this.setState((byte)9);
                break;
            }
            case 7: {
                boolean done;
                scan: {
                    // While an undo is pending, the scan waits until undoLoaded changes to a new
                    // object. If the saved board belongs to a different turn, the scan ends
                    // without restoring; otherwise the board is rebuilt from the saved copy and
                    // the sweep starts from diagonal 0.
                    if (this.undoing) {
                        final Boolean loaded = this.undoLoaded;
                        if (this.lastUndoLoaded == loaded) {
                            done = false;
                            break scan;
                        }
                        this.lastUndoLoaded = loaded;
                        if (this.game.game.gameState.turn != this.game.game.savedBoard.turn) {
                            done = true;
                            break scan;
                        }
                        this.clearAll();
                        this.game.game.savedBoard.restore(this.game);
                        this.scanIndex = 0;
                        this.undoing = false;
                    }
                    ++this.ticks;
                    if (!this.game.game.slowMode || this.ticks % 2 == 1) {
                        // 17 steps cover every diagonal. Steps 0 to 8 start on row 0 at that
                        // column, and steps 9 to 16 start down column 8 at row step - 8. For
                        // example, step 11 starts at cellIndex(8, 3) = 35. Older marks are aged
                        // before each new diagonal is marked.
                        if (this.scanIndex >= 17) {
                            done = true;
                        }
                        else {
                            final byte diagonal = this.scanIndex;
                            this.advanceSlots();
                            int start;
                            if (diagonal >= 0) {
                                if (diagonal <= this.lastColumn) {
                                    start = cellIndex(diagonal, 0);
                                }
                                else if (diagonal < 17) {
                                    start = cellIndex(this.lastColumn, diagonal - this.lastColumn);
                                }
                                else {
                                    start = 0;
                                }
                            }
                            else {
                                start = 0;
                            }
                            this.markSlotsFrom((Tile)this.cells.get(new Integer(start)));
                            ++this.scanIndex;
                            done = false;
                        }
                    }
                    else {
                        done = false;
                    }
                }
                if (done) {
                    // The slots are cleared by flushPending on this same tick, because needsReveal
                    // is handled there.
                    this.needsReveal = true;
                    this.setState((byte)9);
                }
                break;
            }
            default: {
                break;
            }
        }
        this.flushPending();
        this.updateMarkers(delta);
    }
    
    /**
     * Runs when needsReset is set. It spawns a batch and reports a full board with nothing placed,
     * skipping the turn count. If space remains, it shows dialog 2054 the first time and then on a
     * Board.chance(40) roll. It releases any pending selection, then scores any lines the new
     * stones formed.
     */
    private void processTurn() {
        final int placed = this.spawnBatch();
        if (!this.hasFreeSpace()) {
            if (placed == 0) {
                this.skipTurnCount = true;
                this.game.scheduleDialog((short)2020);
            }
        }
        else if (!this.game.checkItemFlag((byte)3, (short)2054)) {
            this.game.requestDialog((short)2054);
        }
        else if (Board.chance(40)) {
            this.game.requestDialog((short)2054);
        }
        if (this.currentState == 2) {
            this.releaseMarkers();
        }
        this.game.scoreDisplay.multiplier = 0;
        if (this.refreshBoard()) {
            this.game.scoreDisplay.advance();
            this.game.scoreDisplay.awardScore(this.lineStoneCount, this.extraStoneCount);
        }
    }
    
    /**
     * Handles each request flag in a fixed order on one tick. handled records whether any work was
     * done; if none was, the method returns early, so the timer, free-count, preview and turn
     * bookkeeping below only run after a change.
     */
    private void flushPending() {
        boolean handled = false;
        // Lines present after a load or a random spawn are removed without awarding score.
        if (this.dirtyBoard) {
            this.dirtyBoard = false;
            handled = true;
            this.refreshBoard();
            this.game.scoreDisplay.multiplier = 0;
        }
        if (this.moveDone) {
            this.moveDone = false;
            handled = true;
            // After a walk, a formed line earns a special stone if it is long enough, then scores.
            // An emptied board schedules dialog 2031. When no line formed, a batch is spawned and
            // lines made by the new stones are checked and scored the same way.
            if (this.refreshBoard()) {
                if (this.earnsSpecial(this.lineStoneCount)) {
                    this.placeSpecial(this.lineStoneCount);
                }
                this.game.scoreDisplay.advance();
                this.game.scoreDisplay.awardScore(this.lineStoneCount, this.extraStoneCount);
                if (this.isBoardEmpty()) {
                    this.game.scheduleDialog((short)2031);
                    this.game.dialogDelay = 100;
                    this.game.needsSave = true;
                }
            }
            else {
                this.game.scoreDisplay.multiplier = 0;
                final int placed = this.spawnBatch();
                // A board that filled up shows dialog 2020 if the level is active and nothing
                // could be placed. Otherwise noMoves is set, which is handled further down.
                if (!this.hasFreeSpace()) {
                    if (this.game.levelSettings.active) {
                        if (placed == 0) {
                            this.game.requestDialog((short)2020);
                        }
                    }
                    else {
                        this.noMoves = true;
                    }
                }
                if (this.refreshBoard()) {
                    if (this.earnsSpecial(this.lineStoneCount)) {
                        this.placeSpecial(this.lineStoneCount);
                    }
                    this.game.scoreDisplay.advance();
                    this.game.scoreDisplay.awardScore(this.lineStoneCount, this.extraStoneCount);
                    if (this.isBoardEmpty()) {
                        this.game.scheduleDialog((short)2031);
                        this.game.dialogDelay = 100;
                        this.game.needsSave = true;
                    }
                }
            }
        }
        // Same scoring as after a walk, but nothing is spawned when no line forms.
        if (this.needsLineCheck) {
            this.needsLineCheck = false;
            handled = true;
            if (this.refreshBoard()) {
                if (this.earnsSpecial(this.lineStoneCount)) {
                    this.placeSpecial(this.lineStoneCount);
                }
                this.game.scoreDisplay.advance();
                this.game.scoreDisplay.awardScore(this.lineStoneCount, this.extraStoneCount);
                if (this.isBoardEmpty()) {
                    this.game.scheduleDialog((short)2031);
                    this.game.dialogDelay = 100;
                    this.game.needsSave = true;
                }
            }
            else {
                this.game.scoreDisplay.multiplier = 0;
            }
        }
        if (this.needsReveal) {
            this.needsReveal = false;
            handled = true;
            // Ages the marks one last time and then wipes every slot. The turn is not counted, but
            // the board is saved right away. A pending reward marks the game state dirty and
            // queues event 98.
            this.advanceSlots();
            for (int i = 0; i < this.slots.length; ++i) {
                this.slots[i][0] = null;
                this.slots[i][1] = null;
            }
            this.skipTurnCount = true;
            this.game.saveBoardSnapshot();
            this.game.requestSave();
            if (!this.hasFreeSpace() && !this.game.levelSettings.active) {
                this.noMoves = true;
            }
            if (this.rewardPending) {
                this.rewardPending = false;
                this.game.game.gameState.dirty = true;
                this.game.pendingEvents.addElement(new Short((short)98));
            }
            this.game.scoreDisplay.multiplier = 0;
        }
        if (this.needsSync) {
            this.needsSync = false;
            handled = true;
            this.game.resetRandomStones();
            this.game.scoreDisplay.multiplier = 0;
        }
        // Has no work of its own: it only sets handled, so the bookkeeping below runs.
        if (this.needsPing) {
            this.needsPing = false;
            handled = true;
        }
        if (this.needsReset) {
            this.needsReset = false;
            handled = true;
            this.processTurn();
        }
        if (!handled) {
            return;
        }
        // With no free cells, the timer is restarted as an active level. If cells have been freed
        // again, both noMoves and the active flag are cleared.
        if (this.noMoves) {
            this.game.levelSettings.active = true;
            this.game.resetTimer();
            if (this.hasFreeSpace()) {
                this.noMoves = false;
                this.game.levelSettings.active = false;
            }
        }
        if (this.game.levelSettings.active) {
            this.game.resetTimer();
        }
        this.clearDistances();
        if (this.game.scoreDisplay.getScore() >= 100666) {
            this.game.colorHintLocked = true;
        }
        this.game.scoreTracker.freeCount = this.freeCount();
        this.game.scoreTracker.freeSlotsKnown = true;
        // Clears preview cells that have been filled since they were chosen, checking at most as
        // many previews as there are free cells, up to 3.
        if (this.game.threeHintLocked) {
            final int count = Math.min(3, this.game.scoreTracker.freeCount);
            for (int j = 0; j < count; ++j) {
                if (this.isOccupied(new Integer(this.game.getNextCell(j)))) {
                    this.game.clearNextCell(j);
                }
            }
        }
        if (this.skipTurnCount) {
            this.skipTurnCount = false;
            return;
        }
        // Each counted pass advances the turn, records a new snapshot and asks for a save.
        final GameState gameState = this.game.game.gameState;
        gameState.setTurn(gameState.turn + 1);
        this.game.saveBoardSnapshot();
        this.game.needsSave = true;
    }
    
    /**
     * Each stone goes through two switches on every tick. Its stage tracks the vanish and appear
     * progress as a 0 to 100 value, and its state adds or drops the pulsing selection animation.
     * For a selected stone, the frame index loops over frameCount + 1 frames: with frameCount 7,
     * duration 700 and elapsed 1050, it is 8 * 350 / 700 = 4.
     */
    private void updateMarkers(final int delta) {
        if (this.isBoardEmpty()) {
            return;
        }
        final Enumeration elements = this.markers.elements();
        while (elements.hasMoreElements()) {
            final Listener listener = (Listener)elements.nextElement();
            switch (listener.stage) {
                case 1: {
                    if (!listener.selected) {
                        break;
                    }
                    listener.animation.advance(delta);
                    listener.animation.frameIndex = (listener.animation.frameCount + 1) * (listener.animation.elapsed % listener.animation.duration) / listener.animation.duration;
                    break;
                }
                case 2: {
                    // Progress follows the board's current vanish effect: frame 2 of 5 gives 40.
                    // When the effect runs out, progress reaches 100 and phase 4 lets tick
                    // continue the teleport or swap.
                    final FrameAnimation vanishEffect = listener.game.board.vanishEffect;
                    if (vanishEffect == null) {
                        break;
                    }
                    if (vanishEffect.remaining > 0) {
                        if (vanishEffect.frameIndex < Board2.vanishFrames) {
                            listener.progress = (byte)(100 * vanishEffect.frameIndex / Board2.vanishFrames);
                            break;
                        }
                        listener.progress = 100;
                        break;
                    }
                    listener.progress = 100;
                    listener.game.board.phase = 4;
                    break;
                }
                case 3: {
                    // Appearing works the same way, but progress drops back to 0 at the end and
                    // phase 7 is set for tick.
                    final FrameAnimation appearEffect = listener.game.board.appearEffect;
                    if (appearEffect == null) {
                        break;
                    }
                    if (appearEffect.remaining > 0) {
                        if (appearEffect.frameIndex < Board2.appearFrames) {
                            listener.progress = (byte)(100 * appearEffect.frameIndex / Board2.appearFrames);
                            break;
                        }
                        listener.progress = 100;
                        break;
                    }
                    listener.progress = 0;
                    listener.game.board.phase = 7;
                    break;
                }
                default: {
                    break;
                }
            }
            // The selected flag records whether the action animation exists. A stone in state 2
            // gets one centred on its tile on its first tick, and a stone back in state 1 loses
            // it.
            switch (listener.state) {
                case 1: {
                    if (listener.selected) {
                        listener.selected = false;
                        (listener.animation).image = null;
                        listener.animation = null;
                    }
                    break;
                }
                case 2: {
                    if (!listener.selected) {
                        listener.selected = true;
                        listener.animation = 
                            new FrameAnimation(
                                listener.game.actionImage, 
                                listener.game.actionWidth, 
                                listener.game.actionImage.getHeight(), 
                                listener.tile.centerX - (listener.game.actionWidth >> 1), 
                                listener.tile.centerY - (listener.game.actionImage.getHeight() >> 1), 
                                7, 
                                700, 
                                false);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Stones are drawn in the Hashtable's enumeration order.
     */
    public final void paintMarkers(final Graphics graphics) {
        if (this.isBoardEmpty()) {
            return;
        }
        for (Enumeration elements = this.markers.elements(); elements.hasMoreElements(); ((Listener)elements.nextElement()).paint(graphics)) {}
    }
    
    /**
     * Draws only during the undo scan, and only when slots has been allocated. Revealed cells are
     * drawn first, with their field and secondary stone, so the ageing marks are drawn on top. A
     * cell in its first mark also repaints its field under the image. The anchor 20 is
     * Graphics.TOP | Graphics.LEFT, which is why each image is offset by half its size from the
     * tile centre.
     */
    public final void paintSlots(final Graphics graphics) {
        switch (this.currentState) {
            case 7: {
                if (this.slots != null) {
                    for (int i = 0; i < 81; ++i) {
                        final Tile tile = (Tile)this.slots[i][0];
                        if (tile == null) {
                            continue;
                        }
                        if (this.slots[i][1] == Board2.REVEALED) {
                            tile.paintField(graphics);
                            final Listener secondary = tile.secondary;
                            if (secondary != null) {
                                secondary.paint(graphics);
                            }
                        }
                    }
                    for (int j = 0; j < 81; ++j) {
                        Tile tile;
                        Object flag;
                        if ((tile = (Tile)this.slots[j][0]) == null || (flag = this.slots[j][1]) == Board2.REVEALED || (flag != Board2.UNDO_FRAME_1 && flag != Board2.UNDO_FRAME_2 && flag != Board2.UNDO_FRAME_3)) {
                            continue;
                        }
                        Image image = null;
                        if (flag == Board2.UNDO_FRAME_1) {
                            image = this.game.undoImage1;
                        }
                        else if (flag == Board2.UNDO_FRAME_2) {
                            image = this.game.undoImage2;
                        }
                        else if (flag == Board2.UNDO_FRAME_3) {
                            image = this.game.undoImage3;
                        }
                        if (image == null) {
                            break;
                        }
                        final int x = tile.centerX - (image.getWidth() >> 1);
                        final int y = tile.centerY - (image.getHeight() >> 1);
                        if (flag == Board2.UNDO_FRAME_1) {
                            tile.paintField(graphics);
                            graphics.drawImage(image, x, y, 20);
                        }
                        else if (flag == Board2.UNDO_FRAME_2) {
                            graphics.drawImage(image, x, y, 20);
                        }
                        else if (flag == Board2.UNDO_FRAME_3) {
                            graphics.drawImage(image, x, y, 20);
                        }
                    }
                    break;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9: {}
        }
    }
    
    /**
     * Draws the queued effects in order. A tornado effect that carries a stone flagged visible
     * also redraws that stone after the effect frame.
     */
    public final void paintEffects(final Graphics graphics) {
        if (this.effects.isEmpty()) {
            return;
        }
        for (int i = 0; i < this.effects.size(); ++i) {
            final FrameAnimation frameAnimation = (FrameAnimation)this.effects.elementAt(i);
            frameAnimation.draw(graphics);
            if (frameAnimation.listener != null) {
                if (frameAnimation.image == this.game.tornadoImage) {
                    if (frameAnimation.listener.visible) {
                        frameAnimation.listener.paint(graphics);
                    }
                }
            }
        }
    }
}
