import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest extends GameTest {
    /** Breath is set to run out now with the last health point left, instead of 12 x 240 frames. */
    private void runOutOfBreath() {
        game.health = 1;
        game.breathTimer = 1;
    }

    @Test
    public void runningOutOfBreathCostsALifeAndReturnsToStageSelect() throws Exception {
        toDive();
        runOutOfBreath();
        assertTrue(until(15, 5));
        assertEquals(-3, game.deathCode); // the "缺氧憋死" message
        frames(10);
        press(FIRE);
        assertEquals("the key waits for the message", 15, game.gameState);
        frames(20);
        press(FIRE);
        assertEquals(8, game.gameState);
        assertEquals(2, game.lives);
    }

    @Test
    public void fishTouchesUseUpHealthAndTheScreenMovesOnByItself() throws Exception {
        toDive();
        // Chase the stage's fish; 2 health a touch ends the 12 long before breath alone could.
        for (int i = 0; i < 600 && game.gameState == 13; i++) {
            int dx = game.enemyPos[0][0] - game.diverPos[0];
            int dy = game.enemyPos[0][1] - game.diverPos[1];
            press(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
        }
        assertEquals(15, game.gameState);
        assertTrue(game.health <= 0);
        frames(125);
        assertEquals(15, game.gameState);
        frames(10);
        assertEquals(8, game.gameState);
        assertEquals(2, game.lives);
    }

    @Test
    public void losingTheLastLifeWithALowScoreAsksToContinue() throws Exception {
        toDive();
        game.lives = 0;
        runOutOfBreath();
        until(15, 5);
        frames(30);
        press(FIRE);
        assertEquals(19, game.gameState);
    }
}
