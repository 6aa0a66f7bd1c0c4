/*
 * Checks that turning sound off in the options and then choosing the menu's last row stores the
 * sound flag and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {
    @Test
    public void exitStoresTheSoundFlagAndEndsTheMidlet() throws Exception {
        toTitle();
        press(SOFT_LEFT);
        // Menu row 2 opens the options, whose first row is sound.
        press(DOWN);
        press(DOWN);
        press(SOFT_RIGHT);
        press(RIGHT); // sound off
        press(SOFT_LEFT);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));

        // Back from the options, the menu is on row 0 again, so up wraps to row 5, the exit row.
        press(UP);
        press(SOFT_RIGHT);
        assertEquals(0, storedSound());
        assertNull("the MIDlet's context is gone", MIDletBridge.getMIDletContext(midlet));
    }

    /**
     * Records 1..8 hold scores and 9..16 the eight flags; record 15 is flag index 6, the sound
     * flag.
     */
    private static byte storedSound() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("HiScore", false);
        try {
            return rs.getRecord(15)[0];
        } finally {
            rs.closeRecordStore();
        }
    }
}
