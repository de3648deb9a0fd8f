package unnamed;

/**
 * The rules of the level being played (StoneLevelScreen.levelSettings),
 * worked out from its number when the level screen is made.
 * What the level intros (StoneLevelScreen.getMessage, dialog 2000) say:
 * lines count across and along and on the diagonals from level 1; a move
 * has 20 s from level 6 and 10 s from level 10; level 7 has a skull.
 */
public final class ScoreTable {
    /** No board state is set when a fresh level starts. */
    public static final byte NO_STATE = 0;

    public StoneLevelScreen owner;

    /** Colours in play (new stones and the stones at the start). */
    public byte colorCount;

    /** Diagonal lines count. */
    public boolean diagonals;

    /** Time for one move in ms, 0 without a limit. */
    public int moveTime;

    /** The per-move time limit runs (off after the purchase 2054; on while a full board waits for its end). */
    public boolean active;

    /** Board state set when a fresh level starts, NO_STATE for none. */
    public byte state;

    /** Stones placed on the board when a fresh level starts. */
    public byte startStones;

    /** Skulls placed among them. */
    public byte skulls;

    /** Helps given on this level whatever else: reachable cells, colours of the next stones, their positions. */
    public boolean restored;
    public boolean hintOverride;
    public boolean unlocked;

    /** Undo without limit on this level (while the game's hints are on). */
    public boolean forced;

    /** Show the joker's (2091) and the bomb's (2092) info again on this level. */
    public boolean showJokerInfo;
    public boolean showBombInfo;

    /** Points the level's "Zdobądź" mission asks for (0 without one; Skill sets it). */
    public int scoreTarget;

    public ScoreTable(final StoneLevelScreen owner) {
        this.owner = owner;
        final byte level = owner.levelNumber;
        // All seven colours and diagonal lines are on at every level.
        this.colorCount = Listener.COLOURS;
        this.diagonals = true;
        // The highest threshold is tested first: level 10 and up get 10 s, 6..9 get 20 s, and
        // lower levels have no limit.
        if (level >= 10) {
            this.moveTime = 10000;
        }
        else if (level >= 6) {
            this.moveTime = 20000;
        }
        else {
            this.moveTime = 0;
        }
        // At the start, the limit runs exactly when the level has one.
        this.active = this.moveTime != 0;
        this.state = ScoreTable.NO_STATE;
        this.startStones = 5;
        // Only level 7 places a skull.
        this.skulls = (byte)(level == 7 ? 1 : 0);
        // Every level up to 2 gets all three helps.
        this.restored = level <= 2;
        this.hintOverride = level <= 2;
        this.unlocked = level <= 2;
        this.forced = level == 3 || level == 4;
        // Joker info follows mission kind 5 (jokers made); bomb info follows kind 6 or 7 (bombs
        // made or destroyed).
        this.showJokerInfo = GoalList.hasMission(level, 5);
        this.showBombInfo = GoalList.hasMission(level, 6) || GoalList.hasMission(level, 7);
        // This stays 0 until Skill sets it.
        this.scoreTarget = 0;
    }
}
