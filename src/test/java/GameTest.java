import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in headless MicroEmulator with memory record stores (each test class runs
 * in a JVM of its own, so each is a fresh install) and drives its GameScreen as a player does.
 */
public abstract class GameTest {
    protected static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;
    protected static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, TOOL = 49, USE = 51;

    protected Midlet midlet;
    protected GameScreen game;
    private Graphics screen;

    /** Starts the MIDlet as the host does and returns once its screen exists. */
    protected void launch() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "Midlet" });
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        Field f = Midlet.class.getDeclaredField("mainScreen");
        f.setAccessible(true);
        game = (GameScreen) f.get(midlet);
        screen = Image.createImage(180, 204).getGraphics();
    }

    /** Starts the game and waits for the title; from then on frames are the test's own. */
    protected void toTitle() throws Exception {
        launch();
        for (int i = 0; i < 1000 && game.gameState != 1; i++) {
            // A key skips the intro and the splash.
            if (game.gameState < -1) {
                game.keyPressed('0');
                game.keyReleased('0');
            }
            Thread.sleep(10);
        }
        // The run loop asks for a repaint only while idle is set, and a paint under way sets it
        // again when it ends: it is cleared until it stays cleared past the queued paints.
        do {
            game.idle = false;
            CountDownLatch painted = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(painted::countDown);
            painted.await(10, TimeUnit.SECONDS);
        } while (game.idle);
        frame();
    }

    protected void frame() {
        game.renderScreen(screen);
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key with one frame between, as a short tap. */
    protected void press(int keyCode) {
        game.keyPressed(keyCode);
        frame();
        game.keyReleased(keyCode);
    }

    /** Holds a key down for n frames. */
    protected void hold(int keyCode, int n) {
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
    }

    /** From the title to the stage select, past its 30-frame banner. */
    protected void toStageSelect() throws Exception {
        toTitle();
        press(SOFT_RIGHT);
        frames(31);
    }

    /** Moves the cursor from its start (24,18) onto stage 0's cell (12,48); the boat comes. */
    protected void pickStage0() {
        hold(LEFT, 2);
        hold(DOWN, 9);
        until(9, 40);
    }

    /** From a fresh start into stage 0's dive, past the stage banner. */
    protected void toDive() throws Exception {
        toStageSelect();
        pickStage0();
        until(13, 300);
        frames(12);
    }

    /** Loses the last life in a dive with this score: breath runs out at once instead of after
     *  12 x 240 frames, and the death screen is confirmed. */
    protected void loseLastLife(int score) throws Exception {
        toDive();
        game.lives = 0;
        game.score = score;
        game.health = 1;
        game.breathTimer = 1;
        until(15, 5);
        frames(30);
        press(FIRE);
    }

    /** Writes "HiScore" as a previous run left it, before the game loads it: scores, then flags. */
    protected void storeHiScore(int[] scores, byte[] flags) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("HiScore", true);
        for (int score : scores) {
            byte[] b = String.valueOf(score).getBytes();
            rs.addRecord(b, 0, b.length);
        }
        for (byte f : flags) {
            rs.addRecord(new byte[] { f }, 0, 1);
        }
        rs.closeRecordStore();
        if (game.gameState >= -1) {
            throw new IllegalStateException("the store was loaded before it was written");
        }
    }

    /** Runs frames until the state is reached, at most max of them. */
    protected boolean until(int state, int max) {
        for (int i = 0; i < max && game.gameState != state; i++) {
            frame();
        }
        return game.gameState == state;
    }

    protected static String record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new String(rs.getRecord(id));
        } finally {
            rs.closeRecordStore();
        }
    }

    protected static Object field(Object o, String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
