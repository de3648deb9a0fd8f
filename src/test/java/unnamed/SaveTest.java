package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

import org.junit.Test;

import pl.calmetix.kulki.M;

public class SaveTest {

    // a move by keys, to its turn saved
    private static void turn(final M m, final StoneLevelScreen screen, final int from, final int to) throws Exception {
        // ready() comes first so the move's keys are not dropped on entry into state 5.
        ready(m, screen);
        final int turn = m.gameState.turn;
        Emulator.move(m, screen, from, to);
        // The turn count rising by one marks the turn as done and saved.
        assertTrue(Emulator.waitFor(() -> m.gameState.turn == turn + 1));
    }

    // a free cell next to this one (in rows 1 to 7)
    private static int beside(final StoneLevelScreen screen, final int cell) {
        // Tries up, down, left and right; at column 0 or 8 the missing side is replaced by up or
        // down again. In row 0 or 8 one candidate would fall off the board.
        for (final int to : new int[] { cell - 9, cell + 9, cell % 9 > 0 ? cell - 1 : cell - 9, cell % 9 < 8 ? cell + 1 : cell + 9 }) {
            if (!screen.board.isOccupied(new Integer(to))) {
                return to;
            }
        }
        throw new AssertionError("no free cell beside " + cell);
    }

    // in play with no dialog open, a frame after the entry into state 5 (which drops the keys queued before it)
    private static void ready(final M m, final StoneLevelScreen screen) throws InterruptedException {
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && m.view.activeDialog == null));
        final int frame = screen.pendingCount;
        // A change in pendingCount is taken as one frame passed.
        assertTrue(Emulator.waitFor(() -> screen.pendingCount != frame));
    }

    @Test
    public void aTurnIsSavedAndContinuingShowsTheSameLevelPointsAndBoard() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(2);
        // Moving the 0 on 49 to 40 makes five with cells 36 to 39, which scores.
        Emulator.setBoard(m, screen,
            ".........\n.........\n.........\n.........\n0000.....\n....0....\n.........\n.........\n1.2.3.5.6\n");
        turn(m, screen, 49, 40);
        final String board = Emulator.dump(screen.board);
        final int points = m.gameState.points;
        assertTrue(points > 0);
        assertEquals(3, m.gameState.remainingFirst);
        // back to the menu: pause, "Zakończ planszę", "Wróć do menu"
        Emulator.atMenu();
        // the MIDlet paused writes record 1 (the turn's snapshot was written after the turn), a new start reads them back
        final GameState saved = m.gameState;
        // Kept before pauseApp so they can be compared with what is read back.
        final Board snapshot = m.savedBoard;
        // The snapshot's slot depends on the turn, so it is computed from the saved state's turn.
        final int slot = M.computeSlot(saved.turn);
        ((SubscriptionMidlet)m).pauseApp();
        // Fresh objects, so everything compared afterwards came only from the records.
        m.gameState = new GameState();
        m.savedBoard = new Board();
        m.readRecord(1);
        m.readRecord(slot);
        for (final Field field : GameState.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // deepEquals compares array fields by content.
                assertTrue(field.getName(), Objects.deepEquals(field.get(saved), field.get(m.gameState)));
            }
        }
        assertEquals(saved.turn, m.savedBoard.turn);
        assertArrayEquals(snapshot.kinds, m.savedBoard.kinds);
        // "Graj" continues the level on the saved board
        Emulator.key(m, -5);
        // "Graj" opens the level screen, type 100, with its intro dialog 2000.
        assertTrue(Emulator.waitFor(() -> m.view.scene instanceof StoneLevelScreen && m.screenType == 100));
        final StoneLevelScreen next = (StoneLevelScreen)m.view.scene;
        Emulator.pick(m, 2000, 1);
        assertFalse(next.isFreshLevel);
        assertEquals(2, next.levelNumber);
        assertEquals(points, next.scoreDisplay.getScore());
        assertEquals(3, m.gameState.remainingFirst);
        assertEquals(board, Emulator.dump(next.board));
    }

    @Test
    public void theLeftSoftKeyUndoesAMoveAsFarAsTheStepsAllow() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(2);
        Emulator.setBoard(m, screen,
            ".........\n.........\n.........\n.........\n....1...2\n.........\n.........\n.........\n.........\n");
        turn(m, screen, 40, 39);
        final String first = Emulator.dump(screen.board);
        // Later moves go to a free neighbour, wherever the new stones fell, so each is a single
        // step.
        turn(m, screen, 44, beside(screen, 44));
        final String second = Emulator.dump(screen.board);
        turn(m, screen, 39, beside(screen, 39));
        final int turn = m.gameState.turn;
        // the level's one free step back
        ready(m, screen);
        Emulator.key(m, -6);
        assertTrue(Emulator.waitFor(() -> second.equals(Emulator.dump(screen.board))));
        assertEquals(turn - 1, m.gameState.turn);
        // no steps left: the offer to unlock them, and "Anuluj" leaves the board
        ready(m, screen);
        Emulator.key(m, -6);
        Emulator.pick(m, 2050, 1);
        assertEquals(second, Emulator.dump(screen.board));
        assertEquals(turn - 1, m.gameState.turn);
        // two steps allowed (as bought): back one more turn
        m.gameState.pending = 2;
        ready(m, screen);
        Emulator.key(m, -6);
        assertTrue(Emulator.waitFor(() -> first.equals(Emulator.dump(screen.board))));
        assertEquals(turn - 2, m.gameState.turn);
        // Reset so that later tests do not inherit the extra steps.
        m.gameState.pending = 0;
    }
}
