/*
 * Checks that menu row 4 opens the About screen (state 6) with its picture loaded, that the screen
 * holds over later frames, and that the left soft key returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class AboutTest extends GameTest {
    @Test
    public void aboutOpensWithItsPictureAndBackReturns() throws Exception {
        toTitle();
        press(SOFT_LEFT);
        // From row 0, two ups wrap past row 5 to row 4.
        press(UP);
        press(UP);
        press(SOFT_RIGHT);
        assertEquals(6, game.gameState);
        assertNotNull("the picture the screen draws", game.aboutImage);
        frames(3);
        assertEquals(6, game.gameState);
        press(SOFT_LEFT);
        assertEquals(2, game.gameState);
    }
}
