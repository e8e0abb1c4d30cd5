import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 11 and 13: settings kept between runs, phone interrupts. */
@RunWith(Host.Runner.class)
public class LifecycleTest {

    @Test
    public void settingsAreSavedOnPauseAndReadAtTheNextStart() throws Exception {
        Host.toMenu();
        C.I.B = 777;
        C.I.S = 3;
        C.I.J = 20;
        C.I.E = false;
        C.I.sound = 1;
        GameCanvas.midlet.pauseApp();
        C.I.B = 0;
        C.I.S = 1;
        C.I.J = 15;
        C.I.E = true;
        C.I.sound = 0;
        C.Z("zzkaboing");
        assertEquals(777, C.I.B);
        assertEquals(3, C.I.S);
        assertEquals(20, C.I.J);
        assertFalse(C.I.E);
        assertEquals(1, C.I.sound);
        GameCanvas.midlet.startApp();
        Host.toMenu();
    }

    @Test
    public void interruptsPauseTheGameAndMuteTheMenu() throws Exception {
        Host.toMenu();
        C.I.sound = 1;
        Host.newGame(1, false);
        Host.press(Host.SOFT_RIGHT);
        Host.toMenu();
        assertEquals(400, Host.tuneState(0));
        SmocoMidlet.canvas.hideNotify();
        assertEquals(300, Host.tuneState(0));
        SmocoMidlet.canvas.showNotify();
        assertEquals(400, Host.tuneState(0));
        Host.select(0);
        Host.waitPlaying();
        SmocoMidlet.canvas.hideNotify();
        SmocoMidlet.canvas.showNotify();
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameScreen.transition;
            }
        });
        Host.press(Host.SOFT_LEFT);
        assertFalse(GameScreen.transition);
        GameCanvas.midlet.pauseApp();
        assertTrue(GameScreen.transition);
        final long frames = GameCanvas.frameCount;
        GameCanvas.midlet.startApp();
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.frameCount > frames + 2;
            }
        });
        assertTrue(GameScreen.transition);
    }
}
