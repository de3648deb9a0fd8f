/*
 * Checks through the emulator how a level's missions count progress and what finishing them does.
 * Level 1 uses real lines made on a laid-out board; levels 3, 5, 6 and 8 use counters set straight
 * on the level's Stats and flagged with changed; other levels check which ones bring a move time
 * limit and the 'b' stone. Each test restarts levels with Emulator.playLevel, reads remaining and
 * mission-state counters from the shared gameState, where a state of 10 marks a mission done, and
 * closes the dialogs a step opens with Emulator.pick. ready waits one frame past the entry into
 * play, and timeLeft reads or sets the private move timer by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import pl.calmetix.kulki.M;

public class MissionsTest {

    // in play with no dialog open, a frame after the entry into state 5 (which drops the keys queued before it)
    private static void ready(final M m, final StoneLevelScreen screen) throws InterruptedException {
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && m.view.activeDialog == null));
        // pendingCount moves on each frame, so a change shows a frame has passed and keys sent
        // from now on are not dropped.
        final int frame = screen.pendingCount;
        assertTrue(Emulator.waitFor(() -> screen.pendingCount != frame));
    }

    // the time left for the move (the HUD's bar), set to run it out
    private static int timeLeft(final StoneLevelScreen screen, final int set) {
        try {
            final Field field = StoneLevelScreen.class.getDeclaredField("turnLimitLeft");
            field.setAccessible(true);
            // A set of 0 or less only reads the timer; a positive value is written first and then
            // read back.
            if (set > 0) {
                field.setInt(screen, set);
            }
            return field.getInt(screen);
        }
        catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // four green stones in row 4, a fifth below the gap, and some stones of other colours
    private static final String LINE_TO_MAKE =
        ".........\n" +
        ".........\n" +
        ".........\n" +
        ".........\n" +
        "0000.....\n" +
        "....0....\n" +
        ".........\n" +
        ".........\n" +
        "1.2.3.5.6\n";

    @Test
    public void levelOnesLinesMoveItsMissionAndFinishingItOpensLevelTwo() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        // Level 1's first mission starts out needing 2 lines.
        assertEquals(2, m.gameState.remainingFirst);
        for (int line = 1; line <= 2; ++line) {
            // Each pass lays out the same board again, so each pass makes exactly one line.
            Emulator.setBoard(m, screen, LINE_TO_MAKE);
            final int made = line;
            ready(m, screen);
            // Cell 49 is row 5, column 4 (5*9+4), the fifth green stone; 40 is row 4, column 4
            // (4*9+4), the gap, so the move completes five in a row.
            Emulator.select(m, screen, 49);
            Emulator.fire(m, screen, 40);
            // Each line adds one to bigClearCount and takes one off remainingFirst: 1 and 1 after
            // the first pass, 2 and 0 after the second.
            assertTrue(Emulator.waitFor(() -> screen.scoreTracker.bigClearCount == made && m.gameState.remainingFirst == 2 - made));
            if (line == 1) {
                // Halfway through, progress reads 50 and a menu is queued.
                assertTrue(Emulator.waitFor(() -> screen.progressPercent == 50 && !screen.menus.isEmpty()));
            }
        }
        // With both lines made, the first mission's state is 10 and dialog 2030 shows; its button
        // 0 opens a new level screen.
        assertEquals(10, m.gameState.missionStateFirst);
        Emulator.pick(m, 2030, 0);
        assertTrue(Emulator.waitFor(() -> m.view.scene instanceof StoneLevelScreen && m.view.scene != screen));
        final StoneLevelScreen next = (StoneLevelScreen)m.view.scene;
        // Level 2 starts with its own targets: 4 for the first mission and 2 for the second.
        assertEquals(2, m.gameState.level);
        assertEquals(2, next.levelNumber);
        assertEquals(4, m.gameState.remainingFirst);
        assertEquals(2, m.gameState.remainingSecond);
        // Closes the new level's intro with button 1.
        Emulator.pick(m, 2000, 1);
    }

    @Test
    public void levelThreesFirstMissionUnlocksTheOtherTwoAndAllDoneGoesUpALevel() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(3);
        final Stats stats = screen.scoreTracker;
        assertEquals(2, m.gameState.remainingFirst);
        assertEquals(2, m.gameState.remainingSecond);
        assertEquals(1, m.gameState.remainingThird);
        // With these counters remainingFirst falls from 2 to 1, while the second and third
        // missions stay at their starting counts.
        stats.jokersMade = 2;
        stats.giantClearCount = 1;
        stats.hugeClearCount = 1;
        stats.changed = true;
        assertTrue(Emulator.waitFor(() -> m.gameState.remainingFirst == 1));
        assertEquals(2, m.gameState.remainingSecond);
        assertEquals(1, m.gameState.remainingThird);
        // A second huge clear completes the first mission, which shows 2090 and then 2002; after
        // both close, jokersMade and giantClearCount are back to 0.
        stats.hugeClearCount = 2;
        stats.changed = true;
        Emulator.pick(m, 2090, 0);
        Emulator.pick(m, 2002, 1);
        assertEquals(0, stats.jokersMade);
        assertEquals(0, stats.giantClearCount);
        // Counting restarts from the reset, so one joker takes remainingSecond from 2 to 1.
        stats.jokersMade = 1;
        stats.changed = true;
        assertTrue(Emulator.waitFor(() -> m.gameState.remainingSecond == 1));
        // Two jokers and a giant clear finish what is left, and button 0 of 2030 moves play up to
        // level 4.
        stats.jokersMade = 2;
        stats.giantClearCount = 1;
        stats.changed = true;
        Emulator.pick(m, 2030, 0);
        assertTrue(Emulator.waitFor(() -> m.view.scene instanceof StoneLevelScreen && m.view.scene != screen));
        assertEquals(4, ((StoneLevelScreen)m.view.scene).levelNumber);
        Emulator.pick(m, 2000, 1);
    }

    @Test
    public void eachMissionKindCountsItsOwnCounterAndIsDoneAtItsPrice() throws Exception {
        final M m = Emulator.start();
        // level 6: bombs made (1), bombs destroyed (1), blue stones destroyed (5)
        Stats stats = Emulator.playLevel(6).scoreTracker;
        // Level 6 needs 1, 1 and 5: one bomb made and one destroyed finish the first two (state
        // 10), while 4 of the 5 blue stones leave remainingThird at 1 with state 0.
        stats.bombsMade = 1;
        stats.kind8Count = 1;
        stats.kind3Count = 4;
        stats.changed = true;
        assertTrue(Emulator.waitFor(() -> m.gameState.remainingThird == 1));
        assertEquals(10, m.gameState.missionStateFirst);
        assertEquals(10, m.gameState.missionStateSecond);
        assertEquals(0, m.gameState.missionStateThird);
        // level 8's third: orange stones destroyed (14)
        stats = Emulator.playLevel(8).scoreTracker;
        assertEquals(14, m.gameState.remainingThird);
        // 13 of 14 leaves 1 remaining, and the 14th sets the state to 10, so a mission is done
        // exactly at its price.
        stats.kind4Count = 13;
        stats.changed = true;
        assertTrue(Emulator.waitFor(() -> m.gameState.remainingThird == 1));
        stats.kind4Count = 14;
        stats.changed = true;
        assertTrue(Emulator.waitFor(() -> m.gameState.missionStateThird == 10));
        // level 5's first (and no time limit left running): points (250)
        stats = Emulator.playLevel(5).scoreTracker;
        assertEquals(250, m.gameState.remainingFirst);
        // 249 of 250 points leaves 1 remaining; at 250 the first mission is done while the second
        // stays at state 0.
        stats.score = 249;
        stats.changed = true;
        assertTrue(Emulator.waitFor(() -> m.gameState.remainingFirst == 1));
        stats.score = 250;
        stats.changed = true;
        assertTrue(Emulator.waitFor(() -> m.gameState.missionStateFirst == 10));
        assertEquals(0, m.gameState.missionStateSecond);
    }

    @Test
    public void theMoveTimeLimitAndTheSkullComeOnTheirLevels() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen six = Emulator.playLevel(6);
        // Level 6 has a move time of 20000 with its limit active, and the timer must fall by more
        // than 100 during play.
        assertEquals(20000, six.levelSettings.moveTime);
        assertTrue(six.levelSettings.active);
        final int full = timeLeft(six, 0);
        assertTrue(Emulator.waitFor(() -> timeLeft(six, 0) < full - 100));
        // the time of a move runs out: new stones come (three, less one whose previewed cell is taken), the one on
        // the board stays, and the offer to lift the limit
        Emulator.setBoard(m, six, ".........\n.........\n.........\n.........\n....3....\n.........\n.........\n.........\n.........\n");
        // The turn is read before the timeout, so the test can check that running out ends exactly
        // one turn.
        final int turn = m.gameState.turn;
        // Setting 100 leaves the timer just short of running out.
        timeLeft(six, 100);
        assertTrue(Emulator.waitFor(() -> six.board.markers.size() >= 3));
        assertTrue(six.board.markers.size() <= 4);
        // Cell 40 still holds the kind 3 stone that was laid out.
        assertEquals(3, ((Listener)six.board.markers.get(new Integer(40))).kind);
        assertEquals(turn + 1, m.gameState.turn);
        // Closes the limit offer 2054 with button 1.
        Emulator.pick(m, 2054, 1);
        // Level 7 also has a move time of 20000, and its board holds a 'b' stone.
        StoneLevelScreen screen = Emulator.playLevel(7);
        assertEquals(20000, screen.levelSettings.moveTime);
        assertTrue(Emulator.dump(screen.board).indexOf('b') >= 0);
        // Level 10's move time is 10000.
        screen = Emulator.playLevel(10);
        assertEquals(10000, screen.levelSettings.moveTime);
        // Level 5 has no move time, its limit is inactive and no 'b' stone shows.
        screen = Emulator.playLevel(5);
        assertEquals(0, screen.levelSettings.moveTime);
        assertFalse(screen.levelSettings.active);
        assertEquals(-1, Emulator.dump(screen.board).indexOf('b'));
    }
}
