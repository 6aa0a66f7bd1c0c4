import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StageSelectTest extends GameTest {
    private void assertCursor(int x, int y) {
        assertEquals(x, game.playerPos[0]);
        assertEquals(y, game.playerPos[1]);
    }

    @Test
    public void cursorStaysInTheMapAndPicksAnOpenStage() throws Exception {
        toStageSelect();
        assertNull(game.tileMap);
        assertCursor(24, 18);
        // Round the border, where no cell of group 0 lies.
        hold(LEFT, 20);
        assertCursor(0, 18);
        hold(UP, 20);
        assertCursor(0, 0);
        hold(RIGHT, 70);
        assertCursor(168, 0);
        hold(DOWN, 70);
        assertCursor(168, 168);
        hold(UP, 40);
        assertCursor(168, 48);
        assertEquals(8, game.gameState);

        // Along y 48 the cursor crosses the closed cells 14, 15 and 6 before stage 1's (48,48).
        game.keyPressed(LEFT);
        until(9, 80);
        game.keyReleased(LEFT);
        assertEquals(9, game.gameState);
        assertEquals(1, game.currentStage);
        assertCursor(54, 48);

        // Stage 1 is the second block of s.0: the one-screen map with its chest and fish first.
        assertEquals(180, game.levelWidth);
        assertEquals(168, game.floorY);
        assertEquals(14, game.tileMap.length);
        assertEquals(15, game.tileMap[0].length);
        assertEquals(255, game.tileMap[0][7]);
        assertEquals(165, game.tileMap[11][1]);
        assertEquals(176, game.tileMap[13][14]);
        assertEquals(2, game.activeItemCount);
        assertEquals(36, game.actorPos[0][0]);
        assertEquals(144, game.actorPos[0][1]);
        assertEquals(1, game.actorKind[0]);
        assertEquals(2, game.enemyCount);
        assertEquals(1, game.entityType[0]);
        assertEquals(144, game.enemyPos[0][0]);
        assertEquals(72, game.enemyPos[0][1]);
    }
}
