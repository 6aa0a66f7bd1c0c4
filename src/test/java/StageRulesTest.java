import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules the dive and the stage select rest on; each of these fails on a fault in the game. */
public class StageRulesTest extends GameTest {
    private int framesUntilHealthDrops() {
        int health = game.health, n = 0;
        while (game.health == health && n < 600) {
            frame();
            n++;
        }
        return n;
    }

    @Test
    public void shotBreaksTheTileTouchingTheDiver() throws Exception {
        toDive();
        press(TOOL);
        hold(DOWN, 80);
        hold(LEFT, 80);
        // Stopped by the 165 at column 1 (x 12..23), facing it.
        assertEquals(24, game.diverPos[0]);
        assertEquals(133, game.diverPos[1]);
        press(USE);
        frames(5);
        assertEquals(255, game.tileMap[11][1]);
    }

    @Test
    public void shotFiredAtTheMapEdgeEndsAndTheGunFiresAgain() throws Exception {
        toDive();
        press(TOOL);
        hold(LEFT, 60);
        frames(30);
        assertEquals(0, game.diverPos[0]);
        press(USE);
        frames(20);
        assertEquals(4, game.shots);
        hold(RIGHT, 3);
        hold(LEFT, 1); // face left again, a few px off the edge
        frames(20);
        press(USE);
        frames(20);
        assertEquals(3, game.shots);
    }

    @Test
    public void idleDiverLosesBreathAtTheIdleRate() throws Exception {
        toDive();
        hold(DOWN, 80);
        framesUntilHealthDrops();
        // Standing still on the floor: a point per 240 frames, not the 120 of swimming.
        int frames = framesUntilHealthDrops();
        assertTrue("a point went after " + frames + " idle frames", frames >= 240);
    }

    @Test
    public void storedGroupIsTheOneTheClearedGroupOpens() throws Exception {
        toStageSelect();
        // Group 0 and stages 5..7 cleared (eight dives) is arranged; stage 8 is played.
        game.cellGroup = 1;
        for (int i = 0; i < 8; i++) {
            game.stageStatus[i] = 1;
        }
        game.stageStatus[8] = 2;
        hold(RIGHT, 28);
        game.keyPressed(DOWN);
        assertTrue(until(9, 60));
        game.keyReleased(DOWN);
        assertEquals(8, game.currentStage);
        assertTrue(until(13, 300));
        frames(12);
        hold(DOWN, 80);
        hold(LEFT, 20);
        frames(21);
        game.keyPressed(UP);
        assertTrue(until(11, 300));
        game.keyReleased(UP);
        assertTrue(until(8, 2000));

        // Without kind-9 finds the route skips secret stage 9: group 3 (stages 10..12) opens.
        assertEquals(3, game.cellGroup);
        assertEquals(0, game.stageStatus[9]);
        assertEquals(2, game.stageStatus[10]);
        // A restart reads the group from record 9.
        assertEquals(3, record("HiScore", 9).charAt(0));
    }

    @Test
    public void theRouteHasOneKindNineChestInEachOfStagesOneThreeFiveAndSeven() throws Exception {
        toTitle();
        // Ending 20 needs bonusCount == 4, and stage 9 opens after group 1 only with a find.
        for (int stage = 0; stage < 19; stage++) {
            game.loadLevel(stage);
            int found = 0;
            for (int i = 0; i < game.activeItemCount; i++) {
                if (game.actorKind[i] == 9) {
                    found++;
                }
            }
            assertEquals("stage " + stage, stage == 1 || stage == 3 || stage == 5 || stage == 7 ? 1 : 0, found);
        }
    }
}
