/*
 * Checks the start-up sequence. Run untouched, the intro, splash and loading pass into the title
 * by themselves, with the splash held at least about 1.4 s. Loading seeds a fresh store with the
 * default score table and flags. A key pressed during the intro and the splash skips each of them
 * at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class IntroTest extends GameTest {
    @Test
    public void introSplashAndLoadingRunByThemselvesAndSeedTheStore() throws Exception {
        launch();
        List<Integer> seen = new ArrayList<>();
        long splashFrom = 0, splashTo = 0;
        // Polls every 5 ms, for at most 10 s, until the title (state 1) shows, noting each state
        // change and the times the splash starts and ends.
        for (long end = System.currentTimeMillis() + 10000; game.gameState != 1 && System.currentTimeMillis() < end;) {
            int s = game.gameState;
            // State -4 is left out of the list, and a state is only added when it differs from the
            // last one noted.
            if (s != -4 && (seen.isEmpty() || seen.get(seen.size() - 1) != s)) {
                seen.add(s);
                if (s == -2) splashFrom = System.currentTimeMillis();
                if (s == -1) splashTo = System.currentTimeMillis();
            }
            Thread.sleep(5);
        }
        // The state at the end (the title, or whatever was current at the time limit) closes the
        // list.
        seen.add((int) game.gameState);
        assertEquals(Arrays.asList(-3, -2, -1, 1), seen);
        // Measured from the first poll that saw the splash to the first that saw loading, so it
        // can fall short of the real span by up to one poll.
        assertTrue("splash shown " + (splashTo - splashFrom) + " ms", splashTo - splashFrom >= 1400);

        RecordStore rs = RecordStore.openRecordStore("HiScore", false);
        // Eight score records plus eight flag records.
        assertEquals(16, rs.getNumRecords());
        for (int i = 0; i < 8; i++) {
            // The seeded scores go 10000, 9000 and so on, down to 3000, stored as text.
            assertEquals("" + (10000 - 1000 * i), new String(rs.getRecord(i + 1)));
        }
        byte[] flags = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Records 9..16 hold one flag byte each.
            flags[i] = rs.getRecord(i + 9)[0];
        }
        rs.closeRecordStore();
        assertArrayEquals(new byte[] { 0, 2, 2, 2, 2, 2, 1, 1 }, flags);
    }

    @Test
    public void aKeySkipsIntroAndSplash() throws Exception {
        launch();
        // Waits up to about 2 s for the intro (state -3).
        for (int i = 0; i < 400 && game.gameState != -3; i++) {
            Thread.sleep(5);
        }
        // Each key press moves on one state at once, without waiting for a frame.
        game.keyPressed(FIRE);
        assertEquals(-2, game.gameState);
        game.keyPressed(FIRE);
        assertEquals(-1, game.gameState);
        // Loading alone takes about 100 ms; the splash would have held 1.5 s.
        for (int i = 0; i < 100 && game.gameState != 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, game.gameState);
    }
}
