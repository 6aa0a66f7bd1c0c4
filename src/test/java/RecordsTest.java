import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest extends GameTest {
    /** Before the load, the store holds one score: the load keeps it and seeds the rest. */
    @Override
    protected void launch() throws Exception {
        super.launch();
        storeHiScore(new int[] { 12345 }, new byte[0]);
    }

    @Test
    public void recordsShowTheStoredScores() throws Exception {
        toTitle();
        press(SOFT_LEFT);
        press(UP);
        press(UP);
        press(UP);
        press(SOFT_RIGHT);
        assertEquals(5, game.gameState);
        assertArrayEquals(new int[] { 12345, 9000, 8000, 7000, 6000, 5000, 4000, 3000 }, game.highScores);
        assertEquals("12345", record("HiScore", 1));
        press(FIRE);
        assertEquals(2, game.gameState);
    }
}
