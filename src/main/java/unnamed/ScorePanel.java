/*
 * Keeps the score in the game state and sets up a digit-roll animation for each gain. awardScore
 * turns counts of line stones and extra stones into points scaled by multiplier. It writes them to
 * the game state and the score tracker, updates the best score, and builds zero-padded old and new
 * scores plus a "+gain" string, which setChars and setDeltaChars copy in slices into displayChars.
 * state and phase describe the animation, and multiplier starts at 0, so advance must run before
 * any gain is non-zero.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shows the score and animates the "+N" gains added with
 * {@link #awardScore(int, int)}.
 */
public final class ScorePanel {

    // ---- States ----
    static final byte STATE_DONE   = 0;
    static final byte STATE_IDLE   = 1;
    static final byte STATE_ANIM   = 2;
    static final byte PHASE_SLIDE_IN = 1;
    static final byte PHASE_ROLL_OUT = 5;

    // ---- Display text ----
    StoneLevelScreen game;
    AdBanner font;
    AdBanner smallFont;
    Image digitSheet;
    int score;
    boolean finished = false;
    public int multiplier;
    String scoreText;

    // ---- Layout ----
    final int[] digitX;
    final int originY;
    final int originX;
    final int digitY;
    final int digitBaseline;
    int yOffset;
    /**
     * The nine characters of the digit row; clearDigits fills it with 'x', and setChars and
     * setDeltaChars overwrite ranges of it.
     */
    char[] displayChars;

    // ---- Timing ----
    int timer;
    int duration;
    boolean highlighted;
    byte phase;
    byte state;
    int moveFrame;
    int slideFrame;

    // ---- Digit roller ----
    char[] oldScoreChars;
    char[] zeroChars;
    /**
     * A '+' followed by the gain digits, without padding; deltaLength holds its length.
     */
    private char[] deltaChars;
    int deltaLength;
    char[] newScoreChars;

    /** Set by the first gain, which also starts {@link #timer}. */
    boolean bonusShown;
    boolean flashing;

    private static final int DIGIT_COUNT = 9;

    public ScorePanel(StoneLevelScreen parentGame) {
        game = parentGame;
        digitSheet = game.pointsImage;
        font = game.fontLarge;
        smallFont = game.fontMedium;

        // scoreText and score are snapshots taken at construction; later gains change only the
        // game state.
        scoreText = formatScore(getScore());
        score = getScore();
        multiplier = 0;

        // Nine digit positions, 4 px apart, starting at x=38.
        digitX = new int[DIGIT_COUNT];
        for (int i = 0; i < DIGIT_COUNT; i++) {
            digitX[i] = 38 + i * 36 / 9;
        }
        originY = game.textY + 5;
        // The icon's left edge sits four thirds of its width left of the first digit, so a sheet
        // 12 px wide gives originX 22.
        originX = 38 - (digitSheet.getWidth() << 2) / 3;
        // Centres the digit sheet vertically on the large font's line; digitBaseline is 60% of the
        // sheet height.
        digitY = originY + ((font.height - digitSheet.getHeight()) >> 1);
        digitBaseline = digitSheet.getHeight() * 6 / 10;

        displayChars = new char[DIGIT_COUNT];
        state = STATE_IDLE;
    }

