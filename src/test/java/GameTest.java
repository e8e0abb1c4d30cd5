import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 3, 5, 6 and 7: a new game, pause and Continue, the start level, safe jumps. */
@RunWith(Host.Runner.class)
public class GameTest {

    @Test
    public void newGameClearsTheBoardAndTheNextLevelStarts() throws Exception {
        Host.newGame(1, false);
        assertSame(C.I, C.Z);
        assertEquals(1, C.Z.F);
        assertEquals(Level.blockOne.length - 1, C.Z.K);
        int k = C.Z.K, score = C.Z.D;
        Host.hop(Host.firstHop(-1));
        assertEquals(k - 1, C.Z.K);
        assertEquals(score + 2, C.Z.D);
        Host.walkTo(-1);
        assertEquals(0, C.Z.K);
        Host.waitGameState(9);
        assertTrue("time bonus paid", C.Z.D > score + 2 * k);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return C.Z.F == 2 && C.Z.e == 1;
            }
        });
        assertEquals(Level.blockOne.length - 1, C.Z.K);
        Host.waitPlaying();
    }

    /** The countdown digits' wave: fixed point to pixels, and decimal digits read as written. */
    @Test
    public void fixedPointRoundsNegativesAndReadsTrailingZeros() {
        assertEquals(-1, GameCanvas.fixedToInt(-4096));
        assertEquals(0, GameCanvas.fixedToInt(-1));
        assertEquals(GameCanvas.scaledDigits(0, 1, 1), GameCanvas.scaledDigits(0, 10, 1));
    }

    @Test
    public void pauseResumeLeaveAndContinue() throws Exception {
        Host.newGame(1, false);
        Host.press(Host.SOFT_LEFT);
        assertTrue(GameScreen.transition);
        int time = C.Z.s;
        Thread.sleep(400);
        assertEquals("clock stopped", time, C.Z.s);
        Host.press(Host.SOFT_LEFT);
        assertFalse(GameScreen.transition);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return C.Z.s < 118000;
            }
        });
        Host.press(Host.SOFT_RIGHT);
        Host.toMenu();
        assertEquals(7, Host.menu().itemCount);
        assertEquals(0, Host.menu().cursor);
        Host.press(Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.canvasState() == 4 && Host.phase() == 4;
            }
        });
        assertTrue("continues paused", GameScreen.transition);
        assertEquals(1, C.Z.F);
        assertEquals(Level.blockOne.length - 1, C.Z.K);
    }

    @Test
    public void startLevelFromTheMenuAndRaisedByPlay() throws Exception {
        Host.toMenu();
        C.I.J = 15;
        C.I.S = 1;
        Host.cursorTo(1);
        Host.press(Host.RIGHT);
        assertEquals(2, C.I.S);
        Host.press(Host.LEFT, Host.LEFT);
        assertEquals(15, C.I.S);
        Host.press(Host.RIGHT);
        assertEquals(1, C.I.S);
        Host.newGame(3, false);
        assertEquals(3, C.Z.F);
        assertEquals(12, C.Z.b);
        C.I.J = 1;
        Host.newGame(1, false);
        Host.walkTo(-1);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return C.Z.F == 2 && C.Z.e == 1;
            }
        });
        assertEquals(2, C.I.J);
    }

    @Test
    public void safeJumpsRefuseDeadEndsAndHalvePay() throws Exception {
        Host.toMenu();
        C.I.E = true;
        Host.cursorTo(2);
        Host.press(Host.RIGHT);
        assertFalse(C.I.E);
        Host.press(Host.LEFT);
        assertTrue(C.I.E);
        Host.newGame(1, true);
        int cell = Host.heroCell();
        Host.press(Host.HOP_KEYS[Host.deadEnd()]);
        assertEquals(cell, Host.heroCell());
        assertEquals(10, Host.hero().B);
        assertEquals(3, C.Z.L);
        int score = C.Z.D;
        C.Z.O = 5;
        Host.walkTo(-1);
        Host.waitGameState(9);
        assertEquals("one point a tile, no time bonus", score + Level.blockOne.length - 1, C.Z.D);
    }
}
