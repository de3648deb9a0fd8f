/*
 * Holds one game session's counters and flags: level, turn, points, best values, three mission
 * slots with remaining counts and states, twelve saved turns and one flag per sprite id. reset
 * restores every field to its new-game value. softReset clears only the per-round data and leaves
 * level, turn, points, best values, pending, pause, win, loss, frozen, bonus, hint and vibration
 * as they were; unlike reset it sets canMove to false. The setters clamp level to 1..127 and turn
 * and points to 0..MAX_SCORE.
 */
package unnamed;

public final class GameState {
    public volatile byte level;
    public volatile int turn;
    public volatile int[] savedTurns;
    /**
     * 10^9 - 1 = 999,999,999, the largest nine-digit value.
     */
    public static final int MAX_SCORE = Board.pow(10, 9) - 1;
    public int points;
    public int bestPoints;
    public byte bestLevel;
    public int moves;
    public volatile int remainingFirst;
    public volatile int remainingSecond;
    public volatile int remainingThird;
    public volatile byte missionStateFirst;
    public volatile byte missionStateSecond;
    public volatile byte missionStateThird;
    public byte pending;
    public boolean active;
    public boolean paused;
    public boolean won;
    public boolean lost;
    public boolean frozen;
    public volatile boolean dirty;
    public boolean bonusEnabled;
    /**
     * Eleven ids; flags is a parallel array of the same length, so index b in flags belongs to
     * SPRITE_IDS[b].
     */
    public static final short[] SPRITE_IDS = {2060, 2062, 2063, 2064, 2065, 2067, 2091, 2092, 2093, 2094, 2095};
    public boolean[] flags;
    public boolean showHint;
    public boolean vibration;
    public boolean canMove;
    public volatile byte phase;
    public short cooldown;
    public short lastCombo;
    public int elapsed;
    public boolean gameOver;

    private void clearFlags() {
        for (byte b = 0; b < GameState.SPRITE_IDS.length; ++b) {
            this.flags[b] = false;
        }
    }

    public GameState() {
        // Twelve slots; Integer.MIN_VALUE marks an empty slot after reset or softReset.
        this.savedTurns = new int[12];
        this.flags = new boolean[GameState.SPRITE_IDS.length];
        this.reset();
    }

    public final void reset() {
        this.level = 1;
        this.turn = 0;
        for (byte b = 0; b < this.savedTurns.length; ++b) {
            this.savedTurns[b] = Integer.MIN_VALUE;
        }
        this.points = 0;
        this.bestPoints = 0;
        this.bestLevel = 1;
        this.moves = 0;
        // Remaining counts hold Integer.MAX_VALUE until setRemaining stores a value for that slot.
        this.remainingFirst = Integer.MAX_VALUE;
        this.remainingSecond = Integer.MAX_VALUE;
        this.remainingThird = Integer.MAX_VALUE;
        this.missionStateFirst = 0;
        this.missionStateSecond = 0;
        this.missionStateThird = 0;
        this.pending = 0;
        this.active = true;
        this.paused = false;
        this.won = false;
        this.lost = false;
        this.frozen = false;
        this.dirty = false;
        this.bonusEnabled = false;
        this.clearFlags();
        this.showHint = true;
        this.vibration = true;
        this.canMove = true;
        this.phase = 1;
        this.cooldown = 0;
        this.lastCombo = 0;
        this.elapsed = 0;
        this.gameOver = false;
    }

    public final void softReset() {
        for (byte b = 0; b < this.savedTurns.length; ++b) {
            this.savedTurns[b] = Integer.MIN_VALUE;
        }
        this.moves = 0;
        this.remainingFirst = Integer.MAX_VALUE;
        this.remainingSecond = Integer.MAX_VALUE;
        this.remainingThird = Integer.MAX_VALUE;
        this.missionStateFirst = 0;
        this.missionStateSecond = 0;
        this.missionStateThird = 0;
        this.active = true;
        this.dirty = false;
        this.clearFlags();
        this.canMove = false;
        this.phase = 1;
        this.cooldown = 0;
        this.lastCombo = 0;
        this.elapsed = 0;
        this.gameOver = false;
    }

    /**
     * A byte cannot exceed 127, so 127 stays 127 instead of wrapping to -128; zero or negative
     * levels go to 1, e.g. 5 gives 6.
     */
    public static byte nextLevel(final byte level) {
        if (level >= 127) {
            return 127;
        }
        if (level <= 0) {
            return 1;
        }
        return (byte)(level + 1);
    }

    public final void setLevel(final byte level) {
        if (level > 127) {
            this.level = 127;
            return;
        }
        // Zero and negative levels are raised to 1.
        if (!(level > 0)) {
            this.level = 1;
            return;
        }
        this.level = level;
    }

    public final void setTurn(final int turn) {
        // Example: 1,200,000,000 is stored as 999,999,999 and -5 as 0.
        if (turn > GameState.MAX_SCORE) {
            this.turn = GameState.MAX_SCORE;
            return;
        }
        if (turn < 0) {
            this.turn = 0;
            return;
        }
        this.turn = turn;
    }

    public final void addBonus() {
        // Goes through setTurn, so the bonus of 10 stops at MAX_SCORE; turn never exceeds
        // MAX_SCORE, so turn + 10 cannot overflow.
        this.setTurn(this.turn + 10);
    }


    /**
     * Linear search over all twelve slots; passing Integer.MIN_VALUE matches any empty slot.
     */
    public final boolean hasSavedTurn(final int turn) {
        for (byte b = 0; b < this.savedTurns.length; ++b) {
            if (this.savedTurns[b] == turn) {
                return true;
            }
        }
        return false;
    }


    public final void setPoints(final int points) {
        if (points > GameState.MAX_SCORE) {
            this.points = GameState.MAX_SCORE;
            return;
        }
        if (points < 0) {
            this.points = 0;
            return;
        }
        this.points = points;
    }

    public final void setRemaining(final byte slot, final int remaining) {
        // Only slots 0, 1 and 2 exist; any other slot value is ignored without error.
        switch (slot) {
            case 0: {
                this.remainingFirst = remaining;
                return;
            }
            case 1: {
                this.remainingSecond = remaining;
                return;
            }
            case 2: {
                this.remainingThird = remaining;
                break;
            }
        }
    }
}
