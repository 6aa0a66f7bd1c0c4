import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuRulesTest extends GameTest {
    /** Before the load, a store as a previous run left it: group 1, its first two stages cleared, level 3. */
    @Override
    protected void launch() throws Exception {
        super.launch();
        storeHiScore(new int[] { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000 }, new byte[] { 1, 1, 1, 2, 2, 2, 1, 3 });
    }

    /** The load copies flags 1.. into the stored group's own cells; Continue closes the earlier group. */
    @Test
    public void continueRestoresTheStoredGroup() throws Exception {
        toTitle();
        assertEquals(1, game.cellGroup);
        assertEquals(3, game.level);
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT); // Continue
        assertEquals(8, game.gameState);
        assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 1, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, game.stageStatus);
    }

    /** Initialise resets the progress as New game does, so a restart must not find the old level. */
    @Test
    public void optionsInitialiseResetsTheStoredProgress() throws Exception {
        toTitle();
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(SOFT_RIGHT);
        press(DOWN);
        press(RIGHT);
        press(SOFT_RIGHT);
        assertEquals(1, game.level);
        byte[] flags = new byte[8];
        RecordStore rs = RecordStore.openRecordStore("HiScore", false);
        for (int i = 0; i < 8; i++) {
            flags[i] = rs.getRecord(i + 9)[0];
        }
        rs.closeRecordStore();
        assertArrayEquals("group, cells 1..5, sound, level", new byte[] { 0, 2, 2, 2, 2, 2, 1, 1 }, flags);
    }
}
