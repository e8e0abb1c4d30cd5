/*
 * Checks the start: the canvas waits in state 3 until key '5' is pressed, and DOWN then moves the
 * menu cursor one row.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class StartTest {

    @Test
    public void splashThenMenuOnAKey() throws Exception {
        Host.start();
        assertEquals(3, Host.canvasState());
        assertEquals("Continue", GameCanvas.getString(41));
        Host.key('5');
        Host.toMenu();
        byte cursor = Host.menu().cursor;
        Host.press(Host.DOWN);
        assertEquals(cursor + 1, Host.menu().cursor);
    }
}
