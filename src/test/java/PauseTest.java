import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameTest {
    @Test
    public void pauseMenuReturnsToTheDiveWhereItWas() throws Exception {
        toDive();
        hold(DOWN, 10);
        hold(LEFT, 5);
        frames(40); // let the diver drift to a stop
        press(TOOL);
        assertEquals(1, game.selection);
        int x = game.diverPos[0], y = game.diverPos[1], health = game.health;

        press(SOFT_LEFT);
        assertEquals(2, game.gameState);
        // The menu cursor shares selection with the tool; the dive stands still meanwhile.
        press(DOWN);
        press(DOWN);
        frames(300);
        assertEquals(2, game.gameState);

        press(SOFT_LEFT);
        assertEquals(13, game.gameState);
        assertEquals(1, game.selection);
        assertEquals(x, game.diverPos[0]);
        assertEquals(y, game.diverPos[1]);
        assertEquals(health, game.health);

        // and goes on from there
        hold(DOWN, 5);
        assertEquals(x, game.diverPos[0]);
        assertEquals(13, game.gameState);
        assertTrue(game.diverPos[1] > y);
    }
}
