/*
 * From the main menu, down then up moves the selected entry to 1 and back to 0, and fire on entry
 * 0 opens a level screen (type 100) showing its intro 2000.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.calmetix.kulki.M;

public class MenuTest {

    @Test
    public void grajOpensTheLevelAndItsIntro() throws Exception {
        final M m = Emulator.atMenu();
        final MenuScreen menu = (MenuScreen)m.view.scene;
        Emulator.key(m, -2);
        assertTrue(Emulator.waitFor(() -> menu.selectedEntry == 1));
        Emulator.key(m, -1);
        assertTrue(Emulator.waitFor(() -> menu.selectedEntry == 0));
        Emulator.key(m, -5);
        assertTrue(Emulator.waitFor(() -> m.view.scene instanceof StoneLevelScreen && m.screenType == 100));
        assertTrue(Emulator.dialog(m, 2000) != null);
    }
}
