import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives one game screen. A single background thread loads assets once (phase 1) or starts a round
 * (phase 2), while tick() and paint() run the game and draw it once phase reaches 4. Most
 * per-sprite state is packed into the int field bits. Which bits are used depends on the sprite
 * group, as laid out at the accessors below.
 */
public final class GameScreen implements Runnable {
    private Thread thread;
    private volatile boolean initialized;
    private Random random = new Random(System.currentTimeMillis());
    private static final Font scanFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Per-frame offsets for the 8-step hop in stepMove. The step counter (0-7) indexes DX/DY
     * directly for up moves and as 7 - step for down moves, so the arc runs in mirror order.
     */
    private static final byte[] DX = { 0, 1, 1, 2, 2, 1, 1, 0 };
    private static final byte[] DY = { -5, -3, -3, -2, -2, 2, 1, 1 };
    /**
     * Per-tick vertical speed for updateTimer, indexed by counter - 1. Counter 1 moves 1 px per
     * tick and counters 6-9 move 4 px, so a fall speeds up.
     */
    private static final byte[] STEP = { 1, 1, 2, 2, 2, 4, 4, 4, 4 };
    /**
     * Frame size per sheet index (the same index as frames[]). cellW and cellH must stay the same
     * length as frames.
     */
    public static final short[] cellW = { 14, 16, 16, 16, 12, 8, 16, 16, 16 };
    public static final short[] cellH = { 10, 16, 16, 16, 12, 8, 16, 16, 16 };
    private static final int spiralRadius = GameCanvas.scaledDigits(1, 0, 1);
    private static final int spiralRadiusStep = GameCanvas.scaledDigits(1, 0, 1);
    private static final int spiralAngleStep = GameCanvas.scaledDigits(0, 3, 1);
    private static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int margin = 5;
    private static short repeatDelay = 20;
    public static boolean paused;
    public static int demoStep;
    public static boolean heroLanded;
    private static GameScreen instance;
    public static MusicPlayer music = new MusicPlayer();
    private static Image[][] frames = new Image[9][];
    public static Image rightImage;
    public static Image leftImage;
    public static short baseX = 6;
    public static int viewX;
    public static int viewRight;
    public static int viewY;
    public static int viewBottom;
    public static short heroSlot;
    public static short guideSlot;
    public static short effectStart;
    public static short effectEnd;
    public static short bonusStart;
    public static short bonusEnd;
    public static short monsterStart;
    public static short monsterEnd;
    public static short slotFirst = 0;
    /**
     * Slots 0..69 hold the 70 board cells (7 columns by 10 rows). Everything above slotLast is
     * hero, guide and pool sprites.
     */
    public static short slotLast = 69;
    public static Entity drawQueue;
    public static boolean redraw;
    public static boolean hudDirty;
    public static boolean clearScreen;
    public static boolean menuDirty;
    public static boolean bufferDirty;
    public static int lastLevel = -1;
    public static Graphics bufferGraphics;
    public static boolean cheatDone;
    public static int codeIndex;
    /**
     * Key masks that must arrive in exactly this order. See the code branch in handleKeys.
     */
    public static final int[] codeMasks = { 4096, 65536, 16384, 65536, 32768, 65536, 32768 };
    public static final int[] colorPalette = { 4227327, 16744576, 16777088, 8454016, 16744512 };
    private static final Object lock = new Object();
    /**
     * Countdown glyph indices. A value of -1 is skipped when drawing, and startCountdown overwrites the
     * last two entries with the level number's digits.
     */
    private static int[] digitPattern = { 10, 11, 12, 11, 10, -1, 0, 0 };
    /**
     * (132 - 8*14) / 2 = 10 centres the eight 14 px glyphs in the 132 px view.
     */
    public static short digitStartX = (short)((132 - digitPattern.length * 14) / 2);
    public static short scoreBarX = 47;
    public static short timeBarX = 121;
    public static String[] lines;
    public static int scrollPos;
    public static int visibleLines;
    private byte phase = 1;
    private GameCanvas canvas;
    private int idleTicks;

