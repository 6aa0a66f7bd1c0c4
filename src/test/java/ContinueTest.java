/*
 * Checks the continue prompt that follows losing the last life with a score too low for the table.
 * Yes restarts at the stage select with a fresh count; no ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest extends GameTest {
    /** Loses the last life with 2000 points, below the table. */
    private void toContinue() throws Exception {
        loseLastLife(2000);
        // 2000 is below the table's lowest entry (3000), so no name entry comes first and the
        // prompt (state 19) opens directly.
        assertEquals(19, game.gameState);
        frame();
    }

    @Test
    public void yesRestartsWithThreeLivesAndNoScore() throws Exception {
        toContinue();
        assertTrue("yes is chosen first", game.keyHeld[0]);
        press(FIRE);
        // Yes leads to the stage select (state 8), not the title, with lives and score reset.
        assertEquals(8, game.gameState);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        frame();
        assertEquals("the banner shows 3 lives", 3, game.countDigits[0][0]);
    }

    @Test
    public void leftRightToggleTheChoiceAndNoEndsTheGame() throws Exception {
        toContinue();
        press(RIGHT);
        // keyHeld[0] holds the choice: true is yes, false is no.
        assertFalse(game.keyHeld[0]);
        press(LEFT);
        assertTrue(game.keyHeld[0]);
        press(LEFT); // either arrow toggles: back to no
        press(FIRE);
        // No leads to game over (state 18).
        assertEquals(18, game.gameState);
    }
}
