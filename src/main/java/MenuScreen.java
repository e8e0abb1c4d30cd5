/*
 * Draws and runs a settings menu on top of GameCanvas's off-screen buffer. The constructor starts
 * a thread that runs initialize, which reads labels, works out a layout from the screen and font
 * sizes, and paints the background, title, footer and frame into GameCanvas.buffer once. After
 * that, each paint call from the canvas takes pending keys through handleInput, which moves the
 * cursor or edits fields of Settings.primary. When something has changed, paint copies the buffer
 * and draws the visible items over it. The state field gates all of this: paint acts only while it
 * is 1, and opening the about form or handing control to the canvas moves it elsewhere.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable lets initialize run on its own thread, and CommandListener receives the about form's
 * back command.
 */
public final class MenuScreen implements Runnable, CommandListener {
    protected Font font;
    /**
     * Number of rows in each scroll arrow drawn by drawArrow, and the space kept above and below
     * the list when it scrolls.
     */
    protected int padding = 4;
    protected int lineHeight;
    /**
     * Vertical distance between item rows; it is a byte, so layouts must keep it at 127 or less.
     */
    protected byte itemHeight;
    protected byte textTop;
    protected byte margin;
    protected byte headerHeight;
    protected byte footerHeight;
    protected int listHeight;
    protected String titleText;
    protected String itemText;
    /**
     * Index into soundLabels shown on the sound row; copied from Settings.primary.sound in
     * initialize and then changed only by nextSound and previousSound.
     */
    private byte soundChoice;
    private int imageHeight;
    /**
     * Highlighted row counted from the top of the full list (the labels[0] row when it appears),
     * kept by handleInput within 0 to itemCount - 1.
     */
    protected byte cursor;
    protected byte itemCount;
    protected byte arrowSize;
    protected byte textX;
    protected byte valueX;
    private Thread thread;
    private SmocoMidlet midlet;
    private GameCanvas canvas;
    /**
     * 0 while initialize runs, 1 while the menu takes keys and draws, 2 while the about form is
     * up, and 4 after control has gone to the canvas; volatile because the init thread and the
     * painting thread both write it.
     */
    private volatile byte state;
    protected String[] labels;
    protected String[] soundLabels;
    protected String onLabel;
    protected String offLabel;
    /**
     * Set by every change that alters what the list shows; paint redraws only while it is set and
     * clears it afterwards.
     */
    private boolean dirty;
    /**
     * Index of the first row drawn; together with visibleCount it forms the scrolling window that
     * handleInput keeps around the cursor.
     */
    private int firstVisible;
    private int visibleCount;
    private boolean scrolling;

    /**
     * Layout fields hold zeros until the background thread finishes initialize, and meanwhile
     * paint ignores keys and draws nothing, because state stays at its default 0 until the end of
     * initialize.
     */
    public MenuScreen(SmocoMidlet midlet, GameCanvas canvas) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = 0;
        this.margin = 2;
        this.headerHeight = 0;
        this.footerHeight = 0;
        this.listHeight = 0;
        this.soundChoice = 0;
        this.midlet = midlet;
        this.canvas = canvas;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void requestRedraw() {
        this.dirty = true;
    }

    /**
     * The only command attached in this class is GameCanvas.backCommand on the about form, so any
     * command returns to the menu: state goes back to 1 and dirty forces a full redraw on the next
     * paint.
     */
    public final void commandAction(Command c, Displayable d) {
        this.state = 1;
        this.dirty = true;
        this.midlet.show(this.canvas);
    }

    public final void run() {
        this.initialize();
    }

