/*
 * Checks the trial gate across two starts in one emulator. The first launch shows the game screen
 * and books one record in the MasLaunches store. A second start, reached through the emulator's
 * private startMidlet after clearing the static started flag, leaves mainScreen unset and shows a
 * form carrying the trial message instead. The shown helper polls the display because screen
 * changes land asynchronously.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.brabetix.billing.midp.MasUrl;

public class StartTrialTest extends GameTest {
    @Test
    public void freshInstallStartsAndUsedUpTrialShowsMessage() throws Exception {
        launch();
        assertNotNull(game);
        assertSame(game, shown(midlet));
        // Opened with create set to false, so this call throws if the first launch booked nothing.
        RecordStore rs = RecordStore.openRecordStore("MasLaunches", false);
        assertEquals("one launch booked", 1, rs.getNumRecords());
        rs.closeRecordStore();

        // A new start in the same emulator and stores: the once-per-JVM flag is reset so the
        // check runs as it does when the phone starts the MIDlet again.
        Field started = Midlet.class.getDeclaredField("isMasTrialStarted");
        started.setAccessible(true);
        started.setBoolean(null, false);
        Method start = MIDletBridge.getMicroEmulator().getClass()
                .getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), Midlet.class, MIDletBridge.getMIDletAccess(midlet));
        Midlet second = (Midlet) MIDletBridge.getCurrentMIDlet();

        assertTrue(second != midlet);
        Field screen = Midlet.class.getDeclaredField("mainScreen");
        screen.setAccessible(true);
        // A null mainScreen means the game screen was never built on this start.
        assertNull(screen.get(second));
        Displayable shown = shown(second);
        assertTrue(shown instanceof Form);
        assertEquals(MasUrl.DISPLAY_MESSAGE, ((StringItem) ((Form) shown).get(0)).getText());
    }

    /** setCurrent takes effect on the event thread: waits for it. */
    private static Displayable shown(Midlet m) throws Exception {
        // Gives up after 100 waits of 20 ms, about two seconds, and then returns null if nothing
        // is current yet.
        for (int i = 0; i < 100 && Display.getDisplay(m).getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        return Display.getDisplay(m).getCurrent();
    }
}
