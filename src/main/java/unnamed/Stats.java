package unnamed;

/**
 * The counters of the level being played (StoneLevelScreen.scoreTracker).
 * A new one is made for each level screen, so every count starts at 0 when a
 * level is entered or continued; the missions (Skill) keep what was left to do
 * in GameState and take these counts off it.
 *
 * Mission kinds and the counter each one reads (GoalView's icons):
 * 1 lines of 5 = bigClearCount, 2 lines of 6 = hugeClearCount, 3 lines of 7 = giantClearCount,
 * 4 points = score, 5 jokers made = jokersMade, 6 bombs made = bombsMade,
 * 7 bombs destroyed = kind8Count, 8 blue stones destroyed = kind3Count,
 * 9 orange stones destroyed = kind4Count.
 */
public final class Stats {
    public StoneLevelScreen owner;

    /** A counter moved: the next update of the screen refreshes the missions. */
    public boolean changed;

    /** Time played on this level, in ms. */
    public int elapsed;

    /** Stones picked up (moves begun) on this level. */
    public int moveCount;

    /** Free cells on the board after the last turn. */
    public int freeCount;

    /** Set once freeCount has been counted after a turn. */
    public boolean freeSlotsKnown;

    /** Points won on this level. */
    public int score;

    /** Turns whose lines removed exactly 5, 6 and 7 stones. */
    public int bigClearCount;
    public int hugeClearCount;
    public int giantClearCount;

    /** Special stones made: jokers (lines of 6) and bombs (lines of 7 or 10 and more). */
    public int jokersMade;
    public int bombsMade;

    /** Stones destroyed, by kind: colours 0..4, joker (7), bomb (8). */
    public int kind0Count;
    public int kind1Count;
    public int kind2Count;
    public int kind3Count;
    public int kind4Count;
    public int kind7Count;
    public int kind8Count;

    /** Lines of colours 0..3 at least 5 (Tier4), 6 (Tier5) and 7 (Tier6) long. */
    public int kind0Tier4;
    public int kind1Tier4;
    public int kind2Tier4;
    public int kind3Tier4;
    public int kind0Tier5;
    public int kind1Tier5;
    public int kind2Tier5;
    public int kind3Tier5;
    public int kind0Tier6;
    public int kind1Tier6;
    public int kind2Tier6;
    public int kind3Tier6;

    public Stats(final StoneLevelScreen owner) {
        this.owner = owner;
        // 81 is the whole 9x9 board (cell indices 0..80), free until the first turn is counted.
        this.freeCount = 81;
        this.freeSlotsKnown = false;
        // No mission refresh happens until a counter moves.
        this.changed = false;
    }
}
