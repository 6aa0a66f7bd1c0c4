import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreRulesTest extends GameTest {
    @Test
    public void aScoreEqualToTheLowestEntryLeadsToContinue() throws Exception {
        loseLastLife(3000);
        assertEquals(19, game.gameState);
    }

    @Test
    public void aScoreBeatingTheFirstEntryMovesTheWholeTableDown() throws Exception {
        loseLastLife(12000);
        press(FIRE);
        int[] table = { 12000, 10000, 9000, 8000, 7000, 6000, 5000, 4000 };
        assertArrayEquals(table, game.highScores);
        assertEquals("12000", record("HiScore", 1));
        assertEquals("4000", record("HiScore", 8));
    }

    @Test
    public void aScoreBeatingOnlyTheLastEntryReplacesIt() throws Exception {
        loseLastLife(3500);
        press(FIRE);
        int[] table = { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3500 };
        assertArrayEquals(table, game.highScores);
        assertEquals("4000", record("HiScore", 7));
        assertEquals("3500", record("HiScore", 8));
    }

    @Test
    public void eachKillRecordIsAddedToTheScoreOnce() throws Exception {
        toDive();
        // Kills of five types, as one stage's fights would record them (points as the kill code
        // adds: type 0 300, 1 100, 2 150, 5 40, 6 50), so the tally needs a second page.
        int[] types = { 0, 1, 2, 5, 6 };
        int[] points = { 300, 100, 150, 40, 50 };
        for (int i = 0; i < types.length; i++) {
            game.stageRecords[types[i]][0] = 1;
            game.stageRecords[types[i]][1] = points[i];
        }
        // The chest is taken away (opening it needs a bomb) so surfacing clears the stage.
        game.actorAlive[0] = false;
        game.keyPressed(UP);
        assertTrue(until(11, 100));
        game.keyReleased(UP);
        assertTrue(until(16, 300));
        assertTrue(until(8, 1000));
        assertEquals(640, game.score);
    }
}
