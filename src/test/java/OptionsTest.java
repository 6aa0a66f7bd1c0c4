/*
 * Checks the options screen over a store written with low scores and sound off. Sound toggles with
 * left and right. The second row switches between View, which opens the records, and Initialise,
 * which reseeds the score table. The left soft key leaves to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends GameTest {
    /** Before the load, a store as a previous run left it: low scores, sound stored off. */
    @Override
    protected void launch() throws Exception {
        super.launch();
        // Flag index 6, the sound flag, is 0, so the game starts with sound off.
        storeHiScore(new int[] { 800, 700, 600, 500, 400, 300, 200, 100 }, new byte[] { 0, 2, 2, 2, 2, 2, 0, 1 });
    }

    @Test
    public void soundTogglesAndInitialiseRewritesTheTable() throws Exception {
        toTitle();
        assertFalse("the stored sound flag", game.soundOn[0]);
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(SOFT_RIGHT);
        assertEquals(3, game.gameState);
        press(RIGHT);
        assertTrue(game.soundOn[0]);
        press(LEFT);
        assertFalse(game.soundOn[0]);

        // The options screen has two rows, so up from row 0 wraps to row 1.
        press(UP);
        assertEquals("rows wrap", 1, game.selection);
        press(DOWN);
        assertEquals(0, game.selection);
        press(DOWN);
        // "View" opens the records and comes back here.
        press(SOFT_RIGHT);
        assertEquals(5, game.gameState);
        press(SOFT_LEFT);
        assertEquals(3, game.gameState);
        // The stored table is still in place at this point: its first entry is 800.
        assertEquals(800, game.highScores[0]);

        press(RIGHT); // "Initialise"
        // soundOn[1] holds row 1's choice: true for View, false for Initialise.
        assertFalse(game.soundOn[1]);
        // Confirming Initialise replaces the table with the default scores, in memory and in
        // records 1..8.
        press(SOFT_RIGHT);
        int[] table = { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000 };
        assertArrayEquals(table, game.highScores);
        for (int i = 0; i < 8; i++) {
            assertEquals("" + table[i], record("HiScore", i + 1));
        }
        // After running, the row switches back to View.
        assertTrue("back on View", game.soundOn[1]);
        press(SOFT_LEFT);
        // The left soft key leaves the options for the menu (state 2).
        assertEquals(2, game.gameState);
    }
}
