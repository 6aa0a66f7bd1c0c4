import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolsTest extends GameTest {
    @Test
    public void gunBombAndDropDoTheirWork() throws Exception {
        toDive();
        // 5 shots and 5 bombs but no load of 20: the cycle skips the drop.
        assertEquals(0, game.selection);
        press(TOOL);
        assertEquals(1, game.selection);
        press(TOOL);
        assertEquals(2, game.selection);
        press(TOOL);
        assertEquals(0, game.selection);

        // Gun: on the floor right of column 1, facing left, the shot breaks the 165 at row 11.
        press(TOOL);
        hold(DOWN, 80);
        hold(LEFT, 20); // opens the chest on the way
        frames(21);
        assertEquals(133, game.diverPos[1]);
        assertTrue(game.diverPos[0] > 33); // not flush against the tile: see StageRulesTest
        assertEquals(165, game.tileMap[11][1]);
        press(USE);
        frames(5);
        assertEquals(255, game.tileMap[11][1]);
        assertEquals(4, game.shots);

        // Drop: one chest of weight 1 cannot reach 20, so two kind-0 treasures (weight 10) are
        // loaded through the fields pickUpItem sets on a pickup.
        game.carriedItems[game.carriedCount++] = 0;
        game.carriedItems[game.carriedCount++] = 0;
        game.carriedWeight += 20;
        press(TOOL);
        press(TOOL);
        assertEquals(3, game.selection);
        press(USE);
        assertEquals(11, game.carriedWeight);
        assertEquals(2, game.carriedCount);
        assertEquals(-1, game.carriedItems[2]);
        assertTrue(game.actorAlive[0]); // the chest's slot now holds the dropped treasure
        assertEquals(0, game.actorKind[0]);

        // Bomb: set on the floor by the diver. The shipped map's only breakable tile is gone, so
        // a bomb-only 161 is put beside the bomb; the diver swims up out of the blast.
        press(TOOL);
        press(TOOL);
        assertEquals(2, game.selection);
        press(USE);
        assertTrue(game.bombActive);
        assertEquals(4, game.bombs);
        assertEquals(144, game.cameraPos[1]);
        int col = game.cameraPos[0] / 12 + 1;
        game.tileMap[12][col] = 161;
        hold(UP, 20);
        assertEquals(161, game.tileMap[12][col]); // the fuse still burns
        frames(20);
        assertFalse(game.bombActive);
        assertEquals(255, game.tileMap[12][col]);
        assertEquals(176, game.tileMap[13][col]); // the floor holds
        assertEquals(13, game.gameState);
    }
}