    /**
     * Computes all layout sizes from the screen size (GameCanvas.screenWidth wide,
     * GameCanvas.screenHeight high) and the font height, then draws the static parts once.
     */
    private synchronized void initialize() {
        this.state = 0;
        // labels[0] is listed only while a game is in progress. The other rows map to option
        // numbers one below their index, so labels[2] is the start level, labels[3] safe jumps and
        // labels[4] the sound choice, as drawItems shows.
        this.labels = new String[7];
        this.labels[0] = GameCanvas.getString(41);
        this.labels[1] = GameCanvas.getString(47);
        this.labels[2] = GameCanvas.getString(48);
        this.labels[3] = GameCanvas.getString(44);
        this.labels[4] = GameCanvas.getString(46);
        this.labels[5] = GameCanvas.getString(42);
        this.labels[6] = GameCanvas.getString(40);
        this.onLabel = GameCanvas.getString(3);
        this.offLabel = GameCanvas.getString(6);
        this.soundLabels = new String[2];
        this.soundLabels[0] = GameCanvas.getString(7);
        this.soundLabels[1] = GameCanvas.getString(8);
        // Screens 128 pixels wide or less get a one-pixel margin, wider ones two.
        if (GameCanvas.screenWidth <= 128) {
            this.margin = 1;
            if (this.font == null) {
                if (GameCanvas.screenHeight <= 80) {
                    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                } else {
                    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                }
            }
        } else {
            this.margin = 2;
            if (this.font == null) {
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            }
        }
        this.lineHeight = this.font.getHeight();
        this.soundChoice = Settings.primary.sound;
        this.titleText = new StringBuffer().append(GameCanvas.getString(43)).append(" ").append(Settings.primary.bestScore).toString();
        // Header and footer each hold one text line plus margins and a border; for example
        // lineHeight 13 and margin 1 give 13 + 4 + 2 = 19 pixels.
        this.headerHeight = (byte)(this.lineHeight + this.margin * 4 + 2);
        this.footerHeight = this.headerHeight;
        // The remaining height is the list; a 160-pixel screen with that header and footer leaves
        // 160 - 19 - 19 = 122.
        this.listHeight = GameCanvas.screenHeight - this.footerHeight - this.headerHeight;
        this.itemCount = (byte)(this.canContinue() ? this.labels.length : (this.labels.length - 1));
        // Rows need lineHeight with one pixel between them. Seven rows of 13 pixels need 91 + 6 =
        // 97, which fits in 122. Rows of 20 pixels need 146, which switches to scrolling with
        // visibleCount = 122 / 22 - 1 = 4.
        if (this.itemCount * this.lineHeight + this.itemCount - 1 > this.listHeight) {
            this.visibleCount = this.listHeight / (this.lineHeight + 2) - 1;
            if (this.padding <= 0) {
                this.padding = this.lineHeight / 2;
            }
            this.scrolling = true;
            // A list too short for even one row of that size still shows one item.
            if (this.visibleCount <= 0) {
                this.visibleCount = 1;
            }
        } else {
            this.visibleCount = this.itemCount;
        }
        this.firstVisible = 0;
        // While scrolling, padding pixels are reserved above and below for the arrows: 122 pixels,
        // padding 4 and 4 visible rows give (122 - 8) / 4 = 28 per row, while without scrolling 7
        // rows get 122 / 7 = 17.
        if (this.scrolling) {
            this.itemHeight = (byte)((this.listHeight - this.padding * 2) / this.visibleCount);
        } else {
            this.itemHeight = (byte)(this.listHeight / this.visibleCount);
        }
        // Centres text vertically in the first row: header 19, margin 1 and a 17-pixel row with
        // 13-pixel text give 19 + 1 + 2 = 22, plus padding when scrolling.
        this.textTop = (byte)(this.headerHeight + this.margin + (this.itemHeight - this.lineHeight) / 2);
        if (this.scrolling) {
            this.textTop = (byte)(this.textTop + this.padding);
        }
        // The cursor arrow spans about half a text line; 13-pixel text gives 5.
        this.arrowSize = (byte)(this.lineHeight / 2 - 1);
        // maxWidth is the widest text any row can show: each option with each value it can take,
        // the start level with a two-digit placeholder, and the plain labels. Start levels with
        // more digits are not measured.
        int maxWidth = 0;
        int w = 0;
        String temp = new StringBuffer().append(this.labels[3]).append("=").append(this.onLabel).toString();
        w = this.font.stringWidth(temp);
        if (w > maxWidth)
            maxWidth = w;
        temp = new StringBuffer().append(this.labels[3]).append("=").append(this.offLabel).toString();
        w = this.font.stringWidth(temp);
        if (w > maxWidth)
            maxWidth = w;
        for (int i = 0; i < this.soundLabels.length; ++i) {
            temp = new StringBuffer().append(this.labels[4]).append("=").append(this.soundLabels[i]).toString();
            w = this.font.stringWidth(temp);
            if (w > maxWidth)
                maxWidth = w;
        }
        temp = new StringBuffer().append(this.labels[2]).append("=").append("00").toString();
        w = this.font.stringWidth(temp);
        if (w > maxWidth)
            maxWidth = w;
        w = this.font.stringWidth(this.labels[0]);
        if (w > maxWidth)
            maxWidth = w;
        w = this.font.stringWidth(this.labels[1]);
        if (w > maxWidth)
            maxWidth = w;
        w = this.font.stringWidth(this.labels[5]);
        if (w > maxWidth)
            maxWidth = w;
        w = this.font.stringWidth(this.labels[6]);
        if (w > maxWidth)
            maxWidth = w;
        // Centres the widest row; if that leaves no room for the margins and the arrow, the arrow
        // loses a pixel and the text moves right. For example width 128, maxWidth 120, margin 1
        // and arrowSize 5 give textX 4, under 3 + 5 + 1 = 9, so arrowSize becomes 4, textX 8 and
        // valueX 6.
        this.textX = (byte)((GameCanvas.screenWidth - maxWidth) / 2);
        if (this.textX < this.margin * 3 + this.arrowSize + 1) {
            --this.arrowSize;
            this.textX = (byte)(this.margin * 3 + this.arrowSize + 1);
            this.valueX = (byte)(this.margin * 2 + this.arrowSize);
        } else {
            // valueX is the x of the arrow tip, arrowSize pixels left of the text, but never
            // nearer the frame than two margins plus the arrow.
            this.valueX = (byte)(this.textX - this.arrowSize);
            if (this.valueX < this.margin * 2 + this.arrowSize) {
                this.valueX = (byte)(this.margin * 2 + this.arrowSize);
            }
        }
        Image img = GameCanvas.loadImage("/mbg");
        Graphics g = GameCanvas.bufferGraphics;
        g.setFont(this.font);
        // The whole buffer is filled first, then the clip limits the tiled background to the
        // inside of the list box.
        g.setColor(16777147);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setClip(this.margin, this.headerHeight + 1, GameCanvas.screenWidth - this.margin - 1, this.listHeight);
        GameCanvas.tileImage(img, g, GameCanvas.buffer.getWidth(), GameCanvas.buffer.getHeight());
        this.imageHeight = img.getHeight();
        // The clip is reset so the title, footer and frame can draw anywhere on the buffer.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawTitle(g, 0L);
        this.drawFooter(g);
        this.drawFrame(g);
        // Setting these last lets the first paint after layout draw the list.
        this.dirty = true;
        this.state = 1;
    }

