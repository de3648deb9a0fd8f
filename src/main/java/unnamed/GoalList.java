/*
 * Holds the level's three mission slots as Skill objects and tracks whether all of them are done.
 * The constructor builds a Skill for each slot from missionKinds, counts the non-empty ones,
 * checks completion, and only then sizes percents. refresh advances unfinished skills and records
 * each non-empty skill's progress. Once no skill is unfinished, or a purchase was flagged, it
 * posts a save event and schedules a dialog. On level 3 a finished first mission unlocks the other
 * two.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import pl.calmetix.kulki.M;

public final class GoalList {
    public StoneLevelScreen game;
    public boolean complete;
    public final byte missionCount;
    /**
     * One row of three mission kinds per level number; every lookup clamps the level, so level 12
     * and above and any negative level read the last row, {4, 9, 8}.
     */
    private static byte[][] missionKinds;
    /**
     * Holds three Skills in slot order, empty ones included, because createGoals adds one per
     * slot; createViews relies on indices 0 to 2 existing.
     */
    Vector goals;
    public byte[] percents;
    public static final int[][] lineTargets;
    public static final int[] pointTargets;
    public static final int[] jokerTargets;
    public static final int[] blueTargets;
    public static final int[] orangeTargets;
    /**
     * Volatile so that a write from another thread is seen by refresh, which consumes the flag
     * once and then treats every mission as finished.
     */
    public volatile boolean purchased;

    static {
        GoalList.missionKinds = new byte[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 2, 0 }, { 2, 5, 3 }, { 3, 8, 7 }, { 4, 8, 3 }, { 6, 7, 8 }, { 4, 8, 5 }, { 4, 8, 9 }, { 4, 8, 0 }, { 4, 7, 9 }, { 4, 8, 9 }, { 4, 9, 8 } };
        lineTargets = new int[][] { { 0 }, { 2, Integer.MAX_VALUE, Integer.MAX_VALUE }, { 4, 2, Integer.MAX_VALUE }, { Integer.MAX_VALUE, 2, 1 }, { Integer.MAX_VALUE, Integer.MAX_VALUE, 1 }, { Integer.MAX_VALUE, Integer.MAX_VALUE, 2 } };
        pointTargets = new int[] { 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 250, Integer.MAX_VALUE, 300, 350, 1000, 1500, 2000, 4000, 8000, 1000 };
        jokerTargets = new int[] { 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 2, Integer.MAX_VALUE, 2, Integer.MAX_VALUE, 1, Integer.MAX_VALUE };
        blueTargets = new int[] { 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3, 5, 5, 10, 9, 50, Integer.MAX_VALUE, 3 };
        orangeTargets = new int[] { 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 14, Integer.MAX_VALUE, 21, 8, 50, 2 };
    }

    /** Whether one of the missions of level levelNumber is of the given kind. */
    static boolean hasMission(final byte levelNumber, final int kind) {
        // Example: level 2 reads row {1, 2, 0}, so kind 2 gives true and kind 3 gives false.
        final byte[] kinds = GoalList.missionKinds[(levelNumber >= 0) ? ((levelNumber < 13) ? levelNumber : 12) : 12];
        for (int i = 0; i < kinds.length; ++i) {
            if (kinds[i] == kind) {
                return true;
            }
        }
        return false;
    }

    public GoalList(final StoneLevelScreen stoneLevelScreen) {
        this.complete = false;
        this.purchased = false;
        this.game = stoneLevelScreen;
        this.goals = new Vector(3);
        this.missionCount = this.createGoals();
        // Runs before percents is allocated; it only refreshes the skills, sets complete and may
        // unlock level-3 slots, so it never touches the array.
        this.checkComplete();
        this.percents = new byte[this.missionCount];
    }

    private byte createGoals() {
        final byte levelNumber = this.game.levelNumber;
        byte count = 0;
        for (byte slot = 0; slot < 3; ++slot) {
            int kind = GoalList.missionKinds[(levelNumber >= 0) ? ((levelNumber < 13) ? levelNumber : 12) : 12][M.clampIndex(slot, GoalList.missionKinds[0].length)];
            // Level 5's row is {4, 8, 3}: with hints disabled, its third slot becomes kind 5
            // instead of 3.
            if (levelNumber == 5 && slot == 2 && !this.game.hintsEnabled && kind == 3) {
                kind = 5;
            }
            // Every slot gets a Skill, even an empty one, so positions in goals match slot
            // numbers; only non-empty ones count toward the result.
            final Skill skill = new Skill(this.game, (byte)kind, slot);
            this.goals.addElement(skill);
            if (skill.isEmpty()) {
                continue;
            }
            ++count;
        }
        return count;
    }

    public final void refresh() {
        byte index = 0;
        boolean unfinished = false;
        final Enumeration elements = this.goals.elements();
        while (elements.hasMoreElements()) {
            final Skill skill = (Skill)elements.nextElement();
            if (!skill.isDone()) {
                skill.refresh();
            }
            if (!skill.isDone()) {
                unfinished = true;
            }
            // Empty skills get no percents entry, so index advances only for the skills that
            // missionCount counted.
            if (skill.isEmpty()) {
                continue;
            }
            // Progress is done over required: required 8 with 3 remaining gives 100 * 5 / 8 = 62;
            // the result is clamped to 0..100 before the byte cast.
            final int percent = 100 * (skill.required - skill.remaining) / skill.required;
            this.percents[index++] = (byte)((percent >= 100) ? 100 : ((percent <= 0) ? 0 : percent));
        }
        // A pending purchase closes an open pause menu with non-zero cellFlags and forces the
        // finished path below, even with missions left.
        if (this.purchased) {
            this.purchased = false;
            if (this.game.pauseMenu != null && this.game.pauseMenu.cellFlags != 0) {
                this.game.closePauseMenu();
            }
            unfinished = false;
        }
        // All missions done, or a purchase: post the save event and schedule dialog 2030; the
        // complete field itself is not set here.
        if (!unfinished) {
            this.game.game.postEvent(17, Selector.TOKEN_SAVE_GAME);
            this.game.scheduleDialog((short)2030);
        }
    }

    private void checkComplete() {
        boolean unfinished = false;
        final Enumeration elements = this.goals.elements();
        while (elements.hasMoreElements()) {
            final Skill skill = (Skill)elements.nextElement();
            if (!skill.isDone()) {
                skill.refresh();
            }
            if (!skill.isDone()) {
                unfinished = true;
            }
            // On level 3 a finished first slot (state 10) releases the locks on slots 1 and 2.
            if (this.game.levelNumber == 3 && skill.slot == 0 && skill.state == 10) {
                this.unlockOthers();
            }
        }
        if (!unfinished) {
            this.complete = true;
        }
    }

    public final Widget[] createViews(final GameView gameView, final boolean compact) {
        // Only non-empty skills get a view, so the array may be shorter than three; each view is
        // built with false and the given compact flag.
        final Vector<Skill> missions = new Vector<Skill>(3);
        for (byte i = 0; i < 3; ++i) {
            final Skill skill = (Skill)this.goals.elementAt(i);
            if (!skill.isEmpty()) {
                missions.addElement(skill);
            }
        }
        final int size = missions.size();
        final Widget[] views = new Widget[size];
        for (byte i = 0; i < size; ++i) {
            views[i] = missions.elementAt(i).createView(gameView, false, compact);
        }
        return views;
    }

    public final void completeAll() {
        final Enumeration elements = this.goals.elements();
        while (elements.hasMoreElements()) {
            final Skill skill = (Skill)elements.nextElement();
            if (!skill.isDone()) {
                // Forces an unfinished skill to finished: zero remaining on the skill and in the
                // game state for its slot, then state 10 and the done feedback.
                skill.remaining = 0;
                this.game.game.gameState.setRemaining(skill.slot, 0);
                skill.setState((byte)10);
                skill.showDone();
            }
            // Same level-3 unlock as in checkComplete.
            if (this.game.levelNumber == 3 && skill.slot == 0 && skill.state == 10) {
                this.unlockOthers();
            }
        }
    }

    /**
     * Unlocks the missions that the first one keeps locked on level 3 (after 2090):
     * they count from now on and show their full line once.
     */
    public final void unlockOthers() {
        final Enumeration elements = this.goals.elements();
        while (elements.hasMoreElements()) {
            final Skill skill = (Skill)elements.nextElement();
            if (skill.slot != 0) {
                if (skill.slot == 1) {
                    if (skill.locked) {
                        skill.locked = false;
                    }
                    skill.resetCount();
                    skill.showFullOnce = true;
                }
                else {
                    if (skill.slot != 2) {
                        continue;
                    }
                    if (skill.locked) {
                        skill.locked = false;
                    }
                    skill.resetCount();
                    skill.showFullOnce = true;
                }
            }
        }
    }
}
