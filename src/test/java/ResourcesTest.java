/*
 * Loads every level and the start-up texts and sprite sheets through the game's own loaders and
 * checks that they fit together. Start cells and monster cells must lie on tiles, each frame must
 * have its sheet's cell size, and each animation may name only frames that exist.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The resources the code reads, through its own loaders. */
@RunWith(Host.Runner.class)
public class ResourcesTest {

    /**
     * A linear search of a byte array; cell is compared with each byte after the byte is widened
     * to int.
     */
    static boolean has(byte[] cells, int cell) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == cell) return true;
        }
        return false;
    }

    @Test
    public void everyLevelLoads() throws Exception {
        Host.start();
        // Covers levels 0 to 49. Index 2 of each drifter and chaser row is checked as a start cell
        // that must hold a tile.
        for (int n = 0; n < 50; n++) {
            assertTrue(Level.load(n));
            assertEquals(n, Level.currentLevel);
            assertTrue(has(Level.tiles, Level.heroStart));
            assertTrue(Level.drifterCount + Level.chaserCount <= 10);
            for (int i = 0; i < Level.drifterCount; i++) assertTrue(has(Level.tiles, Level.drifters[i][2]));
            for (int i = 0; i < Level.chaserCount; i++) assertTrue(has(Level.tiles, Level.chasers[i][2]));
        }
    }

    @Test
    public void theStartFindsItsTextsAndSheets() throws Exception {
        Host.start();
        int[] texts = {0, 1, 2, 3, 6, 7, 8, 10, 12, 13, 15, 16, 17, 20, 26, 27, 28, 30, 32, 37, 38, 39, 40, 41, 42, 43, 44, 46, 47, 48};
        for (int i = 0; i < texts.length; i++) assertFalse(GameCanvas.getString(texts[i]).equals(""));
        // Sheets are read only after GameScreen reports initialized, so the test waits for that
        // flag first.
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Host.get(GameScreen.class, GameScreen.getInstance(), "initialized")).booleanValue();
            }
        });
        Image[][] frames = (Image[][]) Host.get(GameScreen.class, null, "frames");
        // The minimum number of frames each sheet must have, listed in sheet order.
        int[] used = {9, 12, 9, 11, 11, 7, 13, 11, 8};
        for (int sheet = 0; sheet < frames.length; sheet++) {
            assertTrue(frames[sheet].length >= used[sheet]);
            for (int f = 0; f < frames[sheet].length; f++) {
                assertEquals(GameScreen.cellW[sheet], frames[sheet][f].getWidth());
                assertEquals(GameScreen.cellH[sheet], frames[sheet][f].getHeight());
            }
            for (int a = 0; a < Entity.ANIMATIONS[sheet].length; a++) {
                for (int f = 0; f < Entity.ANIMATIONS[sheet][a].length; f++) assertTrue(Entity.ANIMATIONS[sheet][a][f] < frames[sheet].length);
            }
        }
        assertTrue(GameScreen.leftImage.getWidth() > 1 && GameScreen.rightImage.getWidth() > 1);
    }
}