    private boolean canContinue() {
        return Settings.primary.gameInProgress;
    }

    public final void handleInput(int keyState) {
        // indexOffset turns the cursor row into the option number used by drawItems and
        // dispatchAction; with a game in progress, row 4 becomes option 3, the sound row. Bits are
        // tested in order and only the first one set takes effect.
        int indexOffset = 0;
        if (this.canContinue()) {
            indexOffset = -1;
        }
        // Either of these two bits activates the highlighted row.
        if ((keyState & 0x4000000) != 0) {
            this.dispatchAction(this.cursor);
        } else if ((keyState & 0x10000) != 0) {
            this.dispatchAction(this.cursor);
        } else {
            // Bit 0x8000 moves down. Past the last row the cursor wraps to row 0 with the window
            // at the top; otherwise the window slides down one when the cursor leaves its bottom.
            if ((keyState & 0x8000) != 0) {
                ++this.cursor;
                this.dirty = true;
                if (this.cursor > this.itemCount - 1) {
                    this.cursor = 0;
                    this.firstVisible = 0;
                } else if (this.cursor > this.firstVisible + this.visibleCount - 1) {
                    ++this.firstVisible;
                }
                return;
            }
            // Bit 0x1000 moves up, and wrapping to the last row puts the window at the bottom. For
            // example row 6 with 4 visible gives firstVisible 3; without scrolling visibleCount
            // equals itemCount, so firstVisible becomes 0.
            if ((keyState & 0x1000) != 0) {
                --this.cursor;
                this.dirty = true;
                if (this.cursor < 0) {
                    this.cursor = (byte)(this.itemCount - 1);
                    this.firstVisible = this.cursor - this.visibleCount + 1;
                } else if (this.cursor < this.firstVisible) {
                    --this.firstVisible;
                }
                return;
            }
            // Bit 0x2000 steps a value back and 0x4000 steps it forward; safe jumps toggles either
            // way, and rows with no value ignore both.
            if ((keyState & 0x2000) != 0) {
                if (this.cursor + indexOffset == 3) {
                    this.previousSound();
                } else if (this.cursor + indexOffset == 1) {
                    this.previousStartLevel();
                } else if (this.cursor + indexOffset == 2) {
                    this.toggleSafeJumps();
                }
                return;
            }
            if ((keyState & 0x4000) != 0) {
                if (this.cursor + indexOffset == 3) {
                    this.nextSound();
                } else if (this.cursor + indexOffset == 1) {
                    this.nextStartLevel();
                } else if (this.cursor + indexOffset == 2) {
                    this.toggleSafeJumps();
                }
            }
        }
    }

