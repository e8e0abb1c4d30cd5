/*
 * Drives whole games through Host and checks Settings.active and Settings.primary after each step.
 * It covers clearing a board and moving on to the next level, pausing and continuing from the
 * menu, choosing and raising the start level, and the safe-jumps option. Each test that plays
 * first calls Host.newGame or Host.toMenu, and both of these go back to the menu first.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 3, 5, 6 and 7: a new game, pause and Continue, the start level, safe jumps. */
@RunWith(Host.Runner.class)
public class GameTest {

    @Test
    public void newGameClearsTheBoardAndTheNextLevelStarts() throws Exception {
        Host.newGame(1, false);
        assertSame(Settings.primary, Settings.active);
        assertEquals(1, Settings.active.level);
        assertEquals(Level.tiles.length - 1, Settings.active.tilesLeft);
        int k = Settings.active.tilesLeft, score = Settings.active.score;
        // Host.firstHop(-1) picks a neighbour that still holds an uncleared tile, so this hop must
        // clear exactly one tile and pay two points.
        Host.hop(Host.firstHop(-1));
        assertEquals(k - 1, Settings.active.tilesLeft);
        assertEquals(score + 2, Settings.active.score);
        Host.walkTo(-1);
        assertEquals(0, Settings.active.tilesLeft);
        Host.waitGameState(9);
        // The tiles alone pay 2 * k: the first hop gave 2 and walkTo cleared the other k - 1 tiles
        // for 2 each. With k = 20 and score 100, the tiles bring the score to 140, and the
        // assertion needs more than that.
        assertTrue("time bonus paid", Settings.active.score > score + 2 * k);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Settings.active.level == 2 && Settings.active.gameState == 1;
            }
        });
        // Level.tiles now holds level 2, so the full count is checked against the new board.
        assertEquals(Level.tiles.length - 1, Settings.active.tilesLeft);
        Host.waitPlaying();
    }

    /** The countdown digits' wave: fixed point to pixels, and decimal digits read as written. */
    @Test
    public void fixedPointRoundsNegativesAndReadsTrailingZeros() {
        // At 4096 per unit, -4096 is exactly -1. A value of -1 is a fraction just below zero and
        // must give 0, not the -1 that an arithmetic shift by 12 gives in Java.
        assertEquals(-1, GameCanvas.fixedToInt(-4096));
        assertEquals(0, GameCanvas.fixedToInt(-1));
        // Passing 10 must give the same result as passing 1, so the trailing zero changes nothing.
        assertEquals(GameCanvas.scaledDigits(0, 1, 1), GameCanvas.scaledDigits(0, 10, 1));
    }

    @Test
    public void pauseResumeLeaveAndContinue() throws Exception {
        Host.newGame(1, false);
        // SOFT_LEFT toggles the pause: the first press sets GameScreen.paused and the second
        // clears it.
        Host.press(Host.SOFT_LEFT);
        assertTrue(GameScreen.paused);
        int time = Settings.active.timeLeft;
        Thread.sleep(400);
        // The clock is compared after 400 ms of sleep, so any tick while paused would show.
        assertEquals("clock stopped", time, Settings.active.timeLeft);
        Host.press(Host.SOFT_LEFT);
        assertFalse(GameScreen.paused);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                // Waiting for timeLeft to fall below 118000 proves the clock runs again after the
                // resume.
                return Settings.active.timeLeft < 118000;
            }
        });
        Host.press(Host.SOFT_RIGHT);
        Host.toMenu();
        // Seven items rather than six, because a game is in progress and the menu puts an item for
        // it first, with the cursor on it.
        assertEquals(7, Host.menu().itemCount);
        assertEquals(0, Host.menu().cursor);
        // FIRE on that first item takes up the game that was left instead of starting a new one.
        // The game comes back paused, on level 1, with no tile cleared.
        Host.press(Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.canvasState() == 4 && Host.phase() == 4;
            }
        });
        assertTrue("continues paused", GameScreen.paused);
        assertEquals(1, Settings.active.level);
        assertEquals(Level.tiles.length - 1, Settings.active.tilesLeft);
    }

    @Test
    public void startLevelFromTheMenuAndRaisedByPlay() throws Exception {
        Host.toMenu();
        // With the highest level at 15, the Level option cycles through 1 to 15. LEFT from 1 wraps
        // to 15, and RIGHT from 15 wraps to 1.
        Settings.primary.highestLevel = 15;
        Settings.primary.startLevel = 1;
        Host.cursorTo(1);
        Host.press(Host.RIGHT);
        assertEquals(2, Settings.primary.startLevel);
        Host.press(Host.LEFT, Host.LEFT);
        assertEquals(15, Settings.primary.startLevel);
        Host.press(Host.RIGHT);
        assertEquals(1, Settings.primary.startLevel);
        // Level 3 gives levelIndex 12, so the level number and the index of the level data differ.
        Host.newGame(3, false);
        assertEquals(3, Settings.active.level);
        assertEquals(12, Settings.active.levelIndex);
        // With highestLevel lowered to 1, finishing level 1 must raise it to 2 once level 2
        // starts.
        Settings.primary.highestLevel = 1;
        Host.newGame(1, false);
        Host.walkTo(-1);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Settings.active.level == 2 && Settings.active.gameState == 1;
            }
        });
        assertEquals(2, Settings.primary.highestLevel);
    }

    @Test
    public void safeJumpsRefuseDeadEndsAndHalvePay() throws Exception {
        Host.toMenu();
        // From the states set here, RIGHT on the Safe jumps option turns the setting off and LEFT
        // turns it back on.
        Settings.primary.safeJumps = true;
        Host.cursorTo(2);
        Host.press(Host.RIGHT);
        assertFalse(Settings.primary.safeJumps);
        Host.press(Host.LEFT);
        assertTrue(Settings.primary.safeJumps);
        Host.newGame(1, true);
        int cell = Host.heroCell();
        // With safe jumps on, a hop toward an empty or off-board cell is refused. The hero keeps
        // its cell, shows animation 10 and loses no life.
        Host.press(Host.HOP_KEYS[Host.deadEnd()]);
        assertEquals(cell, Host.heroCell());
        assertEquals(10, Host.hero().animId);
        assertEquals(3, Settings.active.lives);
        int score = Settings.active.score;
        Settings.active.bonusCount = 5;
        Host.walkTo(-1);
        Host.waitGameState(9);
        // Each tile pays one point instead of two, and nothing more is added even with bonusCount
        // set to 5. The score therefore rises by exactly Level.tiles.length - 1.
        assertEquals("one point a tile, no time bonus", score + Level.tiles.length - 1, Settings.active.score);
    }
}
