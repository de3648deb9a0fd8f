package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.kulki.M;

/**
 * Builds on Selector, whose currentState, requestState, commitRequest, game, owner and frame
 * deltas (elapsedDelta, halfDelta, nowDelta) this class uses throughout; all persistent game data
 * is reached through this.game and its gameState.
 */
public final class StoneLevelScreen extends Selector {

    /**
     * Copied from gameState.level at construction and never changed. It fixes the level tips, the
     * level-15 hint rule and the number shown in dialogs for the life of this screen, even after
     * advanceLevel moves gameState on.
     */
    public final byte levelNumber;
    /**
     * Level number padded on the left with zeros to at least two characters, so level 7 is held as
     * 07 and level 12 stays 12; only drawLevelText reads it.
     */
    private String levelText;

    /**
     * True when gameState has no saved record for the current turn; the constructor then seeds a
     * new board instead of reading one back from storage.
     */
    public final boolean isFreshLevel;

    /**
     * Copied from gameState.canMove. undoMove lets a forced level undo only when this is set, and
     * entering play offers dialog 2052 only when it is clear.
     */
    public final boolean hintsEnabled;

    /**
     * Helpers are created in the constructor in the order Stats, ScoreTable, GoalList, Board2,
     * ScorePanel, and each is given this screen; release() clears their links back to it.
     */
    public Stats scoreTracker;

    /**
     * Per-level settings that the constructor reads (state, startStones, skulls, restored,
     * hintOverride, unlocked, moveTime); its active flag switches the per-move time limit on and
     * off at run time.
     */
    public ScoreTable levelSettings;

    private GoalList goals;

    /**
     * Board of 81 cells. Its cursor index, markers table and currentState drive both the command
     * handling in update and the drawing in drawBoard.
     */
    public Board2 board;

    public ScorePanel scoreDisplay;

    /**
     * Fonts 0 to 3 come from game.fonts, and each index is clamped to the last available font:
     * with only two fonts, medium, small and tiny all use font 1.
     */
    public AdBanner fontLarge;

    public AdBanner fontMedium;

    public AdBanner fontSmall;

    public AdBanner fontTiny;

    /**
     * textFont, labelFont and buttonFont are all game.defaultFont, and textFont's height becomes
     * scaleHeight.
     */
    public AdBanner textFont;

    public AdBanner labelFont;

    public AdBanner buttonFont;

    /**
     * Copied from game.textY; drawLevelText draws the level number five pixels below it.
     */
    public final int textY;

    public final int menuTextShift;

    private Image lvl0Background;

    public Image fieldImage;

    /**
     * Twelve full-size stone images: indices 0 to 6 hold the plain stones, and the Listener
     * constants JOKER, BOMB, TORNADO, FREEZE and SKULL index the five special ones.
     */
    public Image[] stoneImages;

    /**
     * Lazy cache for getStoneImage, using the same indices as stoneImages; a null entry means that
     * kind has not been scaled yet.
     */
    private Image[] scaledStoneImages;

    /**
     * Nine small preview images: 0 to 6 match the plain stones, 7 is drawn for a stone whose kind
     * is kept hidden, and 8 is a fully transparent blank of the same size for preview slots not in
     * use.
     */
    private Image[] miniStoneImages;

    /**
     * Each animation sheet is a horizontal strip of equal frames, and its width field holds one
     * frame's width. The divisor is 4 for hide, show, freeze, arrow and tick, 10 for teleport, 6
     * for explosion, 11 for tornado and 8 for the action sheet.
     */
    public Image stoneAnimHideImage;

    public int stoneAnimHideWidth;

    public Image stoneAnimShowImage;

    public int stoneAnimShowWidth;

    public Image stoneAnimTeleportImage;

    public int stoneAnimTeleportWidth;

    public Image explosionImage;

    public int explosionWidth;

    public Image tornadoImage;

    public int tornadoWidth;

    /**
     * Drawn centred on the cursor cell every frame by drawBoard.
     */
    private Image selectorImage;

    public Image actionImage;

    public int actionWidth;

    public Image undoImage1;

    public Image undoImage2;

    public Image undoImage3;

    public Image freezeImage;

    public int freezeWidth;

    /**
     * Time bar image. When the level timer is active, paintFrame clips it to the remaining share
     * of turnLimitTotal; otherwise it is drawn whole.
     */
    private Image turnLimitImage;

    private Image arrowImage;

    private int arrowWidth;

    /**
     * Progress bar image, clipped by paintFrame to progressPercent of its width.
     */
    private Image progressImage;

    /**
     * The undo and pause button images are drawn only while showUndo or showPause is set, which
     * lasts from the matching key command until the next key release or cleared command queue.
     */
    private Image undoButtonImage;

    public Image pauseButtonImage;

    /**
     * pointsImageScaled is pointsImage passed through M.scaleImage when the image is taller than
     * scaleHeight; otherwise it is the same object as pointsImage.
     */
    public Image pointsImage;

    public Image pointsImageScaled;

    public Image tickAnimImage;

    public int tickAnimWidth;

    /**
     * The last frame of tickAnimImage, cut out as a standalone image; tickImageScaled is that
     * frame passed through M.scaleImage with scaleHeight.
     */
    public Image tickImage;

    public Image tickImageScaled;

    /**
     * Height of textFont, used as the target height for every image passed to M.scaleImage here.
     */
    private int scaleHeight;

    /**
     * Set by the undo and pause commands and cleared by clearPressedButtons. Being volatile, a
     * write made on one thread is seen by paintFrame's reads on another.
     */
    private volatile boolean showUndo;

    private volatile boolean showPause;

    /**
     * When set, isHintShown reveals preview positions 0 to 2 instead of only position 0. The
     * constructor sets it from gameState.frozen, levelSettings.hintOverride, gameState.won, a
     * score of at least 100666 or a missing 2062 flag; event 101 also sets it, and
     * markDialogShown(2062) clears it.
     */
    public boolean colorHintLocked;

    /**
     * When set, drawBoard marks on the board the cells where the next stones will appear. It is
     * set by levelSettings.unlocked, gameState.lost, level 15 or above, a missing 2064 flag or
     * event 102, and cleared by markDialogShown(2064).
     */
    public boolean threeHintLocked;

    /**
     * Makes isHintShown true for every position and lets drawStoneRow use all five slots; set from
     * gameState.frozen or by event 103.
     */
    public boolean hintsOverride;

    /**
     * True from entering state 7 until closePauseMenu; while it is set, update draws only the
     * pause menu instead of the full frame.
     */
    private boolean pauseMenuShown;

    /**
     * Set on entering state 9; from then on paintFrame returns without drawing anything.
     */
    private boolean hidden;

    /**
     * The 36 dialog codes this screen knows. holdBacks and itemFlags are parallel arrays indexed
     * by a code's position in this list, which indexOfCode finds.
     */
    public static final short[] dialogCodes = { 2000, 2001, 2002, 2010, 2011, 2012, 2013, 2014, 2020, 2021, 2022, 2023, 2030, 2031, 2032, 2040, 2041, 2050, 2051, 2052, 2053, 2054, 2060, 2061, 2062, 2063, 2064, 2065, 2066, 2067, 2090, 2091, 2092, 2093, 2094, 2095 };

    /**
     * One counter per dialog code, zeroed by resetHoldBacks and lowered all together by
     * countDownHoldBacks.
     */
    private int[] holdBacks;

    /**
     * One shown flag per dialog code, kept for this screen only. markDialogShown sets them,
     * checkItemFlag type 3 reads them, and they are cleared at construction and on a full reset.
     */
    private boolean[] itemFlags;

    /**
     * Dialog last opened through TOKEN_SHOW_DIALOG, kept so the same dialog object is not opened
     * twice in a row.
     */
    private MessageDialog lastTarget;

    /**
     * FIFO of Short command codes from hitTest and dialog answers. update removes and runs the
     * oldest one each frame, and clearPendingCommands empties the queue.
     */
    private Vector pendingCommands;

    /**
     * FIFO of Short event codes 95 to 111 queued by dialog answers and command results; update
     * runs the oldest one per frame, after that frame's command.
     */
    public Vector pendingEvents;

    /**
     * Pause menu, built on entering state 7 and dropped by closePauseMenu. It is null at all other
     * times, so every use checks it first.
     */
    public BoardView pauseMenu;

    /**
     * Record slot that saveBoardSnapshot chose for the turn it just saved; TOKEN_SAVE_SNAPSHOT
     * writes this slot and then slot 1.
     */
    private volatile int snapshotSlot;

    /**
     * When true, update clears it and calls requestSave once on its next play frame.
     */
    boolean needsSave;

    /**
     * Record slot that TOKEN_UNDO reads back; startUndo writes it just before posting the event.
     */
    private volatile int undoSlot;

    /**
     * Set when the pause-lock message arrives in state 5. The next report of state 5 consumes it
     * and queues a pause unless wasSelected is set.
     */
    private volatile boolean pausedByAd;

    /**
     * Countdown in elapsedDelta units before the queued dialog may open in state 8; scheduleDialog
     * starts it at 1000.
     */
    int dialogDelay;

    /**
     * Dialog code held by scheduleDialog until updateDialogDelay requests it.
     */
    private short queuedDialog;

    /**
     * Makes updateDialogDelay request the queued dialog only once per scheduleDialog.
     */
    private boolean dialogRequested;

    /**
     * One saved clip rectangle, shared by saveClip and restoreClip. Because it is static and
     * single, save and restore pairs must not nest, and every pair in this class is closed before
     * the next one opens.
     */
    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    /**
     * Makes the first-entry setup of state 5 (timer refill, record dialog, warning arrows) run
     * once per screen.
     */
    private boolean introShown;

    /**
     * Code that the pause menu's kind-10 row picks at random from collectOptions before dialog
     * 2012 opens.
     */
    public short pickedCode;

    /**
     * Previous random pick; the next pick retries up to ten times to avoid repeating it.
     */
    private short lastPicked;

    /**
     * Assigned in the static block as the smaller of 500 and 400, so it holds 400.
     */
    public static final int MISSION_VIBRATION;

    /**
     * Arrow warning shown on the level panel. warnInAnim plays first, then warnOutAnim, which is
     * built from the same sheet with its final constructor flag true, and then warnTimer waits
     * before both restart. warnIn and warnOut tell paintFrame which one to draw.
     */
    private FrameAnimation warnInAnim;

    private FrameAnimation warnOutAnim;

    /**
     * Wait between warning cycles in elapsedDelta units, restarted at 3000.
     */
    private int warnTimer;

    private boolean warnIn;

    private boolean warnOut;

    /**
     * Gauge overlay. While gaugeShown is set, update picks gaugeIn's frame from gaugeTimer
     * counting down from 30000 and holds the turn timer; when gaugeTimer runs out, both animations
     * are dropped.
     */
    public FrameAnimation gaugeIn;

    public FrameAnimation gaugeOut;

    public int gaugeTimer;

    public boolean gaugeShown;

    /**
     * Full time allowed per move: the level's moveTime, or 10000 when moveTime is zero.
     */
    private int turnLimitTotal;

    /**
     * Time left for the current move. resetTimer refills it and update counts it down in state 5;
     * reaching zero refills it and sets board.needsReset.
     */
    private int turnLimitLeft;

    /**
     * Vibrate-and-blink cycle used while the board is empty under an active timer. Every 1300 it
     * calls vibrate(200), and flashing then hides the time bar for 200.
     */
    private int flashTimer;

    private int flashLeft;

    private boolean flashing;

    /**
     * Blink during the last 3250 of move time: every 1300 a flash lasting 100 starts, during which
     * paintFrame draws the time bar at full width.
     */
    private int lowTimeFlashTimer;

    private int lowTimeFlashLeft;

    private boolean lowTimeFlashing;

    /**
     * Ring of five upcoming stone kinds, read from nextKindOffset. -128 marks a slot not yet
     * rolled, which getStone fills on demand.
     */
    byte[] nextKinds;

    /**
     * Ring of three target cells for the next stones, read from nextCellOffset. -128 marks an
     * empty slot, which getNextCell fills.
     */
    private byte[] nextCells;

    /**
     * Package-visible ring offsets; getStone and getNextCell add them to the slot index modulo 5
     * and 3.
     */
    int nextKindOffset;

    int nextCellOffset;

    /**
     * Top y of each of the five preview slots; the middle slot sits two pixels above the two end
     * slots.
     */
    private int[] stoneRowY;

    /**
     * Mission progress from 0 to 100, recomputed by computeProgress every play frame unless
     * progressFrozen is set.
     */
    public byte progressPercent;

    /**
     * Holds progressPercent at its last value; command result 20230 clears it.
     */
    public volatile boolean progressFrozen;

    /**
     * Sliding panels queued by addMenu. updateMenus moves each one through states 0 to 4 and
     * removes it at state 4.
     */
    public Vector menus;

    /**
     * Panel whose first pass through updateMenus triggers vibrate(1400); cleared after that pass.
     */
    public Menu pendingMenu;

