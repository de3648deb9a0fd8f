/*
 * Drives the game through Emulator to check the pause menu on levels 1 and 2. It covers pausing,
 * the entries and their order, moving the cursor, what each entry opens, and the restart and reset
 * paths. Each test starts the MIDlet, enters a level, presses keys, and picks dialog buttons by
 * number. It then polls with Emulator.waitFor until the screen's currentState and pauseMenu
 * settle. The helpers wait for a menu mode's layout, read the menu's labels and count pixels of
 * one colour in the view buffer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.calmetix.kulki.M;

public class PauseMenuTest {

    @Test
    public void theRightSoftKeyPausesAndWznowGryResumesTheSameBoard() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        // The board text is taken before pausing so the check after resuming can prove the board
        // came back unchanged.
        final String board = Emulator.dump(screen.board);
        Emulator.pause(m, screen);
        final BoardView menu = screen.pauseMenu;
        // 7 is the state the pause leaves the screen in; 5 is the state play resumes in, as the
        // waits further down expect.
        assertEquals(7, screen.currentState);
        // labels reads each row through cellKinds into cellLabels, so this checks both the entries
        // and their order.
        assertArrayEquals(new String[] { "U\u0142atwienia", "Zako\u0144cz plansz\u0119", "Wzn\u00f3w gr\u0119", "Opcje", "Resetuj gr\u0119" }, labels(menu));
        // More than 5000 pixels of colour 0x33332A in the 128 by 160 buffer shows the menu has
        // been drawn, not only built.
        assertTrue(Emulator.waitFor(() -> pixels(m, 0x33332A) > 5000));
        assertEquals(0, menu.rows.selected);
        // These are the rows the menu's scrolling yields: -2 from row 0 lands on row 1, and two
        // steps of -1 from there land on row 4.
        Emulator.scroll(m, menu, -2);
        assertEquals(1, menu.rows.selected);
        Emulator.scroll(m, menu, -1);
        Emulator.scroll(m, menu, -1);
        assertEquals(4, menu.rows.selected);
        // Choosing entry 5 must close the menu and resume play, which the next three checks
        // confirm.
        Emulator.choose(m, menu, 5);
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && screen.pauseMenu == null));
        // assertSame proves that resuming reuses the paused screen object instead of building a
        // new one.
        assertSame(screen, m.view.scene);
        assertEquals(board, Emulator.dump(screen.board));
        // a pause after the first shows the missions over the menu
        Emulator.key(m, -7);
        // Button 1 of dialog 2001 is pressed before the menu's rows exist.
        Emulator.pick(m, 2001, 1);
        // Waiting on rows as well as pauseMenu covers the gap between the menu being created and
        // its rows being filled.
        assertTrue(Emulator.waitFor(() -> screen.pauseMenu != null && screen.pauseMenu.rows != null));
        Emulator.choose(m, screen.pauseMenu, 5);
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && screen.pauseMenu == null));
    }

    @Test
    public void fireOnEachEntryOfEachModeOpensWhatItNames() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        Emulator.pause(m, screen);
        final BoardView menu = screen.pauseMenu;
        // Each switch of mode is confirmed by mode() before the next choose, since choose acts on
        // the layout currently shown.
        Emulator.choose(m, menu, 0);
        mode(menu, 3);
        // with every help bought there is nothing to draw
        m.gameState.frozen = true;
        try {
            Emulator.choose(m, menu, 10);
            Emulator.pick(m, 2013, 1);
        }
        finally {
            m.gameState.frozen = false;
        }
        // level 1 offers only "5 kolorów" (2066): "Propozycja!" draws it, and fire does not close its "Losuję"
        Emulator.choose(m, menu, 10);
        assertNotNull(Emulator.dialog(m, 2012));
        // Dialog 2012 is checked to be open first so the key goes to it; the draw's result then
        // shows as dialog 2066.
        Emulator.key(m, -5);
        Emulator.pick(m, 2066, 1);
        Emulator.choose(m, menu, 13);
        Emulator.pick(m, 2066, 1);
        Emulator.choose(m, menu, 12);
        Emulator.pick(m, 2014, 1);
        Emulator.choose(m, menu, 16);
        mode(menu, 1);
        Emulator.choose(m, menu, 3);
        mode(menu, 2);
        // The flag is read before toggling so both the change and its undo by the key can be
        // checked without assuming a starting value.
        final boolean vibration = m.gameState.vibration;
        Emulator.choose(m, menu, 6);
        assertTrue(Emulator.waitFor(() -> m.gameState.vibration != vibration));
        Emulator.key(m, -5);
        assertTrue(Emulator.waitFor(() -> m.gameState.vibration == vibration));
        final boolean slow = m.slowMode;
        Emulator.choose(m, menu, 8);
        assertTrue(Emulator.waitFor(() -> m.slowMode != slow));
        Emulator.key(m, -5);
        assertTrue(Emulator.waitFor(() -> m.slowMode == slow));
        Emulator.choose(m, menu, 9);
        mode(menu, 1);
        // Entry 2 answered with button 1 of 2011 keeps the game paused, while entry 1 confirmed
        // with button 3 of 2010 resumes play.
        Emulator.choose(m, menu, 2);
        Emulator.pick(m, 2011, 1);
        assertEquals(7, screen.currentState);
        Emulator.choose(m, menu, 1);
        Emulator.pick(m, 2010, 3);
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && screen.pauseMenu == null));
    }

    @Test
    public void powtorzRestartsTheLevelResetujGryResetsTheGameWrocDoMenuShowsTheMenu() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen level = Emulator.playLevel(2);
        // After ending level 2 with choice 1, intro finds a new screen for the same level, so that
        // choice restarts it.
        Emulator.endLevel(m, level, 1);
        final StoneLevelScreen again = intro(m);
        assertNotSame(level, again);
        assertEquals(2, again.levelNumber);
        // Points and vibration are changed first so the reset can be seen setting them back to 0
        // and true.
        m.gameState.points = 777;
        m.gameState.vibration = false;
        final int turn = m.gameState.turn;
        Emulator.pause(m, again);
        Emulator.choose(m, again.pauseMenu, 2);
        Emulator.pick(m, 2011, 0);
        final StoneLevelScreen reset = intro(m);
        assertEquals(1, reset.levelNumber);
        assertEquals(0, m.gameState.points);
        assertTrue(m.gameState.vibration);
        // the turn count is kept; the new level's first turn adds one
        assertEquals(turn + 1, m.gameState.turn);
        // vibrateEnabled stays false even though gameState.vibration is back to true.
        assertFalse(m.vibrateEnabled);
        Emulator.endLevel(m, reset, 2);
        // Ending the reset level with choice 2 leads to a MenuScreen with screenType 3.
        assertTrue(Emulator.waitFor(() -> m.view.scene instanceof MenuScreen && m.screenType == 3));
        // back to play, for the tests that follow
        Emulator.key(m, -5);
        Emulator.pick(m, 2000, 1);
    }

    // the new level's intro, then "Zagraj" and its first turn
    private static StoneLevelScreen intro(final M m) throws Exception {
        // Dialog 2000 must be open before the scene is read, so the cast sees the new level's
        // screen.
        assertNotNull(Emulator.dialog(m, 2000));
        final StoneLevelScreen screen = (StoneLevelScreen)m.view.scene;
        Emulator.pick(m, 2000, 1);
        // freeSlotsKnown is awaited alongside state 5 so callers read turn and board only after
        // the first turn has been counted.
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && screen.scoreTracker.freeSlotsKnown));
        return screen;
    }

    /**
     * Waits until rows exist, the row count equals the layout's length, and the first cell kind
     * matches. Two modes whose layouts share length and first kind would pass alike.
     */
    private static void mode(final BoardView menu, final int mode) throws InterruptedException {
        final byte[] kinds = BoardView.layoutFor((byte)mode);
        assertTrue(Emulator.waitFor(() -> menu.rows != null && menu.rows.count == kinds.length && menu.cellKinds[0] == kinds[0]));
    }

    /**
     * Maps each row's cell kind to its label. A menu with no cellKinds gives an empty array.
     */
    private static String[] labels(final BoardView menu) {
        final String[] labels = new String[menu.cellKinds.length];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = menu.cellLabels[menu.cellKinds[i]];
        }
        return labels;
    }

    /**
     * Masking with 0xFFFFFF drops alpha, so only RGB is compared; an all-black buffer asked for 0
     * counts 20480.
     */
    private static int pixels(final M m, final int rgb) {
        final int[] pixels = new int[128 * 160];
        m.view.buffer.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        int n = 0;
        for (int i = 0; i < pixels.length; ++i) {
            n += (pixels[i] & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }
}
