package unnamed;

public final class GameState {
    public volatile byte speed;
    public volatile int score;
    public volatile int[] recentColors;
    public static final int MAX_SCORE = Board.pow(10, 9) - 1;
    public int combo;
    public int streak;
    public byte stage;
    public int moves;
    public volatile int limitFirst;
    public volatile int limitSecond;
    public volatile int limitThird;
    public volatile byte pendingA;
    public volatile byte pendingB;
    public volatile byte pendingC;
    public byte pending;
    public boolean active;
    public boolean paused;
    public boolean won;
    public boolean lost;
    public boolean frozen;
    public volatile boolean dirty;
    public boolean bonusEnabled;
    public static final short[] SPRITE_IDS = {2060, 2062, 2063, 2064, 2065, 2067, 2091, 2092, 2093, 2094, 2095};
    public boolean[] flags;
    public boolean showHint;
    public boolean animating;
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
        this.recentColors = new int[12];
        this.flags = new boolean[GameState.SPRITE_IDS.length];
        this.reset();
    }

    public final void reset() {
        this.speed = 1;
        this.score = 0;
        for (byte b = 0; b < this.recentColors.length; ++b) {
            this.recentColors[b] = Integer.MIN_VALUE;
        }
        this.combo = 0;
        this.streak = 0;
        this.stage = 1;
        this.moves = 0;
        this.limitFirst = Integer.MAX_VALUE;
        this.limitSecond = Integer.MAX_VALUE;
        this.limitThird = Integer.MAX_VALUE;
        this.pendingA = 0;
        this.pendingB = 0;
        this.pendingC = 0;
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
        this.animating = true;
        this.canMove = true;
        this.phase = 1;
        this.cooldown = 0;
        this.lastCombo = 0;
        this.elapsed = 0;
        this.gameOver = false;
    }

    public final void softReset() {
        for (byte b = 0; b < this.recentColors.length; ++b) {
            this.recentColors[b] = Integer.MIN_VALUE;
        }
        this.moves = 0;
        this.limitFirst = Integer.MAX_VALUE;
        this.limitSecond = Integer.MAX_VALUE;
        this.limitThird = Integer.MAX_VALUE;
        this.pendingA = 0;
        this.pendingB = 0;
        this.pendingC = 0;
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

    public static byte nextStage(final byte level) {
        if (level >= 127) {
            return 127;
        }
        if (level <= 0) {
            return 1;
        }
        return (byte)(level + 1);
    }

    public final void setSpeed(final byte level) {
        if (level > 127) {
            this.speed = 127;
            return;
        }
        if (!(level > 0)) {
            this.speed = 1;
            return;
        }
        this.speed = level;
    }

    public final void setScore(final int score) {
        if (score > GameState.MAX_SCORE) {
            this.score = GameState.MAX_SCORE;
            return;
        }
        if (score < 0) {
            this.score = 0;
            return;
        }
        this.score = score;
    }

    public final void addBonus() {
        this.setScore(this.score + 10);
    }


    public final boolean containsRecent(final int turn) {
        for (byte b = 0; b < this.recentColors.length; ++b) {
            if (this.recentColors[b] == turn) {
                return true;
            }
        }
        return false;
    }


    public final void setCombo(final int combo) {
        if (combo > GameState.MAX_SCORE) {
            this.combo = GameState.MAX_SCORE;
            return;
        }
        if (combo < 0) {
            this.combo = 0;
            return;
        }
        this.combo = combo;
    }

    public final void setLimit(final byte slot, final int remaining) {
        switch (slot) {
            case 0: {
                this.limitFirst = remaining;
                return;
            }
            case 1: {
                this.limitSecond = remaining;
                return;
            }
            case 2: {
                this.limitThird = remaining;
                break;
            }
        }
    }
}
