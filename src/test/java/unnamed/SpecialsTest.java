/*
 * Checks the special stones through Emulator on level 1 boards laid out with setBoard. Each test
 * makes a move or a refresh, then compares the dump, the marker count or the dialogs that follow.
 * The cases are a line of six leaving a joker that completes a line of another colour, a bomb
 * clearing its colour, and a tornado taking about a third of the stones. They also include a
 * freeze stopping new stones until its gauge closes, and a skull in a line ending the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import pl.calmetix.kulki.M;

public class SpecialsTest {

    @Test
    public void aLineOfSixLeavesAJokerThatCompletesALineOfAnotherColour() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        final Board2 board = screen.board;
        // Moving the 0 on 39 to cell 3 makes six 0s in cells 0 to 5; the 1s in row 2 stay at four.
        Emulator.setBoard(m, screen, ""
                + "000.00...\n"
                + ".........\n"
                + "1111.....\n"
                + ".........\n"
                + "...0.....\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "........2\n");
        Emulator.move(m, screen, 39, 3);
        // The six are gone and a 7 is left on cell 3, with no new stones this turn.
        assertEquals(""
                + "...7.....\n"
                + ".........\n"
                + "1111.....\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "........2\n", Emulator.dump(board));
        // The pick runs only when this flag is not yet set, since only then does the test expect
        // dialog 2091 to open.
        final boolean met = screen.checkItemFlag((byte)1, (short)2091);
        Emulator.select(m, screen, 3);
        if (!met) {
            Emulator.pick(m, 2091, 0);
        }
        // Cell 22 is row 2, column 4, right after the four 1s, so the joker completes five 1s and
        // all leave the board.
        Emulator.fire(m, screen, 22);
        Emulator.endOfTurn(screen);
        assertEquals(""
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "........2\n", Emulator.dump(board));
    }

    @Test
    public void aBombTakesItsColourAndATornadoAboutAThirdOfTheStones() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        final Board2 board = screen.board;
        // The 8 and four 0s fill cells 0 to 4. Refresh clears them and also the 0s on cells 32, 46
        // and 80, leaving the 1, 7 and 2.
        Emulator.setBoard(m, screen, ""
                + "80000....\n"
                + ".........\n"
                + ".........\n"
                + ".....01..\n"
                + ".........\n"
                + ".0.....7.\n"
                + "......2..\n"
                + ".........\n"
                + "........0\n");
        assertTrue(Emulator.refresh(m, screen));
        assertEquals(""
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "......1..\n"
                + ".........\n"
                + ".......7.\n"
                + "......2..\n"
                + ".........\n"
                + ".........\n", Emulator.dump(board));
        // Row 0 holds a 9 and four 0s, and cell 9 a 7. Cells 18 to 80 take the line-free pattern,
        // so 69 stones start and 64 remain once the five in row 0 go.
        final StringBuffer rows = new StringBuffer("90000....7........");
        for (int i = 18; i < 81; ++i) {
            rows.append((i % 9 + 3 * (i / 9)) % 7);
        }
        Emulator.setBoard(m, screen, rows.toString());
        assertTrue(Emulator.refresh(m, screen));
        final int left = board.markers.size();
        // A third of the 63 pattern stones is 21, so with 15 allowed either way the check accepts
        // 28 to 58 stones left.
        assertTrue(left + " of 64 left", left >= 64 - 63 / 3 - 15 && left <= 64 - 63 / 3 + 15);
        // The first 20 characters are rows 0 and 1: row 0 is cleared and the 7 on cell 9 is
        // untouched.
        assertEquals(".........\n7........\n", Emulator.dump(board).substring(0, 20));
    }

    @Test
    public void aFreezeStopsNewStonesForAWhile() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        final Board2 board = screen.board;
        Emulator.setBoard(m, screen, ""
                + "a000.....\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "....0....\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "........1\n");
        // The a, three 0s and the 0 moved from 40 to cell 4 make five.
        Emulator.move(m, screen, 40, 4);
        assertTrue(screen.gaugeShown);
        Emulator.move(m, screen, 80, 72);
        // One stone left after the move while the gauge shows means no new stones came.
        assertEquals(1, board.markers.size());
        // gaugeTimer is set to 300, after which the gauge is expected to close by itself.
        screen.gaugeTimer = 300;
        assertTrue(Emulator.waitFor(() -> !screen.gaugeShown));
        Emulator.move(m, screen, 72, 80);
        // Once the gauge is gone, a move brings new stones again.
        assertTrue(board.markers.size() > 1);
    }

    @Test
    public void aSkullInALineLosesTheLevel() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        Emulator.setBoard(m, screen, ""
                + "b000.....\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "....0....\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "........1\n");
        // Moving 40 to 4 puts the 0 beside the b and three 0s, making a line with the skull in it.
        Emulator.select(m, screen, 40);
        Emulator.fire(m, screen, 4);
        assertNotNull(Emulator.dialog(m, 2022));
        // Button 0 of 2022 and then button 1 of 2023 lead to the intro dialog 2000 on a different
        // screen.
        Emulator.pick(m, 2022, 0);
        Emulator.pick(m, 2023, 1);
        assertNotNull(Emulator.dialog(m, 2000));
        assertFalse(m.view.scene == screen);
    }
}
