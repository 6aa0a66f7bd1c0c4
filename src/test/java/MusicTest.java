/*
 * Checks which music each screen plays through the private musicPlayer. The title loops track 0.
 * Confirming a menu row plays track 9 once. The stage select loops track 4, and the dive stops all
 * music. With sound off nothing starts, not even the title track. The tests sleep past a track's
 * end so that a loop and a one-shot can be told apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameTest {
    private Player player() throws Exception {
        // Read by reflection, since the field is private.
        return (Player) field(game, "musicPlayer");
    }

    private boolean playing() throws Exception {
        // No player, or a player that has not started, counts as silent.
        return player() != null && player().getState() == Player.STARTED;
    }

    /** Each track is a 0.5 s MIDI file, so after this a one-shot has ended and a loop has restarted. */
    private static void pastTrackEnd() throws InterruptedException {
        Thread.sleep(1500);
    }

    /** From the title through the menu (row 2) into the options, with the sound row selected. */
    private void toOptions() {
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        // Fire confirms the menu row just as the right soft key does.
        press(FIRE);
    }

    @Test
    public void titleLoopsTrackZeroAndConfirmSoundPlaysOnce() throws Exception {
        toTitle();
        assertEquals(0, game.musicTrack);
        Player title = player();
        pastTrackEnd();
        // Looping keeps the same Player instance rather than making a new one.
        assertSame(title, player());
        assertEquals("a looping track is still playing", Player.STARTED, title.getState());

        toOptions();
        assertNotEquals("the menu stopped the title track", Player.STARTED, title.getState());
        assertEquals(3, game.gameState);
        // Opening the options plays the confirm sound, track 9.
        assertEquals(9, game.musicTrack);
        Player confirm = player();
        assertEquals(Player.STARTED, confirm.getState());
        pastTrackEnd();
        assertNotEquals("a one-shot track has ended", Player.STARTED, confirm.getState());
    }

    @Test
    public void stageSelectLoopsTrackFourAndTheDiveIsSilent() throws Exception {
        toStageSelect();
        assertEquals(4, game.musicTrack);
        pastTrackEnd();
        // Past the 0.5 s track end, so it is still playing only because it loops.
        assertTrue("track 4 loops", playing());
        pickStage0();
        until(13, 300);
        frame();
        // The dive releases the player and leaves the field null.
        assertNull("the dive stops the music", player());
    }

    @Test
    public void soundOffStopsTheMusicAndKeepsLaterScreensSilent() throws Exception {
        toTitle();
        toOptions();
        // Right on the sound row turns sound off.
        press(RIGHT);
        assertFalse(game.soundOn[0]);
        assertFalse("nothing plays once sound is off", playing());
        press(SOFT_LEFT);
        // The first press goes back to the menu and the second to the title.
        press(SOFT_LEFT);
        assertEquals(1, game.gameState);
        // The title does not set track 0 while sound is off.
        assertNotEquals("the title opens no track", 0, game.musicTrack);
        assertFalse(playing());
    }
}
