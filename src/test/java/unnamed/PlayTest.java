/*
 * Plays level 1 through Emulator and checks the core rules on boards laid out with setBoard. A
 * board has nine rows of nine cells, numbered row by row from 0, with '.' for an empty cell and
 * another character for a stone kind. Tests select a stone and fire at a cell, then let the turn
 * finish with endOfTurn or refresh. They compare the dump text, the markers map keyed by cell
 * number, and GameState counters. The cases are a move followed by three new stones, which lines
 * of five are removed, a path around stones with the teleport offer for a closed-in cell, and a
 * full board ending the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import pl.calmetix.kulki.M;

public class PlayTest {

    @Test
    public void aSelectedStoneMovesToAReachedCellAndThreeStonesCome() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        final Board2 board = screen.board;
        // A fresh level holds the settings' number of stones before setBoard replaces them.
        assertEquals(screen.levelSettings.startStones, board.markers.size());
        Emulator.setBoard(m, screen, ""
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "....0....\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n");
        // Cell 40 is row 4, column 4, the only stone on this board.
        final Listener stone = (Listener)board.markers.get(new Integer(40));
        // The next three cells and colours are read before the move so the arriving stones can be
        // matched to them.
        final int[] cells = { screen.getNextCell(0), screen.getNextCell(1), screen.getNextCell(2) };
        final int[] colours = { screen.getStone(0), screen.getStone(1), screen.getStone(2) };
        // target is the lowest cell not among the next three, so the moved stone never lands where
        // a new one is due. With next cells 0, 1 and 5, the loop stops at 2.
        int target = 0;
        while (target == cells[0] || target == cells[1] || target == cells[2]) {
            ++target;
        }
        Emulator.select(m, screen, 40);
        assertSame(stone, board.getSelected());
        // Firing on the selected stone itself returns the board to state 1, so the stone is
        // selected again before moving.
        Emulator.fire(m, screen, 40);
        assertTrue(Emulator.waitFor(() -> board.currentState == 1));
        Emulator.select(m, screen, 40);
        final int turn = m.gameState.turn;
        // isReached is checked first so the move is known to follow a path and not the teleport
        // case.
        assertTrue(((Tile)board.cells.get(new Integer(target))).isReached());
        Emulator.fire(m, screen, target);
        Emulator.endOfTurn(screen);
        assertSame(stone, board.markers.get(new Integer(target)));
        assertNull(board.markers.get(new Integer(40)));
        // One moved stone plus three new ones makes 4.
        assertEquals(4, board.markers.size());
        for (int i = 0; i < 3; ++i) {
            assertEquals(colours[i], ((Listener)board.markers.get(new Integer(cells[i]))).kind);
        }
        assertEquals(turn + 1, m.gameState.turn);
    }

    @Test
    public void linesOfFiveGoInARowAColumnAndDiagonalsButNotOfFour() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        final Board2 board = screen.board;
        // Five 0s in row 0, five 1s down column 8, five 2s down-right and five 3s down-left, which
        // pass between rows 5 and 6 without sharing a cell, and four 4s in row 8.
        Emulator.setBoard(m, screen, ""
                + "00000....\n"
                + "........1\n"
                + "2......31\n"
                + ".2....3.1\n"
                + "..2..3..1\n"
                + "...23...1\n"
                + "...32....\n"
                + ".........\n"
                + "4444.....\n");
        // refresh removes all four lines of five at once and keeps the four 4s.
        assertTrue(Emulator.refresh(m, screen));
        assertEquals(""
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "4444.....\n", Emulator.dump(board));
        // Four 5s in row 0 and one on cell 40, so moving 40 to cell 4 completes five; the lone 1
        // on 80 stays.
        Emulator.setBoard(m, screen, ""
                + "5555.....\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "....5....\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "........1\n");
        final int points = screen.scoreDisplay.getScore();
        Emulator.select(m, screen, 40);
        Emulator.fire(m, screen, 4);
        // The dump afterwards shows no new stones, so a move that completes a line brings none.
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
                + "........1\n", Emulator.dump(board));
        assertTrue(screen.scoreDisplay.getScore() > points);
    }

    @Test
    public void aPathGoesAroundStonesAndAWalledOffCellOffersTheTeleport() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        final Board2 board = screen.board;
        Emulator.setBoard(m, screen, ""
                + ".1.....6.\n"
                + ".2......2\n"
                + ".3.......\n"
                + ".4.......\n"
                + "05.......\n"
                + ".6.......\n"
                + ".1.......\n"
                + ".2.......\n"
                + ".........\n");
        final Listener stone = (Listener)board.markers.get(new Integer(36));
        Emulator.select(m, screen, 36);
        // Distance 10 follows the detour: four steps down column 0 to 72, two along row 8 to 74,
        // and four up column 2 to 38.
        assertEquals(10, ((Tile)board.cells.get(new Integer(38))).distance);
        // Cell 8 is closed in by the stones on 7 and 17, so firing there opens dialog 2041 instead
        // of moving.
        assertFalse(((Tile)board.cells.get(new Integer(8))).isReached());
        Emulator.fire(m, screen, 8);
        assertNotNull(Emulator.dialog(m, 2041));
        assertSame(stone, board.markers.get(new Integer(36)));
        // Button 1 of 2041 returns to play with the stone still selected, which lets the next fire
        // on 38 move it.
        Emulator.pick(m, 2041, 1);
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5));
        Emulator.fire(m, screen, 38);
        Emulator.endOfTurn(screen);
        assertSame(stone, board.markers.get(new Integer(38)));
    }

    @Test
    public void aFullBoardEndsTheLevel() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        // Kind (column + 3*row) mod 7 steps by 1 along a row, 3 down a column, and 4 or 2 along
        // diagonals, so no two neighbours match and no line forms. Cell 10 gets (1 + 3) mod 7 = 4;
        // cell 80 stays empty.
        final StringBuffer rows = new StringBuffer();
        for (int i = 0; i < 80; ++i) {
            rows.append((i % 9 + 3 * (i / 9)) % 7);
        }
        Emulator.setBoard(m, screen, rows.append('.').toString());
        // Moving 79 to 80 makes no line, so the arriving stones leave no free space.
        Emulator.select(m, screen, 79);
        Emulator.fire(m, screen, 80);
        assertTrue(Emulator.waitFor(() -> !screen.board.hasFreeSpace()));
        Emulator.waitFor(() -> m.view.activeDialog != null);
        // Dialogs 2020 and 2021 are answered in turn, after which the intro dialog 2000 appears.
        Emulator.pick(m, 2020, 0);
        Emulator.pick(m, 2021, 1);
        assertNotNull(Emulator.dialog(m, 2000));
    }
}
