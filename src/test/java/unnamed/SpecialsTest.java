package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import pl.calmetix.kulki.M;

public class SpecialsTest {

    @Test
    public void aLineOfSixLeavesAJokerThatCompletesALineOfAnotherColour() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        final Board2 board = screen.board;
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
        move(m, screen, 39, 3);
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
        final boolean met = screen.checkItemFlag((byte)1, (short)2091);
        select(m, screen, 3);
        if (!met) {
            Emulator.pick(m, 2091, 0);
        }
        fire(m, screen, 22);
        endOfTurn(screen);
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
        assertTrue(refresh(m, screen));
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
        final StringBuffer rows = new StringBuffer("90000....7........");
        for (int i = 18; i < 81; ++i) {
            rows.append((i % 9 + 3 * (i / 9)) % 7);
        }
        Emulator.setBoard(m, screen, rows.toString());
        assertTrue(refresh(m, screen));
        final int left = board.markers.size();
        assertTrue(left + " of 64 left", left >= 64 - 63 / 3 - 15 && left <= 64 - 63 / 3 + 15);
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
        move(m, screen, 40, 4);
        assertTrue(screen.gaugeShown);
        move(m, screen, 80, 72);
        assertEquals(1, board.markers.size());
        screen.gaugeTimer = 300;
        assertTrue(Emulator.waitFor(() -> !screen.gaugeShown));
        move(m, screen, 72, 80);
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
        select(m, screen, 40);
        fire(m, screen, 4);
        assertNotNull(Emulator.dialog(m, 2022));
        Emulator.pick(m, 2022, 0);
        Emulator.pick(m, 2023, 1);
        assertNotNull(Emulator.dialog(m, 2000));
        assertFalse(m.view.scene == screen);
    }

    // Board2's line search and its effects over the laid-out board, while the scene is not drawn
    private static boolean refresh(final M m, final StoneLevelScreen screen) throws Exception {
        m.view.scene = null;
        Thread.sleep(100);
        final Method refresh = Board2.class.getDeclaredMethod("refreshBoard");
        refresh.setAccessible(true);
        final boolean found = ((Boolean)refresh.invoke(screen.board)).booleanValue();
        m.view.scene = screen;
        return found;
    }

    private static void cursor(final M m, final StoneLevelScreen screen, final int cell) throws InterruptedException {
        final Board2 board = screen.board;
        while (board.depth / 9 != cell / 9) {
            final int from = board.depth;
            Emulator.key(m, -2);
            Emulator.waitFor(() -> board.depth != from);
        }
        while (board.depth != cell) {
            final int from = board.depth;
            Emulator.key(m, -4);
            Emulator.waitFor(() -> board.depth != from);
        }
    }

    private static void fire(final M m, final StoneLevelScreen screen, final int cell) throws InterruptedException {
        cursor(m, screen, cell);
        Emulator.key(m, -5);
    }

    private static void select(final M m, final StoneLevelScreen screen, final int cell) throws InterruptedException {
        fire(m, screen, cell);
        assertTrue(Emulator.waitFor(() -> screen.board.prevState == 2));
    }

    private static void move(final M m, final StoneLevelScreen screen, final int from, final int to) throws InterruptedException {
        select(m, screen, from);
        fire(m, screen, to);
        endOfTurn(screen);
    }

    private static void endOfTurn(final StoneLevelScreen screen) throws InterruptedException {
        assertTrue(Emulator.waitFor(() -> screen.board.prevState == 1 && screen.state2 == 5));
    }
}
