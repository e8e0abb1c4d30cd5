import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game once per test JVM the way the host does (MicroEmulator headless, on the Siemens
 * device of stubs/), runs the test class inside the MIDlet's own class loader, and sends keys
 * through GameCanvas.keyPressed as the host does. MicroEmulator's class rewriter predates lambdas.
 */
public final class Host {

    /**
     * Runs the test class as loaded by the MIDlet's class loader, so the statics it reads, such as
     * Settings and GameCanvas, are the running game's own.
     */
    public static final class Runner extends BlockJUnit4ClassRunner {
        public Runner(Class<?> test) throws Exception {
            super(load(test));
        }
    }

    static Class<?> load(Class<?> test) throws Exception {
        String tests = test.getProtectionDomain().getCodeSource().getLocation().getPath();
        // The test classes' own directory is the MIDlet's class path, so the game's classes and
        // the tests are loaded side by side.
        Headless.main(new String[] {"--appclassloader", "delegating", "--appclasspath", tests,
                "--device", "org/microemu/device/default/siemens.xml", "SmocoMidlet"});
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // These classes are excluded from the loader's rewriting. JUnit then finds @Test and
        // @RunWith as the same classes it knows, and assertion errors reach its runner.
        for (Class<?> shared : new Class<?>[] {Test.class, Assert.class, RunWith.class, BlockJUnit4ClassRunner.class,
                MIDletBridge.class, Headless.class}) {
            loader.disableClassPreporcessing(shared);
        }
        return loader.loadClass(test.getName());
    }

