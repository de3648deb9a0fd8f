/*
 * Drives a level through the emulator to check its dialogs: the level intro's layout, wrapping and
 * buttons; the info and offer that firing on a cell shows; moving round the end-level dialog's
 * buttons with left and right, while up and down leave the selection; and how requestDialog
 * chooses between queued codes and counts a hold-back down. Every test shares the one MIDlet that
 * Emulator.start keeps, so each one starts from playLevel, which restarts the level from its
 * intro. The private helpers flatten a text item, read a message screen's first cell by
 * reflection, and count white pixels in the 128x160 buffer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import pl.calmetix.kulki.M;

public class DialogTest {

    @Test
    public void theIntroTheInfoAndTheOfferShowAndTheirButtonsDecide() throws Exception {
        final M m = Emulator.start();
        // Ending with button 1 restarts level 1 once more, so the intro 2000 shows on a fresh
        // screen, and old is only the screen being replaced.
        final StoneLevelScreen old = Emulator.playLevel(1);
        Emulator.endLevel(m, old, 1);
        final MessageDialog intro = Emulator.dialog(m, 2000);
        // The scene is read only after the intro shows, because endLevel swaps in a new
        // StoneLevelScreen.
        final StoneLevelScreen screen = (StoneLevelScreen)m.view.scene;
        assertArrayEquals(new String[] { "Zalicz", "Zagraj" }, intro.buttons);
        final Widget[] body = intro.body;
        assertEquals("Poziom nr 1", item(body[0]));
        // The info text must wrap to more than two lines.
        assertTrue(text(body[1]).startsWith("Info: ") && ((TextItem)body[1]).lines.length > 2);
        assertEquals("Misje:", text(body[2]));
        assertTrue(body[3] instanceof GoalView);
        assertEquals("Aby przej\u015b\u0107 do kolejnego poziomu nale\u017cy wykona\u0107 wszystkie misje. Zalicz je teraz!", text(body[body.length - 1]));
        // Every wrapped line of every text item must fit the dialog width in the default font, so
        // a wording that overflows fails here.
        for (int i = 0; i < body.length; ++i) {
            for (int j = 0; body[i] instanceof TextItem && j < ((TextItem)body[i]).lines.length; ++j) {
                assertTrue(m.defaultFont.stringWidth(((TextItem)body[i]).lines[j]) <= MessageDialog.dialogWidth());
            }
        }
        // Waits until more than 300 pure white pixels show, meaning the intro's text has been
        // drawn, before any key is pressed.
        assertTrue(Emulator.waitFor(() -> lightPixels(m) > 300));
        // Right (-4) moves from button 0 to 1, and fire (-5) on it closes the intro and play
        // resumes in state 5.
        Emulator.key(m, -4);
        assertEquals(1, intro.selection());
        Emulator.key(m, -5);
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && m.view.activeDialog == null));

        // The result is not asserted; this only gives the tracker time to learn its free slots
        // before the target cell is taken from getNextCell(0).
        Emulator.waitFor(() -> screen.scoreTracker.freeSlotsKnown);
        Emulator.cursorTo(m, screen, screen.getNextCell(0));
        Emulator.key(m, -5);
        final MessageDialog info = Emulator.dialog(m, 2067);
        assertEquals("Te 3 mniejsze kamyki podpowiadaj\u0105, gdzie i jakiego koloru kamienie pojawi\u0105 si\u0119 na planszy, gdy wykonasz ruch.", text(info.body[0]));
        assertArrayEquals(new String[] { "OK" }, info.buttons);
        // With a single button, right keeps the selection on 0.
        Emulator.key(m, -4);
        assertEquals(0, info.selection());
        // Closing the info with OK brings up the offer 2066, whose button 1 cancels it and lets
        // play resume.
        Emulator.pick(m, 2067, 0);
        final MessageDialog offer = Emulator.dialog(m, 2066);
        assertArrayEquals(new String[] { "Odblokuj 5", "Anuluj" }, offer.buttons);
        Emulator.pick(m, 2066, 1);
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && m.view.activeDialog == null));
    }

    @Test
    public void leftAndRightMoveRoundTheButtonsAndFireHandsCodeAndButtonToOnNotify() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        // The board is dumped before pausing, so the end can check that going back to play left
        // every stone where it was.
        final String board = Emulator.dump(screen.board);
        Emulator.pause(m, screen);
        Emulator.choose(m, screen.pauseMenu, 1);
        final MessageDialog end = Emulator.dialog(m, 2010);
        // Selection wraps round five buttons: left (-3) from 0 goes to 4, then right twice goes 4
        // to 0 to 1.
        assertEquals(0, end.selection());
        Emulator.key(m, -3);
        assertEquals(4, end.selection());
        Emulator.key(m, -4);
        Emulator.key(m, -4);
        assertEquals(1, end.selection());
        // Up and down (-1, -2) do not move the selection, which stays at 1.
        Emulator.key(m, -1);
        Emulator.key(m, -2);
        assertEquals(1, end.selection());
        // 2010's "Misje" opens the missions (2001), whose "Anuluj" goes back to the pause menu
        Emulator.pick(m, 2010, 4);
        assertNotNull(Emulator.dialog(m, 2001));
        Emulator.pick(m, 2001, 1);
        // Per the emulator's usage, state 7 with no dialog open is the pause menu showing again.
        assertTrue(Emulator.waitFor(() -> m.view.activeDialog == null && screen.currentState == 7));
        Emulator.choose(m, screen.pauseMenu, 1);
        // Button 3 of 2010 returns to the same screen in play with the pause menu dropped and the
        // board unchanged.
        Emulator.pick(m, 2010, 3);
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && screen.pauseMenu == null));
        assertSame(screen, m.view.scene);
        assertEquals(board, Emulator.dump(screen.board));
    }

    @Test
    public void requestDialogKeepsTheHigherPriorityOnATieTheNewerAndItsHoldBackCountsDown() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = Emulator.playLevel(1);
        // no request is committed while the pause menu or a dialog shows
        Emulator.pause(m, screen);
        // Both requests are made while the pause menu shows, so neither commits until kind 5
        // resumes play, and then 2050 is the one shown.
        screen.requestDialog((short)2063);
        screen.requestDialog((short)2050);
        // The hold-back set on the pending request ends up on 2050, the one committed, while 2063
        // gets none.
        screen.pendingHoldBack = 30000;
        Emulator.choose(m, screen.pauseMenu, 5);
        assertNotNull(Emulator.dialog(m, 2050));
        assertTrue(screen.holdBackFor((short)2050) > 29000 && screen.holdBackFor((short)2063) <= 0);
        // 2054 shows after 2050 closes even though 2063 was requested after it, so 2054 outranks
        // 2063; next, 2065, requested after 2063, is the one shown.
        screen.requestDialog((short)2054);
        screen.requestDialog((short)2063);
        Emulator.pick(m, 2050, 1);
        assertNotNull(Emulator.dialog(m, 2054));
        screen.requestDialog((short)2063);
        screen.requestDialog((short)2065);
        Emulator.pick(m, 2054, 1);
        assertNotNull(Emulator.dialog(m, 2065));
        Emulator.pick(m, 2065, 1);
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && m.view.activeDialog == null));
        // the committed offer is held back for the given time, counted down in play
        assertTrue(Emulator.waitFor(() -> screen.holdBackFor((short)2050) < 29000));
    }

    /**
     * Joins an item's wrapped lines with single spaces and trims the result, so a sentence
     * compares whole wherever it wrapped; a non-TextItem throws ClassCastException.
     */
    private static String text(final Widget item) {
        final StringBuffer sb = new StringBuffer();
        final String[] lines = ((TextItem)item).lines;
        for (int i = 0; i < lines.length; ++i) {
            sb.append(i > 0 ? " " : "").append(lines[i]);
        }
        return sb.toString().trim();
    }

    // the first line of a MessageScreen
    private static Object item(final Widget screen) throws Exception {
        // items is private, so reflection reads it, and the first row's first cell is returned.
        final Field items = MessageScreen.class.getDeclaredField("items");
        items.setAccessible(true);
        return ((Object[][])items.get(screen))[0][0];
    }

    // white pixels (text) on the screen
    private static int lightPixels(final M m) {
        // Reads the full 128x160 buffer; a pixel counts only when all its RGB bits are set, with
        // alpha masked off.
        final int[] pixels = new int[128 * 160];
        m.view.buffer.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        int n = 0;
        for (int i = 0; i < pixels.length; ++i) {
            n += (pixels[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return n;
    }
}