    /**
     * Option numbers: -1 and 0 hand control to the canvas with codes 2 and 1, 1 steps the start
     * level, 2 toggles safe jumps, 3 cycles the sound setting, 5 opens the about screen, 4 hands
     * over with code 3.
     */
    private void dispatchAction(int index) {
        // Removes the extra top row, so with a game in progress row 0 becomes -1 and the other
        // rows match the layout without it.
        if (this.canContinue()) {
            --index;
        }
        switch (index) {
            case 0: {
                // State 4 stops paint from reading keys or drawing before the canvas takes over.
                this.state = 4;
                this.canvas.switchTo((byte)1);
                break;
            }
            case -1: {
                this.state = 4;
                this.canvas.switchTo((byte)2);
                break;
            }
            case 1: {
                this.nextStartLevel();
                break;
            }
            case 2: {
                this.toggleSafeJumps();
                break;
            }
            case 3: {
                this.nextSound();
                break;
            }
            case 5: {
                this.showAbout();
                break;
            }
            case 4: {
                this.state = 4;
                this.canvas.switchTo((byte)3);
            }
        }
    }

    /**
     * Cycles through the sound settings with wraparound and passes the new choice to
     * GameScreen.music after GameScreen.getInstance().
     */
    private void nextSound() {
        ++this.soundChoice;
        // With two labels the choice alternates 0, 1, 0; setSoundLevel then clamps it and stores
        // it in Settings.primary.sound.
        if (this.soundChoice == this.soundLabels.length) {
            this.soundChoice = 0;
        }
        GameScreen.getInstance();
        GameScreen.music.setSoundLevel(this.soundChoice);
        this.dirty = true;
    }

    private void toggleSafeJumps() {
        // Changes go straight into Settings.primary and stay in memory until Settings.saveRecord
        // is called.
        Settings.primary.safeJumps = !Settings.primary.safeJumps;
        this.dirty = true;
    }

    private void previousSound() {
        --this.soundChoice;
        // Stepping back from 0 wraps to the last label.
        if (this.soundChoice < 0) {
            this.soundChoice = (byte)(this.soundLabels.length - 1);
        }
        GameScreen.getInstance();
        GameScreen.music.setSoundLevel(this.soundChoice);
        this.dirty = true;
    }

    /**
     * The start level wraps from highestLevel back to 1.
     */
    private void nextStartLevel() {
        ++Settings.primary.startLevel;
        if (Settings.primary.startLevel > Settings.primary.highestLevel) {
            Settings.primary.startLevel = 1;
        }
        this.dirty = true;
    }

