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
 * per-sprite state is packed into the int field L. Which bits are used depends on the sprite kind,
 * as laid out at the accessors below.
 */
public final class GameScreen implements Runnable {
    private Thread thread;
    private volatile boolean initialized;
    private Random random = new Random(System.currentTimeMillis());
    private static final Font scanFont = Font.getFont(64, 0, 8);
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
    private static Font menuFont = Font.getFont(64, 0, 8);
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

    public final void setCanvas(GameCanvas obj) {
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
     * Relaunches the worker thread in phase 2, so startRound runs off the caller's thread. Settings.active.level
     * is incremented before the new round reads it.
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
     * machine keyed by Settings.active.gameState, and only once phase is 4.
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
            // Running state. The checks below can each end the tick early by switching Settings.active.gameState and
            // setting a 50-tick or 80-tick countdown in Settings.active.countdown.
            if (Settings.active.gameState == 2) {
                // Every 10th tick, s and a each drop by 200. With d = 60, s starts at 60000 and
                // reaches 0 after 300 decrements, which is 3000 ticks. The HUD shows s / 1000.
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
                    // Fires once per level (guarded by R), when s first reaches 10000 or less. It
                    // also drops T from 4 to 1, which changes how updateMonsters compares its
                    // counter.
                    if (Settings.active.timeLeft <= 10000 && !Settings.active.lowTimeWarned) {
                        Settings.active.lowTimeWarned = true;
                        Settings.active.gameState = 8;
                        Settings.active.message = GameCanvas.getString(32);
                        Settings.active.waitDivisor = 1;
                        Settings.active.movesAllowed = false;
                        Settings.active.countdown = 50;
                    }
                }
                // K counts uncleared cells, so reaching 0 ends the level. A level number of 40 or
                // more (b - 9) takes the e = 10 path; otherwise the remaining time is paid as a
                // bonus of s / 100.
                if (Settings.active.tilesLeft <= 0) {
                    GameScreen.music.play(2);
                    Settings.active.levelDone = true;
                    int n = Settings.active.levelIndex - 10 + 1;
                    if (n >= 40) {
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
                final Entity sprite = Entity.get(GameScreen.heroSlot);
                // The chance of starting a slot effect grows with the time since the last cell was
                // cleared. The effect only starts while O is below 5 and the hero is in poses 2-5.
                // Y is set to 99999 after a spawn, which makes the modulo test rarely pass until a
                // new clear lowers Y.
                if ((sprite.animId == 2 || sprite.animId == 3 || sprite.animId == 4 || sprite.animId == 5) && Settings.active.bonusCount < 5 && Math.abs(this.random.nextInt()) % Settings.active.clearInterval / 10 == 0) {
                    final short n2 = (short)(Math.abs(this.random.nextInt()) % 70);
                    final Entity sprite2 = Entity.get((short)(GameScreen.slotFirst + n2));
                    // Only a set cell qualifies: bit 0 on, no layer, and neither bit 1 nor bit 2
                    // set.
                    if (hasTile(sprite2) && getBonusSlot(sprite2) == 0 && !hasMonster(sprite2) && !this.hasHero(sprite2)) {
                        ++Settings.active.bonusCount;
                        Entity slot = null;
                        int layer = 0;
                        // Picks the first idle pool-2 slot and records its 1-based position as the
                        // cell's layer. With O below 5 and 5 slots, a free one is expected. If
                        // none is free, layer stays 0 and slot is the last one checked.
                        for (short n3 = 0; n3 < 5; ++n3) {
                            slot = Entity.get((short)(GameScreen.bonusStart + n3));
                            if (!slot.isVisible()) {
                                layer = n3 + 1;
                                break;
                            }
                        }
                        this.setBonusSlot(sprite2, layer);
                        slot.setVisible(true);
                        slot.setAnim((byte)Settings.active.bonusAnim);
                        this.placeStanding(n2, slot);
                        Settings.active.lastClearTime = -1L;
                        Settings.active.clearInterval = 99999;
                    }
                }
                if (!Settings.isSecondary()) {
                    ++Settings.active.heroIdleTicks;
                }
                // Bit 0x20 means a hop is in progress. Otherwise, after 200 idle ticks, a one-time
                // check drops the hero if none of the four neighbour cells has bit 0 set.
                if ((sprite.bits & 0x20) != 0x0) {
                    this.stepMove(sprite);
                }
                else if (!Settings.active.idleChecked && Settings.active.heroIdleTicks > 200) {
                    Settings.active.idleChecked = true;
                    sprite.queuedAnim = -1;
                    sprite.setAnim((byte)0);
                    int n4 = 1;
                    final int cellIndex = this.getCellIndex(sprite);
                    for (int n5 = 0; n5 <= 3 && n4 != 0; ++n5) {
                        final int neighborIndex = this.neighborIndex(cellIndex, (byte)n5);
                        n4 = (neighborIndex != 255 && hasTile(Entity.get((short)(neighborIndex + GameScreen.slotFirst))) ? 0 : 1);
                    }
                    if (n4 != 0) {
                        this.updateCellFlags(cellIndex, cellIndex, sprite);
                        this.handleCell(cellIndex, sprite);
                    }
                }
                if (Settings.active.monsterCount > 0) {
                    this.updateMonsters();
                }
                // q is set by handleCell when a hero landing matched a monster path. crossesMonster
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
                // Walks the sprites above the board until M + N active timers have been handled,
                // or until the last pool-3 sprite (V).
                if (Settings.active.movingInFront > 0 || Settings.active.movingBehind > 0) {
                    Entity sprite3 = null;
                    short n6 = 0;
                    for (short n7 = (short)(GameScreen.slotLast + 1); n7 <= Settings.active.lastMonsterSlot && n6 < Settings.active.movingInFront + Settings.active.movingBehind; ++n7) {
                        sprite3 = Entity.get(n7);
                        if (this.isActive(sprite3)) {
                            if (this.isExpired(sprite3)) {
                                this.removeActive(sprite3);
                                ++n6;
                                // An expired timer's effect depends on the sprite kind: C_2 == 1
                                // loses a life, kinds 2 and 3 either land on a cell or take frame
                                // 12, and pool sprites are hidden. O is decremented only for
                                // sprites whose B equals Settings.active.bonusAnim.
                                if (sprite3.group == 1) {
                                    this.loseLife(sprite);
                                    Settings.active.gameState = 4;
                                    Settings.active.countdown = 50;
                                    Settings.active.movesAllowed = false;
                                    Settings.active.message = GameCanvas.getString(26);
                                }
                                else if (sprite3.group == 2 || sprite3.group == 3) {
                                    if (sprite3.animId == 0) {
                                        this.handleCell(this.getCellIndex(sprite3), sprite3);
                                        sprite3.setAnim((byte)1);
                                        sprite3.queuedAnim = 2;
                                    }
                                    else {
                                        sprite3.setAnim((byte)12);
                                    }
                                }
                                else {
                                    sprite3.setVisible(false);
                                    sprite3.setFrozen(true);
                                    if (sprite3.animId != Settings.active.bonusAnim) {
                                        continue;
                                    }
                                    --Settings.active.bonusCount;
                                }
                            }
                            else {
                                this.updateTimer(sprite3);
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
                    final boolean b = Settings.active.gameState == 5;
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
                        if (!b) {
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
     * Adds to the score D. It grants one extra life (L) the first time D passes 30000 in a game; P
     * stops it repeating.
     */
    private void addScore(final int n) {
        Settings.active.score += n;
        GameScreen.hudDirty = true;
        if (!Settings.active.extraLifeGiven && Settings.active.score > 30000) {
            Settings.active.extraLifeGiven = true;
            ++Settings.active.lives;
        }
    }

    // True when the hero's last move is the reverse of some monster's move (head-on crossing).
    private boolean crossesMonster() {
        // Each o[i] packs from << 8 | to for monster i, and r packs the hero's last move the same
        // way. Swapping the bytes of a monster's move 12 -> 5 (0x0C05) gives 0x050C, which equals
        // the hero move 5 -> 12.
        for (int i = 0; i < Settings.active.moveCount; ++i) {
            final short swapped = (short)((short)(Settings.active.monsterMoves[i] >> 8) | (Settings.active.monsterMoves[i] & 0xFF) << 8);
            if (Settings.active.heroMove == swapped) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts ticks in m[n] and only acts once it passes U. U is 8 on levels 1-10 and falls by 2
     * every ten levels. The move goes ahead unless the neighbour in direction b is flagged with
     * bit 1; if it is blocked, the sprite shows frame 2 and retries later. A move off the board
     * (255) is allowed and ends in handleCell's fall branch.
     */
    private final void tryMove(final Entity sprite, final byte b, final byte i, final int n) {
        ++Settings.active.monsterTicks[n];
        if (Settings.active.monsterTicks[n] > Settings.active.moveDelay) {
            final int neighborIndex = this.neighborIndex(this.getCellIndex(sprite), b);
            int n3 = 1;
            if (neighborIndex != 255) {
                n3 = (this.hasMonster(Entity.get((short)neighborIndex)) ? 0 : 1);
            }
            if (n3 != 0) {
                Settings.active.monsterTicks[n] = 0;
                this.startMove(sprite, b);
                sprite.setAnim(i);
            }
            else {
                sprite.setAnim((byte)2);
            }
        }
    }

    /**
     * Handles pool-3 monster n. If l[n] bit 0 is clear, the monster is waiting to spawn; it
     * appears once the elapsed seconds (d - a / 1000) reach byte 2 of l[n]. Once live, it acts
     * according to its pose B.
     */
    private void updateMonsters() {
        for (short n = 0; n < Settings.active.monsterCount; ++n) {
            if (this.isLive(Settings.active.monsterData[n])) {
                final Entity monster = Entity.get((short)(GameScreen.monsterStart + n));
                if (monster.animId == 2) {
                    ++Settings.active.monsterTicks[n];
                    // The counter is divided by T, which is 4 normally and 1 after the low-time
                    // trigger. With a nibble of 3, a monster therefore waits past 15 ticks at
                    // first and past 3 ticks afterwards.
                    if (Settings.active.monsterTicks[n] / Settings.active.waitDivisor > this.getSpeed(Settings.active.monsterData[n])) {
                        if (monster.group == 2) {
                            this.chooseRandomDir(monster, n);
                        }
                        else {
                            this.chooseDirection(monster, n);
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
                    this.tryMove(monster, (byte)0, (byte)7, n);
                }
                else if (monster.animId == 4) {
                    this.tryMove(monster, (byte)1, (byte)8, n);
                }
                else if (monster.animId == 5) {
                    this.tryMove(monster, (byte)3, (byte)9, n);
                }
                else if (monster.animId == 6) {
                    this.tryMove(monster, (byte)2, (byte)10, n);
                }
                else if (monster.animId == 11) {
                    this.clearCellPair(monster);
                    if (!this.isActive(monster)) {
                        this.setTarget(monster, GameCanvas.screenHeight, false);
                    }
                }
                else if (monster.animId == 12 && this.respawns(Settings.active.monsterData[n])) {
                    Settings.active.monsterData[n] = this.withLive(Settings.active.monsterData[n], false);
                    monster.bits = 0;
                }
            }
            else if (Settings.active.secondsAllowed - Settings.active.monsterClock / 1000 >= this.getAppearSecond(Settings.active.monsterData[n])) {
                Settings.active.monsterData[n] = this.withLive(Settings.active.monsterData[n], true);
                final Entity sprite = Entity.get((short)(GameScreen.monsterStart + n));
                sprite.setAnim((byte)0);
                sprite.ticksPerFrame = 3;
                sprite.setFrozen(false);
                this.placeStanding(this.getStartCell(Settings.active.monsterData[n]), sprite);
                this.setCellIndex(this.getStartCell(Settings.active.monsterData[n]), sprite);
                // Drops from the stored y (sprite.y before placement) to the placed position, then
                // clears G.
                this.setTarget(sprite, sprite.y, true);
                sprite.y = 0;
                sprite.setVisible(true);
            }
        }
    }

    /**
     * Kind-2 movement uses only down-right (2) and down-left (3). If both or neither cell is set,
     * the choice is a coin flip. If exactly one is, byte 3 of l[n] gives the percent chance of
     * stepping toward the set cell (pose 6 for direction 2, pose 5 for direction 3).
     */
    private void chooseRandomDir(final Entity sprite, final int n) {
        sprite.ticksPerFrame = 1;
        Settings.active.monsterTicks[n] = 0;
        final int neighborIndex = this.neighborIndex(this.getCellIndex(sprite), (byte)2);
        final int neighborIndex2 = this.neighborIndex(this.getCellIndex(sprite), (byte)3);
        boolean b = neighborIndex != 255;
        boolean b2 = neighborIndex2 != 255;
        if (b) {
            b = hasTile(Entity.get((short)(neighborIndex + GameScreen.slotFirst)));
        }
        if (b2) {
            b2 = hasTile(Entity.get((short)(neighborIndex2 + GameScreen.slotFirst)));
        }
        if (b && b2) {
            if ((this.random.nextInt() & 0x1) != 0x0) {
                sprite.setAnim((byte)6);
            }
            else {
                sprite.setAnim((byte)5);
            }
        }
        else if (!b && !b2) {
            if ((this.random.nextInt() & 0x1) != 0x0) {
                sprite.setAnim((byte)6);
            }
            else {
                sprite.setAnim((byte)5);
            }
        }
        else if (Math.abs(this.random.nextInt()) % 100 < this.getSteerChance(Settings.active.monsterData[n])) {
            if (b) {
                sprite.setAnim((byte)6);
            }
            else {
                sprite.setAnim((byte)5);
            }
        }
        else if (b) {
            sprite.setAnim((byte)5);
        }
        else {
            sprite.setAnim((byte)6);
        }
    }

    /**
     * Picks the direction toward the hero 96% of the time (roll 4..99) and a random one otherwise,
     * plus a different random fallback direction. If both targets are open, the monster only turns
     * toward the first without calling startMove. A blocked target or one off the board (255)
     * counts as closed. If neither is open, direction stays -1 and no pose is set.
     */
    private void chooseDirection(final Entity sprite, final int n) {
        sprite.ticksPerFrame = 1;
        Settings.active.monsterTicks[n] = 0;
        int direction = -1;
        final Entity hero = Entity.get(GameScreen.heroSlot);
        int n2;
        if (Math.abs(this.random.nextInt()) % 100 > 3) {
            if (hero.x <= sprite.x) {
                if (hero.y <= sprite.y) {
                    n2 = 0;
                }
                else {
                    n2 = 3;
                }
            }
            else if (hero.y <= sprite.y) {
                n2 = 1;
            }
            else {
                n2 = 2;
            }
        }
        else {
            n2 = Math.abs(this.random.nextInt()) % 4;
        }
        int n3 = n2;
        // Needs at least two possible directions. % 4 always yields one different from n2, so the
        // loop ends.
        while (n3 == n2) {
            n3 = Math.abs(this.random.nextInt()) % 4;
        }
        final int neighborIndex = this.neighborIndex(this.getCellIndex(sprite), (byte)n2);
        final int neighborIndex2 = this.neighborIndex(this.getCellIndex(sprite), (byte)n3);
        boolean b3 = neighborIndex != 255;
        boolean b4 = neighborIndex2 != 255;
        if (b3) {
            final Entity sprite2 = Entity.get((short)(neighborIndex + GameScreen.slotFirst));
            b3 = hasTile(sprite2);
            if (b3) {
                b3 = !hasMonster(sprite2);
            }
        }
        if (b4) {
            final Entity sprite3 = Entity.get((short)(neighborIndex2 + GameScreen.slotFirst));
            b4 = hasTile(sprite3);
            if (b4) {
                b4 = !hasMonster(sprite3);
            }
        }
        if (b3 && b4) {
            direction = n2;
        }
        else if (b3) {
            this.startMove(sprite, (byte)n2);
            direction = n2;
        }
        else if (b4) {
            this.startMove(sprite, (byte)n3);
            direction = n3;
        }
        switch (direction) {
            case 0: {
                sprite.setAnim((byte)3);
                break;
            }
            case 1: {
                sprite.setAnim((byte)4);
                break;
            }
            case 2: {
                sprite.setAnim((byte)6);
                break;
            }
            case 3: {
                sprite.setAnim((byte)5);
                break;
            }
        }
        sprite.queuedAnim = -1;
    }

    /**
     * Inserts j into a singly linked list (via I_2) kept in ascending order of Z(), and returns
     * the head. j becomes the new head when it sorts before the current head. Ties go before the
     * existing entry.
     */
    private Entity insertSorted(final Entity i, final Entity j) {
        if (i != null) {
            for (Entity l = i; l != null; l = l.link) {
                if (j.getDepth() <= l.getDepth()) {
                    j.link = l;
                    return j;
                }
                if (l.link == null) {
                    l.link = j;
                    j.link = null;
                    break;
                }
                if (l.link.getDepth() >= j.getDepth()) {
                    j.link = l.link;
                    l.link = j;
                    break;
                }
            }
        }
        else {
            j.link = null;
            return j;
        }
        return i;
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
        graphics.drawString(GameCanvas.getString(38), GameCanvas.centerX, y + 1, 16 | 1);
    }

    /**
     * Resumes play in the Settings.setSecondary(false) mode, starting paused. The screen is
     * cleared only when the display is larger than the 132x176 play area.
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
     * lives and F = S - 1, so that startNextLevel's increment makes F equal to S.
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
     * Starts the Settings.setSecondary(true) mode at F = 0. lastLevel = -1 forces loadText to run for the first
     * round.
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
     * Applies one input bitmask. While Settings.isSecondary() is true, direct input is replaced by a scripted key
     * from B.L[F]. A new key is emitted every repeatDelay (20) calls once u reaches 0; the
     * sequence loops, and other calls pass 0.
     */
    public final void handleKeys(int n) {
        if ((n & 0x1000000) != 0x0) {
            this.goBack();
        }
        else if ((n & 0x2000000) != 0x0) {
            if (!Settings.isSecondary()) {
                this.setPaused(true);
            }
        }
        else if ((n & 0x8000000) != 0x0 && !Settings.isSecondary()) {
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
                if (!GameScreen.cheatDone && Settings.active.level == 9 && (n & GameScreen.codeMasks[GameScreen.codeIndex]) != 0x0) {
                    ++GameScreen.codeIndex;
                    if (GameScreen.codeIndex == GameScreen.codeMasks.length) {
                        GameScreen.cheatDone = true;
                        Settings.primary.highestLevel = 40;
                        this.goBack();
                    }
                }
                else if ((n & 0x8000) != 0x0) {
                    ++GameScreen.scrollPos;
                    // Clamps scrolling so the last page still fills visibleLines. The clamp runs
                    // before the menu is repainted.
                    if (GameScreen.scrollPos > GameScreen.lines.length - GameScreen.visibleLines) {
                        --GameScreen.scrollPos;
                    }
                    GameScreen.menuDirty = true;
                }
                else if ((n & 0x1000) != 0x0) {
                    --GameScreen.scrollPos;
                    if (GameScreen.scrollPos < 0) {
                        GameScreen.scrollPos = 0;
                    }
                    GameScreen.menuDirty = true;
                }
                else if ((n & 0x2000) != 0x0) {
                    if (Settings.active.level > 0) {
                        --Settings.active.level;
                        this.startRound();
                    }
                    GameScreen.codeIndex = 0;
                }
                else if ((n & 0x4000) != 0x0 && Settings.active.level < 9) {
                    ++Settings.active.level;
                    this.startRound();
                }
            }
            if (GameScreen.heroLanded) {
                if (Settings.active.countdown <= 0) {
                    n = Level.demoMoves[Settings.active.level][GameScreen.demoStep];
                    ++GameScreen.demoStep;
                    if (GameScreen.demoStep >= Level.demoMoves[Settings.active.level].length) {
                        GameScreen.demoStep = 0;
                    }
                    Settings.active.countdown = GameScreen.repeatDelay;
                }
                else {
                    n = 0;
                    --Settings.active.countdown;
                }
            }
            else {
                n = 0;
            }
        }
        // Keys move the hero only while t is set. During the countdown (e = 1, once u has fallen
        // to 95 or less) or the end-of-level wait (e = 9, u at 75 or less), any direction key
        // skips the rest of the wait.
        if (!GameScreen.paused) {
            if (Settings.active.movesAllowed) {
                if ((n & 0x200000) != 0x0 || (n & 0x2) != 0x0) {
                    this.startMove(Entity.get(GameScreen.heroSlot), (byte)0);
                }
                else if ((n & 0x100000) != 0x0 || (n & 0x4) != 0x0) {
                    this.startMove(Entity.get(GameScreen.heroSlot), (byte)1);
                }
                else if ((n & 0x800000) != 0x0 || (n & 0x10) != 0x0) {
                    this.startMove(Entity.get(GameScreen.heroSlot), (byte)3);
                }
                else if ((n & 0x400000) != 0x0 || (n & 0x20) != 0x0) {
                    this.startMove(Entity.get(GameScreen.heroSlot), (byte)2);
                }
                else if (GameScreen.cheatDone) {
                    if ((n & 0x400) != 0x0) {
                        Settings.active.tilesLeft = 0;
                    }
                    else if ((n & 0x800) != 0x0) {
                        this.addScore(1000);
                    }
                }
            }
            else if ((Settings.active.gameState == 1 || Settings.active.gameState == 9) && ((n & 0x200000) != 0x0 || (n & 0x2) != 0x0 || (n & 0x100000) != 0x0 || (n & 0x4) != 0x0 || (n & 0x800000) != 0x0 || (n & 0x10) != 0x0 || (n & 0x400000) != 0x0 || (n & 0x20) != 0x0)) {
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
     * slotFirst/slotLast), then the hero, the guide, two pools of 5 kind-7 sprites and a pool of
     * 10. This assumes Entity.count() returns the next slot number. run() calls this twice, once for each
     * Settings.primary mode.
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
     * Converts cell n (row = n / 7, col = n % 7) to board pixels. Odd rows shift right by 8 px.
     * Cell 9 is row 1, col 2, giving x = 32 + 6 + 8 = 46 and y = 11 + 34 = 45.
     */
    private void placeSprite(final int n, final Entity sprite) {
        final int rowOf = this.rowOf(n);
        sprite.x = (short)(this.colOf(n) * 16 + GameScreen.baseX + rowOf % 2 * 8);
        sprite.y = (short)(rowOf * 11 + 34);
    }

    /**
     * Bits 8-15 of L hold a cell index (0-69) or 255 for off the board.
     */
    private void setCellIndex(final int n, final Entity sprite) {
        sprite.bits &= 0xFFFF00FF;
        sprite.bits |= n << 8;
    }

    private int getCellIndex(final Entity sprite) {
        return (sprite.bits & 0xFF00) >> 8;
    }

    private int rowOf(final int startIndex) {
        return startIndex / 7;
    }

    private int colOf(final int startIndex) {
        return startIndex - startIndex / 7 * 7;
    }

    /**
     * Same grid as placeSprite but 1 px left and 11 px higher, for sprites standing on a cell. The
     * off-board index 255 leaves the position unchanged.
     */
    private void placeStanding(final int n, final Entity sprite) {
        if (n == 255) {
            return;
        }
        final int rowOf = this.rowOf(n);
        sprite.x = (short)(this.colOf(n) * 16 + GameScreen.baseX - 1 + rowOf % 2 * 8);
        sprite.y = (short)(rowOf * 11 + 23);
    }

    /**
     * A cell counts as blocked when any column of cells below it, two rows further down (n + 14),
     * or below its lower neighbours, holds a sprite reporting C().
     */
    private boolean isBlocked(final int n) {
        return this.isOccupied(n + 14) || this.isOccupied(this.neighborIndex(n, (byte)3)) || this.isOccupied(this.neighborIndex(n, (byte)2));
    }

    /**
     * Scans the board in steps of 14 (two rows) from n to the bottom.
     */
    private boolean isOccupied(int n) {
        if (n == 255) {
            return false;
        }
        Entity sprite = null;
        while (n <= GameScreen.slotLast) {
            sprite = Entity.get((short)(n + GameScreen.slotFirst));
            if (sprite.isVisible()) {
                return true;
            }
            n += 14;
        }
        return false;
    }

    /**
     * Neighbours on the staggered 7-wide grid: 0 is up-left, 1 up-right, 2 down-right, 3
     * down-left. Even rows are the unshifted ones. From cell 8 (row 1, odd), up-left is 8 - 7 = 1
     * and down-right is 8 + 8 = 16. Off-board moves and the input 255 return 255.
     */
    private int neighborIndex(final int n, final byte b) {
        if (n == 255) {
            return 255;
        }
        final int rowOf = this.rowOf(n);
        final int colOf = this.colOf(n);
        switch (b) {
            case 0: {
                if (rowOf == 0 || (colOf == 0 && (rowOf & 0x1) == 0x0)) {
                    return 255;
                }
                return n - (((rowOf & 0x1) != 0x0) ? 7 : 8);
            }
            case 1: {
                if (rowOf == 0 || (colOf == 6 && (rowOf & 0x1) != 0x0)) {
                    return 255;
                }
                return n - (((rowOf & 0x1) != 0x0) ? 6 : 7);
            }
            case 2: {
                if (rowOf == 9 || (colOf == 6 && (rowOf & 0x1) != 0x0)) {
                    return 255;
                }
                return n + (((rowOf & 0x1) != 0x0) ? 8 : 7);
            }
            case 3: {
                if (rowOf == 9 || (colOf == 0 && (rowOf & 0x1) == 0x0)) {
                    return 255;
                }
                return n + (((rowOf & 0x1) != 0x0) ? 7 : 6);
            }
            default: {
                return 255;
            }
        }
    }

    /**
     * Starts a hop unless one is already running (bit 0x20). For the hero it sets the jump pose;
     * when E is set and the target is off the board or unset, it only shows pose 10 without
     * moving. It then stores the target cell in bits 8-15, clears the 6-bit step area, and records
     * the direction in bits 3-4: bit 3 means rightward and bit 4 means downward.
     */
    private void startMove(final Entity sprite, final byte b) {
        if ((sprite.bits & 0x20) != 0x0) {
            return;
        }
        final int cellIndex = this.getCellIndex(sprite);
        final int neighborIndex = this.neighborIndex(cellIndex, b);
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
            switch (b) {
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
        switch (b) {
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
        final int n = sprite.bits & 0x7;
        int n2 = 0;
        if (n < 8) {
            final int n3 = ((sprite.bits & 0x8) != 0x0) ? 1 : 0;
            final int n4 = ((sprite.bits & 0x10) != 0x0) ? 1 : 0;
            if (n3 != 0) {
                if (n4 != 0) {
                    sprite.x += GameScreen.DX[7 - n];
                    sprite.y -= GameScreen.DY[7 - n];
                    n2 = 2;
                }
                else {
                    sprite.x += GameScreen.DX[n];
                    sprite.y += GameScreen.DY[n];
                    n2 = 0;
                }
            }
            else if (n4 != 0) {
                sprite.x -= GameScreen.DX[7 - n];
                sprite.y -= GameScreen.DY[7 - n];
                n2 = 3;
            }
            else {
                sprite.x -= GameScreen.DX[n];
                sprite.y += GameScreen.DY[n];
                n2 = 1;
            }
        }
        // Places the guide sprite one cell ahead of the hero in the hop's screen direction, using
        // the 16x16 cell size of sheet 1.
        if (sprite.group == 1 && Settings.isSecondary()) {
            final Entity sprite2 = Entity.get(GameScreen.guideSlot);
            sprite2.setAnim((byte)n2);
            sprite2.setVisible(true);
            switch (n2) {
                case 0: {
                    sprite2.x = (short)(sprite.x + GameScreen.cellW[1]);
                    sprite2.y = (short)(sprite.y - GameScreen.cellH[1]);
                    break;
                }
                case 1: {
                    sprite2.x = (short)(sprite.x - GameScreen.cellW[1]);
                    sprite2.y = (short)(sprite.y - GameScreen.cellH[1]);
                    break;
                }
                case 2: {
                    sprite2.x = (short)(sprite.x + GameScreen.cellW[1]);
                    sprite2.y = (short)(sprite.y + GameScreen.cellH[1]);
                    break;
                }
                case 3: {
                    sprite2.x = (short)(sprite.x - GameScreen.cellW[1]);
                    sprite2.y = (short)(sprite.y + GameScreen.cellH[1]);
                    break;
                }
            }
        }
        if (n + 1 < 8) {
            sprite.bits &= 0xFFFFFFF8;
            sprite.bits |= n + 1;
        }
        else {
            sprite.bits &= 0xFFFFFFDF;
            this.handleCell(this.getCellIndex(sprite), sprite);
        }
    }

    /**
     * Sends a falling sprite down off the screen using a vertical timer toward Z.B.
     */
    private void startFall(final Entity sprite) {
        Settings.active.movesAllowed = false;
        sprite.setAnim((byte)1);
        this.setTarget(sprite, GameCanvas.screenHeight, false);
        GameScreen.music.play(3);
        if (Settings.isSecondary()) {
            Entity.get(GameScreen.guideSlot).setVisible(false);
        }
    }

    /**
     * Shows frame 11 and stops input. A life is lost only when Settings.isSecondary() is false; otherwise the guide
     * is hidden.
     */
    private void loseLife(final Entity sprite) {
        sprite.setAnim((byte)11);
        sprite.ticksPerFrame = 1;
        sprite.queuedAnim = -1;
        Settings.active.movesAllowed = false;
        if (!Settings.isSecondary()) {
            --Settings.active.lives;
        }
        else {
            Entity.get(GameScreen.guideSlot).setVisible(false);
        }
    }

    /**
     * Clears per-cell layer and bit 1/2 marks, then resets the hero, the monsters and the effect
     * pools for a new life. It derives i from F: F = 7 gives i = 7 % 5 + 3 = 5.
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
        // Covers both 5-sprite pools in one loop; this relies on pool2 directly following pool1 in
        // allocation.
        for (short n = 0; n < 10; ++n) {
            sprite = Entity.get((short)(GameScreen.effectStart + n));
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
        final Entity sprite = Entity.get(GameScreen.heroSlot);
        sprite.reset();
        sprite.setAnim((byte)0);
        sprite.ticksPerFrame = 3;
        sprite.setVisible(true);
        sprite.setFrozen(false);
        Settings.active.heroIdleTicks = 0;
        Settings.active.idleChecked = false;
        this.setCellIndex(Level.heroStart, sprite);
        this.placeStanding(Level.heroStart, sprite);
        this.handleCell(Level.heroStart, sprite);
        final Entity sprite2 = Entity.get(GameScreen.guideSlot);
        sprite2.reset();
        sprite2.depth = (short)GameCanvas.screenHeight;
    }

    /**
     * Clearing bit 0 by shifting right then left keeps every other bit. With a negative L, the
     * arithmetic shift keeps the sign, so the high bits survive.
     */
    private final void setTile(final Entity sprite, final boolean b) {
        if (b) {
            sprite.bits |= 0x1;
        }
        else {
            sprite.bits >>= 1;
            sprite.bits <<= 1;
        }
    }

    private final void setHero(final Entity sprite, final boolean b) {
        if (b) {
            sprite.bits |= 0x4;
        }
        else {
            sprite.bits &= 0xFFFFFFFB;
        }
    }

    private final void setMonster(final Entity sprite, final boolean b) {
        if (b) {
            sprite.bits |= 0x2;
        }
        else {
            sprite.bits &= 0xFFFFFFFD;
        }
    }

    /**
     * Bits 4-7 of a board cell hold which pool-2 slot (1-5) is attached to it, with 0 meaning
     * none.
     */
    private void setBonusSlot(final Entity sprite, final int n) {
        sprite.bits &= 0xFFFFFF0F;
        sprite.bits |= (n & 0xF) << 4;
    }

    private int getBonusSlot(final Entity sprite) {
        return sprite.bits >> 4 & 0xF;
    }

    /**
     * Copies j's position into the next effect sprite and starts its rise to y 0. k wraps back to
     * 0 once it passes 4.
     */
    private void spawnEffect(final byte b, final Entity j) {
        final Entity sprite = Entity.get((short)(GameScreen.effectStart + Settings.active.nextEffect));
        sprite.setAnim(b);
        sprite.x = j.x;
        sprite.y = j.y;
        sprite.setVisible(true);
        sprite.setFrozen(false);
        this.setTarget(sprite, 0, true);
        sprite.depth = j.getDepth();
        ++Settings.active.nextEffect;
        if (Settings.active.nextEffect > 4) {
            Settings.active.nextEffect = 0;
        }
    }

    /**
     * Bits 24-31 hold a speed counter (1-9), or 0xFF once the target is reached; bits 16-23 hold
     * the target y. Kind 7 moves up and everything else moves down. The counter stops at 9.
     */
    private void updateTimer(final Entity sprite) {
        final byte b = (byte)(sprite.bits >>> 24);
        if (b == -1) {
            return;
        }
        final short n = (short)(sprite.bits >>> 16 & 0xFF);
        if (b <= GameScreen.STEP.length) {
            if (sprite.group != 7) {
                sprite.y += GameScreen.STEP[b - 1];
            }
            else {
                sprite.y -= GameScreen.STEP[b - 1];
            }
        }
        if (b < GameScreen.STEP.length && (sprite.group != 7 || sprite.animId >= 3)) {
            final byte b2 = (byte)(b + 1);
            // Once the counter passes 5, a sprite marked with 0x80 moves from the M count to the N
            // count and loses bits 0x40 and 0x80.
            if (this.goesBehind(sprite) && b2 > 5) {
                sprite.bits &= 0xFFFFFF7F;
                sprite.bits &= 0xFFFFFFBF;
                --Settings.active.movingInFront;
                ++Settings.active.movingBehind;
            }
            sprite.bits &= 0xFFFFFF;
            sprite.bits |= b2 << 24;
        }
        boolean b3 = false;
        if (sprite.group != 7) {
            b3 = (sprite.y >= n);
        }
        else {
            b3 = (sprite.y <= n);
        }
        // Snaps exactly to the target so an overshoot at 4 px per tick does not show.
        if (b3) {
            sprite.y = n;
            sprite.bits &= 0xFFFFFF;
            sprite.bits |= 0xFF000000;
        }
    }

    // Starts a vertical motion: bits 24-31 hold the step counter, bits 16-23 the target y.
    private void setTarget(final Entity sprite, int n, final boolean b) {
        // The target must fit in 8 bits, and the cap stops it at 254.
        if (n > 254) {
            n = 254;
        }
        sprite.bits &= 0xFFFF;
        sprite.bits |= 0x1000000;
        sprite.bits |= (n & 0xFF) << 16;
        sprite.bits |= 0x40;
        ++Settings.active.movingInFront;
        // For a drop to the floor (b false), the 0x80 mark is set when a sprite below would be
        // uncovered, and H keeps the start y. Otherwise H takes the target.
        if (!b) {
            if (this.isBlocked(this.getCellIndex(sprite))) {
                sprite.bits |= 0x80;
            }
            sprite.depth = sprite.y;
        }
        else {
            sprite.bits &= 0xFFFFFF7F;
            sprite.depth = (short)n;
        }
    }

    private boolean isInFront(final Entity sprite) {
        return (sprite.bits & 0x40) != 0x0;
    }

    private boolean goesBehind(final Entity sprite) {
        return (sprite.bits & 0x80) != 0x0;
    }

    /**
     * Undoes the M or N count that setTarget and updateTimer added, chosen by the 0x40 bit. This
     * keeps M + N equal to the number of active timers, which bounds the loop in tick.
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
    private boolean isActive(final Entity j) {
        return j.bits >>> 24 != 0;
    }

    private boolean isExpired(final Entity j) {
        return (byte)(j.bits >>> 24) == -1;
    }

    private boolean hasTile(final Entity sprite) {
        return (sprite.bits & 0x1) != 0x0;
    }

    private boolean hasHero(final Entity sprite) {
        return (sprite.bits & 0x4) != 0x0;
    }

    private boolean hasMonster(final Entity sprite) {
        return (sprite.bits & 0x2) != 0x0;
    }

    /**
     * Resolves a landing on cell n. 255 means off the board: the hero falls and kinds 2/3 take
     * frame 11. When the hero lands on a cell with bit 0 set, it marks the cell with bit 2 and
     * scores any attached pool-2 slot (1000, or 500 when E is set). A cell with B == 0 is cleared,
     * lowering K. Y stores the ms since the previous clear and adds F or 2F points.
     */
    private void handleCell(final int n, final Entity sprite) {
        if (n == 255) {
            if (sprite.group == 1) {
                this.startFall(sprite);
            }
            else if (sprite.group == 2 || sprite.group == 3) {
                sprite.setAnim((byte)11);
            }
            return;
        }
        sprite.depth = sprite.y;
        final Entity sprite2 = Entity.get((short)(n + GameScreen.slotFirst));
        final int layer = this.getBonusSlot(sprite2);
        if (sprite.group == 1) {
            if (hasTile(sprite2)) {
                Settings.active.heroMove = 0;
                // Both halves record the same cell (n -> n), so crossesMonster can compare a
                // standing hero against monster paths.
                Settings.active.heroMove |= (short)(n << 8);
                Settings.active.heroMove |= (short)n;
                this.setHero(sprite2, true);
                if (Settings.active.gameState == 2) {
                    if (this.crossesMonster()) {
                        Settings.active.heroCaught = true;
                    }
                    else {
                        Settings.active.movesAllowed = true;
                    }
                }
                if (layer > 0) {
                    if (!Settings.active.safeJumps) {
                        this.spawnEffect((byte)2, sprite);
                        this.addScore(1000);
                    }
                    else {
                        this.spawnEffect((byte)1, sprite);
                        this.addScore(500);
                    }
                    this.releaseSlot(layer, sprite2);
                }
                if (sprite2.animId == 0) {
                    sprite2.setAnim((byte)1);
                    sprite2.setDirty(true);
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
                this.setHero(sprite2, false);
                this.startFall(sprite);
            }
        }
        else if (sprite.group == 2 || sprite.group == 3) {
            // A monster landing on an unset cell falls. It only scores when that cell shows pose
            // 3: 500 for kind 3 without E, otherwise 200.
            if (!hasTile(sprite2)) {
                sprite.setAnim((byte)11);
                if (sprite2.animId == 3) {
                    if (sprite.group == 3 && !Settings.active.safeJumps) {
                        this.spawnEffect((byte)1, sprite);
                        this.addScore(500);
                    }
                    else {
                        this.spawnEffect((byte)0, sprite);
                        this.addScore(200);
                    }
                }
                this.setMonster(sprite2, false);
            }
            else {
                this.setCellPair(n, n, sprite);
                this.setMonster(sprite2, true);
                // A monster reaching a cell with a slot attached detaches it and sends the slot
                // upward.
                if (layer > 0) {
                    this.setBonusSlot(sprite2, 0);
                    final Entity slotAt = this.slotAt(layer);
                    this.setTarget(slotAt, 0, true);
                    slotAt.depth = sprite.getDepth();
                }
            }
        }
    }

    /**
     * Records a move from n to n2 before the hop starts. For the hero, bit 2 moves to the target
     * cell; a cell in pose 2 loses bit 0 and switches to pose 3. For monsters, bit 1 moves and
     * their o[] entry is updated.
     */
    private void updateCellFlags(final int n, final int n2, final Entity sprite) {
        final Entity sprite2 = Entity.get((short)(n + GameScreen.slotFirst));
        if (sprite.group == 1) {
            Settings.active.heroIdleTicks = 0;
            Settings.active.idleChecked = false;
            Settings.active.heroMove = 0;
            Settings.active.heroMove |= (short)(n << 8);
            Settings.active.heroMove |= (short)n2;
            this.setHero(sprite2, false);
            if (n2 != 255) {
                this.setHero(Entity.get((short)(n2 + GameScreen.slotFirst)), true);
            }
            if (sprite2.animId == 2) {
                this.setTile(sprite2, false);
                sprite2.setAnim((byte)3);
                sprite2.queuedAnim = 4;
                GameScreen.music.play(6);
            }
            GameScreen.heroLanded = false;
        }
        else {
            this.setCellPair(n, n2, sprite);
            this.setMonster(sprite2, false);
            if (n2 != 255) {
                this.setMonster(Entity.get((short)(n2 + GameScreen.slotFirst)), true);
            }
        }
    }

    /**
     * Packs from << 8 | to into the monster's o[] entry. Index A was assigned in setupMonsters.
     */
    private void setCellPair(final int n, final int n2, final Entity j) {
        Settings.active.monsterMoves[j.moveIndex] = 0;
        Settings.active.monsterMoves[j.moveIndex] |= (short)(n << 8);
        Settings.active.monsterMoves[j.moveIndex] |= (short)n2;
    }

    private void clearCellPair(final Entity sprite) {
        Settings.active.monsterMoves[sprite.moveIndex] = -1;
    }

    /**
     * Centres the 132x176 play area. b shifts the view down by 76 px (88 instead of 12) to leave
     * the top half of the screen for the text menu.
     */
    private static void computeLayout(final boolean b) {
        final int n = GameCanvas.screenWidth - 132;
        final int n2 = GameCanvas.screenHeight - 176;
        GameScreen.viewX = n / 2;
        GameScreen.viewRight = GameScreen.viewX + 132;
        if (b) {
            GameScreen.viewY = n2 / 2 + 88;
        }
        else {
            GameScreen.viewY = n2 / 2 + 12;
        }
        GameScreen.viewBottom = GameScreen.viewY + 176;
    }

    /**
     * Builds a board from level data B. It resets the scores, cell states and monster timings, and
     * sets t directly in the Settings.isSecondary() mode, where no countdown runs. It sets phase 4 last, so tick
     * and paint stay idle while the board is half built.
     */
    private void startRound() {
        Settings.active.tilesLeft = 0;
        Settings.active.levelDone = false;
        GameScreen.redraw = true;
        if (!Settings.isSecondary()) {
            // Level index b is F + 9 in this mode; startCountdown shows it back as b - 9 = F.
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
        // Each listed cell gets bit 0 and raises K. The C() check stops a duplicate entry counting
        // twice.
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
     * Loads the text for level i (with a locale suffix when Z.J is not empty), falling back to
     * Z.I(37). It wraps the text into lines no wider than the screen minus two margins. Spaces and
     * the final character end a word, '\r' is dropped and '\n' forces a break.
     */
    private void loadText(final int i) {
        String s = null;
        try {
            final byte[] z = GameCanvas.loadBytes(new StringBuffer().append("/i").append(i).append("".equals(GameCanvas.locale) ? "" : new StringBuffer().append("__").append(GameCanvas.locale).toString()).append(".txt").toString());
            s = new String(z);
        }
        catch (Exception ex) {
            s = GameCanvas.getString(37);
        }
        StringBuffer stringBuffer = new StringBuffer();
        StringBuffer stringBuffer2 = new StringBuffer();
        final int n = GameCanvas.screenWidth - 2 * GameScreen.margin;
        final Vector vector = new Vector();
        for (int n2 = 0, n3 = 0; n3 < s.length(); ++n3) {
            final String substring = s.substring(n3, n3 + 1);
            // The last character is sent to the word-end branch, so the final word is appended
            // even with no trailing space.
            if (!substring.equals(" ") && n3 != s.length() - 1) {
                if (substring.equals("\n")) {
                    if (stringBuffer.length() > 0) {
                        stringBuffer.append(" ");
                    }
                    if (GameScreen.menuFont.stringWidth(new StringBuffer().append(stringBuffer.toString()).append(stringBuffer2.toString()).toString()) > n) {
                        vector.addElement(stringBuffer.toString());
                        stringBuffer = new StringBuffer();
                    }
                    stringBuffer.append(stringBuffer2.toString());
                    vector.addElement(stringBuffer.toString());
                    stringBuffer = new StringBuffer();
                    stringBuffer2 = new StringBuffer();
                }
                else if (!substring.equals("\r")) {
                    stringBuffer2.append(substring);
                }
            }
            else {
                if (n3 == s.length() - 1 && !substring.equals("\r")) {
                    stringBuffer2.append(substring);
                }
                if (stringBuffer.length() > 0) {
                    if (GameScreen.menuFont.stringWidth(new StringBuffer().append(stringBuffer.toString()).append(" ").append(stringBuffer2.toString()).toString()) > n) {
                        vector.addElement(stringBuffer.toString());
                        stringBuffer = new StringBuffer(stringBuffer2.toString());
                    }
                    else {
                        stringBuffer.append(" ");
                        stringBuffer.append(stringBuffer2.toString());
                    }
                }
                else {
                    stringBuffer.append(stringBuffer2.toString());
                }
                stringBuffer2 = new StringBuffer();
            }
        }
        // The remaining buffer always becomes the last line, so lines is never empty.
        vector.addElement(stringBuffer);
        stringBuffer = null;
        stringBuffer2 = null;
        s = null;
        GameScreen.lines = new String[vector.size()];
        final Enumeration elements = vector.elements();
        int n4 = 0;
        while (elements.hasMoreElements()) {
            GameScreen.lines[n4] = elements.nextElement().toString();
            ++n4;
        }
    }

    /**
     * Draws digits right to left from x n3, one every n6 px, covering n5 + 1 digits. The digit is
     * (n mod d) / (d / 10). With Z.D(i + 1) acting as a power of ten, the score 4321 would show 1,
     * 2, 3, 4, 0, 0 from right to left. Negative values draw nothing.
     */
    public final void drawDigits(final Graphics graphics, final int n, final byte b, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (n < 0) {
            return;
        }
        for (int i = 0; i <= n5; ++i) {
            final int d = GameCanvas.powerOfTen(i + 1);
            this.drawFrame((short)((n - n / d * d) / (d / 10) + n2), b, (short)(n3 - i * n6), (short)n4, graphics);
        }
    }

    /**
     * Enters the 100-tick countdown with level number b - 9. Level 14 puts 1 and 4 into the last
     * two glyphs.
     */
    private static final void startCountdown() {
        Settings.active.gameState = 1;
        final int n = Settings.active.levelIndex - 10 + 1;
        Settings.active.message = null;
        GameScreen.digitPattern[GameScreen.digitPattern.length - 1] = n - n / 10 * 10;
        GameScreen.digitPattern[GameScreen.digitPattern.length - 2] = n / 10;
        Settings.active.countdown = 100;
        Settings.active.movesAllowed = false;
    }

    /**
     * Rebuilds the pool-3 monsters from the level tables: the first g use B.S with kind 2 and the
     * next h use B.A with kind 3. Each monster's l[] packs respawn bit 1, its speed nibble, start
     * cell (byte 1), spawn second (byte 2) and steering chance (byte 3).
     */
    private void setupMonsters() {
        Entity sprite = null;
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
        int j = 0;
        int n = 0;
        int n2 = 0;
        short n3 = GameScreen.monsterStart;
        while (n3 <= Settings.active.lastMonsterSlot) {
            ++j;
            sprite = Entity.get(n3);
            sprite.reset();
            Settings.active.monsterData[j - 1] = 0;
            Settings.active.monsterTicks[j - 1] = 0;
            sprite.moveIndex = Settings.active.moveCount;
            this.clearCellPair(sprite);
            ++Settings.active.moveCount;
            sprite.setAnim((byte)13);
            if (j <= Settings.active.drifterCount) {
                sprite.group = 2;
                Settings.active.monsterData[j - 1] = this.withRespawn(Settings.active.monsterData[j - 1], Level.drifters[n2][Level.RESPAWN] > 0);
                Settings.active.monsterData[j - 1] = this.withSpeed(Settings.active.monsterData[j - 1], Level.drifters[n2][Level.SPEED]);
                Settings.active.monsterData[j - 1] = this.withStartCell(Settings.active.monsterData[j - 1], Level.drifters[n2][Level.START_CELL]);
                Settings.active.monsterData[j - 1] = this.withAppearSecond(Settings.active.monsterData[j - 1], Level.drifters[n2][Level.APPEAR_SECOND]);
                Settings.active.monsterData[j - 1] = this.withSteerChance(Settings.active.monsterData[j - 1], Level.drifters[n2][Level.STEER_CHANCE]);
                ++n2;
            }
            else {
                sprite.group = 3;
                Settings.active.monsterData[j - 1] = this.withRespawn(Settings.active.monsterData[j - 1], Level.chasers[n][Level.RESPAWN] > 0);
                Settings.active.monsterData[j - 1] = this.withSpeed(Settings.active.monsterData[j - 1], Level.chasers[n][Level.SPEED]);
                Settings.active.monsterData[j - 1] = this.withStartCell(Settings.active.monsterData[j - 1], Level.chasers[n][Level.START_CELL]);
                Settings.active.monsterData[j - 1] = this.withAppearSecond(Settings.active.monsterData[j - 1], Level.chasers[n][Level.APPEAR_SECOND]);
                Settings.active.monsterData[j - 1] = this.withSteerChance(Settings.active.monsterData[j - 1], Level.chasers[n][Level.STEER_CHANCE]);
                ++n;
            }
            ++n3;
        }
    }

    /**
     * Converts a 1-based layer to its pool-2 sprite; 0 gives null.
     */
    private Entity slotAt(final int i) {
        if (i >= 1) {
            return Entity.get((short)(GameScreen.bonusStart + i - 1));
        }
        return null;
    }

    private void releaseSlot(final int n, final Entity sprite) {
        final Entity slotAt = this.slotAt(n);
        slotAt.setVisible(false);
        --Settings.active.bonusCount;
        this.setBonusSlot(sprite, 0);
    }

    private int withLive(final int n, final boolean b) {
        int n2;
        if (b) {
            n2 = (n | 0x1);
        }
        else {
            n2 = (n & 0xFFFFFFFE);
        }
        return n2;
    }

    private boolean isLive(final int n) {
        return (n & 0x1) != 0x0;
    }

    private int withRespawn(final int n, final boolean b) {
        int n2;
        if (b) {
            n2 = (n | 0x2);
        }
        else {
            n2 = (n & 0xFFFFFFFD);
        }
        return n2;
    }

    private boolean respawns(final int n) {
        return (n & 0x2) != 0x0;
    }

    /**
     * These setters OR into the field, so they assume it starts at 0, as setupMonsters guarantees.
     * The nibble is capped at 15.
     */
    private int withSpeed(int n, byte b) {
        if (b > 15) {
            b = 15;
        }
        n |= b << 4;
        return n;
    }

    private int getSpeed(final int n) {
        return (n & 0xF0) >> 4;
    }

    private int withStartCell(final int n, final byte b) {
        return n | b << 8;
    }

    private int getStartCell(final int n) {
        return (n & 0xFF00) >> 8;
    }

    private int withAppearSecond(final int n, final byte b) {
        return n | b << 16;
    }

    private int getAppearSecond(final int n) {
        return (n & 0xFF0000) >> 16;
    }

    private int withSteerChance(final int n, final byte b) {
        return n | b << 24;
    }

    private int getSteerChance(final int n) {
        return (n & 0xFF000000) >> 24;
    }

    /**
     * Marks board cells whose corner lies in the rectangle for redraw (C(true)), skipping active
     * and B() cells. It uses the 14x10 sheet-0 size.
     */
    public final void selectInRect(final int x1, final int y1, final int x2, final int y2) {
        final short n = GameScreen.cellW[0];
        final short n2 = GameScreen.cellH[0];
        Entity sprite = null;
        for (short i = GameScreen.slotFirst; i <= GameScreen.slotLast; ++i) {
            sprite = Entity.get(i);
            if (sprite.isVisible() && !sprite.isDirty() && !this.isActive(sprite)) {
                if (inRect(sprite.x, sprite.y, x1, y1, x2, y2) || inRect(sprite.x + n, sprite.y + n2, x1, y1, x2, y2) || inRect(sprite.x + n, sprite.y, x1, y1, x2, y2) || inRect(sprite.x, sprite.y + n2, x1, y1, x2, y2)) {
                    sprite.setDirty(true);
                }
            }
        }
    }

    private static final boolean inRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        return n >= n3 && n <= n5 && n2 >= n4 && n2 <= n6;
    }

    /**
     * Reads input first, so keys are handled even before a round has started. The backdrop cleared
     * on the first frame covers any area outside 132x176. Drawing then dispatches on state: up to
     * 8 is the board, 9 the flash and 10 or more the particle screen.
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
            // The message sits at the middle of the view, or at a quarter of it in the Settings.isSecondary() mode,
            // where the lower half of the view is off the visible layout.
            final int n = GameScreen.viewY + 176 / (Settings.isSecondary() ? 4 : 2) - GameScreen.scanFont.getHeight() / 2;
            graphics.fillRect(GameScreen.viewX, n, 132, GameScreen.scanFont.getHeight() + 2);
            graphics.setColor(0);
            graphics.setFont(GameScreen.scanFont);
            graphics.drawString(Settings.active.message, GameCanvas.centerX, n + 1, 16 | 1);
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
            graphics.drawImage(GameScreen.leftImage, 0, GameCanvas.screenHeight, 36);
        }
        graphics.drawImage(GameScreen.rightImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
    }

    /**
     * The countdown digits drop in along a wave that is phased per glyph. The amplitude goes to
     * zero over the last 26 ticks.
     */
    public final void drawCountdown(final Graphics graphics) {
        int i2 = 0;
        int n;
        if (Settings.active.countdown < 26) {
            if (Settings.active.countdown < 10) {
                n = GameCanvas.scaledDigits(0, 0, 1);
            }
            else {
                n = GameCanvas.scaledDigits((Settings.active.countdown - 10) / 2, 0, 1);
            }
        }
        else {
            n = GameCanvas.scaledDigits(8, 0, 1);
        }
        final int n2 = GameCanvas.scaledDigits(0, 78, 1);
        final int n3 = GameCanvas.scaledDigits(0, 3, 1);
        int n4 = GameCanvas.scaledDigits(Settings.active.countdown / 4, 0, 1);
        int n5 = 0;
        for (int i = 0; i < GameScreen.digitPattern.length; ++i) {
            if (GameScreen.digitPattern[i] >= 0) {
                n5 = GameCanvas.fixedToInt(GameCanvas.fixedMul(n, GameCanvas.cos(n4)));
                this.drawFrame((short)GameScreen.digitPattern[i], (byte)6, (short)(i * 14 + GameScreen.digitStartX + GameScreen.viewX), (short)(GameScreen.viewY + 88 + n5), graphics);
            }
            n4 = GameCanvas.add(n2, n4);
        }
    }

    public final void drawMenu(final Graphics graphics) {
        graphics.setColor(0);
        final int n = GameCanvas.screenHeight / 2;
        graphics.setClip(0, 0, GameCanvas.screenWidth, n);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, n);
        if (GameScreen.scrollPos > 0) {
            this.drawFrame((short)7, (byte)8, (short)(GameCanvas.screenWidth / 2 - GameScreen.cellW[8] / 2), (short)0, graphics);
        }
        if (GameScreen.scrollPos < GameScreen.lines.length - GameScreen.visibleLines) {
            this.drawFrame((short)6, (byte)8, (short)(GameCanvas.screenWidth / 2 - GameScreen.cellW[8] / 2), (short)(n - GameScreen.cellH[8]), graphics);
        }
        if (Settings.active.level > 0) {
            this.drawFrame((short)4, (byte)8, (short)0, (short)(n / 2 - GameScreen.cellH[8] / 2), graphics);
        }
        if (Settings.active.level < 9) {
            this.drawFrame((short)5, (byte)8, (short)(GameCanvas.screenWidth - GameScreen.cellW[8]), (short)(n / 2 - GameScreen.cellH[8] / 2), graphics);
        }
        graphics.setFont(GameScreen.menuFont);
        graphics.setColor(16777215);
        if (GameScreen.lines != null) {
            int i = GameScreen.margin;
            for (int j = 0; j < GameScreen.visibleLines && j < GameScreen.lines.length; ++j) {
                graphics.drawString(GameScreen.lines[GameScreen.scrollPos + j], GameScreen.margin, i, 16 | 4);
                i += GameScreen.menuFont.getHeight();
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
            final int n = Math.abs(this.random.nextInt()) % 132 + GameScreen.viewX;
            final int n2 = Math.abs(this.random.nextInt()) % 176 + GameScreen.viewY - 12;
            final int n3 = Math.abs(this.random.nextInt()) % 5 + 6;
            final Graphics graphics2 = GameCanvas.buffer.getGraphics();
            graphics2.setClip(GameScreen.viewX, GameScreen.viewY - 12, 132, 176);
            this.drawFrame((short)n3, (byte)7, (short)n, (short)n2, graphics2);
            this.addScore(111);
        }
        graphics.drawImage(GameCanvas.buffer, 0, 0, 20);
        this.drawDigits(graphics, Settings.active.score, (byte)4, 0, GameScreen.scoreBarX + GameScreen.viewX, GameScreen.viewY - 12, 5, 9);
    }

    /**
     * Draws a spiral of 80 - u frames around the screen centre. While paused it just clears
     * the screen and ends the wait by setting u to 0.
     */
    public final void drawSpiral(final Graphics graphics) {
        if (!GameScreen.paused) {
            if (Settings.active.countdown <= 0) {
                return;
            }
            int radius = GameScreen.spiralRadius;
            int radiusStep = GameScreen.spiralRadiusStep;
            int angleStep = GameScreen.spiralAngleStep;
            int n = GameCanvas.scaledDigits(Settings.active.countdown, 0, 1);
            for (int i = 0; i < 80 - Settings.active.countdown; ++i) {
                final int n2 = GameCanvas.fixedToInt(GameCanvas.fixedMul(radius, GameCanvas.cos(n)));
                final int n3 = GameCanvas.fixedToInt(GameCanvas.fixedMul(radius, GameCanvas.sin(n)));
                this.drawFrame((short)(Settings.active.countdown % 7), (byte)5, (short)(GameCanvas.screenWidth / 2 + n2), (short)(GameCanvas.screenHeight / 2 + n3), graphics);
                n = GameCanvas.add(n, angleStep);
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
     * redrawn (fully on bufferDirty, otherwise only cells marked C()). While sprites are moving,
     * their areas are erased and queued, so the buffer stays free of the moving sprites. The
     * moving sprites are then drawn over the copied buffer in Z() order.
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
                boolean b = false;
                if (GameScreen.bufferDirty) {
                    b = true;
                    GameScreen.bufferGraphics = GameCanvas.buffer.getGraphics();
                    GameScreen.bufferGraphics.setColor(Settings.active.boardColor);
                    GameScreen.bufferGraphics.fillRect(0, 0, 132, 164);
                    GameScreen.bufferDirty = false;
                }
                this.drawSprites(GameScreen.bufferGraphics, !b);
            }
        }
        else {
            GameScreen.drawQueue = null;
            GameScreen.bufferGraphics.setColor(Settings.active.boardColor);
            if (!GameScreen.bufferDirty) {
                for (short n = 0; n < Entity.count(); ++n) {
                    final Entity sprite = Entity.get(n);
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
        graphics.drawImage(GameCanvas.buffer, GameScreen.viewX, GameScreen.viewY, 20);
        GameScreen.redraw = false;
        GameScreen.drawQueue = null;
        Entity sprite = null;
        for (short n2 = (short)(GameScreen.slotLast + 1); n2 <= Settings.active.lastMonsterSlot; ++n2) {
            sprite = Entity.get(n2);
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

    private void drawSprites(final Graphics graphics, final boolean b) {
        Entity sprite = null;
        for (short i = GameScreen.slotFirst; i <= GameScreen.slotLast; ++i) {
            sprite = Entity.get(i);
            // When b is true, only cells with B() set are drawn, which keeps partial redraws
            // cheap. Pose 4 hides the cell and clears its marks instead of drawing.
            if (sprite.isVisible() && !this.isActive(sprite) && ((b && sprite.isDirty()) || !b)) {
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
    private void flushQueue(final Graphics graphics, final int n, final int n2) {
        for (; GameScreen.drawQueue != null; GameScreen.drawQueue = GameScreen.drawQueue.link) {
            this.drawFrame(GameScreen.drawQueue.getTableFrame(), GameScreen.drawQueue.group, (short)(GameScreen.drawQueue.x + n), (short)(GameScreen.drawQueue.y + n2), graphics);
        }
    }

    /**
     * Reads one sprite sheet as a frame count, a shared header block and one body per frame. Each
     * image is rebuilt as Z.I_2 + header + body + Z.Z. A frame that cannot be decoded becomes a
     * 1x1 image. A failed read leaves that sheet short or null.
     */
    private void loadFrames(final int n, final String name) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(name));
            final int int1 = dataInputStream.readInt();
            GameScreen.frames[n] = new Image[int1];
            final int int2 = dataInputStream.readInt();
            final byte[] array = new byte[int2];
            dataInputStream.readFully(array);
            for (int j = 0; j < int1; ++j) {
                final int int3 = dataInputStream.readInt();
                final byte[] array2 = new byte[GameCanvas.PNG_HEADER.length + GameCanvas.PNG_TRAILER.length + int3 + int2];
                System.arraycopy(GameCanvas.PNG_HEADER, 0, array2, 0, GameCanvas.PNG_HEADER.length);
                System.arraycopy(array, 0, array2, GameCanvas.PNG_HEADER.length, array.length);
                dataInputStream.readFully(array2, GameCanvas.PNG_HEADER.length + array.length, int3);
                System.arraycopy(GameCanvas.PNG_TRAILER, 0, array2, int3 + GameCanvas.PNG_HEADER.length + array.length, GameCanvas.PNG_TRAILER.length);
                try {
                    GameScreen.frames[n][j] = Image.createImage(array2, 0, array2.length);
                }
                catch (Exception ex) {
                    GameScreen.frames[n][j] = Image.createImage(1, 1);
                }
            }
        }
        catch (Exception ex2) {}
        finally {
            try {
                dataInputStream.close();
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
     * Only the low byte of n is used as the frame index.
     */
    public final void drawFrame(final short n, final byte b, final short n2, final short n3, final Graphics graphics) {
        graphics.drawImage(GameScreen.frames[b][(short)(n & 0xFF)], n2, n3, 20);
    }
}