    /**
     * Builds the whole level from game.gameState: it loads images, creates the helpers, restores
     * or seeds the board, and then derives the hint and timer flags. The order matters. The hint
     * checks read the score panel, board and settings, so those must already exist and hold the
     * restored state.
     */
    public StoneLevelScreen(GameView view) {
        super(view);
        this.stoneImages = new Image[12];
        this.scaledStoneImages = new Image[12];
        this.miniStoneImages = new Image[9];
        this.holdBacks = new int[StoneLevelScreen.dialogCodes.length];
        this.itemFlags = new boolean[StoneLevelScreen.dialogCodes.length];
        this.pausedByAd = false;
        this.introShown = false;
        this.levelNumber = this.game.gameState.level;
        // Zero-pads the level number to two digits, so 3 becomes 03; numbers of two or more digits
        // are left unchanged.
        final StringBuffer levelStr = new StringBuffer(Integer.toString(this.levelNumber));
        while (levelStr.length() < 2) {
            levelStr.insert(0, "0");
        }
        this.levelText = levelStr.toString();
        final int turn = this.game.gameState.turn;
        // A turn with no saved record makes a fresh level; a resumed turn skips seeding and reads
        // its record instead.
        this.isFreshLevel = !this.game.gameState.hasSavedTurn(turn);
        this.hintsEnabled = this.game.gameState.canMove;
        final int fontCount = this.game.fonts.length;
        this.fontLarge = this.game.fonts[0];
        // Indices past the last font are clamped with Math.min, so a one-font device uses font 0
        // for every size.
        this.fontMedium = this.game.fonts[Math.min(1, fontCount - 1)];
        this.fontSmall = this.game.fonts[Math.min(2, fontCount - 1)];
        this.fontTiny = this.game.fonts[Math.min(3, fontCount - 1)];
        this.textY = this.game.textY;
        this.textFont = this.game.defaultFont;
        this.labelFont = this.game.defaultFont;
        this.menuTextShift = this.game.menuTextShift;
        this.buttonFont = this.game.defaultFont;
        // Every image passed to M.scaleImage below targets this height.
        this.scaleHeight = this.textFont.height;
        this.lvl0Background = SubscriptionMidlet.loadImage("lvl0");
        this.fieldImage = SubscriptionMidlet.loadImage("field");
        this.stoneImages[0] = SubscriptionMidlet.loadImage("stoneGr");
        this.stoneImages[1] = SubscriptionMidlet.loadImage("stoneYe");
        this.stoneImages[2] = SubscriptionMidlet.loadImage("stoneRe");
        this.stoneImages[3] = SubscriptionMidlet.loadImage("stoneBl");
        this.stoneImages[4] = SubscriptionMidlet.loadImage("stoneOr");
        this.stoneImages[5] = SubscriptionMidlet.loadImage("stoneTe");
        this.stoneImages[6] = SubscriptionMidlet.loadImage("stoneWh");
        this.stoneImages[Listener.JOKER] = SubscriptionMidlet.loadImage("stoneSUniv");
        this.stoneImages[Listener.BOMB] = SubscriptionMidlet.loadImage("stoneSBomb");
        this.stoneImages[Listener.TORNADO] = SubscriptionMidlet.loadImage("stoneSCarpet");
        this.stoneImages[Listener.FREEZE] = SubscriptionMidlet.loadImage("stoneSFreeze");
        this.stoneImages[Listener.SKULL] = SubscriptionMidlet.loadImage("stoneSSkull");
        this.miniStoneImages[0] = SubscriptionMidlet.loadImage("stoneMiniGr");
        this.miniStoneImages[1] = SubscriptionMidlet.loadImage("stoneMiniYe");
        this.miniStoneImages[2] = SubscriptionMidlet.loadImage("stoneMiniRe");
        this.miniStoneImages[3] = SubscriptionMidlet.loadImage("stoneMiniBl");
        this.miniStoneImages[4] = SubscriptionMidlet.loadImage("stoneMiniOr");
        this.miniStoneImages[5] = SubscriptionMidlet.loadImage("stoneMiniTe");
        this.miniStoneImages[6] = SubscriptionMidlet.loadImage("stoneMiniWh");
        this.miniStoneImages[7] = SubscriptionMidlet.loadImage("stoneMiniUnknown");
        // The blank is sized like the first mini stone and fills preview slots that are not in
        // use.
        this.miniStoneImages[8] = createBlankImage(this.miniStoneImages[0].getWidth(), this.miniStoneImages[0].getHeight());
        this.stoneAnimHideImage = SubscriptionMidlet.loadImage("stoneAnimHide");
        // Frame width is the sheet width over the frame count; for example, a 64-pixel strip of 4
        // frames gives 16-pixel frames.
        this.stoneAnimHideWidth = this.stoneAnimHideImage.getWidth() / 4;
        this.stoneAnimShowImage = SubscriptionMidlet.loadImage("stoneAnimShow");
        this.stoneAnimShowWidth = this.stoneAnimShowImage.getWidth() / 4;
        this.stoneAnimTeleportImage = SubscriptionMidlet.loadImage("stoneAnimTeleport");
        this.stoneAnimTeleportWidth = this.stoneAnimTeleportImage.getWidth() / 10;
        this.explosionImage = SubscriptionMidlet.loadImage("expl");
        this.explosionWidth = this.explosionImage.getWidth() / 6;
        this.tornadoImage = SubscriptionMidlet.loadImage("tornado");
        this.tornadoWidth = this.tornadoImage.getWidth() / 11;
        this.selectorImage = SubscriptionMidlet.loadImage("sel");
        this.actionImage = SubscriptionMidlet.loadImage("act");
        this.actionWidth = this.actionImage.getWidth() / 8;
        this.undoImage1 = SubscriptionMidlet.loadImage("undo1");
        this.undoImage2 = SubscriptionMidlet.loadImage("undo2");
        this.undoImage3 = SubscriptionMidlet.loadImage("undo3");
        this.freezeImage = SubscriptionMidlet.loadImage("freeze");
        this.freezeWidth = this.freezeImage.getWidth() / 4;
        this.turnLimitImage = SubscriptionMidlet.loadImage("hudTurnLimit");
        this.arrowImage = SubscriptionMidlet.loadImage("arrow");
        this.arrowWidth = this.arrowImage.getWidth() / 4;
        this.progressImage = SubscriptionMidlet.loadImage("hudProgress");
        this.undoButtonImage = SubscriptionMidlet.loadImage("hudButUndo");
        this.pauseButtonImage = SubscriptionMidlet.loadImage("hudButPause");
        this.pointsImage = SubscriptionMidlet.loadImage("points");
        // Only a points image taller than scaleHeight goes through M.scaleImage; an image of equal
        // or smaller height is used as it is.
        if (this.pointsImage.getHeight() > this.scaleHeight) {
            this.pointsImageScaled = M.scaleImage(this.pointsImage, this.scaleHeight);
        }
        else {
            this.pointsImageScaled = this.pointsImage;
        }
        this.tickAnimImage = SubscriptionMidlet.loadImage("tickAnim");
        this.tickAnimWidth = this.tickAnimImage.getWidth() / 4;
        // Cuts out the last frame. For a strip 64 wide with 16-pixel frames it takes x 48 to 64 at
        // full height.
        this.tickImage = Image.createImage(this.tickAnimImage, this.tickAnimImage.getWidth() - this.tickAnimWidth, 0, this.tickAnimWidth, this.tickAnimImage.getHeight(), 0);
        this.tickImageScaled = M.scaleImage(this.tickImage, this.scaleHeight);
        this.pendingCommands = new Vector();
        this.pendingEvents = new Vector();
        this.menus = new Vector();
        // Board2 is created after ScoreTable, whose settings the code below then applies to the
        // board.
        this.scoreTracker = new Stats(this);
        this.levelSettings = new ScoreTable(this);
        this.goals = new GoalList(this);
        this.board = new Board2(this);
        this.scoreDisplay = new ScorePanel(this);
        if (!this.isFreshLevel) {
            // Resumed turn: the record slot computed for this turn is read, and game.savedBoard is
            // applied only when its turn matches. Otherwise the board is cleared and gameState is
            // soft-reset.
            final int slot = M.computeSlot(turn);
            this.game.readRecord(slot);
            if (turn == this.game.savedBoard.turn) {
                this.game.savedBoard.restore(this);
            }
            else {
                this.board.clearAll();
                this.game.gameState.softReset();
            }
        }
        else {
            // Fresh level: ScoreTable may preset a board state and a count of starting stones, and
            // NO_STATE or a count of zero skips that step.
            if (this.levelSettings.state != ScoreTable.NO_STATE) {
                this.board.setState(this.levelSettings.state);
            }
            if (this.levelSettings.startStones != 0) {
                this.board.spawnCount(this.levelSettings.startStones);
            }
            // the level's skulls, unless they were removed (2053)
            for (byte i = 0; i < this.levelSettings.skulls && !this.game.gameState.dirty; ++i) {
                // randomFreeCell picks each skull's cell. The dirty flag is rechecked on every
                // pass, so the loop places either levelSettings.skulls skulls or none.
                this.board.placeMarker(Listener.SKULL, this.board.randomFreeCell());
            }
        }
        // The free-cell count is taken after seeding, so drawBoard can cap its previews at it.
        this.scoreTracker.freeCount = this.board.freeCount();
        // Preview rings start empty and are filled lazily through getStone and getNextCell.
        this.nextKinds = new byte[5];
        this.nextCells = new byte[3];
        this.nextKindOffset = 0;
        this.nextCellOffset = 0;
        this.resetRandomStones();
        this.stoneRowY = new int[] { 31, 30, 29, 30, 31 };
        // levelGoal starts one above gameState.moves; markDialogShown for 2060 or 2061 raises it
        // to two above.
        this.board.levelGoal = this.game.gameState.moves + 1;
        // flagChanged, which turns on reachable-cell highlighting, is set when the settings were
        // restored, when gameState.elapsed is under 150000, when gameState.paused is set (done by
        // command result 20610), or when 2060 is not recorded in gameState.flags and fewer than 6
        // moves were made. For example, elapsed 200000, not paused and 2060 recorded leaves
        // highlighting off.
        if (this.levelSettings.restored) {
            this.board.flagChanged = true;
        }
        else if (this.game.gameState.elapsed < 150000) {
            this.board.flagChanged = true;
        }
        else if (this.game.gameState.paused) {
            this.board.flagChanged = true;
        }
        else if (!this.checkItemFlag((byte)1, (short)2060) && this.scoreTracker.moveCount < 6) {
            this.board.flagChanged = true;
        }
        // The first matching case sets colorHintLocked, and only gameState.frozen also turns on
        // hintsOverride; for example, a score of 100666 or more locks the colour hints.
        if (this.game.gameState.frozen) {
            this.hintsOverride = true;
            this.colorHintLocked = true;
        }
        else if (this.levelSettings.hintOverride) {
            this.colorHintLocked = true;
        }
        else if (this.game.gameState.won) {
            this.colorHintLocked = true;
        }
        else if (this.scoreDisplay.getScore() >= 100666) {
            this.colorHintLocked = true;
        }
        else if (!this.checkItemFlag((byte)1, (short)2062)) {
            this.colorHintLocked = true;
        }
        // Any one of these sets threeHintLocked: levelSettings.unlocked, gameState.lost, a level
        // of 15 or more, or 2064 not recorded in gameState.flags.
        if (this.levelSettings.unlocked) {
            this.threeHintLocked = true;
        }
        else if (this.game.gameState.lost) {
            this.threeHintLocked = true;
        }
        else if (this.levelNumber >= 15) {
            this.threeHintLocked = true;
        }
        else if (!this.checkItemFlag((byte)1, (short)2064)) {
            this.threeHintLocked = true;
        }
        // Once timer removal has been bought (bonusEnabled, set by command result 20540), every
        // later screen starts with the level timer off.
        if (this.game.gameState.bonusEnabled) {
            this.levelSettings.active = false;
        }
        // An empty or completely full board with the timer off switches the timer on and asks the
        // board for a line check; this also applies when bonusEnabled switched the timer off just
        // above.
        if ((this.board.isBoardEmpty() || !this.board.hasFreeSpace()) && !this.levelSettings.active) {
            this.board.needsLineCheck = true;
            this.levelSettings.active = true;
        }
        // A moveTime of zero means the default of 10000.
        this.turnLimitTotal = ((this.levelSettings.moveTime != 0) ? this.levelSettings.moveTime : 10000);
        // Hold-back counters and this screen's shown-dialog flags start cleared.
        this.resetHoldBacks();
        this.clearItemFlags();
    }
    
    /**
     * Scales a stone on its first request and caches the result, so later calls return the same
     * image; kind must be 0 to 11, the length of both arrays.
     */
    public final Image getStoneImage(final int kind) {
        if (this.scaledStoneImages[kind] == null) {
            this.scaledStoneImages[kind] = M.scaleImage(this.stoneImages[kind], this.scaleHeight);
        }
        return this.scaledStoneImages[kind];
    }
    