    private void previousStartLevel() {
        --Settings.primary.startLevel;
        // Stepping below 1 wraps to highestLevel; together with nextStartLevel this keeps a value
        // that starts in 1 to highestLevel within that range.
        if (Settings.primary.startLevel < 1) {
            Settings.primary.startLevel = Settings.primary.highestLevel;
        }
        this.dirty = true;
    }

    /**
     * Draws a solid triangle of padding rows, 1, 3, 5 and so on pixels wide, centred on xCenter.
     * With pointDown the rows advance downward, so the tip is at yStart and the base below it;
     * otherwise the base is above.
     */
    private void drawArrow(int xCenter, int yStart, boolean pointDown, Graphics g) {
        int currentY = yStart;
        g.setColor(0);
        for (int i = 0; i < this.padding; ++i) {
            g.drawLine(xCenter - i, currentY, xCenter + i, currentY);
            if (pointDown) {
                ++currentY;
                continue;
            }
            --currentY;
        }
    }

    /**
     * Draws visibleCount rows starting at firstVisible, filling in the current value on the three
     * option rows.
     */
    private void drawItems(Graphics g) {
        g.setFont(this.font);
        int cursorY = this.textTop;
        int offset = 0;
        if (!this.canContinue()) {
            offset = 1;
        }
        // label indexes labels, so without the alternate layout drawing starts one label later,
        // skipping labels[0]; label - 1 gives the option number used in handleInput.
        int label = this.firstVisible + offset;
        while (true) {
            pickText : {
                // The loop ends only through this return, once the window has been drawn.
                if (label < this.firstVisible + offset + this.visibleCount) {
                    if (label - 1 == 3) {
                        this.itemText = new StringBuffer().append(this.labels[label]).append("=").append(this.soundLabels[this.soundChoice]).toString();
                        break pickText;
                    } else if (label - 1 == 1) {
                        this.itemText = new StringBuffer().append(this.labels[label]).append("=").append(Settings.primary.startLevel).toString();
                        break pickText;
                    } else if (label - 1 == 2) {
                        if (Settings.primary.safeJumps) {
                            this.itemText = new StringBuffer().append(this.labels[label]).append("=").append(this.onLabel).toString();
                            break pickText;
                        } else {
                            this.itemText = new StringBuffer().append(this.labels[label]).append("=").append(this.offLabel).toString();
                            break pickText;
                        }
                    } else {
                        this.itemText = this.labels[label];
                    }
                    break pickText;
                } else {
                    return;
                }
            }
            // label - offset gives the row number, which equals cursor on the highlighted row.
            // That row gets an arrow of vertical lines growing one pixel on each side per step
            // left of valueX, so its tip is at valueX. Its text is drawn in black over an offset
            // shadow.
            if (label - offset == this.cursor) {
                g.setColor(0);
                for (int i = 0; i < this.arrowSize; ++i) {
                    g.drawLine(this.valueX - i, cursorY + this.lineHeight / 2 - i, this.valueX - i, cursorY + this.lineHeight / 2 + i);
                }
                g.setColor(10921472);
                g.drawString(this.itemText, this.textX + 1, cursorY + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.drawString(this.itemText, this.textX, cursorY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(10921472);
                g.drawString(this.itemText, this.textX + 1, cursorY + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(10921472);
                g.drawString(this.itemText, this.textX, cursorY, Graphics.TOP | Graphics.LEFT);
            }
            // Rows are spaced by itemHeight rather than lineHeight, so they spread out to fill the
            // list.
            cursorY += this.itemHeight;
            ++label;
        }
    }

    /**
     * Three bevelled boxes for header, list and footer; the list box swaps the two colours the
     * others use, so its bevel runs the other way.
     */
    private void drawFrame(Graphics g) {
        this.drawBox(g, 16777215, 11974144, this.margin, this.margin, GameCanvas.screenWidth - this.margin - 1, this.headerHeight - this.margin);
        this.drawBox(g, 11974144, 16777215, this.margin, this.headerHeight + 1, GameCanvas.screenWidth - this.margin - 1, this.listHeight + this.headerHeight);
        this.drawBox(g, 16777215, 11974144, this.margin, this.headerHeight + 1 + this.listHeight + this.margin, GameCanvas.screenWidth - this.margin - 1, GameCanvas.screenHeight - this.margin - 1);
    }

    /**
     * Top and left edges take the first colour, right and bottom edges the second.
     */
    private void drawBox(Graphics g, int colorTop, int colorBottom, int left, int top, int right, int bottom) {
        g.setColor(colorTop);
        g.drawLine(left, top, right, top);
        g.drawLine(left, top, left, bottom);
        g.setColor(colorBottom);
        g.drawLine(right, top, right, bottom);
        g.drawLine(left, bottom, right, bottom);
    }

    private void drawTitle(Graphics g, long yOffset) {
        g.setColor(0);
        g.drawString(this.titleText, GameCanvas.screenWidth / 2, this.margin * 3 + 1, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawFooter(Graphics g) {
        g.setColor(0);
        // The two footer strings share one line, one left-aligned and one right-aligned inside the
        // footer box.
        g.drawString(GameCanvas.getString(13), this.margin * 2 + 1, this.headerHeight + this.listHeight + this.margin * 3 + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawString(GameCanvas.getString(12), GameCanvas.screenWidth - 1 - this.margin * 2, this.headerHeight + this.listHeight + this.margin * 3 + 1, Graphics.TOP | Graphics.RIGHT);
    }

    public final void paint(Graphics g) {
        // Keys are handled first because handleInput can leave the menu, and state is tested again
        // so nothing is drawn after it has.
        if (this.state == 1) {
            this.handleInput(this.canvas.takeKeys());
            if (this.state == 1 && this.dirty) {
                g.setColor(0);
                // The buffer holds only the static parts; arrows and item text are drawn onto g
                // each time and never touch the buffer, so they need no erasing.
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (this.scrolling) {
                    // The top arrow shows while rows are hidden above, the bottom one while the
                    // window can still move down; with 7 items and 4 visible, that is while
                    // firstVisible is below 3.
                    if (this.firstVisible > 0) {
                        this.drawArrow(GameCanvas.screenWidth / 2, this.headerHeight + this.margin + 1, true, g);
                    }
                    if (this.firstVisible < this.itemCount - this.visibleCount) {
                        this.drawArrow(GameCanvas.screenWidth / 2, this.listHeight + this.headerHeight, false, g);
                    }
                }
                this.drawItems(g);
                this.dirty = false;
                // GameCanvas.inputLocked is cleared once a redraw has been done.
                GameCanvas.inputLocked = false;
            }
        }
    }

    public final void showAbout() {
        // State 2 stops paint while the form is shown; the form's back command leads to
        // commandAction, which returns to the menu.
        this.state = 2;
        Form f = new Form(GameCanvas.getString(17));
        f.append(new StringBuffer().append(GameCanvas.getString(0)).append("\n").toString());
        // Name and version come from the application properties when present, with fixed text
        // otherwise.
        if (this.midlet.getAppProperty("MIDlet-Name") != null) {
            f.append(new StringBuffer().append(this.midlet.getAppProperty("MIDlet-Name")).append("\n").toString());
        } else {
            f.append("Bumper's World\n");
        }
        if (this.midlet.getAppProperty("MIDlet-Version") != null) {
            f.append(new StringBuffer().append(GameCanvas.getString(2)).append(this.midlet.getAppProperty("MIDlet-Version")).append("\n").toString());
        } else {
            f.append("1.1.10\n");
        }
        f.append(new StringBuffer().append(GameCanvas.getString(1)).append("\n\n").toString());
        f.append(new StringBuffer().append(GameCanvas.getString(15)).append("\n").toString());
        f.append(new StringBuffer().append(GameCanvas.getString(16)).append("\n").toString());
        f.setCommandListener(this);
        f.addCommand(GameCanvas.backCommand);
        this.midlet.show(f);
    }
}
