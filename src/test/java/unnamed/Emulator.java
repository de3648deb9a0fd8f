package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pl.calmetix.kulki.M;

// Starts the MIDlet once in MicroEmulator's headless device (memory record store) and drives it
final class Emulator {

    private static M midlet;

    interface Condition {
        boolean holds();
    }

    static synchronized M start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--usesystemclassloader", "pl.calmetix.kulki.M" });
            midlet = (M)MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static boolean waitFor(final Condition condition) throws InterruptedException {
        for (int i = 0; i < 300; ++i) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }

    // the menu, from wherever the game is
    static M atMenu() throws Exception {
        final M m = start();
        waitFor(() -> m.screenType == 3 && m.view.scene instanceof MenuScreen);
        return m;
    }

    // a level in play (state 5), with no dialog open
    static StoneLevelScreen inPlay() throws Exception {
        final M m = start();
        if (!(m.view.scene instanceof StoneLevelScreen)) {
            atMenu();
            m.postKeyEvent(0, -5);
            waitFor(() -> m.view.scene instanceof StoneLevelScreen && m.view.activeSprite != null);
        }
        final StoneLevelScreen screen = (StoneLevelScreen)m.view.scene;
        closeDialogs(m, 1);
        waitFor(() -> screen.state2 == 5);
        return screen;
    }

    // picks the given button of every dialog that shows
    static void closeDialogs(final M m, final int button) throws Exception {
        for (int n = 0; n < 5 && waitFor(() -> m.view.activeSprite != null) ; ++n) {
            final MessageDialog dialog = m.view.activeSprite;
            press(m, dialog, button);
            waitFor(() -> m.view.activeSprite != dialog);
        }
    }

    static void press(final M m, final MessageDialog dialog, final int button) throws Exception {
        while (dialog.selection() != button) {
            m.postKeyEvent(0, -4);
            Thread.sleep(30);
        }
        m.postKeyEvent(0, -5);
    }
}
