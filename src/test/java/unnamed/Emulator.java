package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pl.calmetix.kulki.M;

// Starts the MIDlet once in MicroEmulator's headless device (memory record store) and drives it with keys
final class Emulator {

    /**
     * Shared by every test: the MIDlet starts once per JVM and is never restarted, so each test
     * brings the game to its own starting point.
     */
    private static M midlet;

    interface Condition {
        boolean holds();
    }

    /**
     * Synchronized so that two callers cannot both launch the headless device.
     */
    static synchronized M start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--usesystemclassloader", "pl.calmetix.kulki.M" });
            midlet = (M)MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * Polls every 25 ms, at most 400 times (about 10 s), then checks once more. A false result is
     * left to the caller to assert or ignore.
     */
    static boolean waitFor(final Condition condition) throws InterruptedException {
        for (int i = 0; i < 400; ++i) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(25);
        }
        return condition.holds();
    }

    /**
     * Posts a press (0) and then a release (1), and gives the game 60 ms. Codes as used here: -1
     * up, -2 down, -3 left, -4 right, -5 fire, -7 right soft key.
     */
    static void key(final M m, final int key) throws InterruptedException {
        m.postKeyEvent(0, key);
        m.postKeyEvent(1, key);
        Thread.sleep(60);
    }

    // the main menu, from wherever the game is: in a level, "Zakończ planszę" then "Wróć do menu"
    static M atMenu() throws Exception {
        final M m = start();
        waitFor(() -> m.view.scene != null);
        // In a level, the game is brought into play first, and then "Wróć do menu" leaves it.
        if (m.view.scene instanceof StoneLevelScreen) {
            final StoneLevelScreen screen = inPlay(m);
            endLevel(m, screen, 2);
        }
        waitFor(() -> m.screenType == 3 && m.view.scene instanceof MenuScreen);
        settled(m);
        return m;
    }

    // waits out a screen's slide in (keys wait meanwhile)
    static void settled(final M m) throws Exception {
        final java.lang.reflect.Field pending = GameView.class.getDeclaredField("pendingMode");
        final java.lang.reflect.Field saved = GameView.class.getDeclaredField("savedMode");
        pending.setAccessible(true);
        saved.setAccessible(true);
        waitFor(() -> {
            try {
                // Both modes back at -1 means no slide is running or waiting.
                return pending.getInt(m.view) == -1 && saved.getInt(m.view) == -1;
            }
            catch (final IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    // the level on screen in play, its open dialogs closed by their last button
    private static StoneLevelScreen inPlay(final M m) throws Exception {
        final StoneLevelScreen screen = (StoneLevelScreen)m.view.scene;
        // State 7 is the pause menu and state 5 is play.
        waitFor(() -> m.view.activeDialog != null || screen.currentState == 5 || screen.currentState == 7);
        while (m.view.activeDialog != null) {
            final MessageDialog open = m.view.activeDialog;
            // Each dialog is closed by its last button; one with no buttons takes fire as 0.
            // Another dialog may show after it, hence the loop.
            pick(m, open.code, open.buttons == null ? 0 : open.buttons.length - 1);
        }
        if (screen.currentState == 7) {
            choose(m, screen.pauseMenu, 5);
        }
        waitFor(() -> screen.currentState == 5);
        return screen;
    }

    // the dialog with this code, once it shows
    static MessageDialog dialog(final M m, final int code) throws InterruptedException {
        waitFor(() -> m.view.activeDialog != null && m.view.activeDialog.code == code);
        final MessageDialog dialog = m.view.activeDialog;
        // Null when the wait times out or a different dialog is showing.
        return dialog != null && dialog.code == code ? dialog : null;
    }

    // picks a button of the dialog that shows, and waits until it is gone
    static void pick(final M m, final int code, final int button) throws Exception {
        final MessageDialog dialog = dialog(m, code);
        if (dialog == null) {
            throw new AssertionError("no dialog " + code + ", shown: " + (m.view.activeDialog == null ? "none" : "" + m.view.activeDialog.code));
        }
        // Right wraps round the buttons, so any index in range is reached. An index out of range
        // never is, and the loop does not end.
        while (dialog.selection() != button) {
            key(m, -4);
        }
        key(m, -5);
        // Waits for this dialog to go, not for none, since the next may already be showing.
        waitFor(() -> m.view.activeDialog != dialog);
    }

    // the game in play (state 5) on the given level, restarted from its intro ("Powtórz"), with no dialog open
    static StoneLevelScreen playLevel(final int level) throws Exception {
        final M m = start();
        if (!(m.view.scene instanceof StoneLevelScreen)) {
            atMenu();
            // Fire on the menu's first entry opens a level, whose screen type is 100.
            key(m, -5);
            waitFor(() -> m.view.scene instanceof StoneLevelScreen && m.screenType == 100);
            settled(m);
        }
        final StoneLevelScreen old = inPlay(m);
        // The level is set before the restart, so "Powtórz" opens the chosen level.
        m.gameState.level = (byte)level;
        endLevel(m, old, 1);
        waitFor(() -> m.view.scene instanceof StoneLevelScreen && m.view.scene != old && m.screenType == 100);
        settled(m);
        final StoneLevelScreen screen = (StoneLevelScreen)m.view.scene;
        // Button 1 of the intro starts play.
        pick(m, 2000, 1);
        waitFor(() -> screen.currentState == 5 && m.view.activeDialog == null && screen.scoreTracker.freeSlotsKnown);
        nextFrame(screen);
        return screen;
    }

    // the right soft key: the pause menu, past the offer 2001 that every pause after the first shows over it
    static void pause(final M m, final StoneLevelScreen screen) throws Exception {
        // Read before the key is sent, as the sign that the offer 2001 will show over this pause.
        final boolean offer = m.vibrateEnabled;
        key(m, -7);
        if (offer) {
            pick(m, 2001, 1);
        }
        waitFor(() -> screen.pauseMenu != null && screen.pauseMenu.rows != null);
    }

    // the pause menu's "Zakończ planszę", then a button of its dialog 2010 (1 "Powtórz", 2 "Wróć do menu")
    static void endLevel(final M m, final StoneLevelScreen screen, final int button) throws Exception {
        pause(m, screen);
        choose(m, screen.pauseMenu, 1);
        pick(m, 2010, button);
    }

    // fire on the pause menu's entry of this kind, scrolling the shorter way to it
    static void choose(final M m, final BoardView menu, final int kind) throws InterruptedException {
        int at = 0;
        // The kind must be in the menu, or the index runs past the end of cellKinds.
        while (menu.cellKinds[at] != kind) {
            ++at;
        }
        final int count = menu.cellKinds.length;
        // Steps downward to the entry, wrapping. With 6 entries, selected 4 and target 1, down is
        // (1 - 4 + 6) % 6 = 3 and up is 3; a tie goes down.
        final int down = (at - menu.rows.selected + count) % count;
        for (int i = 0; i < Math.min(down, count - down); ++i) {
            scroll(m, menu, down <= count - down ? -2 : -1);
        }
        key(m, -5);
    }

    static void scroll(final M m, final BoardView menu, final int key) throws InterruptedException {
        key(m, key);
        // Each step waits out the scroll animation, so the next key starts from a still menu.
        waitFor(() -> !menu.animating);
    }

    // the cursor to a cell: along the row, then along the column
    static void cursorTo(final M m, final StoneLevelScreen screen, final int cell) throws InterruptedException {
        final int at = screen.board.cursor;
        // On the 9 by 9 board the column is cell % 9 and the row is cell / 9. For example, cell 49
        // is row 5, column 4.
        for (int i = 0; i < Math.abs(cell % 9 - at % 9); ++i) {
            key(m, cell % 9 > at % 9 ? -4 : -3);
        }
        for (int i = 0; i < Math.abs(cell / 9 - at / 9); ++i) {
            key(m, cell / 9 > at / 9 ? -2 : -1);
        }
        if (!waitFor(() -> screen.board.cursor == cell)) {
            throw new AssertionError("cursor on " + screen.board.cursor + ", not " + cell);
        }
    }

    static void fire(final M m, final StoneLevelScreen screen, final int cell) throws InterruptedException {
        cursorTo(m, screen, cell);
        key(m, -5);
    }

    static void select(final M m, final StoneLevelScreen screen, final int cell) throws InterruptedException {
        fire(m, screen, cell);
        // Board state 2 means a stone is selected.
        if (!waitFor(() -> screen.board.currentState == 2)) {
            throw new AssertionError("no stone selected on " + cell);
        }
    }

    // a move by keys, to the end of its turn
    static void move(final M m, final StoneLevelScreen screen, final int from, final int to) throws InterruptedException {
        select(m, screen, from);
        fire(m, screen, to);
        endOfTurn(screen);
    }

    static void endOfTurn(final StoneLevelScreen screen) throws InterruptedException {
        if (!waitFor(() -> screen.board.currentState == 1 && screen.currentState == 5)) {
            throw new AssertionError("the turn does not end");
        }
        nextFrame(screen);
    }

    // a frame on: the entry into state 5 drops the keys queued before it
    static void nextFrame(final StoneLevelScreen screen) throws InterruptedException {
        final int frame = screen.pendingCount;
        waitFor(() -> screen.pendingCount != frame);
    }

    // Board2's line search and its effects over the laid-out board, while the scene is not drawn
    static boolean refresh(final M m, final StoneLevelScreen screen) throws Exception {
        // Clearing the scene stops it from being drawn. The 100 ms lets a frame under way end
        // before the board is touched.
        m.view.scene = null;
        Thread.sleep(100);
        final java.lang.reflect.Method refresh = Board2.class.getDeclaredMethod("refreshBoard");
        refresh.setAccessible(true);
        final boolean found = ((Boolean)refresh.invoke(screen.board)).booleanValue();
        m.view.scene = screen;
        return found;
    }

    // the board, a row a line: '.' empty, 0-9 and a, b the kinds
    static String dump(final Board2 board) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 81; ++i) {
            // Stones are keyed by the boxed cell index 0 to 80. Kinds print in hex, so kind 11
            // shows as 'b'.
            final Listener stone = (Listener)board.markers.get(new Integer(i));
            sb.append(stone == null ? "." : Integer.toString(stone.kind, 16));
            if (i % 9 == 8) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    // lays the stones out as dump() writes them, while the scene is not drawn
    static void setBoard(final M m, final StoneLevelScreen screen, final String rows) throws InterruptedException {
        m.view.scene = null;
        Thread.sleep(100);
        screen.board.clearAll();
        // Once the newlines are removed the layout must hold 81 cells, or charAt throws.
        final String cells = rows.replace("\n", "");
        for (int i = 0; i < 81; ++i) {
            if (cells.charAt(i) != '.') {
                screen.board.placeMarker(Integer.parseInt(cells.substring(i, i + 1), 16), i);
            }
        }
        // The free count is recomputed from the new layout before the scene is drawn again.
        screen.scoreTracker.freeCount = screen.board.freeCount();
        screen.resetRandomStones();
        m.view.scene = screen;
    }
}