    /**
     * Lazily creates the single instance under lock. Creating it also starts the loader thread.
     */
    public static final GameScreen getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new GameScreen();
            }
            return instance;
        }
    }

    /**
     * The constructor starts the thread right away. Because phase starts at 1, run() loads the
     * images and builds the sprite pools.
     */
    public GameScreen() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void setCanvas(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void requestPause() {
        synchronized (lock) {
            if (!Settings.isSecondary()) {
                setPaused(true);
            }
        }
    }

    /**
     * Relaunches the worker thread in phase 2, so startRound runs off the caller's thread. level is
     * incremented before the new round reads it.
     */
    private void startNextLevel() {
        music.play(1);
        Settings.active.message = null;
        ++Settings.active.level;
        this.phase = 2;
        (this.thread = new Thread(this)).start();
    }

    public final void markAllDirty() {
        clearScreen = true;
        hudDirty = true;
        menuDirty = true;
        bufferDirty = true;
    }

    public final void setPaused(final boolean paused) {
        synchronized (lock) {
            GameScreen.paused = paused;
        }
    }

    /**
     * Runs one logic tick. It does nothing until the loader sets initialized. While paused is
     * set, it only advances idleTicks, which animates the scanner bar. Otherwise it runs the state
     * machine keyed by gameState, and only once phase is 4.
     */
    public final void tick() {
        if (!this.initialized) {
            return;
        }
        if (!GameScreen.paused) {
            if (this.phase != 4) {
                return;
            }
            // Updates every allocated sprite before any rule below reads their positions.
            for (int i = 0; i < Entity.count(); ++i) {
                Settings.active.entities[i].tick();
            }
            // Running state. The checks below can each end the tick early by switching gameState and
            // setting a 50-tick or 80-tick countdown.
            if (Settings.active.gameState == 2) {
                // Every 10th tick, timeLeft and monsterClock each drop by 200. With secondsAllowed =
                // 60, timeLeft starts at 60000 and reaches 0 after 300 decrements, which is 3000
                // ticks. The HUD shows timeLeft / 1000.
                if (GameCanvas.frameCount % 10L == 0L && !Settings.isSecondary()) {
                    GameScreen.hudDirty = true;
                    Settings.active.timeLeft -= 200;
                    Settings.active.monsterClock -= 200;
                    if (Settings.active.timeLeft <= 0) {
                        this.loseLife(Entity.get(GameScreen.heroSlot));
                        Settings.active.gameState = 5;
                        Settings.active.countdown = 50;
                        Settings.active.movesAllowed = false;
                        Settings.active.message = GameCanvas.getString(39);
                        return;
                    }
                    // Fires once per level (guarded by lowTimeWarned), when timeLeft first reaches
                    // 10000 or less. It also drops waitDivisor from 4 to 1, which changes how
                    // updateMonsters compares its counter.
                    if (Settings.active.timeLeft <= 10000 && !Settings.active.lowTimeWarned) {
                        Settings.active.lowTimeWarned = true;
                        Settings.active.gameState = 8;
                        Settings.active.message = GameCanvas.getString(32);
                        Settings.active.waitDivisor = 1;
                        Settings.active.movesAllowed = false;
                        Settings.active.countdown = 50;
                    }
                }
                // tilesLeft counts uncleared cells, so reaching 0 ends the level. A level number of
                // 40 or more (levelIndex - 9) takes the gameState 10 path; otherwise the remaining
                // time is paid as a bonus of timeLeft / 100.
                if (Settings.active.tilesLeft <= 0) {
                    GameScreen.music.play(2);
                    Settings.active.levelDone = true;
                    int levelNumber = Settings.active.levelIndex - 10 + 1;
                    if (levelNumber >= 40) {
                        Settings.active.gameState = 10;
                        Settings.active.countdown = 800;
                        Settings.active.message = GameCanvas.getString(27);
                        Settings.active.movesAllowed = false;
                        GameScreen.bufferDirty = true;
                    }
                    else {
                        Settings.active.gameState = 9;
                        Settings.active.countdown = 80;
                        Settings.active.message = null;
                        Settings.active.movesAllowed = false;
                        if (!Settings.active.safeJumps) {
                            this.addScore(Settings.active.timeLeft / 100);
                        }
                    }
                    return;
                }
                final Entity hero = Entity.get(GameScreen.heroSlot);
                // The chance of placing a bonus item grows with the time since the last cell was
                // cleared. An item is only placed while bonusCount is below 5 and the hero is in
                // poses 2-5. clearInterval is set to 99999 after a spawn, which makes the modulo
                // test rarely pass until a new clear lowers clearInterval.
                if ((hero.animId == 2 || hero.animId == 3 || hero.animId == 4 || hero.animId == 5) && Settings.active.bonusCount < 5 && Math.abs(this.random.nextInt()) % Settings.active.clearInterval / 10 == 0) {
                    final short cell = (short)(Math.abs(this.random.nextInt()) % 70);
                    final Entity cellSprite = Entity.get((short)(GameScreen.slotFirst + cell));
                    // Only a tile qualifies, with no bonus item, no monster and no hero on it.
                    if (hasTile(cellSprite) && getBonusSlot(cellSprite) == 0 && !hasMonster(cellSprite) && !this.hasHero(cellSprite)) {
                        ++Settings.active.bonusCount;
                        Entity slot = null;
                        int slotNumber = 0;
                        // Picks the first idle bonus slot and records its 1-based position as the
                        // cell's bonus slot. With bonusCount below 5 and 5 slots, a free one is
                        // expected. If none is free, slotNumber stays 0 and slot is the last one
                        // checked.
                        for (short slotIndex = 0; slotIndex < 5; ++slotIndex) {
                            slot = Entity.get((short)(GameScreen.bonusStart + slotIndex));
                            if (!slot.isVisible()) {
                                slotNumber = slotIndex + 1;
                                break;
                            }
                        }
                        this.setBonusSlot(cellSprite, slotNumber);
                        slot.setVisible(true);
                        slot.setAnim((byte)Settings.active.bonusAnim);
                        this.placeStanding(cell, slot);
                        Settings.active.lastClearTime = -1L;
                        Settings.active.clearInterval = 99999;
                    }
                }
                if (!Settings.isSecondary()) {
                    ++Settings.active.heroIdleTicks;
                }
                // Bit 0x20 means a hop is in progress. Otherwise, after 200 idle ticks, a one-time
                // check drops the hero if none of the four neighbour cells holds a tile.
                if ((hero.bits & 0x20) != 0x0) {
                    this.stepMove(hero);
                }
                else if (!Settings.active.idleChecked && Settings.active.heroIdleTicks > 200) {
                    Settings.active.idleChecked = true;
                    hero.queuedAnim = -1;
                    hero.setAnim((byte)0);
                    int stranded = 1;
                    final int cellIndex = this.getCellIndex(hero);
                    for (int dir = 0; dir <= 3 && stranded != 0; ++dir) {
                        final int neighborIndex = this.neighborIndex(cellIndex, (byte)dir);
                        stranded = (neighborIndex != 255 && hasTile(Entity.get((short)(neighborIndex + GameScreen.slotFirst))) ? 0 : 1);
                    }
                    if (stranded != 0) {
                        this.updateCellFlags(cellIndex, cellIndex, hero);
                        this.handleCell(cellIndex, hero);
                    }
                }
                if (Settings.active.monsterCount > 0) {
                    this.updateMonsters();
                }
                // heroCaught is set by handleCell when a hero landing matched a monster path. crossesMonster
                // catches a crossing in the same tick.
                if (Settings.active.heroCaught || this.crossesMonster()) {
                    GameScreen.music.play(3);
                    this.loseLife(Entity.get(GameScreen.heroSlot));
                    Settings.active.heroMove = -1;
                    Settings.active.gameState = 3;
                    Settings.active.countdown = 50;
                    Settings.active.movesAllowed = false;
                    Settings.active.message = GameCanvas.getString(20);
                    return;
                }
                Settings.active.heroCaught = false;
                // Walks the sprites above the board until movingInFront + movingBehind active timers
                // have been handled, or until the last monster sprite (lastMonsterSlot).
                if (Settings.active.movingInFront > 0 || Settings.active.movingBehind > 0) {
                    Entity other = null;
                    short handled = 0;
                    for (short index = (short)(GameScreen.slotLast + 1); index <= Settings.active.lastMonsterSlot && handled < Settings.active.movingInFront + Settings.active.movingBehind; ++index) {
                        other = Entity.get(index);
                        if (this.isActive(other)) {
                            if (this.isExpired(other)) {
                                this.removeActive(other);
                                ++handled;
                                // An expired timer's effect depends on the sprite group: the hero
                                // (1) loses a life, monsters (2 and 3) either land on a cell or
                                // take frame 12, and pool sprites are hidden. bonusCount is
                                // decremented only for sprites whose animId equals bonusAnim.
                                if (other.group == 1) {
                                    this.loseLife(hero);
                                    Settings.active.gameState = 4;
                                    Settings.active.countdown = 50;
                                    Settings.active.movesAllowed = false;
                                    Settings.active.message = GameCanvas.getString(26);
                                }
                                else if (other.group == 2 || other.group == 3) {
                                    if (other.animId == 0) {
                                        this.handleCell(this.getCellIndex(other), other);
                                        other.setAnim((byte)1);
                                        other.queuedAnim = 2;
                                    }
                                    else {
                                        other.setAnim((byte)12);
                                    }
                                }
                                else {
                                    other.setVisible(false);
                                    other.setFrozen(true);
                                    if (other.animId != Settings.active.bonusAnim) {
                                        continue;
                                    }
                                    --Settings.active.bonusCount;
                                }
                            }
                            else {
                                this.updateTimer(other);
                            }
                        }
                    }
                }
            }
            else if (Settings.active.gameState == 1) {
                --Settings.active.countdown;
                if (Settings.active.countdown <= 0) {
                    Settings.active.gameState = 2;
                    Settings.active.movesAllowed = true;
                    Settings.active.message = null;
                }
            }
            else if (Settings.active.gameState == 9) {
                if (!Settings.isSecondary()) {
                    --Settings.active.countdown;
                    if (Settings.active.countdown <= 0) {
                        Settings.active.gameState = 0;
                        Settings.active.message = null;
                        this.startNextLevel();
                    }
                }
                else {
                    this.startRound();
                }
            }
            else if (Settings.active.gameState == 4 || Settings.active.gameState == 3 || Settings.active.gameState == 5) {
                --Settings.active.countdown;
                if (Settings.active.countdown <= 0) {
                    final boolean timeUp = Settings.active.gameState == 5;
                    Settings.active.gameState = 0;
                    if (Settings.active.lives <= 0) {
                        if (Settings.active.score > Settings.active.bestScore) {
                            Settings.active.message = GameCanvas.getString(30);
                            Settings.active.bestScore = Settings.active.score;
                            Settings.active.gameInProgress = false;
                            Settings.active.countdown = 100;
                            Settings.active.gameState = 6;
                        }
                        else {
                            Settings.active.gameInProgress = false;
                            Settings.active.message = GameCanvas.getString(28);
                            Settings.active.countdown = 100;
                            Settings.active.gameState = 7;
                        }
                    }
                    else if (!Settings.isSecondary()) {
                        if (!timeUp) {
                            this.initLevelState();
                            startCountdown();
                        }
                        else {
                            --Settings.active.level;
                            this.startNextLevel();
                        }
                    }
                    else {
                        this.startRound();
                    }
                }
            }
            else if (Settings.active.gameState == 7 || Settings.active.gameState == 6) {
                --Settings.active.countdown;
                if (Settings.active.countdown <= 0) {
                    Settings.active.message = null;
                    this.goBack();
                }
            }
            else if (Settings.active.gameState == 10) {
                --Settings.active.countdown;
                if (Settings.active.countdown <= 0) {
                    Settings.active.message = null;
                    GameScreen.bufferDirty = true;
                    GameScreen.clearScreen = true;
                    GameScreen.hudDirty = true;
                    Settings.active.lives = 0;
                    Settings.active.gameState = 4;
                }
            }
            else if (Settings.active.gameState == 8) {
                --Settings.active.countdown;
                if (Settings.active.countdown <= 0) {
                    Settings.active.gameState = 2;
                    Settings.active.message = null;
                    Settings.active.movesAllowed = true;
                }
            }
            // Runs on every non-paused tick that reaches here, including countdown states.
            Settings.active.clearInterval += 20;
        }
        else {
            ++this.idleTicks;
        }
    }

    /**
     * Adds to the score. It grants one extra life the first time the score passes 30000 in a game;
     * extraLifeGiven stops it repeating.
     */
    private void addScore(final int points) {
        Settings.active.score += points;
        GameScreen.hudDirty = true;
        if (!Settings.active.extraLifeGiven && Settings.active.score > 30000) {
            Settings.active.extraLifeGiven = true;
            ++Settings.active.lives;
        }
    }

    // True when the hero's last move is the reverse of some monster's move (head-on crossing).
    private boolean crossesMonster() {
        // Each monsterMoves[i] packs from << 8 | to for monster i, and heroMove packs the hero's
        // last move the same way. Swapping the bytes of a monster's move 12 -> 5 (0x0C05) gives
        // 0x050C, which equals the hero move 5 -> 12.
        for (int i = 0; i < Settings.active.moveCount; ++i) {
            final short swapped = (short)(Settings.active.monsterMoves[i] >> 8 | (Settings.active.monsterMoves[i] & 0xFF) << 8);
            if (Settings.active.heroMove == swapped) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts ticks in monsterTicks[index] and only acts once it passes moveDelay. moveDelay is 8 on
     * levels 1-10 and falls by 2 every ten levels. The move goes ahead unless a monster stands on
     * the neighbour in direction dir; if it is blocked, the sprite shows frame 2 and retries later.
     * A move off the board (255) is allowed and ends in handleCell's fall branch.
     */
    private final void tryMove(final Entity monster, final byte dir, final byte pose, final int index) {
        ++Settings.active.monsterTicks[index];
        if (Settings.active.monsterTicks[index] > Settings.active.moveDelay) {
            final int neighborIndex = this.neighborIndex(this.getCellIndex(monster), dir);
            int open = 1;
            if (neighborIndex != 255) {
                open = (this.hasMonster(Entity.get((short)neighborIndex)) ? 0 : 1);
            }
            if (open != 0) {
                Settings.active.monsterTicks[index] = 0;
                this.startMove(monster, dir);
                monster.setAnim(pose);
            }
            else {
                monster.setAnim((byte)2);
            }
        }
    }

    /**
     * Handles each monster. Until its monsterData is marked live, the monster is waiting to spawn;
     * it appears once the elapsed seconds (secondsAllowed - monsterClock / 1000) reach its appear
     * second. Once live, it acts according to its pose animId.
     */
    private void updateMonsters() {
        for (short index = 0; index < Settings.active.monsterCount; ++index) {
            if (this.isLive(Settings.active.monsterData[index])) {
                final Entity monster = Entity.get((short)(GameScreen.monsterStart + index));
                if (monster.animId == 2) {
                    ++Settings.active.monsterTicks[index];
                    // The counter is divided by waitDivisor, which is 4 normally and 1 after the
                    // low-time trigger. With a speed of 3, a monster therefore waits past 15 ticks
                    // at first and past 3 ticks afterwards.
                    if (Settings.active.monsterTicks[index] / Settings.active.waitDivisor > this.getSpeed(Settings.active.monsterData[index])) {
                        if (monster.group == 2) {
                            this.chooseRandomDir(monster, index);
                        }
                        else {
                            this.chooseDirection(monster, index);
                        }
                    }
                }
                else if (monster.animId == 7 || monster.animId == 8 || monster.animId == 9 || monster.animId == 10) {
                    if ((monster.bits & 0x20) != 0x0) {
                        this.stepMove(monster);
                    }
                    else {
                        monster.setAnim((byte)2);
                        monster.ticksPerFrame = 3;
                    }
                }
                else if (monster.animId == 3) {
                    this.tryMove(monster, (byte)0, (byte)7, index);
                }
                else if (monster.animId == 4) {
                    this.tryMove(monster, (byte)1, (byte)8, index);
                }
                else if (monster.animId == 5) {
                    this.tryMove(monster, (byte)3, (byte)9, index);
                }
                else if (monster.animId == 6) {
                    this.tryMove(monster, (byte)2, (byte)10, index);
                }
                else if (monster.animId == 11) {
                    this.clearCellPair(monster);
                    if (!this.isActive(monster)) {
                        this.setTarget(monster, GameCanvas.screenHeight, false);
                    }
                }
                else if (monster.animId == 12 && this.respawns(Settings.active.monsterData[index])) {
                    Settings.active.monsterData[index] = this.withLive(Settings.active.monsterData[index], false);
                    monster.bits = 0;
                }
            }
            else if (Settings.active.secondsAllowed - Settings.active.monsterClock / 1000 >= this.getAppearSecond(Settings.active.monsterData[index])) {
                Settings.active.monsterData[index] = this.withLive(Settings.active.monsterData[index], true);
                final Entity monster = Entity.get((short)(GameScreen.monsterStart + index));
                monster.setAnim((byte)0);
                monster.ticksPerFrame = 3;
                monster.setFrozen(false);
                this.placeStanding(this.getStartCell(Settings.active.monsterData[index]), monster);
                this.setCellIndex(this.getStartCell(Settings.active.monsterData[index]), monster);
                // Drops to the placed position: the target is the placed y, then y is cleared.
                this.setTarget(monster, monster.y, true);
                monster.y = 0;
                monster.setVisible(true);
            }
        }
    }

    /**
     * Drifters (group 2) move only down-right (2) and down-left (3). If both or neither cell holds a
     * tile, the choice is a coin flip. If exactly one does, the steer chance in monsterData[index]
     * gives the percent chance of stepping toward the tile (pose 6 for direction 2, pose 5 for
     * direction 3).
     */
    private void chooseRandomDir(final Entity monster, final int index) {
        monster.ticksPerFrame = 1;
        Settings.active.monsterTicks[index] = 0;
        final int neighborIndex = this.neighborIndex(this.getCellIndex(monster), (byte)2);
        final int neighborIndex2 = this.neighborIndex(this.getCellIndex(monster), (byte)3);
        boolean rightTile = neighborIndex != 255;
        boolean leftTile = neighborIndex2 != 255;
        if (rightTile) {
            rightTile = hasTile(Entity.get((short)(neighborIndex + GameScreen.slotFirst)));
        }
        if (leftTile) {
            leftTile = hasTile(Entity.get((short)(neighborIndex2 + GameScreen.slotFirst)));
        }
        if (rightTile && leftTile) {
            if ((this.random.nextInt() & 0x1) != 0x0) {
                monster.setAnim((byte)6);
            }
            else {
                monster.setAnim((byte)5);
            }
        }
        else if (!rightTile && !leftTile) {
            if ((this.random.nextInt() & 0x1) != 0x0) {
                monster.setAnim((byte)6);
            }
            else {
                monster.setAnim((byte)5);
            }
        }
        else if (Math.abs(this.random.nextInt()) % 100 < this.getSteerChance(Settings.active.monsterData[index])) {
            if (rightTile) {
                monster.setAnim((byte)6);
            }
            else {
                monster.setAnim((byte)5);
            }
        }
        else if (rightTile) {
            monster.setAnim((byte)5);
        }
        else {
            monster.setAnim((byte)6);
        }
    }

    /**
     * Picks the direction toward the hero 96% of the time (roll 4..99) and a random one otherwise,
     * plus a different random fallback direction. If both targets are open, the monster only turns
     * toward the first without calling startMove. A blocked target or one off the board (255)
     * counts as closed. If neither is open, direction stays -1 and no pose is set.
     */
    private void chooseDirection(final Entity monster, final int index) {
        monster.ticksPerFrame = 1;
        Settings.active.monsterTicks[index] = 0;
        int direction = -1;
        final Entity hero = Entity.get(GameScreen.heroSlot);
        int toward;
        if (Math.abs(this.random.nextInt()) % 100 > 3) {
            if (hero.x <= monster.x) {
                if (hero.y <= monster.y) {
                    toward = 0;
                }
                else {
                    toward = 3;
                }
            }
            else if (hero.y <= monster.y) {
                toward = 1;
            }
            else {
                toward = 2;
            }
        }
        else {
            toward = Math.abs(this.random.nextInt()) % 4;
        }
        int fallback = toward;
        // Needs at least two possible directions. % 4 always yields one different from toward, so
        // the loop ends.
        while (fallback == toward) {
            fallback = Math.abs(this.random.nextInt()) % 4;
        }
        final int neighborIndex = this.neighborIndex(this.getCellIndex(monster), (byte)toward);
        final int neighborIndex2 = this.neighborIndex(this.getCellIndex(monster), (byte)fallback);
        boolean towardOpen = neighborIndex != 255;
        boolean fallbackOpen = neighborIndex2 != 255;
        if (towardOpen) {
            final Entity towardCell = Entity.get((short)(neighborIndex + GameScreen.slotFirst));
            towardOpen = hasTile(towardCell);
            if (towardOpen) {
                towardOpen = !hasMonster(towardCell);
            }
        }
        if (fallbackOpen) {
            final Entity fallbackCell = Entity.get((short)(neighborIndex2 + GameScreen.slotFirst));
            fallbackOpen = hasTile(fallbackCell);
            if (fallbackOpen) {
                fallbackOpen = !hasMonster(fallbackCell);
            }
        }
        if (towardOpen && fallbackOpen) {
            direction = toward;
        }
        else if (towardOpen) {
            this.startMove(monster, (byte)toward);
            direction = toward;
        }
        else if (fallbackOpen) {
            this.startMove(monster, (byte)fallback);
            direction = fallback;
        }
        switch (direction) {
            case 0: {
                monster.setAnim((byte)3);
                break;
            }
            case 1: {
                monster.setAnim((byte)4);
                break;
            }
            case 2: {
                monster.setAnim((byte)6);
                break;
            }
            case 3: {
                monster.setAnim((byte)5);
                break;
            }
        }
        monster.queuedAnim = -1;
    }

    /**
     * Inserts entity into a singly linked list (via link) kept in ascending order of getDepth(), and
     * returns the head. entity becomes the new head when it sorts before the current head. Ties go
     * before the existing entry.
     */
    private Entity insertSorted(final Entity head, final Entity entity) {
        if (head != null) {
            for (Entity node = head; node != null; node = node.link) {
                if (entity.getDepth() <= node.getDepth()) {
                    entity.link = node;
                    return entity;
                }
                if (node.link == null) {
                    node.link = entity;
                    entity.link = null;
                    break;
                }
                if (node.link.getDepth() >= entity.getDepth()) {
                    entity.link = node.link;
                    node.link = entity;
                    break;
                }
            }
        }
        else {
            entity.link = null;
            return entity;
        }
        return head;
    }

    /**
     * Draws a dimmed overlay with every even row darkened and a white text bar. The bar moves down
     * 1 px every 4 idle ticks and wraps over the 176 px view minus the bar height. The HUD is
     * marked dirty when the bar is at or above viewY, so the bar is erased from the score strip it
     * passes over.
     */
    public final void drawScanner(final Graphics graphics) {
        graphics.setClip(GameScreen.viewX, GameScreen.viewY - 12, 132, 188);
        graphics.setColor(8421504);
        for (int i = GameScreen.viewY - 12; i < GameScreen.viewBottom - 12; ++i) {
            if (i % 2 == 0) {
                graphics.drawLine(GameScreen.viewX, i, GameScreen.viewRight, i);
            }
        }
        final int y = this.idleTicks / 4 % (176 - (GameScreen.scanFont.getHeight() + 2)) + (GameScreen.viewY - 12);
        if (y <= GameScreen.viewY) {
            GameScreen.hudDirty = true;
        }
        graphics.setColor(16777215);
        graphics.fillRect(GameScreen.viewX, y, 132, GameScreen.scanFont.getHeight() + 2);
        graphics.setColor(0);
        graphics.setFont(GameScreen.scanFont);
        graphics.drawString(GameCanvas.getString(38), GameCanvas.centerX, y + 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Resumes play in the primary mode, starting paused. The screen is cleared only when the
     * display is larger than the 132x176 play area.
     */
    public final void enterLevel() {
        Settings.setSecondary(false);
        this.setPaused(true);
        computeLayout(false);
        Level.load(Settings.active.levelIndex);
        GameScreen.clearScreen = (132 < GameCanvas.screenWidth || 176 < GameCanvas.screenHeight);
        GameScreen.hudDirty = true;
        GameScreen.bufferDirty = true;
        this.phase = 4;
    }

    /**
     * Busy-waits for the loader thread to finish before touching the pools it builds. This sets 3
     * lives and level = startLevel - 1, so that startNextLevel's increment makes level equal to
     * startLevel.
     */
    public final void resetGame() {
        while (!this.initialized) {}
        Settings.setSecondary(false);
        this.setPaused(false);
        GameScreen.music.setMuted(false);
        Settings.active.gameInProgress = true;
        Settings.active.score = 0;
        Settings.active.lives = 3;
        Settings.active.extraLifeGiven = false;
        Settings.active.level = (short)(Settings.active.startLevel - 1);
        this.startNextLevel();
    }

    public final void goBack() {
        this.phase = 0;
        GameScreen.drawQueue = null;
        GameScreen.lines = null;
        this.canvas.startSession();
    }

    /**
     * Starts the tutorial in the secondary mode at level 0. lastLevel = -1 forces loadText to run for
     * the first round.
     */
    public final void startTutorial() {
        while (!this.initialized) {}
        Settings.setSecondary(true);
        GameScreen.music.setMuted(true);
        this.phase = 2;
        this.setPaused(false);
        Settings.active.level = 0;
        Settings.active.safeJumps = false;
        GameScreen.lastLevel = -1;
        (this.thread = new Thread(this)).start();
    }

    /**
     * Applies one input bitmask. In the secondary mode, direct input is replaced by a scripted key
     * from Level.demoMoves[level]. A new key is emitted every repeatDelay (20) calls once countdown
     * reaches 0; the sequence loops, and other calls pass 0.
     */
    public final void handleKeys(int keys) {
        if ((keys & 0x1000000) != 0x0) {
            this.goBack();
        }
        else if ((keys & 0x2000000) != 0x0) {
            if (!Settings.isSecondary()) {
                this.setPaused(true);
            }
        }
        else if ((keys & 0x8000000) != 0x0 && !Settings.isSecondary()) {
            this.setPaused(false);
            GameScreen.hudDirty = true;
        }
        if (Settings.isSecondary()) {
            if (GameScreen.lines != null) {
                if (Settings.active.level == 8) {
                    Settings.active.clearInterval = 10;
                }
                // A correct key moves codeIndex on. Only the left-key branch resets codeIndex, so
                // a wrong key does not break the sequence, and completing all seven masks sets
                // cheatDone.
                if (!GameScreen.cheatDone && Settings.active.level == 9 && (keys & GameScreen.codeMasks[GameScreen.codeIndex]) != 0x0) {
                    ++GameScreen.codeIndex;
                    if (GameScreen.codeIndex == GameScreen.codeMasks.length) {
                        GameScreen.cheatDone = true;
                        Settings.primary.highestLevel = 40;
                        this.goBack();
                    }
                }
                else if ((keys & 0x8000) != 0x0) {
                    ++GameScreen.scrollPos;
                    // Clamps scrolling so the last page still fills visibleLines. The clamp runs
                    // before the menu is repainted.
                    if (GameScreen.scrollPos > GameScreen.lines.length - GameScreen.visibleLines) {
                        --GameScreen.scrollPos;
                    }
                    GameScreen.menuDirty = true;
                }
                else if ((keys & 0x1000) != 0x0) {
                    --GameScreen.scrollPos;
                    if (GameScreen.scrollPos < 0) {
                        GameScreen.scrollPos = 0;
                    }
                    GameScreen.menuDirty = true;
                }
                else if ((keys & 0x2000) != 0x0) {
                    if (Settings.active.level > 0) {
                        --Settings.active.level;
                        this.startRound();
                    }
                    GameScreen.codeIndex = 0;
                }
                else if ((keys & 0x4000) != 0x0 && Settings.active.level < 9) {
                    ++Settings.active.level;
                    this.startRound();
                }
            }
            if (GameScreen.heroLanded) {
                if (Settings.active.countdown <= 0) {
                    keys = Level.demoMoves[Settings.active.level][GameScreen.demoStep];
                    ++GameScreen.demoStep;
                    if (GameScreen.demoStep >= Level.demoMoves[Settings.active.level].length) {
                        GameScreen.demoStep = 0;
                    }
                    Settings.active.countdown = GameScreen.repeatDelay;
                }
                else {
                    keys = 0;
                    --Settings.active.countdown;
                }
            }
            else {
                keys = 0;
            }
        }
        // Keys move the hero only while movesAllowed is set. During the countdown (gameState 1, once
        // countdown has fallen to 95 or less) or the end-of-level wait (gameState 9, countdown at
        // 75 or less), any direction key skips the rest of the wait.
        if (!GameScreen.paused) {
            if (Settings.active.movesAllowed) {
                if ((keys & 0x200000) != 0x0 || (keys & 0x2) != 0x0) {
                    this.startMove(Entity.get(GameScreen.heroSlot), (byte)0);
                }
                else if ((keys & 0x100000) != 0x0 || (keys & 0x4) != 0x0) {
                    this.startMove(Entity.get(GameScreen.heroSlot), (byte)1);
                }
                else if ((keys & 0x800000) != 0x0 || (keys & 0x10) != 0x0) {
                    this.startMove(Entity.get(GameScreen.heroSlot), (byte)3);
                }
                else if ((keys & 0x400000) != 0x0 || (keys & 0x20) != 0x0) {
                    this.startMove(Entity.get(GameScreen.heroSlot), (byte)2);
                }
                else if (GameScreen.cheatDone) {
                    if ((keys & 0x400) != 0x0) {
                        Settings.active.tilesLeft = 0;
                    }
                    else if ((keys & 0x800) != 0x0) {
                        this.addScore(1000);
                    }
                }
            }
            else if ((Settings.active.gameState == 1 || Settings.active.gameState == 9) && ((keys & 0x200000) != 0x0 || (keys & 0x2) != 0x0 || (keys & 0x100000) != 0x0 || (keys & 0x4) != 0x0 || (keys & 0x800000) != 0x0 || (keys & 0x10) != 0x0 || (keys & 0x400000) != 0x0 || (keys & 0x20) != 0x0)) {
                if (Settings.active.gameState == 1) {
                    if (Settings.active.countdown <= 95) {
                        Settings.active.countdown = 0;
                    }
                }
                else if (Settings.active.countdown <= 75) {
                    Settings.active.countdown = 0;
                }
            }
        }
    }

    /**
     * Allocation order fixes the slot numbers. 70 board cells come first (slots 0-69, matching
     * slotFirst/slotLast), then the hero, the guide, two pools of 5 group-7 sprites (effects and
     * bonus items) and a pool of 10 monsters. This assumes Entity.count() returns the next slot
     * number. run() calls this twice, once for each Settings instance.
     */
    public static final void initPools() {
        Entity sprite = null;
        for (int i = 0; i < 70; ++i) {
            sprite = new Entity();
            sprite.group = 0;
        }
        (sprite = new Entity()).group = 1;
        sprite.setAnim((byte)0);
        GameScreen.heroSlot = sprite.index;
        (sprite = new Entity()).group = 8;
        sprite.setAnim((byte)0);
        GameScreen.guideSlot = sprite.index;
        GameScreen.effectStart = Entity.count();
        for (int j = 0; j < 5; ++j) {
            (sprite = new Entity()).group = 7;
        }
        GameScreen.effectEnd = sprite.index;
        GameScreen.bonusStart = Entity.count();
        for (int k = 0; k < 5; ++k) {
            (sprite = new Entity()).group = 7;
        }
        GameScreen.bonusEnd = sprite.index;
        GameScreen.monsterStart = Entity.count();
        for (int l = 0; l < 10; ++l) {
            sprite = new Entity();
        }
        GameScreen.monsterEnd = sprite.index;
    }

    @Override
    public final void run() {
        if (this.phase == 1) {
            this.initialized = false;
            try {
                // If either overlay image is missing, both fall back to blank 8x8 images so paint
                // never draws null.
                GameScreen.rightImage = GameCanvas.loadImage("/rk");
                GameScreen.leftImage = GameCanvas.loadImage("/lk");
            }
            catch (Exception ex) {
                GameScreen.rightImage = Image.createImage(8, 8);
                GameScreen.leftImage = Image.createImage(8, 8);
            }
            this.loadImages();
            Settings.setSecondary(true);
            initPools();
            Settings.setSecondary(false);
            initPools();
            this.initialized = true;
        }
        else if (this.phase == 2) {
            this.startRound();
        }
    }

    /**
     * Converts a cell (row = cell / 7, col = cell % 7) to board pixels. Odd rows shift right by 8 px.
     * Cell 9 is row 1, col 2, giving x = 32 + 6 + 8 = 46 and y = 11 + 34 = 45.
     */
    private void placeSprite(final int cell, final Entity sprite) {
        final int row = this.rowOf(cell);
        sprite.x = (short)(this.colOf(cell) * 16 + GameScreen.baseX + row % 2 * 8);
        sprite.y = (short)(row * 11 + 34);
    }

    /**
     * Bits 8-15 of bits hold a cell index (0-69) or 255 for off the board.
     */
    private void setCellIndex(final int cell, final Entity sprite) {
        sprite.bits &= 0xFFFF00FF;
        sprite.bits |= cell << 8;
    }

    private int getCellIndex(final Entity sprite) {
        return (sprite.bits & 0xFF00) >> 8;
    }

    private int rowOf(final int cell) {
        return cell / 7;
    }

    private int colOf(final int cell) {
        return cell - cell / 7 * 7;
    }

    /**
     * Same grid as placeSprite but 1 px left and 11 px higher, for sprites standing on a cell. The
     * off-board index 255 leaves the position unchanged.
     */
    private void placeStanding(final int cell, final Entity sprite) {
        if (cell == 255) {
            return;
        }
        final int row = this.rowOf(cell);
        sprite.x = (short)(this.colOf(cell) * 16 + GameScreen.baseX - 1 + row % 2 * 8);
        sprite.y = (short)(row * 11 + 23);
    }

    /**
     * A cell counts as blocked when any column of cells below it, two rows further down (cell +
     * 14), or below its lower neighbours, holds a visible sprite.
     */
    private boolean isBlocked(final int cell) {
        return this.isOccupied(cell + 14) || this.isOccupied(this.neighborIndex(cell, (byte)3)) || this.isOccupied(this.neighborIndex(cell, (byte)2));
    }

    /**
     * Scans the board in steps of 14 (two rows) from cell to the bottom.
     */
    private boolean isOccupied(int cell) {
        if (cell == 255) {
            return false;
        }
        Entity sprite = null;
        while (cell <= GameScreen.slotLast) {
            sprite = Entity.get((short)(cell + GameScreen.slotFirst));
            if (sprite.isVisible()) {
                return true;
            }
            cell += 14;
        }
        return false;
    }

    /**
     * Neighbours on the staggered 7-wide grid: 0 is up-left, 1 up-right, 2 down-right, 3
     * down-left. Even rows are the unshifted ones. From cell 8 (row 1, odd), up-left is 8 - 7 = 1
     * and down-right is 8 + 8 = 16. Off-board moves and the input 255 return 255.
     */
    private int neighborIndex(final int cell, final byte dir) {
        if (cell == 255) {
            return 255;
        }
        final int row = this.rowOf(cell);
        final int column = this.colOf(cell);
        switch (dir) {
            case 0: {
                if (row == 0 || (column == 0 && (row & 0x1) == 0x0)) {
                    return 255;
                }
                return cell - (((row & 0x1) != 0x0) ? 7 : 8);
            }
            case 1: {
                if (row == 0 || (column == 6 && (row & 0x1) != 0x0)) {
                    return 255;
                }
                return cell - (((row & 0x1) != 0x0) ? 6 : 7);
            }
            case 2: {
                if (row == 9 || (column == 6 && (row & 0x1) != 0x0)) {
                    return 255;
                }
                return cell + (((row & 0x1) != 0x0) ? 8 : 7);
            }
            case 3: {
                if (row == 9 || (column == 0 && (row & 0x1) == 0x0)) {
                    return 255;
                }
                return cell + (((row & 0x1) != 0x0) ? 7 : 6);
            }
            default: {
                return 255;
            }
        }
    }

    /**
     * Starts a hop unless one is already running (bit 0x20). For the hero it sets the jump pose;
     * when safeJumps is set and the target is off the board or holds no tile, it only shows pose 10
     * without moving. It then stores the target cell in bits 8-15, clears the 6-bit step area, and
     * records the direction in bits 3-4: bit 3 means rightward and bit 4 means downward.
     */
    private void startMove(final Entity sprite, final byte dir) {
        if ((sprite.bits & 0x20) != 0x0) {
            return;
        }
        final int cellIndex = this.getCellIndex(sprite);
        final int neighborIndex = this.neighborIndex(cellIndex, dir);
        if (sprite.group == 1) {
            if (Settings.active.safeJumps && (neighborIndex == 255 || !hasTile(Entity.get((short)neighborIndex)))) {
                sprite.queuedAnim = -1;
                if (sprite.animId != 10) {
                    sprite.setAnim((byte)10);
                    GameScreen.music.play(4);
                }
                return;
            }
            GameScreen.music.play(5);
            switch (dir) {
                case 0: {
                    sprite.setAnim((byte)2);
                    sprite.queuedAnim = 6;
                    break;
                }
                case 1: {
                    sprite.setAnim((byte)3);
                    sprite.queuedAnim = 7;
                    break;
                }
                case 2: {
                    sprite.setAnim((byte)5);
                    sprite.queuedAnim = 9;
                    break;
                }
                case 3: {
                    sprite.setAnim((byte)4);
                    sprite.queuedAnim = 8;
                    break;
                }
            }
        }
        this.updateCellFlags(cellIndex, neighborIndex, sprite);
        // Resets the step counter (bits 0-2) and the direction bits (3-4) so the new hop starts at
        // step 0.
        sprite.bits &= 0xFFFFFFC0;
        sprite.bits |= 0x20;
        this.setCellIndex(neighborIndex, sprite);
        switch (dir) {
            case 1: {
                sprite.bits |= 0x8;
                break;
            }
            case 2: {
                sprite.bits |= 0x8;
                sprite.bits |= 0x10;
                break;
            }
            case 3: {
                sprite.bits |= 0x10;
                break;
            }
        }
    }

    /**
     * Advances one of the 8 hop steps. The bit-4 downward moves replay the arc in reverse with the
     * y sign flipped, so an up hop and a down hop mirror each other. After step 7, bit 0x20 is
     * cleared and handleCell resolves the landing on the stored cell.
     */
    private void stepMove(final Entity sprite) {
        final int step = sprite.bits & 0x7;
        int guideDir = 0;
        if (step < 8) {
            final int right = ((sprite.bits & 0x8) != 0x0) ? 1 : 0;
            final int down = ((sprite.bits & 0x10) != 0x0) ? 1 : 0;
            if (right != 0) {
                if (down != 0) {
                    sprite.x += GameScreen.DX[7 - step];
                    sprite.y -= GameScreen.DY[7 - step];
                    guideDir = 2;
                }
                else {
                    sprite.x += GameScreen.DX[step];
                    sprite.y += GameScreen.DY[step];
                    guideDir = 0;
                }
            }
            else if (down != 0) {
                sprite.x -= GameScreen.DX[7 - step];
                sprite.y -= GameScreen.DY[7 - step];
                guideDir = 3;
            }
            else {
                sprite.x -= GameScreen.DX[step];
                sprite.y += GameScreen.DY[step];
                guideDir = 1;
            }
        }
        // Places the guide sprite one cell ahead of the hero in the hop's screen direction, using
        // the 16x16 cell size of sheet 1.
        if (sprite.group == 1 && Settings.isSecondary()) {
            final Entity guide = Entity.get(GameScreen.guideSlot);
            guide.setAnim((byte)guideDir);
            guide.setVisible(true);
            switch (guideDir) {
                case 0: {
                    guide.x = (short)(sprite.x + GameScreen.cellW[1]);
                    guide.y = (short)(sprite.y - GameScreen.cellH[1]);
                    break;
                }
                case 1: {
                    guide.x = (short)(sprite.x - GameScreen.cellW[1]);
                    guide.y = (short)(sprite.y - GameScreen.cellH[1]);
                    break;
                }
                case 2: {
                    guide.x = (short)(sprite.x + GameScreen.cellW[1]);
                    guide.y = (short)(sprite.y + GameScreen.cellH[1]);
                    break;
                }
                case 3: {
                    guide.x = (short)(sprite.x - GameScreen.cellW[1]);
                    guide.y = (short)(sprite.y + GameScreen.cellH[1]);
                    break;
                }
            }
        }
        if (step + 1 < 8) {
            sprite.bits &= 0xFFFFFFF8;
            sprite.bits |= step + 1;
        }
        else {
            sprite.bits &= 0xFFFFFFDF;
            this.handleCell(this.getCellIndex(sprite), sprite);
        }
    }

    /**
     * Sends the falling hero down off the screen using a vertical timer toward the screen height.
     */
    private void startFall(final Entity hero) {
        Settings.active.movesAllowed = false;
        hero.setAnim((byte)1);
        this.setTarget(hero, GameCanvas.screenHeight, false);
        GameScreen.music.play(3);
        if (Settings.isSecondary()) {
            Entity.get(GameScreen.guideSlot).setVisible(false);
        }
    }

    /**
     * Shows frame 11 and stops input. A life is lost only in the primary mode; otherwise the guide is
     * hidden.
     */
    private void loseLife(final Entity hero) {
        hero.setAnim((byte)11);
        hero.ticksPerFrame = 1;
        hero.queuedAnim = -1;
        Settings.active.movesAllowed = false;
        if (!Settings.isSecondary()) {
            --Settings.active.lives;
        }
        else {
            Entity.get(GameScreen.guideSlot).setVisible(false);
        }
    }

    /**
     * Clears per-cell bonus slots and monster and hero marks, then resets the hero, the monsters and
     * the effect pools for a new life. It derives bonusAnim from level: level 7 gives 7 % 5 + 3 = 5.
     */
    private void initLevelState() {
        Entity sprite = null;
        for (int i = GameScreen.slotFirst; i <= GameScreen.slotLast; ++i) {
            sprite = Entity.get((short)i);
            this.setBonusSlot(sprite, 0);
            this.setMonster(sprite, false);
            this.setHero(sprite, false);
        }
        this.initHero();
        this.setupMonsters();
        Settings.active.boardColor = GameScreen.colorPalette[Settings.active.levelIndex % GameScreen.colorPalette.length];
        Settings.active.lowTimeWarned = false;
        Settings.active.waitDivisor = 4;
        Settings.active.heroCaught = false;
        GameScreen.hudDirty = true;
        GameScreen.bufferDirty = true;
        Settings.active.movingInFront = 0;
        Settings.active.movingBehind = 0;
        // Covers both 5-sprite pools in one loop; this relies on the bonus pool directly following
        // the effect pool in allocation.
        for (short slot = 0; slot < 10; ++slot) {
            sprite = Entity.get((short)(GameScreen.effectStart + slot));
            sprite.reset();
            sprite.setAnim((byte)4);
        }
        Settings.active.nextEffect = 0;
        Settings.active.lastClearTime = -1L;
        Settings.active.clearInterval = 99999;
        Settings.active.bonusAnim = Settings.active.level % 5 + 3;
        Settings.active.bonusCount = 0;
    }

    private void initHero() {
        final Entity hero = Entity.get(GameScreen.heroSlot);
        hero.reset();
        hero.setAnim((byte)0);
        hero.ticksPerFrame = 3;
        hero.setVisible(true);
        hero.setFrozen(false);
        Settings.active.heroIdleTicks = 0;
        Settings.active.idleChecked = false;
        this.setCellIndex(Level.heroStart, hero);
        this.placeStanding(Level.heroStart, hero);
        this.handleCell(Level.heroStart, hero);
        final Entity guide = Entity.get(GameScreen.guideSlot);
        guide.reset();
        guide.depth = (short)GameCanvas.screenHeight;
    }

    /**
     * Clearing bit 0 by shifting right then left keeps every other bit. With negative bits, the
     * arithmetic shift keeps the sign, so the high bits survive.
     */
    private final void setTile(final Entity cell, final boolean on) {
        if (on) {
            cell.bits |= 0x1;
        }
        else {
            cell.bits >>= 1;
            cell.bits <<= 1;
        }
    }

    private final void setHero(final Entity cell, final boolean on) {
        if (on) {
            cell.bits |= 0x4;
        }
        else {
            cell.bits &= 0xFFFFFFFB;
        }
    }

    private final void setMonster(final Entity cell, final boolean on) {
        if (on) {
            cell.bits |= 0x2;
        }
        else {
            cell.bits &= 0xFFFFFFFD;
        }
    }

    /**
     * Bits 4-7 of a board cell hold which bonus slot (1-5) is attached to it, with 0 meaning none.
     */
    private void setBonusSlot(final Entity cell, final int slotNumber) {
        cell.bits &= 0xFFFFFF0F;
        cell.bits |= (slotNumber & 0xF) << 4;
    }

    private int getBonusSlot(final Entity cell) {
        return cell.bits >> 4 & 0xF;
    }

    /**
     * Copies source's position into the next effect sprite and starts its rise to y 0. nextEffect
     * wraps back to 0 once it passes 4.
     */
    private void spawnEffect(final byte anim, final Entity source) {
        final Entity effect = Entity.get((short)(GameScreen.effectStart + Settings.active.nextEffect));
        effect.setAnim(anim);
        effect.x = source.x;
        effect.y = source.y;
        effect.setVisible(true);
        effect.setFrozen(false);
        this.setTarget(effect, 0, true);
        effect.depth = source.getDepth();
        ++Settings.active.nextEffect;
        if (Settings.active.nextEffect > 4) {
            Settings.active.nextEffect = 0;
        }
    }

    /**
     * Bits 24-31 hold a speed counter (1-9), or 0xFF once the target is reached; bits 16-23 hold
     * the target y. Group 7 moves up and everything else moves down. The counter stops at 9.
     */
    private void updateTimer(final Entity sprite) {
        final byte counter = (byte)(sprite.bits >>> 24);
        if (counter == -1) {
            return;
        }
        final short targetY = (short)(sprite.bits >>> 16 & 0xFF);
        if (counter <= GameScreen.STEP.length) {
            if (sprite.group != 7) {
                sprite.y += GameScreen.STEP[counter - 1];
            }
            else {
                sprite.y -= GameScreen.STEP[counter - 1];
            }
        }
        if (counter < GameScreen.STEP.length && (sprite.group != 7 || sprite.animId >= 3)) {
            final byte next = (byte)(counter + 1);
            // Once the counter passes 5, a sprite marked with 0x80 moves from the movingInFront
            // count to the movingBehind count and loses bits 0x40 and 0x80.
            if (this.goesBehind(sprite) && next > 5) {
                sprite.bits &= 0xFFFFFF7F;
                sprite.bits &= 0xFFFFFFBF;
                --Settings.active.movingInFront;
                ++Settings.active.movingBehind;
            }
            sprite.bits &= 0xFFFFFF;
            sprite.bits |= next << 24;
        }
        boolean arrived = false;
        if (sprite.group != 7) {
            arrived = (sprite.y >= targetY);
        }
        else {
            arrived = (sprite.y <= targetY);
        }
        // Snaps exactly to the target so an overshoot at 4 px per tick does not show.
        if (arrived) {
            sprite.y = targetY;
            sprite.bits &= 0xFFFFFF;
            sprite.bits |= 0xFF000000;
        }
    }

    // Starts a vertical motion: bits 24-31 hold the step counter, bits 16-23 the target y.
    private void setTarget(final Entity sprite, int targetY, final boolean staysInFront) {
        // The target must fit in 8 bits, and the cap stops it at 254.
        if (targetY > 254) {
            targetY = 254;
        }
        sprite.bits &= 0xFFFF;
        sprite.bits |= 0x1000000;
        sprite.bits |= (targetY & 0xFF) << 16;
        sprite.bits |= 0x40;
        ++Settings.active.movingInFront;
        // For a drop to the floor (staysInFront false), the 0x80 mark is set when a sprite below
        // would be uncovered, and depth keeps the start y. Otherwise depth takes the target.
        if (!staysInFront) {
            if (this.isBlocked(this.getCellIndex(sprite))) {
                sprite.bits |= 0x80;
            }
            sprite.depth = sprite.y;
        }
        else {
            sprite.bits &= 0xFFFFFF7F;
            sprite.depth = (short)targetY;
        }
    }

    private boolean isInFront(final Entity sprite) {
        return (sprite.bits & 0x40) != 0x0;
    }

    private boolean goesBehind(final Entity sprite) {
        return (sprite.bits & 0x80) != 0x0;
    }

    /**
     * Undoes the movingInFront or movingBehind count that setTarget and updateTimer added, chosen by
     * the 0x40 bit. This keeps their sum equal to the number of active timers, which bounds the loop
     * in tick.
     */
    private void removeActive(final Entity sprite) {
        if (this.isActive(sprite)) {
            if (this.isInFront(sprite)) {
                --Settings.active.movingInFront;
            }
            else {
                --Settings.active.movingBehind;
            }
            sprite.bits &= 0xFFFF;
            sprite.depth = -1;
        }
    }

    /**
     * The top byte is 0 when no timer is running and 0xFF when it has finished.
     */
    private boolean isActive(final Entity sprite) {
        return sprite.bits >>> 24 != 0;
    }

    private boolean isExpired(final Entity sprite) {
        return (byte)(sprite.bits >>> 24) == -1;
    }

    private boolean hasTile(final Entity cell) {
        return (cell.bits & 0x1) != 0x0;
    }

    private boolean hasHero(final Entity cell) {
        return (cell.bits & 0x4) != 0x0;
    }

    private boolean hasMonster(final Entity cell) {
        return (cell.bits & 0x2) != 0x0;
    }

    /**
     * Resolves a landing on a cell. 255 means off the board: the hero falls and monsters (groups 2
     * and 3) take frame 11. When the hero lands on a tile, it marks the cell as holding the hero and
     * scores any attached bonus item (1000, or 500 when safeJumps is set). A cell with animId 0 is
     * cleared, lowering tilesLeft. clearInterval stores the ms since the previous clear, and the
     * clear adds level or 2 * level points.
     */
    private void handleCell(final int cell, final Entity sprite) {
        if (cell == 255) {
            if (sprite.group == 1) {
                this.startFall(sprite);
            }
            else if (sprite.group == 2 || sprite.group == 3) {
                sprite.setAnim((byte)11);
            }
            return;
        }
        sprite.depth = sprite.y;
        final Entity cellSprite = Entity.get((short)(cell + GameScreen.slotFirst));
        final int slotNumber = this.getBonusSlot(cellSprite);
        if (sprite.group == 1) {
            if (hasTile(cellSprite)) {
                Settings.active.heroMove = 0;
                // Both halves record the same cell (cell -> cell), so crossesMonster can compare a
                // standing hero against monster paths.
                Settings.active.heroMove |= (short)(cell << 8);
                Settings.active.heroMove |= (short)cell;
                this.setHero(cellSprite, true);
                if (Settings.active.gameState == 2) {
                    if (this.crossesMonster()) {
                        Settings.active.heroCaught = true;
                    }
                    else {
                        Settings.active.movesAllowed = true;
                    }
                }
                if (slotNumber > 0) {
                    if (!Settings.active.safeJumps) {
                        this.spawnEffect((byte)2, sprite);
                        this.addScore(1000);
                    }
                    else {
                        this.spawnEffect((byte)1, sprite);
                        this.addScore(500);
                    }
                    this.releaseSlot(slotNumber, cellSprite);
                }
                if (cellSprite.animId == 0) {
                    cellSprite.setAnim((byte)1);
                    cellSprite.setDirty(true);
                    GameScreen.redraw = true;
                    --Settings.active.tilesLeft;
                    Settings.active.clearTime = System.currentTimeMillis();
                    if (Settings.active.lastClearTime > 0L) {
                        Settings.active.clearInterval = (int)(Settings.active.clearTime - Settings.active.lastClearTime);
                    }
                    Settings.active.lastClearTime = Settings.active.clearTime;
                    this.addScore(Settings.active.safeJumps ? Settings.active.level : (Settings.active.level * 2));
                    GameScreen.music.play(7);
                }
                GameScreen.heroLanded = true;
            }
            else {
                this.setHero(cellSprite, false);
                this.startFall(sprite);
            }
        }
        else if (sprite.group == 2 || sprite.group == 3) {
            // A monster landing on a cell with no tile falls. It only scores when that cell shows
            // pose 3: 500 for a chaser (group 3) without safeJumps, otherwise 200.
            if (!hasTile(cellSprite)) {
                sprite.setAnim((byte)11);
                if (cellSprite.animId == 3) {
                    if (sprite.group == 3 && !Settings.active.safeJumps) {
                        this.spawnEffect((byte)1, sprite);
                        this.addScore(500);
                    }
                    else {
                        this.spawnEffect((byte)0, sprite);
                        this.addScore(200);
                    }
                }
                this.setMonster(cellSprite, false);
            }
            else {
                this.setCellPair(cell, cell, sprite);
                this.setMonster(cellSprite, true);
                // A monster reaching a cell with a bonus item attached detaches it and sends the item
                // upward.
                if (slotNumber > 0) {
                    this.setBonusSlot(cellSprite, 0);
                    final Entity bonus = this.slotAt(slotNumber);
                    this.setTarget(bonus, 0, true);
                    bonus.depth = sprite.getDepth();
                }
            }
        }
    }

    /**
     * Records a move from cell to target before the hop starts. For the hero, the hero mark moves
     * to the target cell; a cell in pose 2 loses its tile and switches to pose 3. For monsters, the
     * monster mark moves and their monsterMoves entry is updated.
     */
    private void updateCellFlags(final int cell, final int target, final Entity sprite) {
        final Entity cellSprite = Entity.get((short)(cell + GameScreen.slotFirst));
        if (sprite.group == 1) {
            Settings.active.heroIdleTicks = 0;
            Settings.active.idleChecked = false;
            Settings.active.heroMove = 0;
            Settings.active.heroMove |= (short)(cell << 8);
            Settings.active.heroMove |= (short)target;
            this.setHero(cellSprite, false);
            if (target != 255) {
                this.setHero(Entity.get((short)(target + GameScreen.slotFirst)), true);
            }
            if (cellSprite.animId == 2) {
                this.setTile(cellSprite, false);
                cellSprite.setAnim((byte)3);
                cellSprite.queuedAnim = 4;
                GameScreen.music.play(6);
            }
            GameScreen.heroLanded = false;
        }
        else {
            this.setCellPair(cell, target, sprite);
            this.setMonster(cellSprite, false);
            if (target != 255) {
                this.setMonster(Entity.get((short)(target + GameScreen.slotFirst)), true);
            }
        }
    }

    /**
     * Packs cell << 8 | target into the monster's monsterMoves entry. Its moveIndex was assigned in
     * setupMonsters.
     */
    private void setCellPair(final int cell, final int target, final Entity monster) {
        Settings.active.monsterMoves[monster.moveIndex] = 0;
        Settings.active.monsterMoves[monster.moveIndex] |= (short)(cell << 8);
        Settings.active.monsterMoves[monster.moveIndex] |= (short)target;
    }

    private void clearCellPair(final Entity monster) {
        Settings.active.monsterMoves[monster.moveIndex] = -1;
    }

    /**
     * Centres the 132x176 play area. menu shifts the view down by 76 px (88 instead of 12) to leave
     * the top half of the screen for the text menu.
     */
    private static void computeLayout(final boolean menu) {
        final int spareWidth = GameCanvas.screenWidth - 132;
        final int spareHeight = GameCanvas.screenHeight - 176;
        GameScreen.viewX = spareWidth / 2;
        GameScreen.viewRight = GameScreen.viewX + 132;
        if (menu) {
            GameScreen.viewY = spareHeight / 2 + 88;
        }
        else {
            GameScreen.viewY = spareHeight / 2 + 12;
        }
        GameScreen.viewBottom = GameScreen.viewY + 176;
    }

    /**
     * Builds a board from the level data. It resets the scores, cell states and monster timings,
     * and sets movesAllowed directly in the secondary mode, where no countdown runs. It sets phase 4
     * last, so tick and paint stay idle while the board is half built.
     */
    private void startRound() {
        Settings.active.tilesLeft = 0;
        Settings.active.levelDone = false;
        GameScreen.redraw = true;
        if (!Settings.isSecondary()) {
            // levelIndex is level + 9 in this mode; startCountdown shows it back as levelIndex - 9.
            Settings.active.levelIndex = Settings.active.level - 1 + 10;
            computeLayout(false);
            if (Settings.active.highestLevel < Settings.active.level) {
                Settings.active.highestLevel = Settings.active.level;
            }
        }
        else {
            Settings.active.levelIndex = Settings.active.level;
            computeLayout(true);
            // The number of menu lines that fit in the top half of the screen, inside two margins.
            GameScreen.visibleLines = (GameCanvas.screenHeight / 2 - GameScreen.margin * 2) / GameScreen.menuFont.getHeight();
        }
        GameScreen.clearScreen = (132 < GameCanvas.screenWidth || 176 < GameCanvas.screenHeight);
        if (Settings.active.levelIndex < 0) {
            Settings.active.levelIndex = 0;
        }
        Level.load(Settings.active.levelIndex);
        Settings.active.secondsAllowed = Level.seconds;
        Settings.active.timeLeft = Settings.active.secondsAllowed * 1000;
        Entity sprite = null;
        for (int i = GameScreen.slotFirst; i <= GameScreen.slotLast; ++i) {
            sprite = Entity.get((short)i);
            this.placeSprite(i, sprite);
            sprite.reset();
            this.setTile(sprite, false);
            sprite.setAnim((byte)6);
            sprite.setDirty(false);
        }
        // Each listed cell gets a tile and raises tilesLeft. The isVisible() check stops a duplicate
        // entry counting twice.
        if (Level.tiles != null) {
            for (int j = 0; j < Level.tiles.length; ++j) {
                sprite = Entity.get((short)Level.tiles[j]);
                if (!sprite.isVisible()) {
                    sprite.setAnim((byte)0);
                    sprite.setVisible(true);
                    this.setTile(sprite, true);
                    ++Settings.active.tilesLeft;
                }
            }
        }
        if (Level.crumblingTiles != null) {
            for (int k = 0; k < Level.crumblingTiles.length; ++k) {
                sprite = Entity.get((short)Level.crumblingTiles[k]);
                if (!sprite.isVisible()) {
                    sprite.setAnim((byte)2);
                    sprite.setVisible(true);
                    sprite.setFrozen(false);
                    this.setTile(sprite, true);
                    sprite.ticksPerFrame = 6;
                }
            }
        }
        Settings.active.moveDelay = (4 - (Settings.active.level - 1) / 10) * 2;
        this.initLevelState();
        if (!Settings.isSecondary()) {
            startCountdown();
        }
        else {
            if (GameScreen.lastLevel != Settings.active.level) {
                this.loadText(Settings.active.level);
                GameScreen.scrollPos = 0;
                GameScreen.lastLevel = Settings.active.level;
            }
            Settings.active.lives = 1;
            Settings.active.movesAllowed = true;
            Settings.active.countdown = 0;
            Settings.active.message = null;
            GameScreen.menuDirty = true;
            GameScreen.demoStep = 0;
            Settings.active.gameState = 2;
        }
        this.phase = 4;
    }

    /**
     * Loads the text for a tutorial page (with a locale suffix when GameCanvas.locale is not empty),
     * falling back to GameCanvas.getString(37). It wraps the text into lines no wider than the
     * screen minus two margins. Spaces and the final character end a word, '\r' is dropped and '\n'
     * forces a break.
     */
    private void loadText(final int page) {
        String text = null;
        try {
            final byte[] bytes = GameCanvas.loadBytes(new StringBuffer().append("/i").append(page).append("".equals(GameCanvas.locale) ? "" : new StringBuffer().append("__").append(GameCanvas.locale).toString()).append(".txt").toString());
            text = new String(bytes);
        }
        catch (Exception ex) {
            text = GameCanvas.getString(37);
        }
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        final int maxWidth = GameCanvas.screenWidth - 2 * GameScreen.margin;
        final Vector wrapped = new Vector();
        for (int pos = 0; pos < text.length(); ++pos) {
            final String ch = text.substring(pos, pos + 1);
            // The last character is sent to the word-end branch, so the final word is appended
            // even with no trailing space.
            if (!ch.equals(" ") && pos != text.length() - 1) {
                if (ch.equals("\n")) {
                    if (line.length() > 0) {
                        line.append(" ");
                    }
                    if (GameScreen.menuFont.stringWidth(new StringBuffer().append(line.toString()).append(word.toString()).toString()) > maxWidth) {
                        wrapped.addElement(line.toString());
                        line = new StringBuffer();
                    }
                    line.append(word.toString());
                    wrapped.addElement(line.toString());
                    line = new StringBuffer();
                    word = new StringBuffer();
                }
                else if (!ch.equals("\r")) {
                    word.append(ch);
                }
            }
            else {
                if (pos == text.length() - 1 && !ch.equals("\r")) {
                    word.append(ch);
                }
                if (line.length() > 0) {
                    if (GameScreen.menuFont.stringWidth(new StringBuffer().append(line.toString()).append(" ").append(word.toString()).toString()) > maxWidth) {
                        wrapped.addElement(line.toString());
                        line = new StringBuffer(word.toString());
                    }
                    else {
                        line.append(" ");
                        line.append(word.toString());
                    }
                }
                else {
                    line.append(word.toString());
                }
                word = new StringBuffer();
            }
        }
        // The remaining buffer always becomes the last line, so lines is never empty.
        wrapped.addElement(line);
        line = null;
        word = null;
        text = null;
        GameScreen.lines = new String[wrapped.size()];
        final Enumeration elements = wrapped.elements();
        int index = 0;
        while (elements.hasMoreElements()) {
            GameScreen.lines[index] = elements.nextElement().toString();
            ++index;
        }
    }

    /**
     * Draws digits right to left from x right, one every spacing px, covering places + 1 digits. The
     * digit is (value mod d) / (d / 10). With GameCanvas.powerOfTen(i + 1) as d, the score 4321
     * would show 1, 2, 3, 4, 0, 0 from right to left. Negative values draw nothing.
     */
    public final void drawDigits(final Graphics graphics, final int value, final byte sheet, final int firstFrame, final int right, final int y, final int places, final int spacing) {
        if (value < 0) {
            return;
        }
        for (int i = 0; i <= places; ++i) {
            final int d = GameCanvas.powerOfTen(i + 1);
            this.drawFrame((short)((value - value / d * d) / (d / 10) + firstFrame), sheet, (short)(right - i * spacing), (short)y, graphics);
        }
    }

    /**
     * Enters the 100-tick countdown with level number levelIndex - 9. Level 14 puts 1 and 4 into the
     * last two glyphs.
     */
    private static final void startCountdown() {
        Settings.active.gameState = 1;
        final int levelNumber = Settings.active.levelIndex - 10 + 1;
        Settings.active.message = null;
        GameScreen.digitPattern[GameScreen.digitPattern.length - 1] = levelNumber - levelNumber / 10 * 10;
        GameScreen.digitPattern[GameScreen.digitPattern.length - 2] = levelNumber / 10;
        Settings.active.countdown = 100;
        Settings.active.movesAllowed = false;
    }

    /**
     * Rebuilds the monsters from the level tables: the first drifterCount use Level.drifters with
     * group 2 and the next chaserCount use Level.chasers with group 3. Each monster's monsterData
     * packs its respawn bit 1, speed nibble, start cell (byte 1), appear second (byte 2) and
     * steering chance (byte 3).
     */
    private void setupMonsters() {
        Entity monster = null;
        Settings.active.moveCount = 0;
        for (int i = 0; i < Settings.active.monsterMoves.length; ++i) {
            Settings.active.monsterMoves[i] = 0;
        }
        Settings.active.monsterClock = Settings.active.secondsAllowed * 1000;
        Settings.active.monsterCount = 0;
        Settings.active.drifterCount = (byte)Level.drifterCount;
        Settings.active.monsterCount += Settings.active.drifterCount;
        Settings.active.chaserCount = (byte)Level.chaserCount;
        Settings.active.monsterCount += Settings.active.chaserCount;
        Settings.active.lastMonsterSlot = (short)(GameScreen.monsterStart + Settings.active.monsterCount - 1);
        int number = 0;
        int chaser = 0;
        int drifter = 0;
        short slot = GameScreen.monsterStart;
        while (slot <= Settings.active.lastMonsterSlot) {
            ++number;
            monster = Entity.get(slot);
            monster.reset();
            Settings.active.monsterData[number - 1] = 0;
            Settings.active.monsterTicks[number - 1] = 0;
            monster.moveIndex = Settings.active.moveCount;
            this.clearCellPair(monster);
            ++Settings.active.moveCount;
            monster.setAnim((byte)13);
            if (number <= Settings.active.drifterCount) {
                monster.group = 2;
                Settings.active.monsterData[number - 1] = this.withRespawn(Settings.active.monsterData[number - 1], Level.drifters[drifter][Level.RESPAWN] > 0);
                Settings.active.monsterData[number - 1] = this.withSpeed(Settings.active.monsterData[number - 1], Level.drifters[drifter][Level.SPEED]);
                Settings.active.monsterData[number - 1] = this.withStartCell(Settings.active.monsterData[number - 1], Level.drifters[drifter][Level.START_CELL]);
                Settings.active.monsterData[number - 1] = this.withAppearSecond(Settings.active.monsterData[number - 1], Level.drifters[drifter][Level.APPEAR_SECOND]);
                Settings.active.monsterData[number - 1] = this.withSteerChance(Settings.active.monsterData[number - 1], Level.drifters[drifter][Level.STEER_CHANCE]);
                ++drifter;
            }
            else {
                monster.group = 3;
                Settings.active.monsterData[number - 1] = this.withRespawn(Settings.active.monsterData[number - 1], Level.chasers[chaser][Level.RESPAWN] > 0);
                Settings.active.monsterData[number - 1] = this.withSpeed(Settings.active.monsterData[number - 1], Level.chasers[chaser][Level.SPEED]);
                Settings.active.monsterData[number - 1] = this.withStartCell(Settings.active.monsterData[number - 1], Level.chasers[chaser][Level.START_CELL]);
                Settings.active.monsterData[number - 1] = this.withAppearSecond(Settings.active.monsterData[number - 1], Level.chasers[chaser][Level.APPEAR_SECOND]);
                Settings.active.monsterData[number - 1] = this.withSteerChance(Settings.active.monsterData[number - 1], Level.chasers[chaser][Level.STEER_CHANCE]);
                ++chaser;
            }
            ++slot;
        }
    }

    /**
     * Converts a 1-based bonus slot number to its bonus sprite; 0 gives null.
     */
    private Entity slotAt(final int slotNumber) {
        if (slotNumber >= 1) {
            return Entity.get((short)(GameScreen.bonusStart + slotNumber - 1));
        }
        return null;
    }

    private void releaseSlot(final int slotNumber, final Entity cell) {
        final Entity bonus = this.slotAt(slotNumber);
        bonus.setVisible(false);
        --Settings.active.bonusCount;
        this.setBonusSlot(cell, 0);
    }

    private int withLive(final int data, final boolean value) {
        int result;
        if (value) {
            result = (data | 0x1);
        }
        else {
            result = (data & 0xFFFFFFFE);
        }
        return result;
    }

    private boolean isLive(final int data) {
        return (data & 0x1) != 0x0;
    }

    private int withRespawn(final int data, final boolean value) {
        int result;
        if (value) {
            result = (data | 0x2);
        }
        else {
            result = (data & 0xFFFFFFFD);
        }
        return result;
    }

    private boolean respawns(final int data) {
        return (data & 0x2) != 0x0;
    }

    /**
     * These setters OR into the field, so they assume it starts at 0, as setupMonsters guarantees.
     * The speed is capped at 15.
     */
    private int withSpeed(int data, byte value) {
        if (value > 15) {
            value = 15;
        }
        data |= value << 4;
        return data;
    }

    private int getSpeed(final int data) {
        return (data & 0xF0) >> 4;
    }

    private int withStartCell(final int data, final byte value) {
        return data | value << 8;
    }

    private int getStartCell(final int data) {
        return (data & 0xFF00) >> 8;
    }

    private int withAppearSecond(final int data, final byte value) {
        return data | value << 16;
    }

    private int getAppearSecond(final int data) {
        return (data & 0xFF0000) >> 16;
    }

    private int withSteerChance(final int data, final byte value) {
        return data | value << 24;
    }

    private int getSteerChance(final int data) {
        return (data & 0xFF000000) >> 24;
    }

    /**
     * Marks board cells whose corner lies in the rectangle for redraw (setDirty(true)), skipping
     * active and already dirty cells. It uses the 14x10 sheet-0 size.
     */
    public final void selectInRect(final int x1, final int y1, final int x2, final int y2) {
        final short w = GameScreen.cellW[0];
        final short h = GameScreen.cellH[0];
        Entity sprite = null;
        for (short i = GameScreen.slotFirst; i <= GameScreen.slotLast; ++i) {
            sprite = Entity.get(i);
            if (sprite.isVisible() && !sprite.isDirty() && !this.isActive(sprite)) {
                if (inRect(sprite.x, sprite.y, x1, y1, x2, y2) || inRect(sprite.x + w, sprite.y + h, x1, y1, x2, y2) || inRect(sprite.x + w, sprite.y, x1, y1, x2, y2) || inRect(sprite.x, sprite.y + h, x1, y1, x2, y2)) {
                    sprite.setDirty(true);
                }
            }
        }
    }

    private static final boolean inRect(final int x, final int y, final int left, final int top, final int right, final int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Reads input first, so keys are handled even before a round has started. The backdrop cleared
     * on the first frame covers any area outside 132x176. Drawing then dispatches on state: up to
     * 8 is the board, 9 the spiral and 10 or more the particle screen.
     */
    public final void paint(final Graphics graphics) {
        this.handleKeys(this.canvas.takeKeys());
        if (this.phase != 4) {
            return;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameScreen.clearScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameScreen.clearScreen = false;
        }
        if (Settings.active.gameState < 9) {
            this.drawGame(graphics);
        }
        else if (Settings.active.gameState == 9) {
            this.drawSpiral(graphics);
        }
        else {
            this.drawParticles(graphics);
        }
        if (Settings.active.message != null) {
            graphics.setColor(16777215);
            // The message sits at the middle of the view, or at a quarter of it in the secondary
            // mode, where the lower half of the view is off the visible layout.
            final int barY = GameScreen.viewY + 176 / (Settings.isSecondary() ? 4 : 2) - GameScreen.scanFont.getHeight() / 2;
            graphics.fillRect(GameScreen.viewX, barY, 132, GameScreen.scanFont.getHeight() + 2);
            graphics.setColor(0);
            graphics.setFont(GameScreen.scanFont);
            graphics.drawString(Settings.active.message, GameCanvas.centerX, barY + 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (GameScreen.paused) {
            this.drawScanner(graphics);
        }
        else if (Settings.active.gameState == 1) {
            this.drawCountdown(graphics);
        }
        if (Settings.isSecondary() && GameScreen.menuDirty) {
            this.drawMenu(graphics);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (!Settings.isSecondary()) {
            graphics.drawImage(GameScreen.leftImage, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.drawImage(GameScreen.rightImage, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * The countdown digits drop in along a wave that is phased per glyph. The amplitude goes to
     * zero over the last 26 ticks.
     */
    public final void drawCountdown(final Graphics graphics) {
        int amplitude;
        if (Settings.active.countdown < 26) {
            if (Settings.active.countdown < 10) {
                amplitude = GameCanvas.scaledDigits(0, 0, 1);
            }
            else {
                amplitude = GameCanvas.scaledDigits((Settings.active.countdown - 10) / 2, 0, 1);
            }
        }
        else {
            amplitude = GameCanvas.scaledDigits(8, 0, 1);
        }
        final int phaseStep = GameCanvas.scaledDigits(0, 78, 1);
        int angle = GameCanvas.scaledDigits(Settings.active.countdown / 4, 0, 1);
        int offset = 0;
        for (int i = 0; i < GameScreen.digitPattern.length; ++i) {
            if (GameScreen.digitPattern[i] >= 0) {
                offset = GameCanvas.fixedToInt(GameCanvas.fixedMul(amplitude, GameCanvas.cos(angle)));
                this.drawFrame((short)GameScreen.digitPattern[i], (byte)6, (short)(i * 14 + GameScreen.digitStartX + GameScreen.viewX), (short)(GameScreen.viewY + 88 + offset), graphics);
            }
            angle = GameCanvas.add(phaseStep, angle);
        }
    }

    public final void drawMenu(final Graphics graphics) {
        graphics.setColor(0);
        final int half = GameCanvas.screenHeight / 2;
        graphics.setClip(0, 0, GameCanvas.screenWidth, half);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, half);
        if (GameScreen.scrollPos > 0) {
            this.drawFrame((short)7, (byte)8, (short)(GameCanvas.screenWidth / 2 - GameScreen.cellW[8] / 2), (short)0, graphics);
        }
        if (GameScreen.scrollPos < GameScreen.lines.length - GameScreen.visibleLines) {
            this.drawFrame((short)6, (byte)8, (short)(GameCanvas.screenWidth / 2 - GameScreen.cellW[8] / 2), (short)(half - GameScreen.cellH[8]), graphics);
        }
        if (Settings.active.level > 0) {
            this.drawFrame((short)4, (byte)8, (short)0, (short)(half / 2 - GameScreen.cellH[8] / 2), graphics);
        }
        if (Settings.active.level < 9) {
            this.drawFrame((short)5, (byte)8, (short)(GameCanvas.screenWidth - GameScreen.cellW[8]), (short)(half / 2 - GameScreen.cellH[8] / 2), graphics);
        }
        graphics.setFont(GameScreen.menuFont);
        graphics.setColor(16777215);
        if (GameScreen.lines != null) {
            int y = GameScreen.margin;
            for (int j = 0; j < GameScreen.visibleLines && j < GameScreen.lines.length; ++j) {
                graphics.drawString(GameScreen.lines[GameScreen.scrollPos + j], GameScreen.margin, y, Graphics.TOP | Graphics.LEFT);
                y += GameScreen.menuFont.getHeight();
            }
        }
    }

    public static final void clearBackground(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameScreen.viewY != 0 || GameScreen.viewX != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        graphics.setColor(Settings.active.boardColor);
        graphics.fillRect(GameScreen.viewX, GameScreen.viewY - 12, 132, 176);
    }

    /**
     * Each tick stamps a random particle into the off-screen buffer and adds 111 points.
     */
    public final void drawParticles(final Graphics graphics) {
        if (GameScreen.bufferDirty) {
            clearBackground(GameCanvas.buffer.getGraphics());
            GameScreen.bufferDirty = false;
        }
        if (!GameScreen.paused) {
            final int x = Math.abs(this.random.nextInt()) % 132 + GameScreen.viewX;
            final int y = Math.abs(this.random.nextInt()) % 176 + GameScreen.viewY - 12;
            final int frame = Math.abs(this.random.nextInt()) % 5 + 6;
            final Graphics target = GameCanvas.buffer.getGraphics();
            target.setClip(GameScreen.viewX, GameScreen.viewY - 12, 132, 176);
            this.drawFrame((short)frame, (byte)7, (short)x, (short)y, target);
            this.addScore(111);
        }
        graphics.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawDigits(graphics, Settings.active.score, (byte)4, 0, GameScreen.scoreBarX + GameScreen.viewX, GameScreen.viewY - 12, 5, 9);
    }

    /**
     * Draws a spiral of 80 - countdown frames around the screen centre. While paused it just clears
     * the screen and ends the wait by setting countdown to 0.
     */
    public final void drawSpiral(final Graphics graphics) {
        if (!GameScreen.paused) {
            if (Settings.active.countdown <= 0) {
                return;
            }
            int radius = GameScreen.spiralRadius;
            int radiusStep = GameScreen.spiralRadiusStep;
            int angleStep = GameScreen.spiralAngleStep;
            int angle = GameCanvas.scaledDigits(Settings.active.countdown, 0, 1);
            for (int i = 0; i < 80 - Settings.active.countdown; ++i) {
                final int dx = GameCanvas.fixedToInt(GameCanvas.fixedMul(radius, GameCanvas.cos(angle)));
                final int dy = GameCanvas.fixedToInt(GameCanvas.fixedMul(radius, GameCanvas.sin(angle)));
                this.drawFrame((short)(Settings.active.countdown % 7), (byte)5, (short)(GameCanvas.screenWidth / 2 + dx), (short)(GameCanvas.screenHeight / 2 + dy), graphics);
                angle = GameCanvas.add(angle, angleStep);
                radius = GameCanvas.add(radius, radiusStep);
            }
        }
        else {
            clearBackground(graphics);
            Settings.active.countdown = 0;
        }
    }

    /**
     * Repaints the HUD strip only when dirty. With no timers running, the buffered board is
     * redrawn (fully on bufferDirty, otherwise only dirty cells). While sprites are moving, their
     * areas are erased and queued, so the buffer stays free of the moving sprites. The moving
     * sprites are then drawn over the copied buffer in getDepth() order.
     */
    public final void drawGame(final Graphics graphics) {
        if (GameScreen.hudDirty && !Settings.isSecondary()) {
            graphics.setColor(Settings.active.boardColor);
            graphics.fillRect(GameScreen.viewX, GameScreen.viewY - 12, 132, 12);
            this.drawDigits(graphics, Settings.active.score, (byte)4, 0, GameScreen.scoreBarX + GameScreen.viewX, GameScreen.viewY - 12, 5, 9);
            this.drawDigits(graphics, Settings.active.timeLeft / 1000, (byte)4, 0, GameScreen.timeBarX + GameScreen.viewX, GameScreen.viewY - 12, 2, 9);
            for (int i = 0; i < Settings.active.lives; ++i) {
                this.drawFrame((short)10, (byte)4, (short)(GameScreen.scoreBarX + GameScreen.viewX + 9 + 4 + i * 9), (short)(GameScreen.viewY - 12), graphics);
            }
            GameScreen.hudDirty = false;
        }
        if (Settings.active.movingBehind == 0) {
            if (GameScreen.redraw || GameScreen.bufferDirty) {
                boolean fullRedraw = false;
                if (GameScreen.bufferDirty) {
                    fullRedraw = true;
                    GameScreen.bufferGraphics = GameCanvas.buffer.getGraphics();
                    GameScreen.bufferGraphics.setColor(Settings.active.boardColor);
                    GameScreen.bufferGraphics.fillRect(0, 0, 132, 164);
                    GameScreen.bufferDirty = false;
                }
                this.drawSprites(GameScreen.bufferGraphics, !fullRedraw);
            }
        }
        else {
            GameScreen.drawQueue = null;
            GameScreen.bufferGraphics.setColor(Settings.active.boardColor);
            if (!GameScreen.bufferDirty) {
                for (short index = 0; index < Entity.count(); ++index) {
                    final Entity sprite = Entity.get(index);
                    if (this.isActive(sprite) && !this.isInFront(sprite)) {
                        GameScreen.bufferGraphics.setClip(sprite.x, sprite.y - 8, GameScreen.cellW[2], GameScreen.cellH[2] + 8);
                        GameScreen.bufferGraphics.fillRect(sprite.x, sprite.y - 8, GameScreen.cellW[2], GameScreen.cellH[2] + 8);
                        this.selectInRect(sprite.x, sprite.y - 8, sprite.x + GameScreen.cellW[2], sprite.y + GameScreen.cellH[2]);
                        GameScreen.drawQueue = this.insertSorted(GameScreen.drawQueue, sprite);
                    }
                }
                GameScreen.bufferGraphics.setClip(0, 0, 132, 164);
            }
            else {
                GameScreen.bufferGraphics.fillRect(0, 0, 132, 164);
            }
            this.flushQueue(GameScreen.bufferGraphics, 0, 0);
            this.drawSprites(GameScreen.bufferGraphics, !GameScreen.bufferDirty);
            GameScreen.bufferDirty = false;
        }
        graphics.setClip(GameScreen.viewX, GameScreen.viewY, 132, 164);
        graphics.drawImage(GameCanvas.buffer, GameScreen.viewX, GameScreen.viewY, Graphics.TOP | Graphics.LEFT);
        GameScreen.redraw = false;
        GameScreen.drawQueue = null;
        Entity sprite = null;
        for (short index = (short)(GameScreen.slotLast + 1); index <= Settings.active.lastMonsterSlot; ++index) {
            sprite = Entity.get(index);
            if (sprite.isVisible()) {
                if (!this.isActive(sprite)) {
                    GameScreen.drawQueue = this.insertSorted(GameScreen.drawQueue, sprite);
                }
                else {
                    if (!this.isInFront(sprite)) {
                        continue;
                    }
                    GameScreen.drawQueue = this.insertSorted(GameScreen.drawQueue, sprite);
                }
            }
        }
        this.flushQueue(graphics, GameScreen.viewX, GameScreen.viewY);
        graphics.setClip(GameScreen.viewX, GameScreen.viewY, 132, 164);
    }

    private void drawSprites(final Graphics graphics, final boolean dirtyOnly) {
        Entity sprite = null;
        for (short i = GameScreen.slotFirst; i <= GameScreen.slotLast; ++i) {
            sprite = Entity.get(i);
            // When dirtyOnly is true, only dirty cells are drawn, which keeps partial redraws
            // cheap. Pose 4 hides the cell and clears its marks instead of drawing.
            if (sprite.isVisible() && !this.isActive(sprite) && ((dirtyOnly && sprite.isDirty()) || !dirtyOnly)) {
                if (sprite.animId == 3 || sprite.animId == 4) {
                    graphics.setColor(Settings.active.boardColor);
                    graphics.setClip(0, 0, 132, 176);
                    graphics.fillRect(sprite.x, sprite.y, GameScreen.cellW[sprite.group], GameScreen.cellH[sprite.group]);
                }
                if (sprite.animId != 4) {
                    this.drawFrame(sprite.getTableFrame(), sprite.group, sprite.x, sprite.y, graphics);
                }
                else {
                    sprite.setVisible(false);
                    sprite.setFrozen(true);
                    this.setMonster(sprite, false);
                    this.setHero(sprite, false);
                }
                sprite.setDirty(false);
            }
        }
    }

    /**
     * Empties the draw queue as it goes, leaving drawQueue null afterwards.
     */
    private void flushQueue(final Graphics graphics, final int offsetX, final int offsetY) {
        for (; GameScreen.drawQueue != null; GameScreen.drawQueue = GameScreen.drawQueue.link) {
            this.drawFrame(GameScreen.drawQueue.getTableFrame(), GameScreen.drawQueue.group, (short)(GameScreen.drawQueue.x + offsetX), (short)(GameScreen.drawQueue.y + offsetY), graphics);
        }
    }

    /**
     * Reads one sprite sheet as a frame count, a shared header block and one body per frame. Each
     * image is rebuilt as GameCanvas.PNG_HEADER + header + body + GameCanvas.PNG_TRAILER. A frame
     * that cannot be decoded becomes a 1x1 image. A failed read leaves that sheet short or null.
     */
    private void loadFrames(final int sheet, final String name) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(name));
            final int frameCount = in.readInt();
            GameScreen.frames[sheet] = new Image[frameCount];
            final int headerLength = in.readInt();
            final byte[] header = new byte[headerLength];
            in.readFully(header);
            for (int frame = 0; frame < frameCount; ++frame) {
                final int bodyLength = in.readInt();
                final byte[] png = new byte[GameCanvas.PNG_HEADER.length + GameCanvas.PNG_TRAILER.length + bodyLength + headerLength];
                System.arraycopy(GameCanvas.PNG_HEADER, 0, png, 0, GameCanvas.PNG_HEADER.length);
                System.arraycopy(header, 0, png, GameCanvas.PNG_HEADER.length, header.length);
                in.readFully(png, GameCanvas.PNG_HEADER.length + header.length, bodyLength);
                System.arraycopy(GameCanvas.PNG_TRAILER, 0, png, bodyLength + GameCanvas.PNG_HEADER.length + header.length, GameCanvas.PNG_TRAILER.length);
                try {
                    GameScreen.frames[sheet][frame] = Image.createImage(png, 0, png.length);
                }
                catch (Exception ex) {
                    GameScreen.frames[sheet][frame] = Image.createImage(1, 1);
                }
            }
        }
        catch (Exception ex2) {}
        finally {
            try {
                in.close();
            }
            catch (Exception ex3) {}
        }
    }

    private final synchronized void loadImages() {
        try {
            this.loadFrames(0, "/ts1");
            this.loadFrames(1, "/ts2");
            this.loadFrames(2, "/ts3");
            this.loadFrames(3, "/ts4");
            // Sheet indices do not follow the file numbers (index 4 is ts6, 5 is ts8, 6 is ts5).
            // drawFrame and cellW/cellH use these indices.
            this.loadFrames(5, "/ts8");
            this.loadFrames(6, "/ts5");
            this.loadFrames(4, "/ts6");
            this.loadFrames(7, "/ts7");
            this.loadFrames(8, "/ts9");
        }
        catch (Exception ex) {}
    }

    /**
     * Only the low byte of frame is used as the frame index.
     */
    public final void drawFrame(final short frame, final byte sheet, final short x, final short y, final Graphics graphics) {
        graphics.drawImage(GameScreen.frames[sheet][(short)(frame & 0xFF)], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
