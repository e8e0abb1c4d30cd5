/*
 * Checks what survives the MIDlet's lifecycle calls. Settings written by pauseApp must be read
 * back by Settings.loadRecord. hideNotify, showNotify, pauseApp and startApp must stop and restart
 * the menu tune or keep a running game paused. Each test ends with the MIDlet started again.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 11 and 13: settings kept between runs, phone interrupts. */
@RunWith(Host.Runner.class)
public class LifecycleTest {

    @Test
    public void settingsAreSavedOnPauseAndReadAtTheNextStart() throws Exception {
        Host.toMenu();
        Settings.primary.bestScore = 777;
        Settings.primary.startLevel = 3;
        Settings.primary.highestLevel = 20;
        Settings.primary.safeJumps = false;
        Settings.primary.sound = 1;
        // pauseApp saves the settings. Every field is then overwritten, so only a read from the
        // record store can bring the saved values back.
        GameCanvas.midlet.pauseApp();
        Settings.primary.bestScore = 0;
        Settings.primary.startLevel = 1;
        Settings.primary.highestLevel = 15;
        Settings.primary.safeJumps = true;
        Settings.primary.sound = 0;
        Settings.loadRecord("zzkaboing");
        assertEquals(777, Settings.primary.bestScore);
        assertEquals(3, Settings.primary.startLevel);
        assertEquals(20, Settings.primary.highestLevel);
        assertFalse(Settings.primary.safeJumps);
        assertEquals(1, Settings.primary.sound);
        // Restarting and returning to the menu leaves the MIDlet running for the tests that
        // follow.
        GameCanvas.midlet.startApp();
        Host.toMenu();
    }

    @Test
    public void interruptsPauseTheGameAndMuteTheMenu() throws Exception {
        Host.toMenu();
        Settings.primary.sound = 1;
        Host.newGame(1, false);
        Host.press(Host.SOFT_RIGHT);
        Host.toMenu();
        // These are javax.microedition.media Player states: 400 is STARTED and 300 is PREFETCHED.
        // Hiding the canvas stops the menu tune, and showing it starts the tune again.
        assertEquals(400, Host.tuneState(0));
        SmocoMidlet.canvas.hideNotify();
        assertEquals(300, Host.tuneState(0));
        SmocoMidlet.canvas.showNotify();
        assertEquals(400, Host.tuneState(0));
        Host.select(0);
        Host.waitPlaying();
        // Hiding and showing the canvas during play must leave the game paused.
        SmocoMidlet.canvas.hideNotify();
        SmocoMidlet.canvas.showNotify();
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameScreen.paused;
            }
        });
        Host.press(Host.SOFT_LEFT);
        assertFalse(GameScreen.paused);
        GameCanvas.midlet.pauseApp();
        assertTrue(GameScreen.paused);
        final long frames = GameCanvas.frameCount;
        // Waiting for more than two new frames after startApp shows the game keeps running while
        // still paused, rather than resuming by itself.
        GameCanvas.midlet.startApp();
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.frameCount > frames + 2;
            }
        });
        assertTrue(GameScreen.paused);
    }
}