    /** Format a score value as a 9-char zero-padded numeric string. */
    static String formatScore(int value) {
        // Out-of-range values skip the padding: the cap is returned as is, and negatives become
        // the single character "0"; otherwise 1234 becomes "000001234".
        if (value >= GameState.MAX_SCORE) {
            return "" + GameState.MAX_SCORE;
        }
        if (value < 0) {
            return "0";
        }
        StringBuffer sb = new StringBuffer(Integer.toString(value));
        while (sb.length() < DIGIT_COUNT) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    /** Write the digits of {@code value} right-aligned into a copy of {@code fillChars}. */
    private static char[] padDigits(int value, char[] fillChars) {
        // fillChars needs at least nine characters, because the loop writes up to index 8; the
        // digits fill the last positions, so 1234 gives prefix 5 and fills indices 5 to 8.
        char[] digits = Integer.toString(value).toCharArray();
        char[] result = new char[fillChars.length];
        System.arraycopy(fillChars, 0, result, 0, result.length);
        int prefix = DIGIT_COUNT - digits.length;
        int di = 0;
        for (int i = 0; i < DIGIT_COUNT; i++) {
            if (i >= prefix && i <= DIGIT_COUNT - 1) {
                result[i] = digits[di++];
            }
        }
        return result;
    }

    final void clearDigits() {
        for (int i = 0; i < DIGIT_COUNT; i++) {
            displayChars[i] = 'x';
        }
    }

    /**
     * Copies source into displayChars at the same indices after clamping the range to 0..8;
     * reversed ranges, or ranges wholly outside, copy nothing, and from -2 to 12 copies all nine.
     */
    final void setChars(char[] source, int from, int to) {
        if (from > to) return;
        if (from > DIGIT_COUNT - 1) return;
        if (to < 0) return;
        if (from < 0) from = 0;
        if (to > DIGIT_COUNT - 1) to = DIGIT_COUNT - 1;
        for (int i = from; i <= to; i++) {
            displayChars[i] = source[i];
        }
    }

    final void setDeltaChars(int from, int to) {
        if (from > to) return;
        if (from > DIGIT_COUNT - 1) return;
        if (to < 0) return;
        if (from < 0) from = 0;
        if (to > DIGIT_COUNT - 1) to = DIGIT_COUNT - 1;
        // The delta is right-aligned to end at to and is written backwards; positions before from
        // are skipped, which cuts off its leading characters. "+120" with to 8 fills indices 5 to
        // 8, and with from 7 only '2' and '0' land at 7 and 8.
        int start = to + 1 - deltaLength;
        for (int i = to, di = deltaLength - 1; i >= from; i--) {
            if (i >= start && i <= to) {
                displayChars[i] = deltaChars[di--];
            }
        }
    }

    public final boolean isMoving() {
        return state == STATE_ANIM;
    }

    /**
     * finished latches: once the state is DONE or unrecognised, every later call returns true
     * without checking the state again.
     */
    public final boolean isDone() {
        if (finished) return true;
        switch (state) {
            case STATE_IDLE: return true;
            case STATE_ANIM:
                if (phase == PHASE_ROLL_OUT) return true;
                return false;
            case STATE_DONE:
            default:
                finished = true;
                return true;
        }
    }

    /**
     * Each call raises by one the multiplier that awardScore applies.
     */
    public final void advance() {
        multiplier++;
    }

    // ---- Scoring formula ----

    /**
     * Adds the points for {@code lineStones} and {@code extraStones}, both multiplied by
     * {@link #multiplier}, and starts the score animation.
     */
    public final void awardScore(int lineStones, int extraStones) {
        int oldScore = getScore();
        int gain = 0;
        int basePoints;
        // Fewer than 5 line stones score nothing; 5 to 15 use 10 * Board.pow(2, step); 16 to 32
        // rise linearly from 10 * Board.pow(2, 10) to 100000 in 17 steps; 33 or more give 1000000.
        // With 32 stones, step 27 gives floor + (100000 - floor) * 17 / 17 = 100000.
        if (lineStones >= 33) {
            basePoints = 1000000;
        } else {
            int step = lineStones - 5;
            int floor;
            basePoints = step < 0 ? 0
                    : step < 11 ? 10 * Board.pow(2, step)
                    : step <= 27 ? (floor = 10 * Board.pow(2, 10)) + (100000 - floor) * (step - 10) / 17
                    : 100000;
        }
        int extraStep;
        int extraFloor;
        // No extra stones score nothing; 1 to 11 use 10 * Board.pow(2, extraStones - 1); 12 to 57
        // rise linearly to 100000 in 46 steps; 58 or more give 1000000.
        int extraPoints = extraStones < 0 ? 0
                : extraStones == 0 ? 0
                : extraStones >= 58 ? 1000000
                : (extraStep = extraStones - 1) < 0 ? 0
                : extraStep < 11 ? 10 * Board.pow(2, extraStep)
                : extraStep <= 56 ? (extraFloor = 10 * Board.pow(2, 10)) + (100000 - extraFloor) * (extraStep - 10) / 46
                : 100000;
        // With multiplier 0 the gain is 0, but the animation, vibration and tracker update still
        // run.
        gain += basePoints * multiplier + extraPoints * multiplier;

        addScore(gain);
        int newScore = getScore();
        // The best score and its level come from the score read back after addScore.
        if (newScore > game.game.gameState.bestPoints) {
            game.game.gameState.bestPoints = newScore;
            game.game.gameState.bestLevel = game.levelNumber;
        }

        // Rebuilt on each award, this serves as the fill for both padded scores, so a score of 50
        // becomes "000000050".
        zeroChars = new char[DIGIT_COUNT];
        for (int i = 0; i < DIGIT_COUNT; i++) {
            zeroChars[i] = '0';
        }
        oldScoreChars = padDigits(oldScore, zeroChars);

        // A gain of 120 gives "+120" and a deltaLength of 4.
        StringBuffer sb = new StringBuffer(Integer.toString(gain));
        sb.insert(0, "+");
        deltaChars = sb.toString().toCharArray();
        deltaLength = deltaChars.length;

        newScoreChars = padDigits(newScore, zeroChars);

        duration = 400;

        // The font depends on the size of the gain; larger gains also vibrate longer.
        if (gain < 100) {
            smallFont = game.fontMedium;
        } else if (gain < 1000) {
            smallFont = game.fontSmall;
            game.game.vibrate(200);
        } else {
            smallFont = game.fontTiny;
            game.game.vibrate(600);
        }

        moveFrame = 0;
        slideFrame = 0;
        // Only this panel's first award sets timer to 300; later awards leave it unchanged.
        if (!bonusShown) {
            bonusShown = true;
            timer = 300;
        }
        // Entering STATE_ANIM at PHASE_SLIDE_IN makes isMoving true and isDone false until phase
        // becomes PHASE_ROLL_OUT.
        state = STATE_ANIM;
        phase = PHASE_SLIDE_IN;
        // The tracker receives the same gain and is flagged as changed.
        game.scoreTracker.score += gain;
        game.scoreTracker.changed = true;
    }

    /** Current score kept in the game state. */
    public final int getScore() {
        return game.game.gameState.points;
    }

    /**
     * Changes go through setPoints rather than writing points directly.
     */
    public final void addScore(int delta) {
        game.game.gameState.setPoints(game.game.gameState.points + delta);
    }
}
