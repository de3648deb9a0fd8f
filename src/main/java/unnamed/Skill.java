/*
 * Tracks one level goal held in one of three slots, where a kind from 0 to 9 picks both the target
 * table and the score counter that is watched. The constructor restores the slot's state and
 * remaining amount from GameState, or on a fresh level first writes the new target there, so
 * savedRemaining is the amount left when the goal was built. refresh subtracts the live counter in
 * scoreTracker from that amount, stores the result, adds a popup view when progress is made and
 * marks the goal done at zero. setState keeps the local state and the slot's GameState field in
 * step.
 */
package unnamed;

/**
 * Tracks a level goal: its required amount, the remaining count and its display state.
 */
public final class Skill {
    public StoneLevelScreen game;
    private final byte kind;
    public final byte slot;
    /**
     * Mission state: 0 means open, and isDone treats every other value as finished.
     */
    byte state;
    public final int required;
    /**
     * Remaining amount read from GameState at construction; refresh always measures progress
     * against this fixed base.
     */
    private int savedRemaining;
    public int remaining;
    /**
     * The last remaining value seen, so an unchanged amount does not add another popup.
     */
    private int lastRemaining;
    public volatile boolean locked;
    /**
     * Score bracket last reported for kind 4 on level 6 and above; it starts at 0.
     */
    private byte lastTier;
    public boolean showFullOnce;
    /**
     * Shared by all goals; -1 means no width has been stored yet.
     */
    private static int labelWidth = -1;

    /**
     * Kind 0 is the empty goal: its target becomes 1 and refresh marks it finished at once unless
     * it is locked.
     */
    public final boolean isEmpty() {
        if(this.kind == 0) return true;
        else return false;
    }
    
    /**
     * Create a goal entry.
     *
     * @param game owning screen
     * @param kind goal identifier selecting the tracked counter
     * @param slot goal slot in the game state (0-2)
     */
    public Skill( StoneLevelScreen game, byte kind, byte slot) {
        this.game = game;
        this.kind = kind;
        this.slot = slot;
        byte initialState;
        // On a fresh level every goal starts open; otherwise the saved state of this slot is
        // reused, and any slot outside 0-2 reads the first slot's state.
        if(this.game.isFreshLevel) {
            initialState = 0;
        } else {
            GameState gameState = this.game.game.gameState;
            switch(this.slot) {
                case 0: {
                    initialState = gameState.missionStateFirst;
                    break;
                }
                case 1: {
                    initialState = gameState.missionStateSecond;
                    break;
                }
                case 2: {
                    initialState = gameState.missionStateThird;
                    break;
                }
                default: {
                    initialState = gameState.missionStateFirst;
                }
            }
        }
        this.setState(initialState);
        byte levelNumber = this.game.levelNumber;
        int required;
        switch(this.kind) {
            case 0: {
                required = Integer.MAX_VALUE;
                break;
            }
            case 1: {
                // A level number outside the table, negatives included, falls back to the last
                // row; the three line goals read column 0, 1 or 2 of that row.
                required = GoalList.lineTargets[levelNumber >= 0 && levelNumber < 6 ? levelNumber : 5][0];
                break;
            }
            case 2: {
                required = GoalList.lineTargets[levelNumber >= 0 && levelNumber < 6 ? levelNumber : 5][1];
                break;
            }
            case 3: {
                required = GoalList.lineTargets[levelNumber >= 0 && levelNumber < 6 ? levelNumber : 5][2];
                break;
            }
            case 4: {
                int tierIndex = levelNumber >= 0 && levelNumber < 15 ? levelNumber : 14;
                // From the table's last row on, the target grows with the level: level 16 uses 16
                // times the last entry, and level 14 already takes this branch.
                int totalPoints = tierIndex < 14 ? GoalList.pointTargets[tierIndex] : Math.abs(levelNumber * GoalList.pointTargets[tierIndex]);
                // The point target is also written into the level settings, so the rest of the
                // level works with the same score goal.
                this.game.levelSettings.scoreTarget = totalPoints;
                required = totalPoints;
                break;
            }
            case 5: {
                required = GoalList.jokerTargets[levelNumber >= 0 && levelNumber < 9 ? levelNumber : 8];
                break;
            }
            case 6: 
            case 7: {
                required = 1;
                break;
            }
            case 8: {
                int stepIndex = levelNumber >= 0 && levelNumber < 12 ? levelNumber : 11;
                required = stepIndex < 11 ? GoalList.blueTargets[stepIndex] : Math.abs(levelNumber * GoalList.blueTargets[stepIndex]);
                break;
            }
            case 9: {
                int countIndex = levelNumber >= 0 && levelNumber < 14 ? levelNumber : 13;
                required = countIndex < 13 ? GoalList.orangeTargets[countIndex] : Math.abs(levelNumber * GoalList.orangeTargets[countIndex]);
                break;
            }
            default: {
                required = Integer.MAX_VALUE;
            }
        }
        // Kind 0, unknown kinds and non-positive table values all end with a target of 1, so
        // required is always at least 1.
        this.required = required != Integer.MAX_VALUE && required > 0 ? required : 1;
        if(this.game.isFreshLevel) {
            // Only a fresh level seeds GameState with the full target; a resumed level keeps the
            // remaining amount already stored there.
            this.game.game.gameState.setRemaining( this.slot, this.required);
        }
        GameState gameState = this.game.game.gameState;
        switch(this.slot) {
            case 0: {
                this.savedRemaining = gameState.remainingFirst;
                break;
            }
            case 1: {
                this.savedRemaining = gameState.remainingSecond;
                break;
            }
            case 2: {
                this.savedRemaining = gameState.remainingThird;
                break;
            }
            default: {
                this.savedRemaining = gameState.remainingFirst;
            }
        }
        // what is left to do until the first refresh (a locked mission of level 3 is not refreshed)
        this.remaining = this.savedRemaining > 0 ? this.savedRemaining : 0;
        // On level 3 only the first goal starts unlocked, and refresh skips the other two while
        // they are locked; on other levels locked stays false.
        if( this.game.levelNumber == 3) {
            switch(this.slot) {
                case 0: {
                    this.locked = false;
                    break;
                }
                case 1: {
                    this.locked = true;
                    break;
                }
                case 2: {
                    this.locked = true;
                    break;
                }
            }
        }
    }
    
