/*
 * Checks that a score beating part of the table is inserted in order and stored, and that
 * declining the continue prompt leads through game over to the title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest extends GameTest {
    @Test
    public void aBeatenEntryIsInsertedAndGameOverReturnsToTitle() throws Exception {
        // 8500 beats the seeded 8000, so the name entry (state 17) opens.
        loseLastLife(8500);
        assertEquals(17, game.gameState);

        press(FIRE);
        // 8500 goes in at index 2; the entries below it move down one, and 3000 drops off.
        int[] table = { 10000, 9000, 8500, 8000, 7000, 6000, 5000, 4000 };
        assertArrayEquals(table, game.highScores);
        // Each score is stored as decimal text in records 1..8, in table order.
        for (int i = 0; i < 8; i++) {
            assertEquals(String.valueOf(table[i]), record("HiScore", i + 1));
        }
        assertEquals("the game is not finished, so a continue is offered", 19, game.gameState);

        // Right switches the continue choice to no.
        press(RIGHT);
        press(FIRE);
        assertEquals(18, game.gameState);
        frames(200);
        assertEquals("game over waits for the key", 18, game.gameState);
        // Game over returns to the title with lives back at 3 and the score at 0.
        press(FIRE);
        assertEquals(1, game.gameState);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
    }
}
