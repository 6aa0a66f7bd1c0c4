/*
 * The left soft key toggles between states 2 and 1 from the title; the right one then opens stage
 * select, state 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest extends GameTest {
    @Test
    public void softKeysOpenMenuAndStageSelect() throws Exception {
        toTitle();
        press(SOFT_LEFT);
        assertEquals(2, game.gameState);
        press(SOFT_LEFT);
        assertEquals(1, game.gameState);
        press(SOFT_RIGHT);
        assertEquals(8, game.gameState);
    }
}
