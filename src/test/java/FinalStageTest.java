/*
 * Checks both endings of the final stage. Each test sets the progress, bonus count and score a
 * finished run would have, walks the cursor to stage 19, and follows the states to game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinalStageTest extends GameTest {
    /** Opens stage 19 as stored progress of group 9 would, picks its cell (72,96) and descends. */
    private void toFinalStage(int bonuses, int score) throws Exception {
        toTitle();
        // The group and stage 19's status are set after the load, so they are not overwritten by
        // the stored progress.
        game.cellGroup = 9;
        game.stageStatus[19] = 3;
        game.bonusCount = bonuses; // as bonus treasures found on earlier stages would
        game.score = score; // as earned on the way
        press(SOFT_RIGHT);
        frames(31);
        // Moves the cursor from its start (24,18) to stage 19's cell (72,96).
        hold(RIGHT, 16);
        hold(DOWN, 26);
        assertEquals(19, game.currentStage);
        assertTrue(until(14, 300));
        frame();
    }

    @Test
    public void allFourBonusesShowAllClearThenCreditsThenGameOver() throws Exception {
        toFinalStage(4, 0);
        // With four bonuses the descent ends in the all-clear screen (state 20).
        assertEquals(20, game.gameState);
        assertEquals("stage 19 counts as cleared", 1, game.stageStatus[19]);
        frames(10);
        press(FIRE);
        assertEquals(21, game.gameState);
        frames(10);
        press(FIRE);
        // 0 is below the table's lowest entry (3000), so game over (state 18) comes without a name
        // entry.
        assertEquals("0 points do not reach the table", 18, game.gameState);
        frame();
        assertEquals("the rank counts stages 0..18", 19, game.selection);
    }

    @Test
    public void withoutBonusesCreditsLeadToHighScoreEntryThenGameOver() throws Exception {
        toFinalStage(0, 5000);
        // With no bonuses the all-clear screen is skipped and the credits (state 21) follow
        // directly.
        assertEquals(21, game.gameState);
        frames(10);
        press(FIRE);
        // 5000 beats the table's 4000 entry, so the name entry (state 17) opens.
        assertEquals(17, game.gameState);
        press(FIRE);
        // The new 5000 lands at index 5 whether it goes before or after the seeded 5000 of equal
        // value.
        assertEquals(5000, game.highScores[5]);
        assertEquals("a finished game offers no continue", 18, game.gameState);
    }
}
