/*
 * Checks the main menu. Its six rows wrap in both directions, rows 1..4 open their screens and
 * return to row 0, and Start goes straight to the stage select on a fresh install. With stored
 * progress, Start first asks whether to continue or begin a new game, and New game resets both the
 * progress and the stored flags.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MainMenuTest extends GameTest {
    /**
     * Left null, the store is not written, so the test starts as a fresh install; a test sets it
     * before calling toTitle.
     */
    private byte[] storedFlags;

    /** With storedFlags set, writes a full store as a previous run left it, before the load. */
    @Override
    protected void launch() throws Exception {
        super.launch();
        if (storedFlags != null) {
            // Must run before the game loads the store; storeHiScore throws otherwise.
            storeHiScore(new int[] { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000 }, storedFlags);
        }
    }

    @Test
    public void rowsWrapAndOpenTheirScreens() throws Exception {
        toTitle();
        press(SOFT_LEFT);
        assertEquals(2, game.gameState);
        int[] rows = { 1, 2, 3, 4, 5, 0 };
        for (int row : rows) {
            press(DOWN);
            assertEquals(row, game.selection);
        }
        press(UP);
        assertEquals(5, game.selection);
        press(DOWN);
        assertEquals(0, game.selection);

        // The state each row opens, by row number; index 0 is unused.
        int[] opens = { 0, 4, 3, 5, 6 };
        for (int row = 1; row <= 4; row++) {
            // Each screen returns to row 0, so row presses of down reach that row every time.
            for (int i = 0; i < row; i++) {
                press(DOWN);
            }
            press(SOFT_RIGHT);
            assertEquals("row " + row, opens[row], game.gameState);
            press(SOFT_LEFT);
            assertEquals(2, game.gameState); // on its first row again
        }
        // No stored progress on a fresh install: Start goes straight to the stage select.
        press(SOFT_RIGHT);
        assertEquals(8, game.gameState);
    }

    @Test
    public void startWithStoredProgressAsksContinueOrNewGame() throws Exception {
        storedFlags = new byte[] { 1, 1, 1, 2, 2, 2, 1, 3 }; // group 1: stages 5, 6 cleared; level 3
        toTitle();
        press(SOFT_LEFT);
        // With a stored game, Start stays in the menu state (2) and sets hasSavedGame to show the
        // continue or new game prompt.
        press(SOFT_RIGHT);
        assertEquals("Start asks first", 2, game.gameState);
        assertTrue(game.hasSavedGame);
        // The prompt has two choices, so up from 0 wraps to 1 and down wraps back to 0.
        press(UP);
        assertEquals(1, game.menuSelection);
        press(DOWN);
        assertEquals(0, game.menuSelection);
        // The left soft key leaves the prompt and returns to the plain menu.
        press(SOFT_LEFT);
        assertFalse(game.hasSavedGame);
        assertEquals(2, game.gameState);

        press(SOFT_RIGHT);
        assertTrue(game.hasSavedGame);
        // Choice 1 is New game.
        press(DOWN);
        press(SOFT_RIGHT);
        assertEquals("New game", 8, game.gameState);
        assertEquals(1, game.level);
        assertEquals(0, game.cellGroup);
        // New game restores stages 0..4 to status 2 and stages 5..19 to 0.
        assertArrayEquals(new byte[] { 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, game.stageStatus);
        RecordStore rs = RecordStore.openRecordStore("HiScore", false);
        byte[] flags = new byte[8];
        for (int i = 0; i < 8; i++) {
            flags[i] = rs.getRecord(i + 9)[0];
        }
        rs.closeRecordStore();
        // The stored flags are back at the fresh-install seed: group 0, cells at 2, sound on,
        // level 1.
        assertArrayEquals(new byte[] { 0, 2, 2, 2, 2, 2, 1, 1 }, flags);
    }
}