    /**
     * Stores the state both locally and in this slot's GameState field; a slot outside 0-2 is kept
     * only locally.
     */
    public final void setState(byte missionState) {
        this.state = missionState;
        GameState gameState = game.game.gameState;
        switch(this.slot) {
            case 0: {
                gameState.missionStateFirst = missionState;
                break;
            }
            case 1: {
                gameState.missionStateSecond = missionState;
                break;
            }
            case 2 : {
                gameState.missionStateThird = missionState;
            }
        }
    }
    
    public final void refresh() {
        byte kind = this.kind;
        // On level 3 a locked goal is not updated, except kind 1, which is refreshed even while
        // locked.
        if( this.game.levelNumber == 3) {
            switch(kind) {
                case 0: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 7: 
                case 8: 
                case 9: {
                    if(this.locked) return;
                    break;
                }
                case 1: {
                    break;
                }
            }
        }
        switch(kind) {
            case 0: {
                // State 30 marks the empty goal finished each time it is refreshed.
                this.setState((byte)30);
                return;
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: {
                // Progress is the base minus the counter: with savedRemaining 50 and a counter of
                // 12, remaining becomes 38.
                int current = this.savedRemaining;
                int remaining;
                switch(kind) {
                    case 1: {
                        remaining = current - this.game.scoreTracker.bigClearCount;
                        break;
                    }
                    case 2: {
                        remaining = current - this.game.scoreTracker.hugeClearCount;
                        break;
                    }
                    case 3: {
                        remaining = current - this.game.scoreTracker.giantClearCount;
                        break;
                    }
                    case 4: {
                        remaining = current - this.game.scoreTracker.score;
                        break;
                    }
                    case 5: {
                        remaining = current - this.game.scoreTracker.jokersMade;
                        break;
                    }
                    case 6: {
                        remaining = current - this.game.scoreTracker.bombsMade;
                        break;
                    }
                    case 7: {
                        remaining = current - this.game.scoreTracker.kind8Count;
                        break;
                    }
                    case 8: {
                        remaining = current - this.game.scoreTracker.kind3Count;
                        break;
                    }
                    case 9: {
                        remaining = current - this.game.scoreTracker.kind4Count;
                        break;
                    }
                    default: {
                        remaining = 0;
                    }
                }
                this.remaining = remaining >= 0 ? remaining : 0;
                if(remaining > 0) {
                    // A popup appears only when there has been progress since construction and the
                    // value differs from the last one seen, so repeated refreshes with the same
                    // counter add nothing.
                    if(remaining != current && remaining != this.lastRemaining) {
                        this.game.game.gameState.setRemaining( this.slot, remaining);
                        boolean sameTier;
                        // score goals on later levels only report when the remaining amount crosses a tier
                        if(this.kind == 4 && this.game.levelNumber >= 6) {
                            // The brackets are: over 1000 gives 0, over 500 gives 1, over 200
                            // gives 2, over 100 gives 3, over 50 gives 4, otherwise 5. So 750
                            // gives 1, a later 600 is still 1 and is not shown, and 450 gives 2
                            // and is shown. Because lastTier starts at 0, a first value above 1000
                            // is not shown.
                            int tier = remaining > 1000 ? 0 : (remaining > 500 ? 1 : (remaining > 200 ? 2 : (remaining > 100 ? 3 : (remaining > 50 ? 4 : 5))));
                            if(tier == this.lastTier) {
                                sameTier = true;
                            } else {
                                this.lastTier = (byte)tier;
                                sameTier = false;
                            }
                        } else {
                            sameTier = false;
                        }
                        if(!sameTier) {
                            if(this.kind == 4) {
                                this.game.addMenu(this.createView( this.game.owner, true, true));
                            } else {
                                this.game.addMenu(this.createView( this.game.owner, true, true));
                            }
                        }
                    }
                } else {
                    // Zero or less means the goal is met: GameState gets 0, the state becomes 10
                    // and the finished view is added.
                    this.game.game.gameState.setRemaining( this.slot, 0);
                    this.setState((byte)10);
                    this.showDone();
                    if(this.game.levelNumber == 3 && this.slot == 0) {
                        // Finishing the first goal on level 3 schedules message code 2090.
                        this.game.scheduleDialog((short)2090);
                    }
                }
                // Records the value just handled for the comparison above; both paths return.
                if(this.lastRemaining != this.remaining) {
                    this.lastRemaining = this.remaining;
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }
    
    /** Sets the counter that this mission reads back to 0 (level 3 unlocks missions 2 and 3 with it). */
    public final void resetCount() {
        // Because refresh subtracts this counter from savedRemaining, zeroing it brings remaining
        // back to savedRemaining on the next refresh; kind 0 and unknown kinds change nothing.
        final Stats stats = this.game.scoreTracker;
        switch(this.kind) {
            case 1: {
                stats.bigClearCount = 0;
                break;
            }
            case 2: {
                stats.hugeClearCount = 0;
                break;
            }
            case 3: {
                stats.giantClearCount = 0;
                break;
            }
            case 4: {
                stats.score = 0;
                break;
            }
            case 5: {
                stats.jokersMade = 0;
                break;
            }
            case 6: {
                stats.bombsMade = 0;
                break;
            }
            case 7: {
                stats.kind8Count = 0;
                break;
            }
            case 8: {
                stats.kind3Count = 0;
                break;
            }
            case 9: {
                stats.kind4Count = 0;
                break;
            }
        }
    }
    
    public final void showDone() {
        this.game.addMenu(this.createView( this.game.owner, true, true));
    }
    
    /**
     * Only state 0 counts as open; 10, 30 and any other value count as done.
     */
    public final boolean isDone() {
        switch(this.state) {
            case 0: {
                return false;
            }
            case 10:
            case 30: {
                return true;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Format a one-based index label for the HUD.
     *
     * @param index zero-based symbol index
     * @return index plus one followed by a dot
     */
    public static String label( byte index) {
        StringBuffer sb = new StringBuffer();
        // Index 0 gives "1." and index 2 gives "3.".
        sb.append(index + 1).append(".");
        return sb.toString();
    }
    
    public final Widget createView( GameView parent, boolean popup, boolean compact) {
        return new GoalView( this, parent,  this, popup, compact, ( byte)0);
    }

    /**
     * A static accessor for the private kind, for use by code in the same package.
     */
    static byte kindOf(Skill skill) {
        return skill.kind;
    }

    static int getLabelWidth() {
        return labelWidth;
    }

    /**
     * Returns the stored value so a caller can assign it and use it in one expression.
     */
    static int setLabelWidth(int value) {
        labelWidth = value;
        return value;
    }
}
