/*
 * Checks that menu row 1 opens the help screen (state 4), whose six pages cycle with right and
 * left and wrap at both ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameTest {
    @Test
    public void sixPagesWrapBothWaysAndBackReturnsToMenu() throws Exception {
        toTitle();
        press(SOFT_LEFT);
        press(DOWN);
        press(SOFT_RIGHT);
        assertEquals(4, game.gameState);
        assertEquals(0, game.selection);
        for (int page : new int[] { 1, 2, 3, 4, 5, 0 }) {
            press(RIGHT);
            // The fifth right press wraps from page 5 back to page 0.
            assertEquals(page, game.selection);
        }
        press(LEFT);
        // Left from page 0 wraps to page 5.
        assertEquals(5, game.selection);
        press(LEFT);
        assertEquals(4, game.selection);
        press(SOFT_LEFT);
        assertEquals(2, game.gameState);
    }
}
