/*
 * Plays single rules on chosen levels and checks their effect on lives, score, tiles and messages.
 * Tests force a case by writing fields of Settings.active or cells' Entity bits directly, then
 * wait with waitMessage for the text the game shows. Many checks expect 2 lives, one below the
 * three a game starts with, so each one counts exactly one lost life.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 4: the rules of play. */
@RunWith(Host.Runner.class)
public class RulesTest {

    /**
     * Holds the opposite of each hop direction, (d + 2) % 4, so hopping d and then BACK[d] returns
     * to the first cell.
     */
    static final int[] BACK = {2, 3, 0, 1};

    /**
     * Compares against Settings.active.message with a 40 s limit instead of the 20 s that
     * Host.waitFor gives by default.
     */
    static void waitMessage(final int text) throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.getString(text).equals(Settings.active.message);
            }
        }, 40000);
    }

    @Test
    public void fallingOffTheBoardCostsALife() throws Exception {
        Host.newGame(1, false);
        int tiles = Settings.active.tilesLeft;
        Host.hop(Host.deadEnd());
        waitMessage(26);
        assertEquals(2, Settings.active.lives);
        Host.waitGameState(1);
        // A fall restarts the level with the tile count it had when the game began and the hero
        // back on Level.heroStart.
        assertEquals(tiles, Settings.active.tilesLeft);
        assertEquals(Level.heroStart, Host.heroCell());
    }

    @Test
    public void aMonsterReachingTheHeroCostsALife() throws Exception {
        Host.newGame(15, false);
        // This is checked first, so a change in the level data fails here rather than as a timeout
        // in waitMessage.
        assertEquals(2, Level.drifterCount + Level.chaserCount);
        Settings.active.monsterClock = 0;
        waitMessage(20);
        assertEquals(2, Settings.active.lives);
    }

    @Test
    public void crumblingTilesBreakOnceLeft() throws Exception {
        Host.newGame(5, false);
        int tile = -1, dir = -1, crumbling = -1;
        // Finds the first cell showing animation 2 that has a plain tile next to it. tile is that
        // neighbour, and dir is the hop from it back onto the crumbling cell. The outer loop ends
        // once tile is set, but the inner loop keeps the last matching neighbour of that cell.
        for (int cell = 0; cell < 70 && tile < 0; cell++) {
            for (int d = 0; d < 4 && Entity.get((short) cell).animId == 2; d++) {
                int next = Host.neighbor(cell, d);
                if (Host.isTile(next) && Entity.get((short) next).animId != 2) {
                    crumbling = cell;
                    tile = next;
                    dir = BACK[d];
                }
            }
        }
        // walkTo goes through Host.firstHop, which never routes over cells with animation 2, so
        // the way there leaves the crumbling tile intact.
        if (Host.heroCell() != tile) Host.walkTo(tile);
        Host.hop(dir);
        assertEquals(crumbling, Host.heroCell());
        assertTrue(Host.isTile(crumbling));
        Host.hop(BACK[dir]);
        // Leaving the crumbling cell removes its tile, so the third hop falls.
        assertFalse("crumbled", Host.isTile(crumbling));
        Host.hop(dir);
        waitMessage(26);
        assertEquals(2, Settings.active.lives);
    }

    @Test
    public void aHeroLeftIdleOnACrumblingEdgeTileWithNoTileAroundFalls() throws Exception {
        Host.newGame(1, false);
        // Cell 6 ends the top row, so two of its neighbours are off the board; a tile on cell 0
        // must not count for them.
        int edge = 6;
        for (int d = 0; d < 4; d++) {
            int next = Host.neighbor(edge, d);
            if (next != 255) Entity.get((short) next).bits &= ~1;
        }
        Entity.get((short) 0).bits |= 1;
        Entity.get((short) edge).bits |= 1;
        Entity.get((short) edge).setAnim((byte) 2);
        // The hero's cell is kept in bits 8 to 15, so for cell 6 the bits become bits & ~0xFF00 |
        // 0x0600.
        Host.hero().bits = Host.hero().bits & ~0xFF00 | edge << 8;
        Settings.active.idleChecked = false;
        Settings.active.heroIdleTicks = 201;
        waitMessage(26);
        assertEquals(2, Settings.active.lives);
    }

    @Test
    public void aBonusItemPaysWhenPickedUp() throws Exception {
        Host.newGame(4, false);
        int there = Host.firstHop(-1);
        // Hops back and forth between the hero's cell and its first neighbour, resetting
        // clearInterval before each hop, until a bonus item appears. The test fails after 200
        // hops.
        for (int hops = 0; Settings.active.bonusCount == 0; hops++) {
            assertTrue(hops < 200);
            Settings.active.clearInterval = 10;
            Host.hop(hops % 2 == 0 ? there : BACK[there]);
        }
        int item = -1;
        // An item shows as a nonzero value in bits 4 to 7 of a cell's entity; the last such cell
        // is taken.
        for (int cell = 0; cell < 70; cell++) {
            if ((Entity.get((short) cell).bits >> 4 & 0xF) > 0) item = cell;
        }
        int score = Settings.active.score;
        Host.walkTo(item);
        assertTrue(Settings.active.score >= score + 1000);
        // Once picked up, the item has paid at least 1000 and its bits are cleared.
        assertEquals(0, Entity.get((short) item).bits >> 4 & 0xF);
    }

    @Test
    public void timeRunningOutWarnsThenCostsALife() throws Exception {
        Host.newGame(2, false);
        // Two steps: first the warning text 32 appears. Then, at 200, the timeout text 39 appears,
        // a life is lost and the same level is replayed from a full board.
        Settings.active.timeLeft = 10200;
        waitMessage(32);
        Host.waitPlaying();
        Settings.active.timeLeft = 200;
        waitMessage(39);
        assertEquals(2, Settings.active.lives);
        Host.waitGameState(1);
        assertEquals("the same level again", 2, Settings.active.level);
        assertEquals(Level.tiles.length - 1, Settings.active.tilesLeft);
    }

    @Test
    public void oneExtraLifePast30000() throws Exception {
        Host.newGame(1, false);
        // 29999 plus the 2 points of one cleared tile gives 30001, crossing 30000 once. The next
        // hop reaches 30003 and must not add another life.
        Settings.active.score = 29999;
        Host.hop(Host.firstHop(-1));
        assertEquals(4, Settings.active.lives);
        Host.hop(Host.firstHop(-1));
        assertEquals(4, Settings.active.lives);
    }

    @Test
    public void theLastLifeEndsInGameOverOrANewBestScore() throws Exception {
        Host.newGame(1, false);
        Settings.active.lives = 1;
        // A best score of 1000000 can't be beaten, so losing the last life shows text 28 and ends
        // the game, leaving six menu items.
        Settings.active.bestScore = 1000000;
        Host.hop(Host.deadEnd());
        waitMessage(28);
        Host.toMenu();
        assertFalse("no game to continue", Settings.primary.gameInProgress);
        assertEquals(6, Host.menu().itemCount);
        // With the saved best at 0, one cleared tile before the fall makes a new best. Text 30 is
        // shown, the score is stored in Settings.primary and the menu title shows it.
        Settings.primary.bestScore = 0;
        Host.newGame(1, false);
        Settings.active.lives = 1;
        Host.hop(Host.firstHop(-1));
        Host.hop(Host.deadEnd());
        waitMessage(30);
        assertEquals(Settings.active.score, Settings.primary.bestScore);
        Host.toMenu();
        assertEquals(GameCanvas.getString(43) + " " + Settings.primary.bestScore, Host.menu().titleText);
    }

    @Test
    public void afterLevel40TheEndScreen() throws Exception {
        Host.newGame(40, false);
        // Setting tilesLeft to 0 on level 40 clears the board at once. Text 27 follows, then the
        // score rises, and countdown is cut to 1 before waiting for state 4, with no lives and no
        // game left to continue.
        Settings.active.tilesLeft = 0;
        waitMessage(27);
        final int score = Settings.active.score;
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Settings.active.score > score;
            }
        });
        Settings.active.countdown = 1;
        Host.waitGameState(4);
        assertEquals(0, Settings.active.lives);
        Host.toMenu();
        assertFalse(Settings.primary.gameInProgress);
    }
}
