/*
 * Checks the main menu, both the live one reached through Host.toMenu and extra MenuScreen objects
 * built by openMenu. It covers cursor wrapping, scrolling on a short screen, the title with the
 * best score, the Continue item, the sound option and its tunes, and the About form with its Back
 * command.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 2, 8 and 10: the menu, the sound setting and its tunes, the About screen. */
@RunWith(Host.Runner.class)
public class MenuTest {

    /**
     * Builds a second MenuScreen on the same canvas, so it reads GameCanvas.screenHeight and
     * Settings.primary as they are at that moment. It then waits until its state field reads 1,
     * the same state toMenu waits for.
     */
    static MenuScreen openMenu() throws Exception {
        final MenuScreen menu = new MenuScreen(GameCanvas.midlet, SmocoMidlet.canvas);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Byte) Host.get(MenuScreen.class, menu, "state")).intValue() == 1;
            }
        });
        return menu;
    }

    @Test
    public void menuMovesWrapsScrollsAndShowsBestScoreAndContinue() throws Exception {
        Host.toMenu();
        assertEquals(0, Host.menu().cursor);
        Host.press(Host.UP);
        // There are six items without a game in progress, so UP from the first item wraps to index
        // 5 and DOWN wraps back to 0.
        assertEquals(5, Host.menu().cursor);
        Host.press(Host.DOWN);
        assertEquals(0, Host.menu().cursor);
        int height = GameCanvas.screenHeight;
        // The height is lowered only while the small menu is built and is restored at once, so the
        // live menu keeps its layout.
        GameCanvas.screenHeight = 100;
        Settings.primary.bestScore = 4321;
        Settings.primary.gameInProgress = true;
        MenuScreen small = openMenu();
        GameCanvas.screenHeight = height;
        assertEquals(GameCanvas.getString(43) + " 4321", small.titleText);
        assertEquals(7, small.itemCount);
        assertEquals(GameCanvas.getString(41), small.labels[0]);
        assertTrue((Boolean) Host.get(MenuScreen.class, small, "scrolling"));
        int visible = (Integer) Host.get(MenuScreen.class, small, "visibleCount");
        assertTrue(visible < 7);
        // Sending 0x8000 once per visible row takes the cursor past the last visible row, and the
        // window must then shift down by one.
        for (int i = 0; i < visible; i++) small.handleInput(0x8000);
        assertEquals(1, Host.get(MenuScreen.class, small, "firstVisible"));
        small.handleInput(0x1000);
        small.handleInput(0x8000);
        Settings.primary.gameInProgress = false;
        // With no game in progress the menu drops the Continue item.
        assertEquals(6, openMenu().itemCount);
    }

    @Test
    public void soundSettingAndTunes() throws Exception {
        Host.toMenu();
        Settings.primary.sound = 0;
        Host.cursorTo(3);
        Host.press(Host.RIGHT);
        assertEquals(1, Settings.primary.sound);
        Host.press(Host.LEFT);
        assertEquals(0, Settings.primary.sound);
        // The third press leaves sound on for the game that follows.
        Host.press(Host.RIGHT);
        Host.newGame(1, false);
        assertEquals("level-start tune", 400, Host.tuneState(1));
        Host.press(Host.SOFT_RIGHT);
        Host.toMenu();
        assertEquals("menu tune", 400, Host.tuneState(0));
        Object tune = ((Object[]) Host.get(MusicPlayer.class, GameScreen.music, "players"))[0];
        Object player = Host.get(tune.getClass(), tune, "player");
        // A loop count of -1 on the MicroEmulator player means the tune repeats without end.
        assertEquals("menu tune loops from the first opening with sound on", -1, Host.get(player.getClass(), player, "iLoopCount"));
        Host.select(0);
        Host.waitPlaying();
        assertEquals("stopped in a game", 300, Host.tuneState(0));
        Settings.primary.sound = 0;
        Host.press(Host.SOFT_RIGHT);
        Host.toMenu();
        // With sound off, leaving a game does not start the menu tune again, so it stays at 300,
        // PREFETCHED.
        assertEquals("silent with sound off", 300, Host.tuneState(0));
    }

    @Test
    public void aboutAndBack() throws Exception {
        Host.toMenu();
        Host.select(5);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Display.getDisplay(GameCanvas.midlet).getCurrent() instanceof Form;
            }
        });
        Form about = (Form) Display.getDisplay(GameCanvas.midlet).getCurrent();
        assertEquals(GameCanvas.getString(17), about.getTitle());
        // The form's text is gathered from all its StringItems. It must begin with text 0 on its
        // own line and contain text 16 further on.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < about.size(); i++) text.append(((StringItem) about.get(i)).getText());
        assertTrue(text.toString().startsWith(GameCanvas.getString(0) + "\n"));
        assertTrue(text.indexOf(GameCanvas.getString(16)) > 0);
        // Back is delivered by calling commandAction on the menu directly.
        Host.menu().commandAction(GameCanvas.backCommand, about);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Display.getDisplay(GameCanvas.midlet).getCurrent() == SmocoMidlet.canvas;
            }
        });
        Host.toMenu();
        int cursor = Host.menu().cursor;
        Host.press(Host.UP);
        // UP from the first row would wrap to 5, so getting cursor - 1 shows the cursor did not
        // come back on the first row.
        assertEquals(cursor - 1, Host.menu().cursor);
    }
}