    /**
     * Device key codes as GameCanvas.keyPressed receives them. Number keys are sent as their
     * characters, such as '5'.
     */
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return SmocoMidlet.canvas != null && canvasState() >= 2;
            }
        });
    }

    /** From wherever the game is, back to the menu, taking keys. */
    static void toMenu() throws Exception {
        start();
        // State 3 is the splash screen, which any key leaves. State 4 is a game, which the right
        // soft key leaves.
        if (canvasState() == 3) key('5');
        if (canvasState() == 4) key(SOFT_RIGHT);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // The menu is ready to take keys only once input is unlocked and the menu's own
                // state is 1.
                return canvasState() == 2 && !GameCanvas.inputLocked && menu() != null && menuState() == 1;
            }
        });
    }

    /**
     * Press and release are sent together, so a key is never held across frames.
     */
    static void key(int code) {
        SmocoMidlet.canvas.keyPressed(code);
        SmocoMidlet.canvas.keyReleased(code);
    }

    /** Presses a key and lets the paint loop take it before the next one. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
            waitFor(new Condition() {
                public boolean holds() {
                    // pendingKeys returns to 0 once the canvas has taken the key.
                    return SmocoMidlet.canvas.pendingKeys == 0;
                }
            });
            settle();
        }
    }

    /** Waits until a whole frame has been painted (and its tick run) since the call. */
    static void settle() throws Exception {
        final long frame = GameCanvas.frameCount;
        waitFor(new Condition() {
            public boolean holds() {
                // A frame may already be half done at the call, so two more counts guarantee one
                // whole frame after it. A stopped paint loop ends the wait so the call does not
                // hang.
                return GameCanvas.frameCount >= frame + 2 || !GameCanvas.running;
            }
        });
    }

    static void waitFor(Condition c) throws Exception {
        waitFor(c, 20000);
    }

    static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            // Fails the test with an AssertionError instead of hanging; the default wait is 20 s.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(5);
        }
    }

    /**
     * Reads private fields by reflection; target is null for a static field.
     */
    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static int canvasState() throws Exception {
        return ((Byte) get(GameCanvas.class, null, "state")).intValue();
    }

    static MenuScreen menu() throws Exception {
        return (MenuScreen) get(GameCanvas.class, SmocoMidlet.canvas, "screen");
    }

    static int menuState() throws Exception {
        return ((Byte) get(MenuScreen.class, menu(), "state")).intValue();
    }

    static int phase() throws Exception {
        return ((Byte) get(GameScreen.class, GameScreen.getInstance(), "phase")).intValue();
    }

    static Entity hero() {
        return Entity.get(GameScreen.heroSlot);
    }

    static int heroCell() {
        // The hero's cell is kept in bits 8 to 15 of its bits.
        return (hero().bits & 0xFF00) >> 8;
    }

    /** State of the MicroEmulator player behind a MusicPlayer track, or -1 if none was made. */
    static int tuneState(int track) throws Exception {
        Object[] players = (Object[]) get(MusicPlayer.class, GameScreen.music, "players");
        if (players[track] == null) return -1;
        Object p = get(players[track].getClass(), players[track], "player");
        // These are Player constants: 400 is STARTED and 300 is PREFETCHED, the state a started
        // player returns to when it is stopped.
        return ((javax.microedition.media.Player) p).getState();
    }

    /** Moves the menu cursor to an option: 0 New game, 1 Level, 2 Safe jumps, 3 Sound, 4 Tutorial, 5 About. */
    static void cursorTo(int option) throws Exception {
        while (menu().cursor != option + (Settings.primary.gameInProgress ? 1 : 0)) press(DOWN);
    }

    static void select(int option) throws Exception {
        cursorTo(option);
        press(FIRE);
    }

    /**
     * Indexed by direction: '1' up-left, '2' up-right, '5' down-right, '4' down-left.
     */
    static final int[] HOP_KEYS = {'1', '2', '5', '4'};

    static int neighbor(int cell, int dir) throws Exception {
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("neighborIndex", int.class, byte.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(GameScreen.getInstance(), cell, (byte) dir)).intValue();
    }

    /** Hops the hero one cell in a direction (0 up-left, 1 up-right, 2 down-right, 3 down-left) and waits for the landing. */
    static void hop(int dir) throws Exception {
        press(HOP_KEYS[dir]);
        waitFor(new Condition() {
            public boolean holds() {
                return (hero().bits & 0x20) == 0;
            }
        });
        settle();
    }

    /**
     * 255 stands for no cell. Bit 0 of a cell's bits marks a tile.
     */
    static boolean isTile(int cell) {
        return cell != 255 && (Entity.get((short) cell).bits & 1) != 0;
    }

    /** The first hop of a shortest way over tiles to the target cell (-1: any tile still to clear), or -1. */
    static int firstHop(int target) throws Exception {
        // A breadth-first search over the 70 cells. first[] holds -2 for unvisited cells, -1 for
        // the hero's cell, and otherwise the direction of the first hop on the way there.
        int[] first = new int[70];
        java.util.Arrays.fill(first, -2);
        java.util.LinkedList<Integer> queue = new java.util.LinkedList<Integer>();
        queue.add(heroCell());
        first[heroCell()] = -1;
        while (!queue.isEmpty()) {
            int cell = queue.removeFirst();
            // The hero's own cell never matches, so a hero already on the target gets -1. With
            // target -1, animId 0 marks a tile still to clear.
            if (first[cell] >= 0 && (target < 0 ? Entity.get((short) cell).animId == 0 : cell == target)) return first[cell];
            for (int dir = 0; dir < 4; dir++) {
                int next = neighbor(cell, dir);
                // Cells with animId 2 are crumbling tiles, which the search avoids so that walking
                // never breaks one.
                if (isTile(next) && Entity.get((short) next).animId != 2 && first[next] == -2) {
                    first[next] = first[cell] == -1 ? dir : first[cell];
                    queue.add(next);
                }
            }
        }
        return -1;
    }

    /** Hops over tiles until the hero stands on the target cell (-1: until no tile is left to clear). */
    static void walkTo(int target) throws Exception {
        // Stops quietly when no path is left; it does not fail.
        for (int dir; (dir = firstHop(target)) >= 0; ) hop(dir);
    }

    /** A direction from the hero's cell that leads off the board or onto an empty cell. */
    static int deadEnd() throws Exception {
        for (int dir = 0; dir < 4; dir++) {
            if (!isTile(neighbor(heroCell(), dir))) return dir;
        }
        throw new AssertionError("no empty neighbour");
    }

    /** A new game from the menu at a start level, with safe jumps on or off, once its countdown is over. */
    static void newGame(int level, boolean safeJumps) throws Exception {
        toMenu();
        // highestLevel is raised first so the chosen start level is allowed.
        if (Settings.primary.highestLevel < level) Settings.primary.highestLevel = (short) level;
        Settings.primary.startLevel = (short) level;
        Settings.primary.safeJumps = safeJumps;
        select(0);
        waitPlaying();
    }

    static void waitPlaying() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // gameState 2 with movesAllowed means the countdown is over and the hero can hop.
                return canvasState() == 4 && phase() == 4 && Settings.active.gameState == 2 && Settings.active.movesAllowed && !GameScreen.paused;
            }
        });
    }

    static void waitGameState(final int e) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return Settings.active.gameState == e;
            }
        });
    }
}