    /**
     * Builds a width-by-height ARGB image with alpha processing on. Every pixel is 0, so the whole
     * image is transparent.
     */
    private static Image createBlankImage(final int width, final int height) {
        final int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = 0;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
    
    /**
     * Draws the board with the origin moved to (19, 46), so tile centres are board-local; the
     * translate at the end undoes it. Drawing order is fields, reachable highlights, next-stone
     * previews, markers, effects, the selected stone's animation, the cursor and then the slots,
     * so later items cover earlier ones.
     */
    private void drawBoard(final Graphics g) {
        g.translate(19, 46);
        final Board2 board = this.board;
        final Enumeration cellEnum = board.cells.elements();
        while (cellEnum.hasMoreElements()) {
            ((Tile)cellEnum.nextElement()).paintField(g);
        }
        // Reachable cells are marked only while flagChanged is on: always in board state 2, and in
        // board state 8 only outside the cooldown.
        if (board.flagChanged) {
            switch (board.currentState) {
                case 2: {
                    final Enumeration highlightEnum = board.cells.elements();
                    while (highlightEnum.hasMoreElements()) {
                        final Tile tile = (Tile)highlightEnum.nextElement();
                        if (tile.isReached()) {
                            tile.paintReachable(g);
                        }
                    }
                    break;
                }
                case 8: {
                    if (!board.inCooldown) {
                        final Enumeration highlightEnum = board.cells.elements();
                        while (highlightEnum.hasMoreElements()) {
                            final Tile tile = (Tile)highlightEnum.nextElement();
                            if (tile.isReached()) {
                                tile.paintReachable(g);
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // small previews of the next stones at the cells where they will appear
        if (board.game.threeHintLocked) {
            // At most three previews are drawn, and fewer when the board has fewer free cells, so
            // no more distinct cells are asked for than are free; two free cells give two
            // previews.
            final int count = Math.min(3, board.game.scoreTracker.freeCount);
            for (byte i = 0; i < count; ++i) {
                final byte cellIndex = board.game.getNextCell(i);
                final Tile tile = (Tile)board.cells.get(new Integer(cellIndex));
                Image img;
                // Preview i shows its real kind when isHintShown(i) is true, and otherwise the
                // hidden-kind image 7.
                if (board.game.isHintShown(i)) {
                    final byte kind = board.game.getStone(i);
                    img = board.game.miniStoneImages[kind];
                }
                else {
                    img = board.game.miniStoneImages[7];
                }
                if (img != null) {
                    // Centres the image on the tile: with centerX 40 and width 10 it is drawn at x
                    // 35. Anchor 20 is TOP|LEFT.
                    g.drawImage(img, tile.centerX - (img.getWidth() >> 1), tile.centerY - (img.getHeight() >> 1), 20);
                }
            }
        }
        board.paintMarkers(g);
        board.paintEffects(g);
        // The selected stone's animation is drawn on top only in board state 2, and only when its
        // animation and image both exist.
        switch (board.currentState) {
            case 2: {
                final Listener selectedStone = board.getSelected();
                if (selectedStone != null && selectedStone.selected && selectedStone.animation != null && selectedStone.animation.image != null) {
                    selectedStone.animation.draw(g);
                }
                break;
            }
            default: {
                break;
            }
        }
        // The cursor frame is centred on the tile at board.cursor, which must be a key in
        // board.cells.
        final Tile cursorTile = (Tile)board.cells.get(new Integer(board.cursor));
        if (board.game.selectorImage != null) {
            final int selX = cursorTile.centerX - (board.game.selectorImage.getWidth() >> 1);
            final int selY = cursorTile.centerY - (board.game.selectorImage.getHeight() >> 1);
            g.drawImage(board.game.selectorImage, selX, selY, 20);
        }
        board.paintSlots(g);
        g.translate(-19, -46);
    }
    
    /**
     * Draws the level number at x 79, five pixels below textY. Text of up to two characters is
     * drawn one character at a time, (i << 3) / 2 = 4 pixels apart, so 07 puts 0 at x 79 and 7 at
     * x 83; longer text is drawn in a single call.
     */
    private void drawLevelText(final Graphics g) {
        final int x = 79;
        final int y = this.textY + 5;
        if (this.levelText != null) {
            if (this.levelText.length() <= 2) {
                for (int i = 0; i < this.levelText.length(); ++i) {
                    this.fontLarge.drawString(g, new StringBuffer().append(this.levelText.charAt(i)).toString(), x + (i << 3) / 2, y, 0);
                }
            }
            else {
                this.fontLarge.drawString(g, this.levelText, x, y, 0);
            }
        }
    }
    
    /**
     * Decides whether preview position 0 to 4 shows its real kind. hintsOverride shows all
     * positions; with colorHintLocked, positions 0 to 2 show and 3 and 4 stay hidden; otherwise
     * only position 0 shows. Positions outside 0 to 4 count as shown.
     */
    private boolean isHintShown(final byte position) {
        if (this.hintsOverride) {
            return true;
        }
        if (this.colorHintLocked) {
            switch (position) {
                case 0:
                case 1:
                case 2: {
                    return true;
                }
                case 3:
                case 4: {
                    return false;
                }
                default: {
                    return true;
                }
            }
        }
        else {
            switch (position) {
                case 0: {
                    return true;
                }
                case 1:
                case 2:
                case 3:
                case 4: {
                    return false;
                }
                default: {
                    return true;
                }
            }
        }
    }
    
    /**
     * Draws five preview slots across the top at x = 50 + i times the image width. Slots 1 to 3
     * are always used, while slots 0 and 4 are used only with hintsOverride, and unused slots get
     * the transparent blank. position counts the used slots and selects the hint rule; showCount
     * counts revealed stones, so getStone is read in the order 0, 1, 2 with no gaps.
     */
    private void drawStoneRow(final Graphics g) {
        byte offset = 0;
        byte showCount = 0;
        for (byte i = 0; i < 5; ++i) {
            boolean visible = true;
            switch (i) {
                default: {
                    visible = true;
                    break;
                }
                case 0: {
                    visible = (this.hintsOverride || false);
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    visible = (this.hintsOverride || true);
                    break;
                }
                case 4: {
                    visible = (this.hintsOverride || false);
                    break;
                }
            }
            Image img;
            // Without the override, slot 1 is position 0, slot 2 is position 1 and slot 3 is
            // position 2; with the override, slot i is position i.
            if (visible) {
                final byte position = offset++;
                if (this.isHintShown(position)) {
                    final byte kind = this.getStone(showCount++);
                    img = this.miniStoneImages[kind];
                }
                else {
                    img = this.miniStoneImages[7];
                }
            }
            else {
                img = this.miniStoneImages[8];
            }
            if (img != null) {
                // With 12-pixel images, slot 3 is drawn at x 50 + 36 = 86, and stoneRowY gives its
                // top.
                g.drawImage(img, 50 + i * img.getWidth(), this.stoneRowY[i], 20);
            }
        }
    }
    
    /**
     * Draws the pause menu. On the first call after enabled was cleared, it paints the full frame
     * once and dims it with the checkerboard; later calls only repaint the panel at (4, 24) over
     * that. While the rows scroll (offsetY non-zero), copies shifted by the full list height are
     * also painted above and below, so the wrap-around shows inside the clip.
     */
    private void drawPauseMenu(final Graphics g) {
        if (!this.pauseMenu.enabled) {
            this.pauseMenu.enabled = true;
            this.paintFrame(g);
            GameView.drawCheckerboard(g);
        }
        g.translate(4, 24);
        final BoardView menu = this.pauseMenu;
        final int previousColor = g.getColor();
        g.setColor(-2175585);
        g.fillRoundRect(0, 0, 119, 112, 12, 12);
        g.setColor(-13421782);
        g.fillRoundRect(2, 2, 115, 108, 12, 12);
        g.translate(menu.rows.x, menu.rows.y);
        final int viewW = menu.rows.trackWidth;
        final int viewH = menu.rows.height;
        // Height of the whole row list, step times count; for example, 5 rows of 18 pixels give
        // 90.
        final int viewSpan = menu.rows.step * menu.rows.count;
        // The clip is saved before being narrowed to the track and restored after, so the rows
        // cannot draw outside the track and the caller's clip survives.
        saveClip(g);
        g.clipRect(0, 0, viewW, viewH);
        if (menu.offsetY != 0) {
            menu.paint(g, -viewSpan);
            menu.paint(g, viewSpan);
        }
        menu.paint(g, 0);
        restoreClip(g);
        g.translate(-menu.rows.x, -menu.rows.y);
        g.setColor(previousColor);
        g.translate(-4, -24);
    }
    
    /**
     * Draws each sliding panel as a nine-piece frame from Menu.images: four corner pieces, then
     * the top, bottom, left and right edges and the centre, each tiled under its own clip. Its
     * text lines and optional goal widget follow. Panels are drawn in list order, and drawing
     * stops after the first panel whose hasShown is false.
     */
    private void drawMenus(final Graphics g) {
        if (this.menus.isEmpty()) {
            return;
        }
        for (int panelIndex = 0; panelIndex < this.menus.size(); ++panelIndex) {
            final Menu panel = (Menu)this.menus.elementAt(panelIndex);
            g.translate(panel.menuX, panel.menuY);
            final int totalW = panel.menuWidth;
            // Each panel is drawn iconWidth taller than its menuHeight.
            final int totalH = panel.menuHeight + panel.iconWidth;
            saveClip(g);
            // cornerX and cornerY are where the right and bottom pieces start, and bodyW and bodyH
            // span the gap between the corners. For example, width 100 with iconWidth 10 and
            // doubleIconWidth 20 gives cornerX 90 and bodyW 80.
            final int cornerX = totalW - panel.iconWidth;
            final int cornerY = totalH - panel.iconWidth;
            final int bodyW = totalW - panel.doubleIconWidth;
            final int bodyH = totalH - panel.doubleIconWidth;
            g.drawImage(Menu.images[0], 0, 0, 20);
            g.drawImage(Menu.images[2], cornerX, 0, 20);
            g.drawImage(Menu.images[6], 0, cornerY, 20);
            g.drawImage(Menu.images[8], cornerX, cornerY, 20);
            // Each edge loop steps by doubleIconWidth, and the clip cuts off any tile that would
            // run into a corner.
            g.setClip(panel.iconWidth, 0, bodyW, panel.iconWidth);
            for (int x = panel.iconWidth; x < cornerX; x += panel.doubleIconWidth) {
                g.drawImage(Menu.images[1], x, 0, 20);
            }
            g.setClip(panel.iconWidth, cornerY, bodyW, panel.iconWidth);
            for (int x = panel.iconWidth; x < cornerX; x += panel.doubleIconWidth) {
                g.drawImage(Menu.images[7], x, cornerY, 20);
            }
            g.setClip(0, panel.iconWidth, panel.iconWidth, bodyH);
            for (int y = panel.iconWidth; y < cornerY; y += panel.doubleIconWidth) {
                g.drawImage(Menu.images[3], 0, y, 20);
            }
            g.setClip(cornerX, panel.iconWidth, panel.iconWidth, bodyH);
            for (int y = panel.iconWidth; y < cornerY; y += panel.doubleIconWidth) {
                g.drawImage(Menu.images[5], cornerX, y, 20);
            }
            g.setClip(panel.iconWidth, panel.iconWidth, bodyW, bodyH);
            for (int x = panel.iconWidth; x < cornerX; x += panel.doubleIconWidth) {
                for (int y = panel.iconWidth; y < cornerY; y += panel.doubleIconWidth) {
                    g.drawImage(Menu.images[4], x, y, 20);
                }
            }
            restoreClip(g);
            if (panel.items != null) {
                // Null items are skipped without advancing lineY, so the next item takes their
                // line.
                int lineY = panel.textY + panel.textShift;
                for (int idx = 0; idx < panel.items.length; ++idx) {
                    if (panel.items[idx] != null) {
                        panel.font.drawString(g, panel.items[idx], panel.itemX[idx], lineY, 0);
                        lineY += panel.itemHeight;
                    }
                }
            }
            if (panel.widget != null) {
                final GoalView goalView = (GoalView)panel.widget;
                final boolean revealed;
                // States 0 and 1 mark the goal view as sliding in, and every later state marks it
                // as revealed.
                switch (panel.state) {
                    case 0:
                    case 1: {
                        revealed = false;
                        break;
                    }
                    default: {
                        revealed = true;
                        break;
                    }
                }
                goalView.slidingIn = !revealed;
                // Subtraction binds tighter than the shift, so this is (menuWidth - widget width)
                // / 2; for example, 120 and 80 give 20.
                final int widgetX = panel.menuWidth - panel.widget.width >> 1;
                final int widgetY = panel.menuHeight - panel.widget.height >> 1;
                g.translate(widgetX, widgetY);
                panel.widget.render(panel.game.pendingCount, g);
                g.translate(-widgetX, -widgetY);
            }
            g.translate(-panel.menuX, -panel.menuY);
            // A panel that has not yet shown ends the loop, so panels behind it are not drawn this
            // frame.
            if (!panel.hasShown()) {
                return;
            }
        }
    }
    
    /**
     * Paints the whole play screen in a fixed order: solid fill, background, score digits, level
     * number, warning arrows, time bar, progress bar, pressed buttons, board, preview row, gauge
     * and sliding panels. Nothing is drawn once hidden is set.
     */
    private void paintFrame(final Graphics g) {
        if (this.hidden) {
            return;
        }
        // The fill colour is set only for the fill, and the caller's colour is put back
        // afterwards.
        final int originalColor = g.getColor();
        g.setColor(-16777216);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(originalColor);
        if (this.lvl0Background != null) {
            g.drawImage(this.lvl0Background, 0, 0, 20);
        }
        final ScorePanel panel = this.scoreDisplay;
        int panelY = panel.digitY;
        // While the bonus flash runs, the digit sheet is raised by yOffset, which updateScore
        // computes.
        if (panel.bonusShown) {
            panelY -= panel.yOffset;
        }
        if (panel.digitSheet != null) {
            g.drawImage(panel.digitSheet, panel.originX, panelY, 20);
        }
        if (panel.scoreText != null) {
            // A nine-character score uses the digitX table; other lengths are spaced 4 pixels
            // apart from x 38 (38 + i * 36 / 9).
            final boolean fixedLayout = panel.scoreText.length() == 9;
            final int lastChanged = panel.moveFrame;
            // Characters firstChanged to lastChanged are the moving delta digits, drawn in
            // smallFont during the animation; for example, moveFrame 5 with deltaLength 3 covers
            // positions 3, 4 and 5.
            final int firstChanged = lastChanged + 1 - panel.deltaLength;
            for (int i = 0; i < panel.scoreText.length(); ++i) {
                AdBanner font;
                if (i >= firstChanged && i <= lastChanged && panel.state == ScorePanel.STATE_ANIM) {
                    font = panel.smallFont;
                }
                else {
                    font = panel.font;
                }
                int charX;
                if (fixedLayout) {
                    charX = panel.digitX[i];
                }
                else {
                    charX = 38 + i * 36 / 9;
                }
                font.drawString(g, new StringBuffer().append(panel.scoreText.charAt(i)).toString(), charX, panel.originY, 0);
            }
        }
        this.drawLevelText(g);
        // At most one arrow animation is drawn: the first while only warnIn is set, and the second
        // while only warnOut is set.
        if ((this.warnIn || this.warnOut) && this.warnInAnim != null && this.warnOutAnim != null && this.warnInAnim.image != null && this.warnOutAnim.image != null) {
            if (this.warnIn && !this.warnOut) {
                this.warnInAnim.draw(g);
            }
            else if (!this.warnIn && this.warnOut) {
                this.warnOutAnim.draw(g);
            }
        }
        // With the timer active, the bar is hidden while flashing, drawn at full width during the
        // low-time flash, and otherwise clipped to turnLimitLeft / turnLimitTotal of its width, so
        // 60 pixels with 2500 of 10000 left shows 15. With the timer off, the bar is drawn whole.
        if (this.levelSettings.active) {
            if (!this.flashing && this.turnLimitImage != null) {
                int timeBarWidth;
                if (this.lowTimeFlashing) {
                    timeBarWidth = this.turnLimitImage.getWidth();
                }
                else {
                    timeBarWidth = this.turnLimitImage.getWidth() * this.turnLimitLeft / this.turnLimitTotal;
                }
                saveClip(g);
                g.clipRect(28, 14, timeBarWidth, this.turnLimitImage.getHeight());
                g.drawImage(this.turnLimitImage, 28, 14, 20);
                restoreClip(g);
            }
        }
        else if (this.turnLimitImage != null) {
            g.drawImage(this.turnLimitImage, 28, 14, 20);
        }
        if (this.progressImage != null) {
            // The progress bar is clipped to progressPercent of its width; 50 percent of 80 pixels
            // gives 40.
            final int progW = this.progressImage.getWidth() * this.progressPercent / 100;
            saveClip(g);
            g.clipRect(51, 145, progW, this.progressImage.getHeight());
            g.drawImage(this.progressImage, 51, 145, 20);
            restoreClip(g);
        }
        if (this.showUndo && this.undoButtonImage != null) {
            g.drawImage(this.undoButtonImage, 19, 148, 20);
        }
        if (this.showPause && this.pauseButtonImage != null) {
            g.drawImage(this.pauseButtonImage, 95, 146, 20);
        }
        this.drawBoard(g);
        this.drawStoneRow(g);
        if (this.gaugeShown && this.gaugeIn != null && this.gaugeIn.image != null) {
            this.gaugeIn.draw(g);
        }
        this.drawMenus(g);
    }
   
    /**
     * Linear search that returns the position of code in codes. A code that is absent returns 0,
     * the same as the first entry; containsCode tells the two cases apart.
     */
    public static byte indexOfCode(final short code, final short[] codes) {
        byte index = 0;
        for (byte i = 0; i < codes.length; ++i) {
            if (codes[i] == code) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * True when code occurs anywhere in codes; an empty array gives false.
     */
    public static boolean containsCode(final short code, final short[] codes) {
        boolean contains = false;
        for (byte i = 0; i < codes.length; ++i) {
            if (codes[i] == code) {
                contains = true;
                break;
            }
        }
        return contains;
    }
    
    private void resetHoldBacks() {
        for (byte i = 0; i < StoneLevelScreen.dialogCodes.length; ++i) {
            this.holdBacks[i] = 0;
        }
    }
    
    /**
     * Reads the counter at the code's position; a code not in dialogCodes reads the entry for
     * 2000.
     */
    public final int holdBackFor(final short code) {
        return this.holdBacks[indexOfCode(code, StoneLevelScreen.dialogCodes)];
    }
    
    public final void setHoldBack(final short code, final int count) {
        this.holdBacks[indexOfCode(code, StoneLevelScreen.dialogCodes)] = count;
    }
    
    /**
     * Subtracts delta from every counter. Counters may go below zero, so 100 minus 250 leaves
     * -150.
     */
    public final void countDownHoldBacks(final int delta) {
        for (byte i = 0; i < StoneLevelScreen.dialogCodes.length; ++i) {
            final int updated = this.holdBackFor(StoneLevelScreen.dialogCodes[i]) - delta;
            this.setHoldBack(StoneLevelScreen.dialogCodes[i], updated);
        }
    }
    
    /**
     * Clears only this screen's flags; the M and gameState flag stores are left untouched.
     */
    private void clearItemFlags() {
        for (byte i = 0; i < StoneLevelScreen.dialogCodes.length; ++i) {
            this.itemFlags[i] = false;
        }
    }
    
    /**
     * Looks a dialog code up in one of three flag stores chosen by type. Type 2 asks M.isFlagSet;
     * type 1 reads gameState.flags at the code's place in GameState.SPRITE_IDS, and gives false
     * when the code is not listed there; type 3 reads this screen's itemFlags. Any other type
     * gives false.
     */
    public final boolean checkItemFlag(final byte type, final short code) {
        boolean result = false;
        switch (type) {
            case 2: {
                result = M.isFlagSet(code);
                break;
            }
            case 1: {
                if (containsCode(code, GameState.SPRITE_IDS)) {
                    result = this.game.gameState.flags[indexOfCode(code, GameState.SPRITE_IDS)];
                    break;
                }
                break;
            }
            case 3: {
                result = this.itemFlags[indexOfCode(code, StoneLevelScreen.dialogCodes)];
                break;
            }
        }
        return result;
    }
    
    /**
     * Records a shown dialog in itemFlags, through M.setFlag, and in gameState.flags when the code
     * is listed in SPRITE_IDS. It then applies the side effect tied to some codes: a vibration,
     * lifting a hint lock, or turning move highlighting off.
     */
    public final void markDialogShown(final short code) {
        this.itemFlags[indexOfCode(code, StoneLevelScreen.dialogCodes)] = true;
        M.setFlag(code);
        if (containsCode(code, GameState.SPRITE_IDS)) {
            this.game.gameState.flags[indexOfCode(code, GameState.SPRITE_IDS)] = true;
        }
        switch (code) {
            case 2053: {
                this.game.vibrate(400);
                break;
            }
            case 2062: {
                this.colorHintLocked = false;
                break;
            }
            case 2064: {
                this.threeHintLocked = false;
                break;
            }
            // Move highlighting goes off, and levelGoal becomes gameState.moves + 2, one more than
            // the constructor's value.
            case 2060:
            case 2061: {
                this.board.flagChanged = false;
                this.board.levelGoal = this.game.gameState.moves + 2;
                break;
            }
        }
    }
    
    /**
     * Maps each dialog code to a fixed byte. 2001, 2010 to 2014, 2021, 2023 and every unlisted
     * code give 0, and the largest value, 126, belongs to 2020, 2022, 2030 and 2031.
     */
    public final byte dialogPriority(final short code) {
        byte result = 0;
        switch (code) {
            case 2000: {
                result = 94;
                break;
            }
            case 2001: {
                result = 0;
                break;
            }
            case 2002: {
                result = 1;
                break;
            }
            case 2010:
            case 2011:
            case 2012:
            case 2013:
            case 2014:
            case 2021:
            case 2023: {
                result = 0;
                break;
            }
            case 2020:
            case 2022:
            case 2030:
            case 2031: {
                result = 126;
                break;
            }
            case 2040:
            case 2041: {
                result = 62;
                break;
            }
            case 2050:
            case 2051: {
                result = 61;
                break;
            }
            case 2052: {
                result = 123;
                break;
            }
            case 2053:
            case 2054: {
                result = 59;
                break;
            }
            case 2060: {
                result = 124;
                break;
            }
            case 2061: {
                result = 60;
                break;
            }
            case 2062: {
                result = 57;
                break;
            }
            case 2064: {
                result = 56;
                break;
            }
            case 2063:
            case 2065:
            case 2066: {
                result = 55;
                break;
            }
            case 2067: {
                result = 54;
                break;
            }
            case 2091:
            case 2092:
            case 2093:
            case 2094: {
                result = 29;
                break;
            }
            case 2090: {
                result = 125;
                break;
            }
            case 2095: {
                result = 30;
                break;
            }
        }
        return result;
    }
    
    /**
     * Clears the pressed look of both on-screen buttons.
     */
    private void clearPressedButtons() {
        this.showUndo = false;
        this.showPause = false;
    }
    
    /**
     * Drops every queued key command along with the pressed buttons, so keys pressed before a
     * dialog or state change are not run afterwards.
     */
    private void clearPendingCommands() {
        this.clearPressedButtons();
        if (this.pendingCommands != null) {
            this.pendingCommands.removeAllElements();
        }
    }
    
    /**
     * Handles the answer to the dialog in shownDialog, where selection is the chosen button index.
     * Each branch either finishes the action here, opens a follow-up dialog, or stores the code in
     * game.lastKey and sends an onCommand code that setActive completes later. dialog ends as null
     * to close, or as GameView.KEEP_DIALOG when a follow-up or a command now owns the dialog flow.
     */
    public final void onNotify(final Object payload) {
        final MessageDialog selectedDialog = this.shownDialog;
        final short code = (short)selectedDialog.code;
        final int selection = selectedDialog.selection();
        // Queued keys are dropped first, so a key pressed while the dialog was open does not act
        // on the board afterwards.
        this.clearPendingCommands();
        MessageDialog dialog = null;
        switch (code) {
            case 2000: {
                switch (selection) {
                    case 0: {
                        // With goals incomplete, button 0 starts command 20020. With goals
                        // complete it falls through to the button 1 case, which resumes play in
                        // state 5 and closes.
                        if (!this.goals.complete) {
                            this.game.lastKey = code;
                            this.game.onCommand((short)20020);
                            dialog = GameView.KEEP_DIALOG;
                            break;
                        }
                    }
                    // Button 1 requests state 5 and falls into default, so dialog becomes null.
                    case 1: {
                        this.requestState((byte)5);
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                // After any answer the unlocked phase is updated. When this level equals phase, or
                // differs from phase - 1, phase becomes the level after this one; when this level
                // is phase - 1, phase stays. For example, level 4 with phase 4 gives nextLevel(4),
                // while level 3 with phase 4 keeps 4.
                if (this.levelNumber == this.game.gameState.phase) {
                    this.game.gameState.phase = GameState.nextLevel(this.levelNumber);
                    break;
                }
                if (this.levelNumber != this.game.gameState.phase - 1) {
                    if (this.levelNumber > this.game.gameState.phase) {
                        this.game.gameState.phase = GameState.nextLevel(this.levelNumber);
                        break;
                    }
                    this.game.gameState.phase = GameState.nextLevel(this.levelNumber);
                    break;
                }
                break;
            }
            // For all four codes, button 0 runs command 20020 and any other button closes.
            case 2001:
            case 2002:
            case 2013:
            case 2014: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20020);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            // Pause-menu dialog: 0 runs command 20020; 1 replays this level through state 9 with
            // pendingState 100; 2 leaves through state 9 with pendingState 3; 3 resumes play; 4
            // opens dialog 2001.
            case 2010: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20020);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    case 1: {
                        // dirty is cleared, so the next screen's constructor places the level's
                        // skulls again.
                        this.game.gameState.softReset();
                        this.game.gameState.dirty = false;
                        this.requestState((byte)9);
                        this.game.pendingState = 100;
                        dialog = null;
                        break;
                    }
                    case 2: {
                        this.requestState((byte)9);
                        this.game.pendingState = 3;
                        dialog = null;
                        break;
                    }
                    case 3: {
                        this.resumeGame();
                        dialog = null;
                        break;
                    }
                    case 4: {
                        this.showDialog((short)2001);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            // Button 0 resets all game state but keeps the current turn number. It clears every
            // shown-dialog flag in both stores and turns vibrateEnabled off before leaving through
            // state 9.
            case 2011: {
                switch (selection) {
                    case 0: {
                        // The turn is read before reset() and set back right after it, so it
                        // survives the reset.
                        final int savedTurn = this.game.gameState.turn;
                        this.game.gameState.reset();
                        this.game.gameState.setTurn(savedTurn);
                        this.game.gameState.softReset();
                        this.game.gameState.dirty = false;
                        this.clearItemFlags();
                        M.clearAllFlags();
                        this.game.vibrateEnabled = false;
                        this.requestState((byte)9);
                        this.game.pendingState = 100;
                        dialog = null;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            // Any answer to 2012 just closes.
            case 2012: {
                dialog = null;
                break;
            }
            // On button 0, 2020 and 2022 each lead to their follow-up offer, 2021 and 2023
            // respectively.
            case 2020: {
                switch (selection) {
                    case 0: {
                        this.showDialog((short)2021);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            // Button 0 asks for command 20210, and button 1 restarts the level from scratch
            // through restartLevel.
            case 2021: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20210);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    case 1: {
                        this.restartLevel();
                        dialog = null;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2022: {
                switch (selection) {
                    case 0: {
                        this.showDialog((short)2023);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2023: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20230);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    case 1: {
                        this.restartLevel();
                        dialog = null;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            // Button 0 moves on to the next level; every answer closes the dialog.
            case 2030: {
                switch (selection) {
                    case 0: {
                        this.advanceLevel();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                dialog = null;
                break;
            }
            case 2031: {
                switch (selection) {
                    case 0: {
                        // Adding the current score to itself doubles it, so 1200 becomes 2400;
                        // when the result is higher it replaces bestPoints, and bestLevel becomes
                        // the next level.
                        final int perfectBonus = this.scoreDisplay.getScore();
                        this.scoreDisplay.addScore(perfectBonus);
                        final int updatedScore = this.scoreDisplay.getScore();
                        if (updatedScore > this.game.gameState.bestPoints) {
                            this.game.gameState.bestPoints = updatedScore;
                            this.game.gameState.bestLevel = GameState.nextLevel(this.levelNumber);
                        }
                        this.advanceLevel();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                dialog = null;
                break;
            }
            case 2040: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20400);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    case 1: {
                        // Declining the swap increments gameState.cooldown and returns to play.
                        ++this.game.gameState.cooldown;
                        this.requestState((byte)5);
                        dialog = null;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2041: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20410);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    case 1: {
                        // Declining the teleport increments gameState.moves and returns to play.
                        ++this.game.gameState.moves;
                        this.requestState((byte)5);
                        dialog = null;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2050:
            case 2051: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        // Both undo-limit dialogs choose the command from gameState.pending rather
                        // than from which dialog was shown: 20500 when it is 0, otherwise 20510.
                        if (this.game.gameState.pending == 0) {
                            this.game.onCommand((short)20500);
                        }
                        else {
                            this.game.onCommand((short)20510);
                        }
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2052: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20520);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2053: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20530);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2054: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20540);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            // 2060 and 2061 share command 20610.
            case 2060:
            case 2061: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20610);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            // 2062 and 2064 are notices; button 0 leads to their offers, 2063 and 2065.
            case 2062: {
                switch (selection) {
                    case 0: {
                        this.showDialog((short)2063);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2063: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20630);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2064: {
                switch (selection) {
                    case 0: {
                        this.showDialog((short)2065);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2065: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20650);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2066: {
                switch (selection) {
                    case 0: {
                        this.game.lastKey = code;
                        this.game.onCommand((short)20660);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            case 2067: {
                switch (selection) {
                    case 0: {
                        // Queues command 9, which update turns into the next hint dialog.
                        this.pendingCommands.addElement(new Short((short)9));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                dialog = null;
                break;
            }
            case 2090: {
                switch (selection) {
                    case 0: {
                        // Returns to play and queues event 109, which unlocks the other goals and
                        // asks for dialog 2002.
                        this.requestState((byte)5);
                        this.pendingEvents.addElement(new Short((short)109));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                dialog = null;
                break;
            }
            case 2091:
            case 2092:
            case 2093:
            case 2094: {
                dialog = null;
                break;
            }
            // Button 0 opens the skull-removal offer 2053 and calls vibrate(400).
            case 2095: {
                switch (selection) {
                    case 0: {
                        this.showDialog((short)2053);
                        this.game.vibrate(400);
                        dialog = GameView.KEEP_DIALOG;
                        break;
                    }
                    default: {
                        dialog = null;
                        break;
                    }
                }
                break;
            }
            default: {
                dialog = null;
                break;
            }
        }
        // On close, the selection is cancelled and any state change stored in game is applied
        // right away.
        if (dialog == null) {
            if (this.pauseMenu != null) {
                // the pause menu is drawn anew over the dimmed board
                this.pauseMenu.enabled = false;
            }
            this.cancelSelection();
            if (this.game.hasPendingState()) {
                this.game.applyPendingState();
            }
        }
        else if (dialog != GameView.KEEP_DIALOG && dialog == null) {
            this.cancelSelection();
        }
    }
    
    /**
     * Completes the command that onNotify started. It reads and zeroes game.lastCommand and
     * game.lastKey, so a repeated call finds command 0 and only closes. When active is true it
     * applies the result; when false it reopens the dialog stored in lastKey. Board changes are
     * queued in pendingEvents for update rather than done here.
     */
    public final void setActive(final boolean active) {
        final short command = this.game.lastCommand;
        this.game.lastCommand = 0;
        final short key = this.game.lastKey;
        this.game.lastKey = 0;
        this.clearPendingCommands();
        MessageDialog overlay = null;
        switch (command) {
            case 0: {
                overlay = null;
                break;
            }
            case 20020: {
                // A successful 20020 returns to play, syncs the pause menu's recorded mode,
                // resumes when cellFlags is non-zero, and queues event 108, which completes every
                // goal.
                if (active) {
                    this.requestState((byte)5);
                    if (this.pauseMenu != null) {
                        final BoardView mb = this.pauseMenu;
                        final Byte requested = mb.mode;
                        // mode and lastMode are Byte objects compared by reference, so a different
                        // Byte object counts as a change.
                        if (mb.lastMode != requested) {
                            mb.lastMode = requested;
                            mb.cellFlags = requested;
                        }
                        if (mb.cellFlags != 0) {
                            this.resumeGame();
                        }
                    }
                    this.pendingEvents.addElement(new Short((short)108));
                    this.goals.purchased = true;
                    overlay = null;
                    break;
                }
                // On failure the same dialog is reopened, and the dialog flow stays open.
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20210: {
                if (active) {
                    this.requestState((byte)5);
                    this.pendingEvents.addElement(new Short((short)97));
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20230: {
                if (active) {
                    this.requestState((byte)5);
                    // Queues an undo that ignores the step limit (105) and a board reward (99),
                    // and lets progress update again.
                    this.pendingEvents.addElement(new Short((short)105));
                    this.pendingEvents.addElement(new Short((short)99));
                    this.progressFrozen = false;
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20400: {
                if (active) {
                    // 20400 queues event 95, which performs the stored swap when both stones are
                    // still on the board.
                    this.pendingEvents.addElement(new Short((short)95));
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20410: {
                if (active) {
                    // 20410 queues event 96, which performs the stored teleport.
                    this.pendingEvents.addElement(new Short((short)96));
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20500:
            case 20510: {
                if (active) {
                    final GameState state = this.game.gameState;
                    // Raises the undo step allowance by one, capped at 9: 3 becomes 4 and 9 stays
                    // 9. Event 104 then retries the undo.
                    final int nextPending = state.pending + 1;
                    if (nextPending > 9) {
                        state.pending = 9;
                    }
                    else if (nextPending >= 0) {
                        state.pending = (byte)nextPending;
                    }
                    this.pendingEvents.addElement(new Short((short)104));
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20520: {
                if (active) {
                    // Keeps the best score and its level across a full reset, then starts over at
                    // that level with those points.
                    final byte savedStage = this.game.gameState.bestLevel;
                    final int savedStreak = this.game.gameState.bestPoints;
                    this.game.gameState.reset();
                    this.game.gameState.softReset();
                    this.game.gameState.dirty = false;
                    this.game.gameState.setLevel(savedStage);
                    this.scoreDisplay.game.game.gameState.setPoints(savedStreak);
                    this.requestState((byte)9);
                    this.game.pendingState = 100;
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20530: {
                if (active) {
                    // Setting dirty makes later screens skip skull seeding, and event 98 removes
                    // the skulls now.
                    this.game.gameState.dirty = true;
                    this.pendingEvents.addElement(new Short((short)98));
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20540: {
                if (active) {
                    // Turns the move timer off: it is refilled first if it is running, and
                    // bonusEnabled in gameState keeps it off on every later screen.
                    if (this.levelSettings.active) {
                        this.resetTimer();
                    }
                    this.game.gameState.bonusEnabled = true;
                    this.levelSettings.active = false;
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20610: {
                if (active) {
                    // 20610, 20630, 20650 and 20660 each set a persistent gameState flag and queue
                    // the event that applies it now. paused turns highlighting on, won sets
                    // colorHintLocked, lost sets threeHintLocked and frozen sets hintsOverride;
                    // the constructor reads the same flags on later screens.
                    this.game.gameState.paused = true;
                    this.pendingEvents.addElement(new Short((short)100));
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20630: {
                if (active) {
                    this.game.gameState.won = true;
                    this.pendingEvents.addElement(new Short((short)101));
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20650: {
                if (active) {
                    this.game.gameState.lost = true;
                    this.pendingEvents.addElement(new Short((short)102));
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            case 20660: {
                if (active) {
                    this.game.gameState.frozen = true;
                    this.pendingEvents.addElement(new Short((short)103));
                    overlay = null;
                    break;
                }
                this.showDialog(key);
                overlay = GameView.KEEP_DIALOG;
                break;
            }
            default: {
                overlay = null;
                break;
            }
        }
        if (overlay == null) {
            if (this.pauseMenu != null) {
                // the pause menu is drawn anew over the dimmed board
                this.pauseMenu.enabled = false;
            }
            this.cancelSelection();
            if (this.game.hasPendingState()) {
                this.game.applyPendingState();
            }
        }
        else if (overlay != GameView.KEEP_DIALOG && overlay == null) {
            this.cancelSelection();
        }
    }
    
    /**
     * Returns to play (state 5) and queues event 111, so update closes the pause menu on its next
     * frame. It ends a running pause first and drops queued keys.
     */
    private void resumeGame() {
        this.requestState((byte)5);
        this.pendingEvents.addElement(new Short((short)111));
        if (this.isPaused()) {
            this.endPause();
        }
        this.clearPendingCommands();
    }
    
    /**
     * Tears down the pause menu: ends the pause, sets mode 0, drops the menu's arrays and its link
     * to this screen, and clears pauseMenuShown so update draws the normal frame again. pauseMenu
     * must be non-null when this is called.
     */
    public final void closePauseMenu() {
        if (this.isPaused()) {
            this.endPause();
        }
        this.pauseMenu.setMode((byte)0);
        final BoardView menu = this.pauseMenu;
        menu.cellKinds = null;
        menu.cellLabels = null;
        menu.cellHighlight = null;
        menu.cellAnimated = null;
        menu.cellTextWidths = null;
        menu.lastMode = null;
        menu.prevMode = null;
        menu.mode = null;
        menu.pendingMode = null;
        menu.game = null;
        this.pauseMenu = null;
        this.showPause = false;
        this.pauseMenuShown = false;
    }
    
    /**
     * Runs every frame in state 7. When pendingMode is a different Byte object than prevMode, it
     * rebuilds the layout for the new mode; in modes 1 to 3 it then advances the row scroll
     * animation.
     */
    private void updatePauseMenu() {
        final BoardView menu = this.pauseMenu;
        final int delta = this.nowDelta;
        final Byte requested = menu.pendingMode;
        boolean modeChanged;
        if (menu.prevMode != requested) {
            menu.prevMode = requested;
            menu.mode = requested;
            modeChanged = true;
        }
        else {
            modeChanged = false;
        }
        final byte mode = menu.mode;
        if (modeChanged) {
            menu.cellKinds = BoardView.layoutFor(mode);
            final int itemCount = menu.cellKinds.length;
            // At most five rows are visible at once, so 8 items give a Wave of 8 rows with 5
            // visible.
            final int visibleCount = Math.min(itemCount, 5);
            menu.rows = new Wave(101, 94, 9, 9, itemCount, visibleCount);
            // rowCount is half of segments - 1, so 11 segments give 5; it also seeds scrollOffset.
            menu.rowCount = menu.rows.segments - 1 >> 1;
            menu.scrollOffset = menu.rowCount;
            menu.animating = false;
            menu.resetOffset();
            menu.delay = 0;
            menu.cellLabels = new String[24];
            // Labels and flags are copied into fresh arrays, so per-menu changes leave the static
            // tables untouched.
            System.arraycopy(BoardView.LABEL_STRINGS, 0, menu.cellLabels, 0, menu.cellLabels.length);
            menu.cellHighlight = new boolean[24];
            System.arraycopy(BoardView.ringEnabled, 0, menu.cellHighlight, 0, menu.cellHighlight.length);
            menu.cellAnimated = new boolean[24];
            System.arraycopy(BoardView.DEFAULT_FLAGS, 0, menu.cellAnimated, 0, menu.cellAnimated.length);
            // The row of kind 0 is animated only when collectOptions currently offers something.
            for (byte i = 0; i < menu.rows.count; ++i) {
                if (menu.cellKinds[i] == 0) {
                    if (menu.game.collectOptions().size() == 0) {
                        menu.cellAnimated[menu.cellKinds[i]] = false;
                    }
                    else {
                        menu.cellAnimated[menu.cellKinds[i]] = true;
                    }
                }
            }
            // Width starts at 59, grows to the widest label, and each label's width is kept for
            // later drawing.
            menu.cellWidth = 59;
            menu.cellTextWidths = new int[menu.rows.count];
            for (byte i = 0; i < menu.rows.count; ++i) {
                final int labelWidth = menu.font.stringWidth(menu.cellLabels[menu.cellKinds[i]]);
                if (menu.cellWidth < labelWidth) {
                    menu.cellWidth = labelWidth;
                }
                menu.cellTextWidths[i] = labelWidth;
            }
            // With positive padding the width becomes padding + width + padding; for example, a
            // widest label of 70 with marginX 4 and innerWidth 10 gives 18 + 70 + 18 = 106.
            final int sidePadding = menu.marginX + menu.innerWidth + menu.marginX;
            if (menu.cellWidth < sidePadding + menu.cellWidth + sidePadding) {
                menu.cellWidth = sidePadding + menu.cellWidth + sidePadding;
            }
            // Clearing enabled makes drawPauseMenu repaint the dimmed background once for the new
            // layout.
            menu.enabled = false;
        }
        switch (mode) {
            case 1:
            case 2:
            case 3: {
                // delay counts down by nowDelta. The curve index is scaled against 500 and falls
                // toward 0 with delay, and offsetY = offsetX * curve >> 10, so offsetX 18 with
                // curve entry 512 gives 9. When delay runs out, the offset is reset and animating
                // is cleared.
                if (menu.animating) {
                    menu.delay -= delta;
                    boolean done;
                    if (menu.delay > 0) {
                        final int from = 0 - menu.offsetX;
                        final int index = (M.slideCurve.length - 1) * menu.delay / 500;
                        menu.offsetY = -(from * M.slideCurve[index] >> 10);
                        done = false;
                    }
                    else {
                        done = true;
                    }
                    if (done) {
                        menu.animating = false;
                        menu.resetOffset();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Copies the current stones into game.savedBoard for the current turn: it sets the turn
     * number, clears the cells, then stores each marker's kind at its cell index. It records the
     * turn in gameState.savedTurns at the turn's slot, which undoMove later compares against, and
     * remembers the slot for the TOKEN_SAVE_SNAPSHOT write. Nothing is written to storage here.
     */
    public final void saveBoardSnapshot() {
        final int turn = this.game.gameState.turn;
        final int slot = M.computeSlot(turn);
        this.game.savedBoard.turn = turn;
        final Board snapshot = this.game.savedBoard;
        final Hashtable stones = this.board.markers;
        snapshot.clearCells();
        final Enumeration e = stones.elements();
        while (e.hasMoreElements()) {
            final Listener stone = (Listener)e.nextElement();
            snapshot.kinds[stone.index] = stone.kind;
        }
        this.snapshotSlot = slot;
        this.game.gameState.savedTurns[slot] = turn;
    }
    
    /**
     * Defers storage by posting TOKEN_SAVE_SNAPSHOT, which onMessage handles by writing
     * snapshotSlot and then slot 1.
     */
    public final void requestSave() {
        this.game.postEvent(17, Selector.TOKEN_SAVE_SNAPSHOT);
    }
    
    /**
     * Steps the turn back by one, and starts an undo when the saved record for that earlier turn
     * exists and one of the rules below allows it; otherwise the previous turn number is put back.
     * With undo true, the step limit is ignored.
     */
    private void undoMove(final boolean undo) {
        final int previousTurn = this.game.gameState.turn;
        final GameState state = this.game.gameState;
        state.setTurn(state.turn - 1);
        final int turn = this.game.gameState.turn;
        final int slot = M.computeSlot(turn);
        final int savedTurn = this.game.gameState.savedTurns[slot];
        boolean restored = false;
        // The slot must still hold this exact turn; a slot holding a different turn number does
        // not match.
        if (savedTurn == turn) {
            if (undo) {
                this.startUndo(slot);
                restored = true;
            }
            else if (this.levelSettings.forced && this.hintsEnabled) {
                this.startUndo(slot);
                restored = true;
            }
            else if (this.game.gameState.active) {
                this.game.gameState.active = false;
                this.startUndo(slot);
                restored = true;
            }
            else {
                final GameState savedGame = this.game.gameState;
                // Finds the newest saved turn; stepsBack is how far the target turn lies behind
                // it, narrowed to a byte, and only 1 to 9 steps are considered. For example,
                // newest 12 and target 9 is 3 steps: with pending 3 or more it undoes, with
                // pending 0 it requests dialog 2050, and with pending 1 or 2 it requests dialog
                // 2051.
                int latestTurn = Integer.MIN_VALUE;
                for (byte k = 0; k < savedGame.savedTurns.length; ++k) {
                    if (savedGame.savedTurns[k] > latestTurn) {
                        latestTurn = savedGame.savedTurns[k];
                    }
                }
                final byte stepsBack = (byte)((latestTurn == Integer.MIN_VALUE ? Integer.MAX_VALUE : latestTurn) - turn);
                if (stepsBack > 0 && stepsBack < 10) {
                    final byte stepsAllowed = this.game.gameState.pending;
                    if (stepsBack <= stepsAllowed) {
                        this.startUndo(slot);
                        restored = true;
                    }
                    else if (stepsAllowed == 0) {
                        this.requestDialog((short)2050);
                    }
                    else {
                        this.requestDialog((short)2051);
                    }
                }
            }
        }
        if (!restored) {
            this.game.gameState.setTurn(previousTurn);
        }
    }
    
    /**
     * Starts an undo, but only from play (state 5). It moves to state 6, drops any selection, puts
     * the board into state 7 with undoing set, and for every tile stores a copy of its primary
     * stone as secondary, with the tile and REVEALED in slots. savedBoard is reset before
     * TOKEN_UNDO makes onMessage read the chosen slot.
     */
    private void startUndo(final int slot) {
        if (this.currentState != 5) {
            return;
        }
        this.requestState((byte)6);
        if (this.board.currentState == 2) {
            this.board.releaseMarkers();
        }
        this.board.setState((byte)7);
        this.board.undoing = true;
        final Board2 board = this.board;
        // slots is allocated once, as 81 rows of two entries, and reused by later undos.
        if (board.slots == null) {
            board.slots = new Object[81][2];
        }
        final Enumeration e = board.cells.elements();
        while (e.hasMoreElements()) {
            final Tile tile = (Tile)e.nextElement();
            final Listener primary = tile.primary;
            if (primary != null) {
                tile.secondary = new Listener(primary.game, primary.kind, primary.tile);
            }
            board.slots[tile.index][0] = tile;
            board.slots[tile.index][1] = Board2.REVEALED;
        }
        this.game.savedBoard.reset();
        this.board.clearDistances();
        this.undoSlot = slot;
        this.game.postEvent(17, Selector.TOKEN_UNDO);
    }
    
    /**
     * Keys are ignored when the base class says so, and in states 3, 6, 8 and 9; states 4, 5, 7
     * and any other state accept them.
     */
    @Override
    public final boolean ignoresKeys(final byte stage) {
        boolean allowed;
        if (super.ignoresKeys(stage)) {
            allowed = true;
        }
        else {
            switch (stage) {
                case 3:
                case 6:
                case 8:
                case 9: {
                    allowed = true;
                    break;
                }
                case 4:
                case 5:
                case 7: {
                    allowed = false;
                    break;
                }
                default: {
                    allowed = false;
                    break;
                }
            }
        }
        return allowed;
    }
    
    /**
     * Turns key events into actions. In state 7, type 0 events steer the pause menu directly; in
     * other states they only queue a command for update, and type 1 events clear the pressed
     * buttons. Always returns false.
     */
    public final boolean hitTest(final int type, final int key) {
        final byte currentState = this.getCachedState();
        if (this.ignoresKeys(currentState)) {
            return false;
        }
        if (currentState == 7) {
            if (this.pauseMenu != null && this.pauseMenu.rows != null) {
                final BoardView menu = this.pauseMenu;
                switch (type) {
                    case 0: {
                        switch (key) {
                            case -5: {
                                // The selected row's kind decides the action: some kinds switch
                                // the menu mode, 1 and 2 open dialogs 2010 and 2011, 5 resumes
                                // play, 6 and 8 toggle vibration and slowMode, and 10 to 15 lead
                                // to the unlock offers.
                                final int row = menu.rows.selected;
                                final byte kind = menu.cellKinds[row];
                                switch (kind) {
                                    case 0: {
                                        menu.setMode((byte)3);
                                        break;
                                    }
                                    case 1: {
                                        menu.game.showDialog((short)2010);
                                        break;
                                    }
                                    case 2: {
                                        menu.game.showDialog((short)2011);
                                        break;
                                    }
                                    case 3: {
                                        menu.setMode((byte)2);
                                        break;
                                    }
                                    case 5: {
                                        menu.game.resumeGame();
                                        break;
                                    }
                                    case 6: {
                                        menu.game.game.gameState.vibration = !menu.game.game.gameState.vibration;
                                        break;
                                    }
                                    case 8: {
                                        menu.game.game.slowMode = !menu.game.game.slowMode;
                                        break;
                                    }
                                    case 9: {
                                        menu.setMode((byte)1);
                                        break;
                                    }
                                    case 10: {
                                        final StoneLevelScreen screen = menu.game;
                                        // Picks a random offer, retrying up to ten times while it
                                        // equals lastPicked, so a single offer is picked again
                                        // after ten tries. -32767 marks no offer, which opens 2013
                                        // instead of 2012.
                                        final Vector options = screen.collectOptions();
                                        final int optCount = options.size();
                                        short picked;
                                        if (optCount != 0) {
                                            final short prev = screen.lastPicked;
                                            byte attempts = 0;
                                            short candidate;
                                            do {
                                                candidate = (Short)options.elementAt(SubscriptionMidlet.randomInt(optCount));
                                                ++attempts;
                                            } while (candidate == prev && attempts < 10);
                                            picked = candidate;
                                        }
                                        else {
                                            picked = -32767;
                                        }
                                        if (picked != -32767) {
                                            menu.game.pickedCode = picked;
                                            menu.game.lastPicked = picked;
                                            menu.game.showDialog((short)2012);
                                            break;
                                        }
                                        menu.game.showDialog((short)2013);
                                        break;
                                    }
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15: {
                                        final Vector options = menu.game.collectOptions();
                                        if (options.size() == 0) {
                                            menu.game.showDialog((short)2014);
                                            break;
                                        }
                                        // The row's icon code opens its own offer only when
                                        // collectOptions currently contains it; otherwise dialog
                                        // 2014 opens.
                                        final short requiredCode = BoardView.getIconCode(kind);
                                        if (options.contains(new Short(requiredCode))) {
                                            menu.game.showDialog(requiredCode);
                                            break;
                                        }
                                        menu.game.showDialog((short)2014);
                                        break;
                                    }
                                    case 16: {
                                        menu.setMode((byte)1);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            case -2: {
                                if (!menu.animating) {
                                    final Wave rows = menu.rows;
                                    // Moves the selection down with wrap-around, so row 4 of 5
                                    // goes to 0, and shifts offsetX by one row step before the
                                    // slide starts. Presses are ignored while a slide runs.
                                    rows.selected = ++rows.selected % rows.count;
                                    --menu.scrollOffset;
                                    menu.offsetX += menu.rows.step;
                                    menu.startAnimation();
                                }
                                break;
                            }
                            case -1: {
                                if (!menu.animating) {
                                    final Wave rows = menu.rows;
                                    // Moves the selection up with wrap-around; adding count before
                                    // the modulo keeps the result from going negative, so row 0 of
                                    // 5 goes to 4.
                                    rows.selected = (--rows.selected + rows.count) % rows.count;
                                    ++menu.scrollOffset;
                                    menu.offsetX -= menu.rows.step;
                                    menu.startAnimation();
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            return false;
        }
        // Outside the pause menu, each key code maps to a queued command: -1 to 3, -2 to 4, -3 to
        // 5, -4 to 6, -5 to 2, -6 to 10 (undo) and -7 to 11 (pause).
        switch (type) {
            case 0: {
                switch (key) {
                    case -7: {
                        this.pendingCommands.addElement(new Short((short)11));
                        break;
                    }
                    case -6: {
                        this.pendingCommands.addElement(new Short((short)10));
                        break;
                    }
                    case -5: {
                        this.pendingCommands.addElement(new Short((short)2));
                        break;
                    }
                    case -4: {
                        this.pendingCommands.addElement(new Short((short)6));
                        break;
                    }
                    case -3: {
                        this.pendingCommands.addElement(new Short((short)5));
                        break;
                    }
                    case -2: {
                        this.pendingCommands.addElement(new Short((short)4));
                        break;
                    }
                    case -1: {
                        this.pendingCommands.addElement(new Short((short)3));
                        break;
                    }
                }
                break;
            }
            case 1: {
                this.clearPressedButtons();
                break;
            }
        }
        return false;
    }
    
    /**
     * Handles messages the base class declines: the pause lock, opening a pending dialog, and the
     * deferred save and undo record operations. Returns true when the message was handled here.
     */
    @Override
    public final boolean onMessage(final Object message) {
        boolean consumed = false;
        if (super.onMessage(message)) {
            consumed = true;
        }
        else if (message == M.pauseLock) {
            // Only a pause lock that arrives in state 5 sets pausedByAd; states 3, 4 and 6 to 9
            // clear it.
            switch (this.getCachedState()) {
                case 5: {
                    this.pausedByAd = true;
                    break;
                }
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9: {
                    this.pausedByAd = false;
                    break;
                }
                default: {
                    break;
                }
            }
            // Threads waiting on M.pauseLock are woken in every case; notifyAll needs the lock's
            // monitor, hence the synchronized block.
            synchronized (M.pauseLock) {
                M.pauseLock.notifyAll();
            }
            consumed = true;
        }
        else if (message == TOKEN_SHOW_DIALOG) {
            System.gc();
            final MessageDialog nextTarget;
            // nextDialog opens only when it differs from the last one opened, so a repeated
            // message does not reopen it; keys are unblocked either way.
            if (this.lastTarget != (nextTarget = this.nextDialog)) {
                this.lastTarget = nextTarget;
                this.shownDialog = nextTarget;
                this.owner.openDialog(this.shownDialog);
            }
            this.owner.keysBlocked = false;
            consumed = true;
        }
        else if (message == TOKEN_SAVE_GAME) {
            this.game.storeRecord(1);
            consumed = true;
        }
        else if (message == TOKEN_SAVE_SNAPSHOT) {
            // Writes the snapshot slot first, then slot 1.
            this.game.storeRecord(this.snapshotSlot);
            this.game.storeRecord(1);
            consumed = true;
        }
        else if (message == TOKEN_UNDO) {
            this.game.readRecord(this.undoSlot);
            // board.undoLoaded is set only after the slot has been read.
            this.board.undoLoaded = new Boolean(true);
            consumed = true;
        }
        return consumed;
    }
    
    /**
     * Opens a dialog after a wait: enters state 8, and updateDialogDelay requests code once 1000
     * has passed. A call made while already in state 8 is ignored, so the first queued code wins.
     */
    public final void scheduleDialog(final short code) {
        if (this.currentState != 8) {
            this.requestState((byte)8);
            this.queuedDialog = code;
            this.dialogDelay = 1000;
            this.dialogRequested = false;
        }
    }
    
    /**
     * Runs every frame in state 8. While the delay lasts, and after it until every sliding panel
     * has shown and the score animation has ended, it keeps effects, panels and score animating;
     * only then does it request the queued dialog, once.
     */
    private void updateDialogDelay() {
        this.dialogDelay -= this.elapsedDelta;
        boolean shouldRender = false;
        if (this.dialogDelay > 0) {
            shouldRender = true;
        }
        else {
            boolean menusShown = true;
            if (!this.menus.isEmpty()) {
                for (int k = 0; k < this.menus.size(); ++k) {
                    if (!((Menu)this.menus.elementAt(k)).hasShown()) {
                        menusShown = false;
                        break;
                    }
                }
            }
            if (!menusShown) {
                shouldRender = true;
            }
            else if (!this.scoreDisplay.isDone()) {
                final ScorePanel panel = this.scoreDisplay;
                if (panel.isDone()) {
                    panel.finished = true;
                }
                switch (panel.state) {
                    case ScorePanel.STATE_ANIM: {
                        panel.phase = ScorePanel.PHASE_ROLL_OUT;
                        break;
                    }
                    case ScorePanel.STATE_IDLE: {
                        panel.finished = true;
                        break;
                    }
                    default: {
                        panel.finished = true;
                        break;
                    }
                }
                shouldRender = true;
            }
        }
        if (shouldRender) {
            this.updateEffects();
            this.updateMenus();
            if (this.scoreDisplay.isMoving()) {
                this.updateScore();
            }
        }
        else if (!this.dialogRequested) {
            this.dialogRequested = true;
            this.requestDialog(this.queuedDialog);
            this.commitRequest();
        }
    }
    
    /**
     * Fully resets gameState and every shown-dialog flag, turns vibrateEnabled off, and leaves
     * through state 9 with pendingState 100. Unlike the 2011 answer, it does not keep the turn
     * number.
     */
    private void restartLevel() {
        this.game.gameState.reset();
        this.game.gameState.softReset();
        this.game.gameState.dirty = false;
        this.clearItemFlags();
        M.clearAllFlags();
        this.game.vibrateEnabled = false;
        this.requestState((byte)9);
        this.game.pendingState = 100;
    }
    
    /**
     * Sets the level to GameState.nextLevel of the current one, soft-resets, clears dirty so the
     * next level seeds its skulls, and leaves through state 9 with pendingState 100.
     */
    private void advanceLevel() {
        this.game.gameState.setLevel(GameState.nextLevel(this.game.gameState.level));
        this.game.gameState.softReset();
        this.game.gameState.dirty = false;
        this.requestState((byte)9);
        this.game.pendingState = 100;
    }
    
    /**
     * Drops every image, queue and helper reference, along with the links each helper holds back
     * to this screen, then calls the base release last, after game is cleared. The screen is not
     * usable afterwards.
     */
    @Override
    public final void release() {
        this.pendingCommands.removeAllElements();
        this.pendingCommands = null;
        this.pendingEvents.removeAllElements();
        this.pendingEvents = null;
        this.menus.removeAllElements();
        this.menus = null;
        this.lvl0Background = null;
        this.fieldImage = null;
        // Each image array goes through M.releaseImages before its field is nulled.
        M.releaseImages(this.stoneImages);
        this.stoneImages = null;
        M.releaseImages(this.miniStoneImages);
        this.miniStoneImages = null;
        M.releaseImages(this.scaledStoneImages);
        this.scaledStoneImages = null;
        this.tornadoImage = null;
        this.explosionImage = null;
        this.stoneAnimShowImage = null;
        this.stoneAnimHideImage = null;
        this.selectorImage = null;
        this.undoImage3 = null;
        this.undoImage2 = null;
        this.undoImage1 = null;
        this.actionImage = null;
        this.pauseButtonImage = null;
        this.undoButtonImage = null;
        this.progressImage = null;
        this.arrowImage = null;
        this.turnLimitImage = null;
        this.freezeImage = null;
        this.pointsImage = null;
        this.pointsImageScaled = null;
        this.tickAnimImage = null;
        this.tickImage = null;
        this.tickImageScaled = null;
        this.warnInAnim.image = null;
        this.warnInAnim = null;
        this.warnOutAnim.image = null;
        this.warnOutAnim = null;
        this.scoreTracker.owner = null;
        this.scoreTracker = null;
        this.levelSettings.owner = null;
        this.levelSettings = null;
        // Each goal's game link is cleared before the goal list is emptied.
        final GoalList goalList = this.goals;
        goalList.game = null;
        final Enumeration goalEnum = goalList.goals.elements();
        while (goalEnum.hasMoreElements()) {
            ((Skill)goalEnum.nextElement()).game = null;
        }
        goalList.goals.removeAllElements();
        goalList.goals = null;
        this.goals = null;
        final Board2 board = this.board;
        // Each tile loses its image, neighbours, stones and links before the cell table itself is
        // cleared.
        board.clearDistances();
        board.markers = null;
        final Enumeration e = board.cells.elements();
        while (e.hasMoreElements()) {
            final Tile tile = (Tile)e.nextElement();
            tile.image = null;
            tile.neighbors = null;
            tile.primary = null;
            tile.secondary = null;
            tile.game = null;
            tile.board = null;
        }
        board.cells.clear();
        board.cells = null;
        board.pathStack.removeAllElements();
        board.pathStack = null;
        board.bombKinds.removeAllElements();
        board.bombKinds = null;
        board.effects.removeAllElements();
        board.effects = null;
        board.lineCells.removeAllElements();
        board.lineCells = null;
        board.openList.removeAllElements();
        board.openList = null;
        board.neighbors.removeAllElements();
        board.neighbors = null;
        board.reachableOverlay = null;
        board.firstMarker = null;
        board.firstCell = null;
        board.secondMarker = null;
        board.secondCell = null;
        board.markerC = null;
        board.markerD = null;
        board.cellC = null;
        board.cellD = null;
        board.activeMarker = null;
        this.board = null;
        final ScorePanel panel = this.scoreDisplay;
        panel.digitSheet = null;
        panel.font = null;
        panel.smallFont = null;
        panel.game = null;
        this.scoreDisplay = null;
        this.game = null;
        super.release();
    }
    
    /**
     * Stores the current clip in the static fields; the next saveClip overwrites it.
     */
    private static void saveClip(final Graphics g) {
        StoneLevelScreen.clipX = g.getClipX();
        StoneLevelScreen.clipY = g.getClipY();
        StoneLevelScreen.clipWidth = g.getClipWidth();
        StoneLevelScreen.clipHeight = g.getClipHeight();
    }
    
    /**
     * Restores the clip that saveClip stored last.
     */
    private static void restoreClip(final Graphics g) {
        g.setClip(StoneLevelScreen.clipX, StoneLevelScreen.clipY, StoneLevelScreen.clipWidth, StoneLevelScreen.clipHeight);
    }
    
    /**
     * One frame of the screen. It advances the slide, then either finishes a selection in play or,
     * while inPlay, runs timers, one queued command, one queued event, effects, the board tick,
     * goals, progress, score, saving and panels; it then draws the pause menu or the full frame.
     * An exception skips the rest of the frame, but slideActive still runs and true is returned.
     */
    @Override
    public final boolean update() {
        super.update();
        try {
            this.updateSlide();
            if (this.wasSelected) {
                if (this.currentState == 5) {
                    if (this.changed) {
                        // While wasSelected is set in state 5, only a changed board is committed
                        // and the animations advance; timers and queues wait.
                        this.board.gameOver = this.board.commitState();
                    }
                    this.updateEffects();
                    this.updateMenus();
                    if (this.scoreDisplay.isMoving()) {
                        this.updateScore();
                    }
                }
            }
            else if (this.inPlay) {
                // pendingCount grows by elapsedDelta and retryCount by nowDelta.
                this.pendingCount += this.elapsedDelta;
                this.retryCount += this.nowDelta;
                // The turn timer is held while the gauge is shown.
                if (!this.gaugeShown) {
                    if (this.levelSettings.active) {
                        switch (this.currentState) {
                            case 5: {
                                // Move time runs only in state 5. While time remains, an empty
                                // board gets the vibrate-and-blink cycle, and otherwise the
                                // low-time blink applies under 3250.
                                this.turnLimitLeft -= this.elapsedDelta;
                                if (this.turnLimitLeft > 0) {
                                    // On an empty board with the timer active, every 1300 there is
                                    // a vibrate(200) call and a flash lasting 200 that hides the
                                    // time bar.
                                    if (this.board.isBoardEmpty()) {
                                        final int delta = this.elapsedDelta;
                                        this.flashTimer -= delta;
                                        if (this.flashTimer <= 0) {
                                            this.flashTimer = 1300;
                                            this.game.vibrate(200);
                                            this.flashing = true;
                                            this.flashLeft = 200;
                                        }
                                        // flashing stays set while flashLeft is positive, and is
                                        // cleared on the first frame after flashLeft reaches zero.
                                        if (this.flashing) {
                                            if (this.flashLeft > 0) {
                                                this.flashing = true;
                                            }
                                            else {
                                                this.flashing = false;
                                            }
                                            this.flashLeft -= delta;
                                        }
                                        break;
                                    }
                                    this.flashing = false;
                                    // Under 3250 left, a flash lasting 100 starts every 1300 and
                                    // draws the bar at full width; 3000 left is inside this range.
                                    if (this.turnLimitLeft < 3250) {
                                        final int delta = this.elapsedDelta;
                                        this.lowTimeFlashTimer -= delta;
                                        if (this.lowTimeFlashTimer <= 0) {
                                            this.lowTimeFlashTimer = 1300;
                                            this.lowTimeFlashing = true;
                                            this.lowTimeFlashLeft = 100;
                                        }
                                        if (this.lowTimeFlashing) {
                                            if (this.lowTimeFlashLeft > 0) {
                                                this.lowTimeFlashing = true;
                                            }
                                            else {
                                                this.lowTimeFlashing = false;
                                            }
                                            this.lowTimeFlashLeft -= delta;
                                        }
                                        break;
                                    }
                                    this.lowTimeFlashing = false;
                                    break;
                                }
                                // When time runs out, the timer refills and the board is told to
                                // reset.
                                this.resetTimer();
                                this.board.needsReset = true;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
                else {
                    this.gaugeTimer -= this.elapsedDelta;
                    if (this.gaugeTimer > 0) {
                        // During the intro, the time since the gauge started (30000 - gaugeTimer)
                        // picks the frame, so 4 frames with duration 500 at elapsed 250 give 5 *
                        // 250 / 500 = 2. After the intro the last frame holds until gaugeTimer
                        // drops below gaugeOut's duration, and then the frames count back down.
                        this.gaugeIn.elapsed = 30000 - this.gaugeTimer;
                        if (this.gaugeIn.elapsed < this.gaugeIn.duration) {
                            this.gaugeIn.frameIndex = (this.gaugeIn.frameCount + 1) * this.gaugeIn.elapsed / this.gaugeIn.duration;
                        }
                        else {
                            this.gaugeOut.remaining = this.gaugeTimer;
                            if (this.gaugeOut.remaining >= this.gaugeOut.duration) {
                                this.gaugeIn.frameIndex = this.gaugeIn.frameCount;
                            }
                            else {
                                this.gaugeIn.frameIndex = (this.gaugeIn.frameCount + 1) * this.gaugeOut.remaining / this.gaugeOut.duration;
                            }
                        }
                    }
                    else {
                        // When the gauge ends it is hidden, the move timer is refilled if active,
                        // and both animations are released.
                        this.gaugeShown = false;
                        if (this.levelSettings.active) {
                            this.resetTimer();
                        }
                        this.gaugeIn.image = null;
                        this.gaugeIn = null;
                        this.gaugeOut.image = null;
                        this.gaugeOut = null;
                    }
                }
                // Play time accumulates in both gameState and scoreTracker; the constructor
                // compares gameState.elapsed with 150000.
                this.game.gameState.elapsed += this.elapsedDelta;
                this.scoreTracker.elapsed += this.elapsedDelta;
                // At most one command runs per frame, oldest first.
                if (!this.pendingCommands.isEmpty()) {
                    final short action = (Short)this.pendingCommands.elementAt(0);
                    this.pendingCommands.removeElementAt(0);
                    switch (action) {
                        case 1: {
                            if (this.board.currentState == 2) {
                                this.board.releaseMarkers();
                            }
                            break;
                        }
                        case 2: {
                            final Board2 board = this.board;
                            // On a board with no free space, the action key only clears all
                            // highlights.
                            if (!board.hasFreeSpace()) {
                                board.unhighlightAll();
                                break;
                            }
                            final int index = board.cursor;
                            final Integer key = new Integer(index);
                            Listener marker;
                            if (board.isOccupied(key)) {
                                marker = (Listener)board.markers.get(key);
                            }
                            else {
                                marker = null;
                            }
                            switch (board.currentState) {
                                // With nothing selected (board state 1), a stone becomes selected.
                                // An empty cell that is one of the queued next-stone cells queues
                                // command 9 to explain the previews, but only while
                                // threeHintLocked is set.
                                case 1: {
                                    if (marker != null) {
                                        board.selectMarker(marker);
                                        break;
                                    }
                                    if (board.game.threeHintLocked && board.game.isCellQueued(index)) {
                                        board.game.pendingCommands.addElement(new Short((short)9));
                                    }
                                    break;
                                }
                                case 2: {
                                    final Listener selectedMarker = board.getSelected();
                                    if (selectedMarker != null) {
                                        if (marker != null) {
                                            // With a stone selected (board state 2): the same
                                            // stone deselects, a stone of another kind sets up a
                                            // swap and asks for dialog 2040, and a stone of the
                                            // same kind becomes the new selection.
                                            if (marker == selectedMarker) {
                                                board.releaseMarkers();
                                            }
                                            else if (marker.kind != selectedMarker.kind) {
                                                board.markerC = selectedMarker;
                                                board.markerD = marker;
                                                board.cellC = selectedMarker.tile;
                                                board.cellD = marker.tile;
                                                board.activeMarker = selectedMarker;
                                                board.game.requestState((byte)6);
                                                board.game.requestDialog((short)2040);
                                            }
                                            else {
                                                board.releaseMarkers();
                                                board.selectMarker(marker);
                                            }
                                        }
                                        else {
                                            // Empty cell: a reachable one starts a move at once
                                            // (board state 3, phase 1) if the stone and cell are
                                            // still present; an unreachable one sets up a teleport
                                            // and asks for dialog 2041. Both put the screen into
                                            // state 6.
                                            final Tile tile = (Tile)board.cells.get(key);
                                            if (tile.isReached()) {
                                                board.firstMarker = selectedMarker;
                                                board.firstCell = tile;
                                                if (board.markers.contains(board.firstMarker) && board.cells.contains(board.firstCell)) {
                                                    board.game.requestState((byte)6);
                                                    board.setState((byte)3);
                                                    board.phase = 1;
                                                }
                                            }
                                            else {
                                                board.secondMarker = selectedMarker;
                                                board.secondCell = tile;
                                                board.game.requestState((byte)6);
                                                board.game.requestDialog((short)2041);
                                            }
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Cursor arithmetic on the 81 cells: 0 wraps to 80, indices 1 to 8 go
                            // to 71 + index (so 3 goes to 74), and any other index goes back 9 (30
                            // goes to 21).
                            final Board2 board = this.board;
                            if (board.cursor == 0) {
                                board.moveCursor(80);
                                break;
                            }
                            final int next = board.cursor - 9 + 81;
                            if (next < 81) {
                                board.moveCursor(next - 1);
                                break;
                            }
                            board.moveCursor(next - 81);
                            break;
                        }
                        case 4: {
                            // Moves forward 9 while the result stays below 81. Past the end it
                            // wraps to ((index + 9) % 81 + 1) % 9, so 76 goes to 5 and 80 goes to
                            // 0.
                            final Board2 board = this.board;
                            final int next = board.cursor + 9;
                            if (next < 81) {
                                board.moveCursor(next);
                                break;
                            }
                            board.moveCursor((next % 81 + 1) % 9);
                            break;
                        }
                        case 5: {
                            // Moves back one, with 0 wrapping to 80.
                            final Board2 board = this.board;
                            if (board.cursor == 0) {
                                board.moveCursor(80);
                                break;
                            }
                            board.moveCursor(board.cursor - 1);
                            break;
                        }
                        case 6: {
                            // Moves forward one, with 80 wrapping to 0.
                            final Board2 board = this.board;
                            board.moveCursor((board.cursor + 1) % 81);
                            break;
                        }
                        case 9: {
                            // Command 9 shows the preview explanation (2067) until it is recorded
                            // as shown, then offers the unlock chosen by getRequiredCode, if there
                            // is one.
                            if (!this.checkItemFlag((byte)1, (short)2067)) {
                                this.requestDialog((short)2067);
                                break;
                            }
                            final short requiredCode = this.getRequiredCode();
                            if (requiredCode != -32768) {
                                this.requestDialog(requiredCode);
                            }
                            break;
                        }
                        case 10: {
                            // The undo key tries an undo within the step limit and lights the undo
                            // button.
                            this.undoMove(false);
                            this.showUndo = true;
                            break;
                        }
                        case 11: {
                            // The pause key queues event 110 and lights the pause button.
                            this.pendingEvents.addElement(new Short((short)110));
                            this.showPause = true;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (!this.pendingEvents.isEmpty()) {
                    final short event = (Short)this.pendingEvents.elementAt(0);
                    this.pendingEvents.removeElementAt(0);
                    // At most one event runs per frame, oldest first; codes not listed do nothing.
                    switch (event) {
                        case 95: {
                            final Board2 board = this.board;
                            // Events 95 and 96 perform the stored swap or teleport only when its
                            // stones and cell are still on the board.
                            if (board.markers.contains(board.markerC) && board.markers.contains(board.markerD)) {
                                board.setState((byte)5);
                                board.phase = 1;
                            }
                            break;
                        }
                        case 96: {
                            final Board2 board = this.board;
                            if (board.markers.contains(board.secondMarker) && board.cells.contains(board.secondCell)) {
                                board.setState((byte)4);
                                board.phase = 1;
                            }
                            break;
                        }
                        // Event 97 drops the selection, fades the stones and asks the board to
                        // sync.
                        case 97: {
                            if (this.board.currentState == 2) {
                                this.board.releaseMarkers();
                            }
                            this.board.fadeMarkers();
                            this.board.needsSync = true;
                            break;
                        }
                        // Event 98 drops the selection and removes every skull.
                        case 98: {
                            if (this.board.currentState == 2) {
                                this.board.releaseMarkers();
                            }
                            this.board.removeSkulls();
                            this.board.needsPing = true;
                            break;
                        }
                        case 99: {
                            this.board.rewardPending = true;
                            break;
                        }
                        case 100: {
                            this.board.flagChanged = true;
                            break;
                        }
                        case 101: {
                            this.colorHintLocked = true;
                            break;
                        }
                        case 102: {
                            this.threeHintLocked = true;
                            break;
                        }
                        case 103: {
                            this.hintsOverride = true;
                            break;
                        }
                        case 104: {
                            this.undoMove(false);
                            break;
                        }
                        case 105: {
                            this.undoMove(true);
                            break;
                        }
                        case 108: {
                            this.goals.completeAll();
                            this.scoreTracker.changed = true;
                            break;
                        }
                        case 109: {
                            this.goals.unlockOthers();
                            this.scoreTracker.changed = true;
                            this.requestDialog((short)2002);
                            break;
                        }
                        case 110: {
                            // Pauses only from play. With vibrateEnabled already on, dialog 2001
                            // is requested; otherwise the flag is just switched on.
                            if (this.currentState == 5) {
                                this.requestState((byte)7);
                                if (this.game.vibrateEnabled) {
                                    this.requestDialog((short)2001);
                                    break;
                                }
                                this.game.vibrateEnabled = true;
                            }
                            break;
                        }
                        case 111: {
                            this.closePauseMenu();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                this.updateEffects();
                // In slowMode the board advances by halfDelta instead of elapsedDelta, as effects,
                // score and panels also do.
                this.board.tick(!this.game.slowMode ? this.elapsedDelta : this.halfDelta);
                // Goals refresh at most once per frame, and only after scoreTracker reports a
                // change.
                if (this.scoreTracker.changed) {
                    this.scoreTracker.changed = false;
                    this.goals.refresh();
                }
                if (!this.progressFrozen) {
                    this.progressPercent = this.computeProgress();
                }
                this.updateScore();
                if (this.needsSave) {
                    this.needsSave = false;
                    this.requestSave();
                }
                this.updateMenus();
                // State changes requested during this frame are committed here.
                this.commitRequest();
            }
            this.graphics.translate(0, 0);
            // While the pause menu is up, only the menu is drawn; drawPauseMenu paints the frame
            // beneath it itself when enabled is clear.
            if (this.pauseMenuShown) {
                this.drawPauseMenu(this.graphics);
            }
            else {
                this.paintFrame(this.graphics);
            }
            this.graphics.translate(0, 0);
            this.slideActive();
            return true;
        }
        catch (Exception e) {
            this.slideActive();
            return true;
        }
    }
    
    /**
     * Reacts to the screen state. With entered true, the first switch runs the one-time entry step
     * for the state.
     */
    public final void onStateChange(final boolean entered, final byte currentState) {
        if (entered) {
            switch (currentState) {
                case 3: {
                    // State 3 passes straight on to state 4.
                    this.requestState((byte)4);
                    break;
                }
                case 4: {
                    System.gc();
                    // State 4 shows the level dialog 2000; when showDialog returns false, play
                    // starts directly.
                    if (!this.showDialog((short)2000)) {
                        this.requestState((byte)5);
                    }
                    break;
                }
                case 5: {
                    this.clearPendingCommands();
                    if (!this.introShown) {
                        this.introShown = true;
                        if (this.levelSettings.active) {
                            this.resetTimer();
                        }
                        // Dialog 2052 is offered once (M flag) when hintsEnabled is clear, the
                        // best score beats the current one and the offer was never shown.
                        if (!this.hintsEnabled && this.game.gameState.bestPoints > this.scoreDisplay.getScore() && !this.checkItemFlag((byte)2, (short)2052)) {
                            this.requestDialog((short)2052);
                        }
                        // The warning arrows start with a wait of 3000 and two animations over the
                        // arrow sheet, built with the final flag false and true.
                        this.warnIn = true;
                        this.warnTimer = 3000;
                        final int frameWidth = this.arrowWidth;
                        final int frameHeight = this.arrowImage.getHeight();
                        this.warnInAnim = new FrameAnimation(this.arrowImage, frameWidth, frameHeight, 74, 5, 3, 600, false);
                        this.warnOutAnim = new FrameAnimation(this.arrowImage, frameWidth, frameHeight, 74, 5, 3, 600, true);
                        this.scoreTracker.changed = true;
                    }
                    break;
                }
                case 7: {
                    // Entering the pause menu starts a pause if none is running and builds a new
                    // BoardView.
                    if (!this.isPaused()) {
                        this.startPause();
                    }
                    this.pauseMenu = new BoardView(this);
                    this.pauseMenuShown = true;
                    break;
                }
                case 8: {
                    // Entering the dialog delay commits the board state first.
                    this.board.gameOver = this.board.commitState();
                    break;
                }
                case 9: {
                    // When leaving, paintFrame stops drawing.
                    this.hidden = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // This switch runs on every call, entered or not; it sets inPlay and runs the per-frame
        // work of states 7 and 8.
        switch (currentState) {
            case 3: {
                this.inPlay = false;
                return;
            }
            case 4: {
                this.inPlay = false;
                return;
            }
            case 5: {
                this.inPlay = true;
                // A pause lock received in play opens the pause menu on return by queuing command
                // 11, unless wasSelected is set.
                if (this.pausedByAd) {
                    this.pausedByAd = false;
                    if (!this.wasSelected) {
                        this.pendingCommands.addElement(new Short((short)11));
                        return;
                    }
                }
                break;
            }
            case 6: {
                this.inPlay = true;
                return;
            }
            case 7: {
                this.inPlay = false;
                this.updatePauseMenu();
                return;
            }
            case 8: {
                this.inPlay = false;
                this.updateDialogDelay();
                return;
            }
            case 9: {
                this.inPlay = false;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Returns the text for a dialog code, or null for an unknown code, in which case createDialog
     * builds nothing. Codes 2000 to 2002 have three sections: 0 is the heading with a tip chosen
     * by level, 1 is the missions title and 2 is the closing line.
     */
    private String getMessage(final short itemCode, final int messageSection) {
        final StringBuffer buffer = new StringBuffer();
        switch (itemCode) {
            case 2000:
            case 2001:
            case 2002: {
                switch (messageSection) {
                    case 0: {
                        buffer.append("Info: ");
                        // For 2000 the tip is fixed per level, except that level 7 chooses between
                        // two tips by gameState.dirty.
                        if (itemCode == 2000) {
                            buffer.append("\n");
                            String tip = null;
                            switch (this.levelNumber) {
                                case 10: {
                                    tip = "Czas na ruch ograniczono do 10 sekund";
                                    break;
                                }
                                case 6: {
                                    tip = "Czas na ruch ograniczono do 20 sekund";
                                    break;
                                }
                                case 5: {
                                    tip = "Wyczyszczenie planszy z kamieni = dodatkowy spos\u00f3b na zwyci\u0119stwo";
                                    break;
                                }
                                case 9: {
                                    tip = "Odpowiednie u\u017cywanie kamienia-bomby pozwoli szybko zdobywa\u0107 punkty";
                                    break;
                                }
                                case 7: {
                                    tip = (this.game.gameState.dirty ? "U\u0142o\u017cenie kamieni w linie d\u0142u\u017csze ni\u017c 7 dodaje zdecydowanie wi\u0119cej punkt\u00f3w" : "Uwa\u017caj na czaszk\u0119...");
                                    break;
                                }
                                case 8: {
                                    tip = "U\u0142o\u017cenie kamieni w linie d\u0142u\u017csze ni\u017c 7 dodaje zdecydowanie wi\u0119cej punkt\u00f3w";
                                    break;
                                }
                                case 1:
                                case 2: {
                                    tip = "Przestawiaj kamienie i uk\u0142adaj je w pionowe/poziome/uko\u015bne linie";
                                    break;
                                }
                                case 3: {
                                    tip = "Przestawiaj kamienie i uk\u0142adaj je w pionowe/poziome/uko\u015bne linie";
                                    break;
                                }
                                case 4: {
                                    tip = "Uk\u0142adaj kamienie w linie d\u0142u\u017csze ni\u017c 5, aby zdoby\u0107 SUPER kamienie specjalne";
                                    break;
                                }
                                default: {
                                    tip = "Uk\u0142adaj kamienie w linie d\u0142u\u017csze ni\u017c 5, aby zdoby\u0107 SUPER kamienie specjalne";
                                    break;
                                }
                            }
                            buffer.append(tip).append("\n");
                            buffer.append("\n");
                            break;
                        }
                        // For 2001 and 2002: levels 9, 3 and 4 roll one of several tips, levels 7
                        // and 8 roll unless level 7 still has its skulls (dirty clear), and levels
                        // 1 and 2 roll between two tips.
                        String tip = null;
                        switch (this.levelNumber) {
                            case 10: {
                                tip = "Czas na ruch ograniczono do 10 sekund";
                                break;
                            }
                            case 6: {
                                tip = "Czas na ruch ograniczono do 20 sekund";
                                break;
                            }
                            case 5: {
                                tip = "Wyczyszczenie planszy z kamieni = dodatkowy spos\u00f3b na zwyci\u0119stwo";
                                break;
                            }
                            case 9: {
                                // A random value outside 0 to 3 falls through to the default tip.
                                switch ((byte)SubscriptionMidlet.randomInt(4)) {
                                    case 0: {
                                        tip = "Odpowiednie u\u017cywanie kamienia-bomby pozwoli szybko zdobywa\u0107 punkty";
                                        break;
                                    }
                                    case 1: {
                                        tip = "U\u0142o\u017cenie kamieni w linie d\u0142u\u017csze ni\u017c 7 dodaje zdecydowanie wi\u0119cej punkt\u00f3w";
                                        break;
                                    }
                                    case 2: {
                                        tip = "Czas na ruch ograniczono do 20 sekund";
                                        break;
                                    }
                                    case 3: {
                                        tip = "Cel gry - zdob\u0105d\u017a jak najwi\u0119cej punkt\u00f3w";
                                        break;
                                    }
                                    default: {
                                        tip = "Cel gry - zdob\u0105d\u017a jak najwi\u0119cej punkt\u00f3w";
                                        break;
                                    }
                                }
                                break;
                            }
                            case 7:
                            case 8: {
                                // level 7 rolls once on its own; an unmatched roll falls back to the level 8 roll
                                if (this.levelNumber == 7) {
                                    if (!this.game.gameState.dirty) {
                                        tip = "Uwa\u017caj na czaszk\u0119...";
                                        break;
                                    }
                                    switch ((byte)SubscriptionMidlet.randomInt(4)) {
                                        case 0: {
                                            tip = "U\u0142o\u017cenie kamieni w linie d\u0142u\u017csze ni\u017c 7 dodaje zdecydowanie wi\u0119cej punkt\u00f3w";
                                            break;
                                        }
                                        case 1: {
                                            tip = "Czas na ruch ograniczono do 20 sekund";
                                            break;
                                        }
                                        case 2: {
                                            tip = "Uk\u0142adaj kamienie w linie d\u0142u\u017csze ni\u017c 5, aby zdoby\u0107 SUPER kamienie specjalne";
                                            break;
                                        }
                                        case 3: {
                                            tip = "Cel gry - zdob\u0105d\u017a jak najwi\u0119cej punkt\u00f3w";
                                            break;
                                        }
                                    }
                                }
                                if (tip == null) {
                                    switch ((byte)SubscriptionMidlet.randomInt(4)) {
                                        case 0: {
                                            tip = "U\u0142o\u017cenie kamieni w linie d\u0142u\u017csze ni\u017c 7 dodaje zdecydowanie wi\u0119cej punkt\u00f3w";
                                            break;
                                        }
                                        case 1: {
                                            tip = "Czas na ruch ograniczono do 20 sekund";
                                            break;
                                        }
                                        case 2: {
                                            tip = "Uk\u0142adaj kamienie w linie d\u0142u\u017csze ni\u017c 5, aby zdoby\u0107 SUPER kamienie specjalne";
                                            break;
                                        }
                                        case 3: {
                                            tip = "Cel gry - zdob\u0105d\u017a jak najwi\u0119cej punkt\u00f3w";
                                            break;
                                        }
                                        default: {
                                            tip = "Cel gry - zdob\u0105d\u017a jak najwi\u0119cej punkt\u00f3w";
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 1:
                            case 2: {
                                // level 1 rolls once on its own; an unmatched roll falls back to the level 2 roll
                                if (this.levelNumber == 1) {
                                    switch ((byte)SubscriptionMidlet.randomInt(2)) {
                                        case 0: {
                                            tip = "Przestawiaj kamienie i uk\u0142adaj je w pionowe/poziome/uko\u015bne linie";
                                            break;
                                        }
                                        case 1: {
                                            tip = "Wykonuj poni\u017csze misje i odkrywaj coraz dalsze i trudniejsze poziomy";
                                            break;
                                        }
                                    }
                                }
                                if (tip == null) {
                                    switch ((byte)SubscriptionMidlet.randomInt(2)) {
                                        case 0: {
                                            tip = "Przestawiaj kamienie i uk\u0142adaj je w pionowe/poziome/uko\u015bne linie";
                                            break;
                                        }
                                        case 1: {
                                            tip = "Wykonuj poni\u017csze misje i odkrywaj coraz dalsze i trudniejsze poziomy";
                                            break;
                                        }
                                        default: {
                                            tip = "Cel gry - zdob\u0105d\u017a jak najwi\u0119cej punkt\u00f3w";
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 3: {
                                switch ((byte)SubscriptionMidlet.randomInt(3)) {
                                    case 0: {
                                        tip = "Przestawiaj kamienie i uk\u0142adaj je w pionowe/poziome/uko\u015bne linie";
                                        break;
                                    }
                                    case 1: {
                                        tip = "Wykonuj poni\u017csze misje i odkrywaj coraz dalsze i trudniejsze poziomy";
                                        break;
                                    }
                                    case 2: {
                                        tip = "Wci\u015bnij przycisk w lewym dolnym rogu ekranu, aby cofn\u0105\u0107 ruch";
                                        break;
                                    }
                                    default: {
                                        tip = "Cel gry - zdob\u0105d\u017a jak najwi\u0119cej punkt\u00f3w";
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                switch ((byte)SubscriptionMidlet.randomInt(3)) {
                                    case 0: {
                                        tip = "Uk\u0142adaj kamienie w linie d\u0142u\u017csze ni\u017c 5, aby zdoby\u0107 SUPER kamienie specjalne";
                                        break;
                                    }
                                    case 1: {
                                        tip = "Wykonuj poni\u017csze misje i odkrywaj coraz dalsze i trudniejsze poziomy";
                                        break;
                                    }
                                    case 2: {
                                        tip = "Wci\u015bnij przycisk w lewym dolnym rogu ekranu, aby cofn\u0105\u0107 ruch";
                                        break;
                                    }
                                    default: {
                                        tip = "Cel gry - zdob\u0105d\u017a jak najwi\u0119cej punkt\u00f3w";
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                tip = "Cel gry - zdob\u0105d\u017a jak najwi\u0119cej punkt\u00f3w";
                                break;
                            }
                        }
                        buffer.append(tip).append("\n");
                        buffer.append("\n");
                        break;
                    }
                    case 1: {
                        buffer.append("Misje:\n");
                        break;
                    }
                    case 2: {
                        buffer.append("\n");
                        buffer.append("Aby przej\u015b\u0107 do kolejnego poziomu nale\u017cy wykona\u0107 wszystkie misje. Zalicz je teraz!\n");
                        break;
                    }
                }
                return buffer.toString();
            }
            case 2010: {
                return "";
            }
            case 2011: {
                return "Czy na pewno chcesz zresetowa\u0107? Utracisz ca\u0142y post\u0119p gry oraz zdobyte u\u0142atwienia!";
            }
            case 2012: {
                return "";
            }
            case 2013: {
                // 2013 and 2014 end with the number from GameState.nextLevel for this level.
                buffer.append("Posiadasz wszystkie u\u0142atwienia dost\u0119pne dla tego poziomu. Ale by\u0107 mo\u017ce na kolejnym czeka co\u015b nowego :-)\nPrzenosimy si\u0119 wi\u0119c do poziomu nr ");
                buffer.append(GameState.nextLevel(this.levelNumber));
                buffer.append("?");
                return buffer.toString();
            }
            case 2014: {
                buffer.append("To u\u0142atwienie jest obecnie niedost\u0119pne. Ale by\u0107 mo\u017ce ju\u017c na kolejnym poziomie da si\u0119 je uruchomi\u0107 :-)\nPrzenosimy si\u0119 wi\u0119c do poziomu nr ");
                buffer.append(GameState.nextLevel(this.levelNumber));
                buffer.append("?");
                return buffer.toString();
            }
            case 2020: {
                buffer.append("Poziom nr ");
                buffer.append(this.levelNumber);
                buffer.append(" przegrany. Plansza jest ca\u0142kowicie zapchana kamieniami!\nWracasz do pierwszego poziomu i gra rozpocznie si\u0119 od nowa...");
                return buffer.toString();
            }
            case 2021: {
                buffer.append("Uwaga! Tylko dlatego, \u017ce Ci\u0119 polubi\u0142em, mog\u0119 to cofn\u0105\u0107...\nB\u0119dziesz kontynuowa\u0107 gr\u0119 na aktualnym (");
                buffer.append(this.levelNumber);
                buffer.append(") poziomie, odzyskasz utracone punkty, a plansza zostanie oczyszczona z wi\u0119kszo\u015bci kamieni!");
                return buffer.toString();
            }
            case 2022: {
                buffer.append("Poziom nr ");
                buffer.append(this.levelNumber);
                buffer.append(" przegrany. Zniszczono czaszk\u0119. A przecie\u017c ostrzega\u0142em!\nWracasz do pierwszego poziomu i gra rozpocznie si\u0119 od nowa...");
                return buffer.toString();
            }
            case 2023: {
                buffer.append("Niespodzianka! Nie jest wcale tak \u017ale jak m\u00f3wi\u0142em. Cofnij teraz sw\u00f3j pomy\u0142kowy ruch i graj dalej na aktualnym (");
                buffer.append(this.levelNumber);
                buffer.append(") poziomie, jak gdyby nic si\u0119 nie sta\u0142o. Tym razem ju\u017c bez czaszki!");
                return buffer.toString();
            }
            case 2030: {
                return "Wszystkie misje wykonane! Wygrywasz ten poziom i przechodzisz do nast\u0119pnego.";
            }
            case 2031: {
                return "Wow! Za oczyszczenie planszy ze wszystkich kamieni liczba punkt\u00f3w zostaje podwojona, oraz bez wzgl\u0119du na stan misji przechodzisz do kolejnego poziomu. ";
            }
            case 2040: {
                return "Zamieni\u0107 kamienie miejscami?";
            }
            case 2041: {
                return "Teleportowa\u0107 kamie\u0144?";
            }
            case 2050: {
                buffer.append("Limit krok\u00f3w wstecz wyczerpany - mo\u017cliwo\u015b\u0107 cofania zosta\u0142a zablokowana...\nOdblokuj j\u0105 trwale ju\u017c teraz!");
                return buffer.toString();
            }
            case 2051: {
                // Shows the current allowance and the next one, so pending 2 reads 2 and then 3.
                final int stepsAllowed = this.game.gameState.pending;
                buffer.append("Niestety obecnie maksymalna ilo\u015b\u0107 krok\u00f3w wstecz wynosi tylko ").append(stepsAllowed).append(".");
                buffer.append(" Zwi\u0119ksz j\u0105 wi\u0119c do ").append(stepsAllowed + 1).append(",");
                buffer.append(" aby m\u00f3c cofn\u0105\u0107 ten ruch.");
                return buffer.toString();
            }
            case 2052: {
                buffer.append("Najwi\u0119cej punkt\u00f3w: ").append(this.game.gameState.bestPoints);
                buffer.append(" osi\u0105gni\u0119to na poziomie nr ").append(this.game.gameState.bestLevel).append("\n");
                buffer.append("Wracaj szybko do tamtej gry by kontynuowa\u0107 bicie rekordu punktowego!");
                return buffer.toString();
            }
            case 2053: {
                return "Usu\u0144 obecne na planszy gro\u017ane czaszki!";
            }
            case 2054: {
                return "Brakuje czasu do namys\u0142u nad ruchem? Wy\u0142\u0105cz wi\u0119c to ograniczenie na zawsze!";
            }
            case 2060: {
                return "Zbyt dobrze Ci idzie, wi\u0119c koniec z u\u0142atwieniami... Od tego momentu miejsca, w kt\u00f3re mo\u017cna przesuwa\u0107 kamienie, nie b\u0119d\u0105 pod\u015bwietlane :-(\nW\u0142\u0105cz t\u0119 opcj\u0119 mimo wszystko i kontynuuj sw\u0105 mistrzowsk\u0105 pass\u0119!";
            }
            case 2061: {
                return "U\u0142atw sobie gr\u0119 i w\u0142\u0105cz pokazywanie, w kt\u00f3re miejsca mo\u017cna przesuwa\u0107 kamienie.";
            }
            case 2062: {
                // The number in this text is the same 100666 threshold the constructor uses for
                // colorHintLocked.
                buffer.append("Sielanka si\u0119 sko\u0144czy\u0142a... Od tego poziomu pokazywanie kolor\u00f3w 3 kolejnych kamieni zosta\u0142o zablokowane. Odblokowanie nast\u0105pi automatycznie po zdobyciu ").append(100666).append("pkt.");
                return buffer.toString();
            }
            case 2063: {
                return "Hej, aby u\u0142atwi\u0107 sobie gr\u0119, odblokuj pokazywanie kolor\u00f3w 3 kolejnych kamieni ju\u017c teraz!";
            }
            case 2064: {
                buffer.append("Niech to! Dosta\u0142em polecenie, \u017ceby wy\u0142\u0105czy\u0107 pokazywanie na planszy pozycji 3 kolejnych kamieni. Mo\u017cesz to znowu odblokowa\u0107, dochodz\u0105c do poziomu nr ");
                // 15 is the level from which the constructor sets threeHintLocked.
                buffer.append(15).append(" lub wybieraj\u0105c Opcje/");
                buffer.append("U\u0142atwienia.");
                return buffer.toString();
            }
            case 2065: {
                return "W celu u\u0142atwienia sobie gry, odblokuj pokazywanie na planszy POZYCJI 3 kolejnych kamieni ju\u017c teraz!";
            }
            case 2066: {
                return "Odblokuj teraz pokazywanie kolor\u00f3w 5 (a nie 3 jak dotychczas) kolejnych kamieni, a zdob\u0119dziesz tytu\u0142 Wszechwiedz\u0105cego. Posiadan\u0105 dodatkow\u0105 wiedz\u0119 spo\u017cytkujesz na zdobywanie jeszcze lepszych wynik\u00f3w!";
            }
            case 2067: {
                return "Te 3 mniejsze kamyki podpowiadaj\u0105, gdzie i jakiego koloru kamienie pojawi\u0105 si\u0119 na planszy, gdy wykonasz ruch.";
            }
            case 2090: {
                return "\u015awietnie, po wykonaniu pierwszej misji odblokowa\u0142y si\u0119 dwie kolejne.\nZalicz je, aby wygra\u0107 i przej\u015b\u0107 do nast\u0119pnego poziomu.\nSprawdzanie stanu misji: klikaj";
            }
            case 2091: {
                return "Jest to specjalny kamie\u0144-joker: potrafi zast\u0105pi\u0107 ka\u017cdy kolor. Mo\u017cesz go przestawia\u0107 i u\u017cy\u0107 do u\u0142o\u017cenia kamieni w lini\u0119 o dowolnym kolorze.\n Chcesz ich wi\u0119cej? Uk\u0142adaj kamienie w linie o d\u0142ugo\u015bci 6.";
            }
            case 2092: {
                return "Kamie\u0144-bomba przy uk\u0142adaniu linii zast\u0119puje dowolny kolor i dodatkowo powoduje wybuch wszystkich kamieni tego samego koloru co linia.\n Chcesz ich wi\u0119cej? Uk\u0142adaj kamienie w linie o d\u0142ugo\u015bci 7.";
            }
            case 2093: {
                return "Kamie\u0144-tornado przy uk\u0142adaniu linii zast\u0119puje dowolny kolor i dodatkowo powoduje wybuch 1/3 losowych kamieni na planszy.\n Chcesz ich wi\u0119cej? Uk\u0142adaj kamienie w linie o d\u0142ugo\u015bci 8.";
            }
            case 2094: {
                return "Kamie\u0144-zamra\u017cacz przy uk\u0142adaniu linii zast\u0119puje dowolny kolor i dodatkowo powoduje chwilowe zatrzymanie czasu, podczas kt\u00f3rego \u017cadne nowe kamienie si\u0119 nie pojawiaj\u0105.\n Chcesz ich wi\u0119cej? Uk\u0142adaj kamienie w linie o d\u0142ugo\u015bci 9.";
            }
            case 2095: {
                return "Kamie\u0144-czaszka: najgorsze i najgro\u017aniejsze co Ci\u0119 mog\u0142o spotka\u0107!";
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Builds the dialog for a code; when there is no text, there is no dialog. Button labels are
     * chosen per code, with a single ? label for codes not listed. The body is assembled from
     * widgets: the mission dialogs get an animated line, heading, missions title, goal views and
     * closing text; 2030 gets goal views and text; the stone notes get text and then an animated
     * line; 2012 gets only the animated line; and every other code gets plain text.
     */
    public final MessageDialog createDialog(final short itemCode) {
        final String introText = this.getMessage(itemCode, 0);
        if (introText == null) {
            return null;
        }
        String[] buttonLabels = null;
        switch (itemCode) {
            case 2000: {
                buttonLabels = new String[] { "Zalicz", "Zagraj" };
                break;
            }
            case 2001:
            case 2002:
            case 2011: {
                buttonLabels = new String[] { "OK", "Anuluj" };
                break;
            }
            case 2010: {
                buttonLabels = new String[] { "Zalicz", "Powt\u00f3rz", "Wr\u00f3\u0107 do menu", "Wzn\u00f3w gr\u0119", "Misje" };
                break;
            }
            case 2012: {
                buttonLabels = null;
                break;
            }
            case 2013:
            case 2014: {
                buttonLabels = new String[] { "Przenie\u015b", "Anuluj" };
                break;
            }
            case 2021:
            case 2023: {
                buttonLabels = new String[] { "Graj dalej", "Zgi\u0144" };
                break;
            }
            case 2020:
            case 2022:
            case 2030:
            case 2031:
            case 2062:
            case 2064:
            case 2067:
            case 2090:
            case 2091:
            case 2092:
            case 2093:
            case 2094:
            case 2095: {
                buttonLabels = new String[] { "OK" };
                break;
            }
            case 2040: {
                buttonLabels = new String[] { "Zamie\u0144", "Anuluj" };
                break;
            }
            case 2041: {
                buttonLabels = new String[] { "Teleportuj", "Anuluj" };
                break;
            }
            case 2050:
            case 2061:
            case 2063:
            case 2065: {
                buttonLabels = new String[] { "Odblokuj", "Anuluj" };
                break;
            }
            case 2051: {
                buttonLabels = new String[] { "Zwi\u0119ksz", "Anuluj" };
                break;
            }
            case 2052: {
                buttonLabels = new String[] { "Kontynuuj", "Anuluj" };
                break;
            }
            case 2053: {
                buttonLabels = new String[] { "Usu\u0144", "Anuluj" };
                break;
            }
            case 2054: {
                buttonLabels = new String[] { "Wy\u0142\u0105cz", "Anuluj" };
                break;
            }
            case 2060: {
                buttonLabels = new String[] { "W\u0142\u0105cz", "Anuluj" };
                break;
            }
            case 2066: {
                buttonLabels = new String[] { "Odblokuj 5", "Anuluj" };
                break;
            }
            default: {
                buttonLabels = new String[] { "?" };
                break;
            }
        }
        switch (itemCode) {
            case 2000: {
                final Widget[] animatedLine = this.buildAnimatedLine(this.owner, itemCode);
                final Widget[] header = { new TextItem(this.owner, 0, 0, MessageDialog.dialogWidth(), introText, this.textFont) };
                final String objective = this.getMessage(itemCode, 1);
                final Widget[] objectiveWidgets = { new TextItem(this.owner, 0, 0, MessageDialog.dialogWidth(), objective, this.textFont) };
                // createViews gets false for 2000 and true for 2001 and 2002.
                final Widget[] goalViews = this.goals.createViews(this.owner, false);
                final String footer = this.getMessage(itemCode, 2);
                final Widget[] footerWidgets = { new TextItem(this.owner, 0, 0, MessageDialog.dialogWidth(), footer, this.textFont) };
                final Widget[] dialogWidgets = M.concatMixed(animatedLine, header, objectiveWidgets, goalViews, footerWidgets);
                return MessageDialog.create(this.owner, itemCode, -1, -1, dialogWidgets, buttonLabels, 0);
            }
            case 2001:
            case 2002: {
                final Widget[] animatedLine = this.buildAnimatedLine(this.owner, itemCode);
                final Widget[] header = { new TextItem(this.owner, 0, 0, MessageDialog.dialogWidth(), introText, this.textFont) };
                final String objective = this.getMessage(itemCode, 1);
                final Widget[] objectiveWidgets = { new TextItem(this.owner, 0, 0, MessageDialog.dialogWidth(), objective, this.textFont) };
                final Widget[] goalViews = this.goals.createViews(this.owner, true);
                final String footer = this.getMessage(itemCode, 2);
                final Widget[] footerWidgets = { new TextItem(this.owner, 0, 0, MessageDialog.dialogWidth(), footer, this.textFont) };
                final Widget[] dialogWidgets = M.concatMixed(animatedLine, header, objectiveWidgets, goalViews, footerWidgets);
                return MessageDialog.create(this.owner, itemCode, -1, -1, dialogWidgets, buttonLabels, 0);
            }
            case 2030: {
                final Widget[] goalViews = this.goals.createViews(this.owner, false);
                final Widget[] footerWidgets = { new TextItem(this.owner, 0, 0, MessageDialog.dialogWidth(), introText, this.textFont) };
                final Widget[] dialogWidgets = M.concatArrays(goalViews, footerWidgets);
                return MessageDialog.create(this.owner, itemCode, -1, -1, dialogWidgets, buttonLabels, 0);
            }
            case 2090: {
                final Widget[] header = { new TextItem(this.owner, 0, 0, MessageDialog.dialogWidth(), introText, this.textFont) };
                final Widget[] dialogWidgets = M.concatArrays(header, this.buildAnimatedLine(this.owner, itemCode));
                return MessageDialog.create(this.owner, itemCode, -1, -1, dialogWidgets, buttonLabels, 0);
            }
            case 2091:
            case 2092:
            case 2093:
            case 2094: {
                final Widget[] header = { new TextItem(this.owner, 0, 0, MessageDialog.dialogWidth(), introText, this.textFont) };
                final Widget[] dialogWidgets = M.concatArrays(header, this.buildAnimatedLine(this.owner, itemCode));
                return MessageDialog.create(this.owner, itemCode, -1, -1, dialogWidgets, buttonLabels, 0);
            }
            case 2010:
            case 2011:
            case 2013:
            case 2014:
            case 2020:
            case 2021:
            case 2022:
            case 2023:
            case 2031:
            case 2040:
            case 2041:
            case 2050:
            case 2051:
            case 2052:
            case 2053:
            case 2054:
            case 2060:
            case 2061:
            case 2062:
            case 2063:
            case 2064:
            case 2065:
            case 2066:
            case 2067:
            case 2095: {
                // Plain-text dialogs use the simple create with the message and the button labels.
                return MessageDialog.create(this.owner, itemCode, introText, buttonLabels);
            }
            case 2012: {
                final Widget[] animatedLine = this.buildAnimatedLine(this.owner, itemCode);
                return MessageDialog.create(this.owner, itemCode, -1, -1, animatedLine, buttonLabels, 0);
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Wraps one MessageScreen for code in a one-element widget array.
     */
    private Widget[] buildAnimatedLine(final GameView view, final short code) {
        return new Widget[] { new MessageScreen(this, view, code, (byte)0) };
    }
    
    /**
     * Chooses which hint unlock to offer from the two locks and the won, lost and frozen flags,
     * with -32768 meaning none. Lost and frozen together offer nothing; both locks on offers 2066
     * unless frozen; colour off with position on offers 2063 unless won; both off offers 2065
     * unless lost, and otherwise 2063 unless won; colour on with position off offers 2065 unless
     * lost.
     */
    private short getRequiredCode() {
        short code = -32768;
        if (this.game.gameState.lost && this.game.gameState.frozen) {
            code = -32768;
        }
        else if (this.colorHintLocked && this.threeHintLocked) {
            if (!this.game.gameState.frozen) {
                code = 2066;
            }
        }
        else if (!this.colorHintLocked && this.threeHintLocked) {
            if (!this.game.gameState.won) {
                code = 2063;
            }
        }
        else if (!this.colorHintLocked && !this.threeHintLocked) {
            if (!this.game.gameState.lost) {
                code = 2065;
            }
            else if (!this.game.gameState.won) {
                code = 2063;
            }
        }
        else if (this.colorHintLocked && !this.threeHintLocked && !this.game.gameState.lost) {
            code = 2065;
        }
        return code;
    }
    
    /**
     * Lists the offers currently available, in this order: the hint unlock from getRequiredCode,
     * move highlighting (2061) while it is off and not bought, and timer removal (2054) while the
     * timer runs and has not been removed.
     */
    private Vector collectOptions() {
        final Vector options = new Vector();
        final short requiredCode = this.getRequiredCode();
        if (requiredCode != -32768) {
            options.addElement(new Short(requiredCode));
        }
        if (!this.board.flagChanged && !this.game.gameState.paused) {
            options.addElement(new Short((short)2061));
        }
        if (this.levelSettings.active && !this.game.gameState.bonusEnabled) {
            options.addElement(new Short((short)2054));
        }
        return options;
    }
    
    /**
     * Refills the move time to turnLimitTotal.
     */
    public final void resetTimer() {
        this.turnLimitLeft = this.turnLimitTotal;
    }
    
    /**
     * Marks every preview slot empty with -128, so the next reads roll new values.
     */
    public final void resetRandomStones() {
        for (byte i = 0; i < 5; ++i) {
            this.nextKinds[i] = -128;
        }
        for (byte i = 0; i < 3; ++i) {
            this.nextCells[i] = -128;
        }
    }
    
    /**
     * Reads preview kind slotIndex from the five-slot ring starting at nextKindOffset, rolling a
     * colour from levelSettings.colorCount the first time; offset 3 with slot 4 uses index 2.
     */
    public final byte getStone(final int slotIndex) {
        final int idx = (this.nextKindOffset + slotIndex) % 5;
        if (this.nextKinds[idx] == -128) {
            this.nextKinds[idx] = Listener.randomColor(this.levelSettings.colorCount);
        }
        return this.nextKinds[idx];
    }
    
    /**
     * Reads target cell previewIndex from the three-slot ring, drawing random free cells until one
     * is not already queued; offset 2 with index 2 uses slot 1. Needs at least one free cell that
     * is not already queued.
     */
    public final byte getNextCell(final int previewIndex) {
        final int idx = (this.nextCellOffset + previewIndex) % 3;
        if (this.nextCells[idx] == -128) {
            byte cellIndex;
            do {
                cellIndex = this.board.randomFreeCell();
            } while (this.isCellQueued(cellIndex));
            this.nextCells[idx] = cellIndex;
        }
        return this.nextCells[idx];
    }
    
    /**
     * Empties one target slot, so the next read draws a new cell.
     */
    public final void clearNextCell(final int previewIndex) {
        final int idx = (this.nextCellOffset + previewIndex) % 3;
        this.nextCells[idx] = -128;
    }
    
    /**
     * Checks all three slots, whatever the current offset.
     */
    private boolean isCellQueued(final int cellIndex) {
        for (byte i = 0; i < 3; ++i) {
            if (this.nextCells[i] == cellIndex) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Advances every board effect by the frame delta (halfDelta in slowMode), setting the linked
     * stone's visibility for the show and tornado animations, and removes finished effects. It
     * then runs the warning-arrow cycle.
     */
    private void updateEffects() {
        final Board2 board = this.board;
        final int effectDelta = !this.game.slowMode ? this.elapsedDelta : this.halfDelta;
        if (!board.effects.isEmpty()) {
            for (int i = 0; i < board.effects.size(); ++i) {
                final FrameAnimation effect = (FrameAnimation)board.effects.elementAt(i);
                final boolean effectDone = effect.advance(effectDelta);
                if (effect.listener != null && effect.image == board.game.stoneAnimShowImage) {
                    // A show animation keeps its stone hidden for the first SHOW_HIDDEN_FRAMES
                    // frames, while a tornado shows its stone only during the first
                    // TORNADO_VISIBLE_FRAMES.
                    if (effect.frameIndex >= Board2.SHOW_HIDDEN_FRAMES) {
                        effect.listener.visible = true;
                    }
                    else {
                        effect.listener.visible = false;
                    }
                }
                else if (effect.listener != null && effect.image == board.game.tornadoImage) {
                    if (effect.frameIndex < Board2.TORNADO_VISIBLE_FRAMES) {
                        effect.listener.visible = true;
                    }
                    else {
                        effect.listener.visible = false;
                    }
                }
                if (effectDone) {
                    effect.image = null;
                    // Removing at i and stepping i back keeps the following effect from being
                    // skipped.
                    board.effects.removeElementAt(i);
                    --i;
                }
            }
        }
        final int warnDelta = !this.game.slowMode ? this.elapsedDelta : this.halfDelta;
        // Arrow cycle: while the first animation runs, warnIn stays on; after it, the second runs
        // with warnOut on; after both, warnTimer counts down from 3000 and then both animations
        // are reset to start again.
        if (this.warnInAnim.advance(warnDelta)) {
            this.warnIn = false;
            if (this.warnOutAnim.advance(warnDelta)) {
                this.warnOut = false;
                this.warnTimer -= warnDelta;
                if (this.warnTimer <= 0) {
                    this.warnTimer = 3000;
                    this.warnInAnim.reset();
                    this.warnOutAnim.reset();
                }
            }
            else {
                this.warnOut = true;
            }
        }
        else {
            this.warnIn = true;
        }
    }
    
    /**
     * Averages the goals' percents into the range 0 to 100. The perItem weight cancels out, so the
     * result is the integer mean: percents 100, 50 and 0 give perItem 33, a sum of 4950, and 4950
     * / 99 = 50. No goals, or a percents array of a different length, count as 100.
     */
    private byte computeProgress() {
        final byte total = this.goals.missionCount;
        if (total == 0) {
            return 100;
        }
        final byte perItem = (byte)(100 / total);
        final byte[] percents = this.goals.percents;
        if (percents.length != total) {
            return 100;
        }
        int weightedSum = 0;
        for (byte i = 0; i < total; ++i) {
            weightedSum += percents[i] * perItem;
        }
        final int normalized = weightedSum / (perItem * total);
        if (normalized >= 100) {
            return 100;
        }
        if (normalized <= 0) {
            return 0;
        }
        return (byte)normalized;
    }
    
    /**
     * Advances the score display. When idle, the text follows getScore. When animating, phase 1
     * shows the old score, phase 2 slides the delta digits over 400, phase 3 holds for 100, phase
     * 4 slides them back over 1500 onto the new score, and roll-out shows the new score and
     * returns to idle. The bonus flash, if on, then updates yOffset.
     */
    private void updateScore() {
        final ScorePanel panel = this.scoreDisplay;
        final int delta = !this.game.slowMode ? this.elapsedDelta : this.halfDelta;
        switch (panel.state) {
            case ScorePanel.STATE_IDLE: {
                final int current = panel.getScore();
                if (current != panel.score) {
                    panel.score = current;
                    panel.scoreText = ScorePanel.formatScore(current);
                }
                break;
            }
            case ScorePanel.STATE_ANIM: {
                switch (panel.phase) {
                    case ScorePanel.PHASE_SLIDE_IN: {
                        panel.clearDigits();
                        panel.setChars(panel.oldScoreChars, 0, 8);
                        panel.scoreText = String.valueOf(panel.displayChars);
                        panel.phase = 2;
                        break;
                    }
                    case 2: {
                        panel.duration -= delta;
                        boolean phaseDone = false;
                        if (panel.duration > 0) {
                            final int index = (M.scoreEase.length - 1) * (400 - panel.duration) / 400;
                            // moveFrame is 9 times the ease entry shifted right by 10, so entry
                            // 512 gives 4; the digits are rebuilt only when moveFrame changes.
                            panel.moveFrame = 9 * M.scoreEase[index] >> 10;
                            if (panel.moveFrame != panel.slideFrame) {
                                panel.slideFrame = panel.moveFrame;
                                // Digits before the delta come from zeroChars, the delta occupies
                                // start to moveFrame, and the rest comes from the old score;
                                // moveFrame 6 with deltaLength 3 puts the delta at positions 4 to
                                // 6.
                                final int start = panel.moveFrame + 1 - panel.deltaLength;
                                panel.clearDigits();
                                panel.setChars(panel.zeroChars, 0, start - 1);
                                panel.setDeltaChars(start, panel.moveFrame);
                                panel.setChars(panel.oldScoreChars, panel.moveFrame + 1, 8);
                                panel.scoreText = String.valueOf(panel.displayChars);
                            }
                        }
                        else {
                            phaseDone = true;
                        }
                        if (phaseDone) {
                            panel.duration = 100;
                            panel.phase = 3;
                        }
                        break;
                    }
                    case 3: {
                        panel.duration -= delta;
                        if (panel.duration <= 0) {
                            panel.duration = 1500;
                            panel.phase = 4;
                        }
                        break;
                    }
                    case 4: {
                        panel.duration -= delta;
                        boolean phaseDone = false;
                        if (panel.duration > 0) {
                            // The index runs backward as duration falls, so the delta slides the
                            // other way, now over the new score.
                            final int index = (M.scoreEase.length - 1) * panel.duration / 1500;
                            panel.moveFrame = 9 * M.scoreEase[index] >> 10;
                            if (panel.moveFrame != panel.slideFrame) {
                                panel.slideFrame = panel.moveFrame;
                                final int start = panel.moveFrame + 1 - panel.deltaLength;
                                panel.clearDigits();
                                panel.setChars(panel.zeroChars, 0, start - 1);
                                panel.setDeltaChars(start, panel.moveFrame);
                                panel.setChars(panel.newScoreChars, panel.moveFrame + 1, 8);
                                panel.scoreText = String.valueOf(panel.displayChars);
                            }
                        }
                        else {
                            phaseDone = true;
                        }
                        if (phaseDone) {
                            panel.phase = ScorePanel.PHASE_ROLL_OUT;
                        }
                        break;
                    }
                    case ScorePanel.PHASE_ROLL_OUT: {
                        panel.clearDigits();
                        panel.setChars(panel.newScoreChars, 0, 8);
                        panel.scoreText = String.valueOf(panel.displayChars);
                        panel.state = ScorePanel.STATE_IDLE;
                        panel.phase = ScorePanel.PHASE_SLIDE_IN;
                        // With a bonus flash on, the end of the roll-out marks it as highlighted,
                        // which allows the flash to stop.
                        if (panel.bonusShown) {
                            panel.highlighted = true;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // The flash timer runs in halves of 300: overshoot folds back and toggles flashing each
        // time, so a timer of 650 becomes 50 after two toggles. yOffset is digitBaseline * timer /
        // 300 while flashing and digitBaseline * (300 - timer) / 300 otherwise, so baseline 6 with
        // timer 100 gives 2 or 4.
        if (panel.bonusShown) {
            panel.timer -= delta;
            if (panel.timer >= 0) {
                while (panel.timer > 300) {
                    panel.timer -= 300;
                    panel.flashing = !panel.flashing;
                }
            }
            else {
                // The flash ends only when the timer wraps below zero while the panel is
                // highlighted and flashing.
                if (panel.highlighted && panel.flashing) {
                    panel.bonusShown = false;
                    panel.highlighted = false;
                }
                do {
                    panel.timer += 300;
                    panel.flashing = !panel.flashing;
                } while (panel.timer < 0);
            }
            if (panel.flashing) {
                panel.yOffset = panel.digitBaseline * panel.timer / 300;
            }
            else {
                panel.yOffset = panel.digitBaseline * (300 - panel.timer) / 300;
            }
        }
    }
    
    /**
     * Moves each sliding panel through its states: 0 places it just below the screen, 1 slides it
     * up by menuHeight over 900, 2 holds for 1000, 3 slides it down over 600, and 4 removes it.
     * Processing stops after the first panel that has not shown, so later panels wait their turn.
     */
    private void updateMenus() {
        if (this.menus.isEmpty()) {
            return;
        }
        for (int i = 0; i < this.menus.size(); ++i) {
            final Menu menu = (Menu)this.menus.elementAt(i);
            final int delta = !this.game.slowMode ? this.elapsedDelta : this.halfDelta;
            switch (menu.state) {
                case 0: {
                    menu.menuY = menu.game.height;
                    menu.stateTimer = 900;
                    menu.state = 1;
                    break;
                }
                case 1: {
                    menu.stateTimer -= delta;
                    if (menu.stateTimer > 0) {
                        final int index = (M.menuEase.length - 1) * (900 - menu.stateTimer) / 900;
                        // offset = menuHeight * ease >> 10, so a height of 60 with entry 512 gives
                        // 30 and menuY becomes the screen height minus 30.
                        final int offset = menu.menuHeight * M.menuEase[index] >> 10;
                        menu.menuY = menu.game.height - offset;
                        break;
                    }
                    menu.menuY = menu.game.height - menu.menuHeight;
                    menu.stateTimer = 1000;
                    menu.state = 2;
                    break;
                }
                case 2: {
                    menu.stateTimer -= delta;
                    if (menu.stateTimer <= 0) {
                        menu.stateTimer = 600;
                        menu.state = 3;
                    }
                    break;
                }
                case 3: {
                    menu.stateTimer -= delta;
                    if (menu.stateTimer > 0) {
                        final int index = (M.menuEase.length - 1) * (600 - menu.stateTimer) / 600;
                        final int offset = menu.menuHeight * M.menuEase[index] >> 10;
                        menu.menuY = menu.game.height - menu.menuHeight + offset;
                        break;
                    }
                    // At the end of the slide-out the panel's top rests exactly at game.height.
                    menu.menuY = menu.game.height - menu.menuHeight + menu.menuHeight;
                    menu.stateTimer = 0;
                    menu.state = 4;
                    break;
                }
                default: {
                    break;
                }
            }
            // The pending panel triggers vibrate(1400) once, on its first update.
            if (menu == this.pendingMenu) {
                this.game.vibrate(1400);
                this.pendingMenu = null;
            }
            // hasShown is read before a finished panel's references are cleared.
            final boolean shown = menu.hasShown();
            if (menu.state == 4) {
                menu.game = null;
                menu.widget = null;
                menu.font = null;
                menu.items = null;
                this.menus.removeElementAt(i);
                --i;
            }
            if (!shown) {
                return;
            }
        }
    }
    
    /**
     * Creates a panel for source and appends it to menus; it leaves state 0 on the next
     * updateMenus.
     */
    public final Menu addMenu(final Widget source) {
        final Menu menu = new Menu(this, source);
        this.menus.addElement(menu);
        return menu;
    }
    
    static {
        // Math.min(500, 400) evaluates to 400.
        MISSION_VIBRATION = Math.min(500, 400);
    }
}
