/*
 * Checks the swap offer raised when a stone is selected and the key is pressed on a stone of
 * another colour, and the two answers its purchase can bring. swapOffer builds that situation on a
 * fresh level 1. The first test takes the unpaid path and then cancels, using state() to show
 * nothing in GameState but elapsed changed. The second posts a paid answer straight into the
 * MIDlet and checks that the two stones traded cells.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;

import pl.calmetix.kulki.M;

public class PurchaseTest {

    @Test
    public void zamienTriesTheSmsTheUnpaidAnswerShowsTheOfferAgainAndAnulujPlaysOn() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = swapOffer(m);
        final MessageDialog offer = Emulator.dialog(m, 2040);
        assertArrayEquals(new String[] { "Zamie\u0144", "Anuluj" }, offer.buttons);
        // GameState, board and selection are recorded first so the unpaid answer can be shown to
        // change none of them.
        final String state = state(m.gameState);
        final String board = Emulator.dump(screen.board);
        final Listener selected = screen.board.getSelected();
        Emulator.pick(m, 2040, 0);
        // A different dialog object with the same id shows the offer was built again.
        final MessageDialog again = Emulator.dialog(m, 2040);
        assertNotSame(offer, again);
        // lastCommand is 0 after the unpaid attempt, unlike the 20400 the paid path uses.
        assertEquals(0, m.lastCommand);
        assertEquals(state, state(m.gameState));
        assertEquals(board, Emulator.dump(screen.board));
        assertSame(selected, screen.board.getSelected());
        Emulator.pick(m, 2040, 1);
        assertTrue(Emulator.waitFor(() -> screen.currentState == 5 && m.view.activeDialog == null));
        assertEquals(board, Emulator.dump(screen.board));
        // After Anuluj the stone on 40 still responds: the key on it returns the board to state 1.
        Emulator.cursorTo(m, screen, 40);
        Emulator.key(m, -5);
        assertTrue(Emulator.waitFor(() -> screen.board.currentState == 1));
    }

    @Test
    public void aPaidAnswerToTheSwapOfferSwapsTheTwoStones() throws Exception {
        final M m = Emulator.start();
        final StoneLevelScreen screen = swapOffer(m);
        Emulator.dialog(m, 2040);
        final Listener a = (Listener)screen.board.markers.get(new Integer(40));
        final Listener b = (Listener)screen.board.markers.get(new Integer(42));
        // the answer as SubscriptionMidlet delivers it after onNotify(2040, "Zamień")
        m.lastKey = 2040;
        // Both fields are set before postEvent so they are in place when the event is handled.
        m.lastCommand = 20400;
        m.postEvent(18, Boolean.TRUE);
        assertTrue(Emulator.waitFor(() -> m.view.activeDialog == null && screen.currentState == 5 && screen.board.currentState == 1));
        // assertSame on both cells shows the same stone objects traded cells instead of being
        // recreated.
        assertSame(b, screen.board.markers.get(new Integer(40)));
        assertSame(a, screen.board.markers.get(new Integer(42)));
    }

    // level 1 restarted fresh with a stone on 40 selected and the cursor on the stone of another colour on 42
    private static StoneLevelScreen swapOffer(final M m) throws Exception {
        final StoneLevelScreen screen = Emulator.playLevel(1);
        Emulator.setBoard(m, screen, ""
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + "....0.1..\n"
                + ".........\n"
                + ".........\n"
                + ".........\n"
                + ".........\n");
        // The key on 40 selects the stone, seen as board state 2; the key on 42 then raises the
        // offer the callers expect.
        Emulator.cursorTo(m, screen, 40);
        Emulator.key(m, -5);
        assertTrue(Emulator.waitFor(() -> screen.board.currentState == 2));
        Emulator.cursorTo(m, screen, 42);
        Emulator.key(m, -5);
        return screen;
    }

    // GameState's fields but the play time
    private static String state(final GameState state) throws IllegalAccessException {
        // getFields lists only public fields. Static ones and elapsed are skipped, and arrays
        // print by content, so equal states give equal strings.
        final StringBuffer sb = new StringBuffer();
        final Field[] fields = GameState.class.getFields();
        for (int i = 0; i < fields.length; ++i) {
            if (!Modifier.isStatic(fields[i].getModifiers()) && !fields[i].getName().equals("elapsed")) {
                final Object value = fields[i].get(state);
                sb.append(fields[i].getName()).append('=').append(value instanceof int[] ? Arrays.toString((int[])value)
                        : value instanceof boolean[] ? Arrays.toString((boolean[])value) : String.valueOf(value)).append(' ');
            }
        }
        return sb.toString();
    }
}
