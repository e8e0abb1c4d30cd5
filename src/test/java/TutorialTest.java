/*
 * Runs the tutorial from the menu. Its pages play as levels under the secondary settings, and a
 * demo moves the hero. The test pages with LEFT and RIGHT, scrolls, and enters a key code on the
 * last page that raises the highest level to 40, after which '#' in a game adds 1000 points.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 9: the tutorial, its demo and the secret code. */
@RunWith(Host.Runner.class)
public class TutorialTest {

    /**
     * A page counts as shown once the secondary settings are active, both the level and
     * GameScreen.lastLevel equal the page, and the phase is 4.
     */
    static void waitPage(final int page) throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Settings.isSecondary() && Settings.active.level == page && GameScreen.lastLevel == page && Host.phase() == 4;
            }
        });
    }

    @Test
    public void pagesDemoAndTheSecretCode() throws Exception {
        Host.toMenu();
        Host.select(4);
        waitPage(0);
        assertTrue(GameScreen.lines[0].startsWith("Welcome!"));
        final int start = Level.heroStart;
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Host.heroCell() != start;
            }
        });
        // No key is pressed, so the hero reaching another tile shows the demo plays by itself.
        assertTrue("the demo hops along tiles", Host.isTile(Host.heroCell()));
        Host.press(Host.RIGHT);
        waitPage(1);
        assertTrue(GameScreen.lines[0].startsWith("Keys"));
        Host.press(Host.LEFT);
        waitPage(0);
        for (int page = 1; page <= 9; page++) {
            Host.press(Host.RIGHT);
            waitPage(page);
        }
        Host.press(Host.DOWN, Host.DOWN);
        assertEquals(2, GameScreen.scrollPos);
        Host.press(Host.UP, Host.UP);
        // Two UPs from scroll position 2 leave 1, because the first UP is taken as part of the
        // code, which goes on with FIRE, RIGHT, FIRE, DOWN, FIRE, DOWN.
        assertEquals("the first up is taken by the code", 1, GameScreen.scrollPos);
        Host.press(Host.FIRE, Host.RIGHT, Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN);
        Host.toMenu();
        assertEquals(40, Settings.primary.highestLevel);
        Host.newGame(1, false);
        int score = Settings.active.score;
        Host.press('#');
        assertEquals(score + 1000, Settings.active.score);
        Host.press('*');
        Host.waitGameState(9);
    }
}
