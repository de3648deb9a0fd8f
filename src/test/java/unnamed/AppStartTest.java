/*
 * Starts the MIDlet in the emulator and checks it reaches screen type 3, the menu scene, with
 * fadeStep at least 50.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.calmetix.kulki.M;

public class AppStartTest {

    @Test
    public void theMidletStartsOnTheMainMenu() throws Exception {
        final M m = Emulator.start();
        assertTrue(Emulator.waitFor(() -> m.screenType == 3));
        assertTrue(m.view.scene instanceof MenuScreen);
        assertTrue(m.fadeStep >= 50);
    }
}
