import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiveTest extends GameTest {
    @Test
    public void stageZeroIsDivedClearedStoredAndTallied() throws Exception {
        toStageSelect();
        pickStage0();
        assertEquals(9, game.gameState);
        assertTrue(until(10, 100));
        int y = game.diverPos[1];
        frame();
        assertEquals(y + 3, game.diverPos[1]); // the descent lowers the diver 3 px a frame
        assertTrue(until(13, 100));
        frame();
        assertEquals(84, game.diverPos[0]);
        assertEquals(0, game.diverPos[1]);
        frames(11);

        // The floor (row 13, y 156) stops the diver's box (y+1..y+23) at y 133.
        hold(DOWN, 80);
        assertEquals(133, game.diverPos[1]);
        assertEquals(176, game.tileMap[13][7]);

        // The chest at column 3 opens on touch: its kind-1 treasure (weight 1) is carried.
        hold(LEFT, 20);
        assertEquals(1, game.carriedCount);
        assertEquals(1, game.carriedItems[0]);
        assertEquals(1, game.carriedWeight);
        frames(21);

        // Hover in the fish's row until it swims through the diver: a touch costs 2.
        game.keyPressed(UP);
        while (game.diverPos[1] > 100) {
            frame();
        }
        game.keyReleased(UP);
        boolean bitten = false;
        for (int i = 0; i < 300 && !bitten; i++) {
            int before = game.health;
            frame();
            bitten = game.health == before - 2;
        }
        assertTrue(bitten);

        game.keyPressed(UP);
        assertTrue(until(11, 300));
        game.keyReleased(UP);
        assertTrue(until(12, 300));
        assertEquals(0, game.carriedCount);
        assertEquals(1, game.stageStatus[0]);
        assertEquals(1, record("HiScore", 10).charAt(0)); // flag 1: stage 0 of the group

        assertTrue(until(16, 200));
        assertTrue(until(8, 1000));
        assertEquals(300, game.score);
        assertEquals(1, game.stageStatus[0]);
    }
}
