/*
 * Drives the game display. loadResources loads the splash images and localized strings, starts a
 * thread whose run loop repaints up to every 20 ms while running, and moves state to the splash.
 * Painting and keys are routed on state: the splash ends through enterGame on a key, a pause or a
 * 30-second timeout, and enterGame builds the off-screen buffer and shows the menu. switchTo later
 * rebuilds GameScreen and hands painting to it. Keys become bits in pendingKeys and heldKeys,
 * which takeKeys hands out. The static helpers rebuild stored PNG images and do 12-bit fixed-point
 * math, where 4096 is 1.0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs a fixed-rate repaint loop and routes painting and keys by state: 0 while loading or
 * switching (nothing painted, keys ignored), 1 stopped, 2 game, 3 splash, 4 painted by game.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Shared scratch buffer for loadBytes; it only grows, in steps of 3500 bytes, and later loads
	 * reuse it.
	 */
	public static byte[] resourceBuffer;
	
	public static final byte[] PNG_HEADER = new byte[] {
		(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 0x49, 0x48, 0x44, 0x52
	};
	
	public static final byte[] PNG_TRAILER = new byte[] {
		0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte)0xAE, 0x42, 0x60, (byte)0x82
	};
	
	/**
	 * Sine per whole degree from 0 to 90, scaled so 4096 is 1.0 (index 30 holds 2048); sin mirrors
	 * it for the other quadrants and tableValue interpolates tenths.
	 */
	private static final int[] SIN_TABLE = new int[] {
		0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
		711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
		1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
		2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
		2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
		3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
		3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
		3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
		4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
	};
	
    /**
     * Raw key codes that keyPressed compares against for the left and right soft keys, before any
     * getGameAction mapping.
     */
    private static int 
    	softLeftKey = -1,
        softRightKey = -4;
    
    public static SmocoMidlet midlet;
    public static boolean running;
    
	/**
	 * Read without the lock by paint, run and the key handlers; every write happens under
	 * stateLock.
	 */
	private static byte state = 0;
    private static Thread gameThread;
    private static long frameStart;
    private static long frameTime;
    private static GameScreen game;
    private static long splashStart;
    
	/**
	 * Counts repaints requested by the loop; paintLoading waits for it to pass 0 before treating
	 * the splash as shown.
	 */
	public static long frameCount;
    public static int screenHeight;
    public static int screenWidth;
    public static int centerY;
    public static int centerX;
    
    private static boolean splashReady;
    /**
     * Set by showNotify on the splash so paintLoading redraws it once; drawSplash clears it.
     */
    private static boolean needsRedraw;
    
    private static final Object stateLock = new Object();
    private static final Object resourceLock = new Object();
    
    public static String[] strings;
    public static boolean ready;
    
    public static String locale;

    private Image splashImage;
    private Image copyrightImage;
    private Image publisherImage;
    
    /**
     * Set by a key press or a pause on the splash; paintLoading then calls enterGame once ready is
     * true.
     */
    private boolean leaveSplash;
    
    public static Image buffer;
    public static Graphics bufferGraphics;
    
    private MenuScreen screen;
    public static Command backCommand;
    
    /** Keys pressed since the last takeKeys() call, and keys currently held down. **/
    public int pendingKeys;
    public int heldKeys;
    
    /**
     * While true, keyPressed ignores every key; it is set when a key leaves the splash and when
     * paintGame builds a menu.
     */
    public static boolean inputLocked;
    
    /**
     * On the splash, clearing splashReady makes the next paint redraw at the new size and restart
     * the 30-second timer.
     */
    public final void sizeChanged(int width, int height) {
    	screenHeight = getHeight();
        screenWidth = getWidth();
        centerY = screenHeight / 2;
        centerX = screenWidth / 2;
        if (state == 3) splashReady = false;
    }
    
    /**
     * The buffer is at least 132 by 176 even on smaller screens; if allocation fails, a 1 by 1
     * image keeps bufferGraphics non-null.
     */
    private void createBuffer() {
    	try {
    		buffer = Image.createImage(screenWidth < 132 ? 132 : screenWidth, screenHeight < 176 ? 176 : screenHeight );
    	} catch (Throwable e) {
    		buffer = Image.createImage(1, 1);
    	}
        bufferGraphics = buffer.getGraphics();
    }
    
    /**
     * Holds stateLock throughout with state 0, so the loop thread started near the end paints
     * nothing until state becomes 3. Images that fail to load stay null and drawSplash skips them.
     */
    public final void loadResources() {
    	synchronized (stateLock) {
    		state = 0;
    		screenHeight = getHeight();
    		screenWidth = getWidth();
    		centerY = screenHeight / 2;
    		centerX = screenWidth / 2;
			try {
				copyrightImage = loadImage("/cr");
				publisherImage = loadImage("/pub");
				splashImage = loadImage("/splash");
			} catch (Exception e) {}
    		game = GameScreen.getInstance();
    		game.setCanvas(this);
    		locale = System.getProperty("microedition.locale");
    		// Keeps the first two letters in lower case: "en-US" becomes "en" and the text file
    		// "/t__en.bin"; with no usable locale the name is "/t__.bin".
    		locale = (locale != null && locale.length() >= 2) ? locale.substring(0, 2).toLowerCase() : "";
    		byte[] texts = null;
    		try {
    			texts = loadBytes("/t__" + locale + ".bin");
    		} catch (Exception e) {
    			try {
    				texts = loadBytes("/t.bin");
    				locale = "";
    			} catch (Exception e2) {}
    		}
    		if (texts != null) {
    			try {
    				// Text format: an int count, then that many modified-UTF-8 strings; a
    				// truncated file leaves the remaining entries null, which getString turns into
    				// an empty string.
    				DataInputStream in = new DataInputStream( new ByteArrayInputStream(texts) );
    				int count = in.readInt();
    				strings = new String[count];
    				for (int i = 0; i < count; i++) {
    					strings[i] = in.readUTF();
    				}
    			} catch (Exception e) {}
    		}
    		backCommand = new Command(getString(10), Command.OK, 1);
    		ready = true;
    		gameThread = new Thread(this);
    		gameThread.start();
    		state = 3;
    	}
    }
    
	/**
	 * Only pendingKeys is cleared, so a held digit key reports its bit on every call until
	 * keyReleased clears it, while a tap is reported once.
	 */
	public final int takeKeys() {
		int k = pendingKeys | heldKeys;
		pendingKeys = 0;
		return k;
	}
	
    /**
     * Loops until stop sets state 1, aiming at 20 ms per frame: a frame that took 8 ms sleeps 12
     * ms, and one of 20 ms or more only yields.
     */
    public final void run() {
        while (state != 1) {
        	frameStart = System.currentTimeMillis();
            repaintIfRunning();
            frameTime = (System.currentTimeMillis() - frameStart);
        	if (frameTime < 20) {
        		try {
					Thread.sleep(20 - frameTime);
				} catch (Exception e) {}
        	} else {
        		Thread.yield();
        	}
        }
    }
    
    /**
     * serviceRepaints blocks until paint returns, so the measured frame time includes painting
     * and, in state 4, the game tick.
     */
    public final void repaintIfRunning() {
        if (!running || state == 0) return;
        frameCount++;
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
    }
    
    public static final void preload() {
    }
    
    /**
     * Clears held keys so none stay stuck. In menu state, dropping screen makes paintGame build a
     * new menu and restart music; on the splash it ends the splash; in game state it asks the game
     * to pause.
     */
    public final void pause() {
        running = false;
        heldKeys = 0;
        synchronized (stateLock) {
			switch (state) {
				case 2:
					screen = null;
					break;
				case 3:
					leaveSplash = true;
					break;
				case 4:
					if (game != null) game.requestPause();
					break;
			}
		}
    }
    
    public final void hideNotify() {
        running = false;
        heldKeys = 0;
        if (state == 4) {
        	// Leaving the screen in state 4 queues the same bit the left soft key sets there when
        	// GameScreen.paused is false.
        	pendingKeys |= 0x02000000;
        } else if (state == 2) {
        	GameScreen.music.setMuted(true);
        }
    }
    
    /**
     * Runs on platform notification and also when SmocoMidlet.startApp resumes. In menu state it
     * unmutes and restarts music and asks the menu to redraw; in game state it marks everything
     * dirty; on the splash it forces one redraw.
     */
    public final void showNotify() {
        running = true;
        heldKeys = 0;
        if (state == 2) {
        	GameScreen.music.setMuted(false);
        	GameScreen.music.restart(0);
			if (screen != null) screen.requestRedraw();
        } else if (state == 4) {
        	game.markAllDirty();
        } else if (state == 3) {
        	needsRedraw = true;
        }
    }
    
    /**
     * State 1 ends the run loop after its current frame, and no paint branch handles it.
     */
    public final void stop() {
        synchronized (stateLock) {
            state = 1;
            gameThread = null;
            screen = null;
        }
    }
    
    /**
     * In state 4 each paint first advances the game one tick, so game speed follows the repaint
     * rate.
     */
    public final void paint(Graphics g) {
        switch (state) {
        	case 2:
        		paintGame(g); break;
        	case 3:
        		paintLoading(g); break;
        	case 4:
        		game.tick(); game.paint(g); break;
        }
    }
    
    public GameCanvas(SmocoMidlet midlet) {
    	setFullScreenMode(true);
        GameCanvas.midlet = midlet;
    }
    
    /**
     * Only the four digit keys that keyPressed also records in heldKeys are released here.
     */
    public final void keyReleased(int key) {
        switch (key) {
	        case '1':  heldKeys &= ~0x00200000; break;
	        case '2':  heldKeys &= ~0x00100000; break;
	        case '4':  heldKeys &= ~0x00800000; break;
	        case '5':  heldKeys &= ~0x00400000; break;
        }
    }
    
    public final void keyPressed(int key) {
    	// Nothing is handled below state 2 or while inputLocked. On the splash any key ends it,
    	// because leaveSplash makes paintLoading call enterGame.
    	if (inputLocked || state < 2) return;
    	if (state == 3) {
    		inputLocked = true;
    		leaveSplash = true;
    		return;
    	}
        // Digit keys set both a one-shot and a held bit, while '*' and '#' set only a one-shot
        // bit. Execution continues below, so a digit that the device also maps to a game action
        // sets both bits.
        switch (key) {
			case '1':
				pendingKeys |=  0x00200000;
				heldKeys |=  0x00200000; break;
			case '2':
				pendingKeys |=  0x00100000;
				heldKeys |=  0x00100000; break;
			case '4':
				pendingKeys |=  0x00800000;
				heldKeys |=  0x00800000; break;
			case '5':
				pendingKeys |=  0x00400000;
				heldKeys |=  0x00400000; break;
			case '*': pendingKeys |=  0x400; break;
			case '#': pendingKeys |=  0x800; break;
        }
        // Soft keys return early so they are never also read as game actions; in state 2 the right
        // soft key exits the application.
        if (state == 2) {
			if (key == softLeftKey) {
				pendingKeys |=  0x04000000; return;
			} else if (key == softRightKey) {
				exit(); return;
			}
		} else if (state == 4) {
			if (key == softLeftKey) {
				if (GameScreen.paused) pendingKeys |=  0x08000000;
				else pendingKeys |=  0x02000000;
				return;
			} else if (key == softRightKey) {
				pendingKeys |=  0x01000000;
				return;
			}
		}
		switch (getGameAction(key)) {
			case UP:    pendingKeys |=  0x1000; break;
			case LEFT:  pendingKeys |=  0x2000; break;
			case RIGHT: pendingKeys |=  0x4000; break;
			case DOWN:  pendingKeys |=  0x8000; break;
			case FIRE:  pendingKeys |=  0x10000; break;
		}
    }
    
    /**
     * Enters menu state with no queued keys; if screen is null, the next paint builds a menu.
     */
    public final void startSession() {
        synchronized (stateLock) {
            pendingKeys = 0;
            state = 2;
        }
    }
    
    /**
     * Builds the menu lazily when screen is null (at first, or after pause, stop or switchTo),
     * locking input and restarting music from the start; later paints reuse it.
     */
    public final void paintGame(Graphics g) {
        MenuScreen menu = screen;
        if (menu == null) {
        	synchronized (stateLock) {
        		inputLocked = true;
        		menu = screen = new MenuScreen(midlet, this);
        		GameScreen.music.setMuted(false);
        		GameScreen.music.restart(0);
        	}
        }
        menu.paint(g);
    }
    
    public final void switchTo(byte screen) {
        synchronized (stateLock) {
        	// State 0 stops painting while game is rebuilt; state 4 hands painting to game once
        	// done.
        	state = 0;
        	this.screen = null;
        	GameScreen.music.stopMusic();
            // Clearing keys keeps presses made before the switch from reaching the rebuilt game.
            pendingKeys = 0;
            heldKeys = 0;
            // Values other than 1, 2 and 3 skip rebuilding and only hand painting to game.
            switch (screen) {
            	case 1: game.resetGame(); break;
            	case 2: game.enterLevel(); break;
            	case 3: game.startTutorial(); break;
            }
            state = 4;
        }
    }
    
    /**
     * Stops the loop before asking the midlet to quit, which saves the settings record.
     */
    public final synchronized void exit() {
        stop();
        midlet.quit();
    }
    
    private void drawSplash(Graphics g) {
    	g.setColor(0); g.fillRect(0, 0, screenWidth, screenHeight);
        int topLimit = 0;
        int bottomLimit = screenHeight;
        if (splashImage != null) {
        	g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        	topLimit = centerY - splashImage.getHeight() / 2;
        	bottomLimit = centerY + splashImage.getHeight() / 2;
        }
        if (copyrightImage != null) {
            int bottom = bottomLimit + ((screenHeight - bottomLimit) / 2) - copyrightImage.getHeight();
            if (bottom <= bottomLimit) bottom = screenHeight;
            else bottom = bottomLimit + ((screenHeight - bottomLimit) / 2);
            
            g.drawImage(copyrightImage, centerX, bottom <= screenHeight ? bottom : screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (publisherImage != null) {
            // Example: topLimit 60 and a 20-high image give 30 + 20 = 50, within 64, so it is
            // drawn at 30, half way into the upper band; if it would reach more than 4 pixels past
            // topLimit it is drawn at 0.
            int top = (topLimit / 2) + publisherImage.getHeight();
        	if (top > topLimit + 4) top = 0;
        	else top = topLimit / 2;
        	g.drawImage(publisherImage, centerX, top >= 0 ? top : 0, Graphics.HCENTER | Graphics.TOP);
        }
        needsRedraw = false;
    }
    
    /**
     * The first paint draws the splash and stamps splashStart; splashReady is set only once
     * frameCount shows the loop has run, so earlier paints keep redrawing and restarting the
     * timer. After that the splash is redrawn only on needsRedraw, and the game is entered on
     * leaveSplash or after 30000 ms, never before ready.
     */
    public final void paintLoading(Graphics g) {
    	if (!splashReady) {
    		synchronized (stateLock) {
    			splashStart = System.currentTimeMillis();
    			drawSplash(g);
				if (frameCount > 0) splashReady = true;
    		}
    	} else {
    		if (needsRedraw) drawSplash(g);
    		if (ready && (leaveSplash || System.currentTimeMillis() - splashStart >= 30000L)) {
    			enterGame();
    		}
    	}
    }
    
    /**
     * Releases the splash images, creates the off-screen buffer and switches to menu state; the
     * next paint builds the menu.
     */
    public final void enterGame() {
    	synchronized (stateLock) {
	    	splashImage = null;
	    	copyrightImage = null;
	    	publisherImage = null;
	        createBuffer();
	        state = 2;
    	}
    }
    
    /**
     * Resource layout: a short with the masked byte count, a short with the stored data length,
     * then the data, which lands between PNG_HEADER and PNG_TRAILER. Any failure, including a
     * missing resource, yields a 1 by 1 image rather than null.
     */
    public static final Image loadImage(String name) {
        synchronized (resourceLock) {
	            DataInputStream in = null;
	            Image image = null;
	            int count = 0;
	            try {
	            	
	                in = new DataInputStream(midlet.getClass().getResourceAsStream(name));
	                short maskedLength = in.readShort();
	                short pngLength = in.readShort();
	                
	                // Stored images lack the PNG signature/IHDR header and the IEND trailer
	                byte[] png = new byte[pngLength + PNG_HEADER.length + PNG_TRAILER.length];
	                System.arraycopy(PNG_HEADER, 0, png, 0, PNG_HEADER.length);
	                
	                in.readFully(png, PNG_HEADER.length, pngLength);
	                
	                // The first maskedLength bytes are XOR-masked with a key derived from the name
	                byte key = (byte) (name.getBytes()[1] ^ 0x77);
	                // XOR with 0 would change nothing, so the key becomes 1 instead. The name
	                // needs at least two characters, such as "/cr", or the lookup throws and the
	                // fallback image is used.
	                if (key == 0) key++;
	                for (int i = PNG_HEADER.length; i < (PNG_HEADER.length + maskedLength); i++) png[i] ^= key;
	                System.arraycopy(PNG_TRAILER, 0, png, PNG_HEADER.length + pngLength, PNG_TRAILER.length);
	                
	                image = Image.createImage(png, 0, png.length);
	            } catch (Exception error) {
	                if (image == null) image = Image.createImage(1, 1);
	            } finally {
					try {
						in.close();
					} catch (Exception e) {}
				}
	            return image;
        }
    }
    
    /**
     * Returns "" when the texts never loaded, the index is past the end or the entry is null.
     */
    public static final String getString(int index) {
    	if (strings == null || index >= strings.length) return "";
		return strings[index] != null ? strings[index] : "";
    }

    /**
     * Throws IOException when the resource is missing, which loadResources uses to fall back to
     * the default texts. Bytes are read one at a time into resourceBuffer, which grows by 3500
     * whenever it fills, and an exact-length copy is returned, so callers never hold the shared
     * buffer.
     */
    public static final byte[] loadBytes(String name) throws IOException {
        synchronized (resourceLock) {
        	InputStream in = resourceLock.getClass().getResourceAsStream(name);
            if (in == null) throw new IOException();
            if (resourceBuffer == null) resourceBuffer = new byte[3500];
            int next = 0; int bytes = 0;
            while ((next = in.read()) != -1) {
            	resourceBuffer[bytes++] = (byte) next;
            	if (bytes >= resourceBuffer.length) {
            		byte[] temp = new byte[bytes + 3500];
            		System.arraycopy(resourceBuffer, 0, temp, 0, resourceBuffer.length);
            		resourceBuffer = temp;
            	}
            }
            in.close();
            byte[] data = new byte[bytes];
            System.arraycopy(resourceBuffer, 0, data, 0, data.length);
            return data;
        }
    }
    
	/**
	 * Tiles from the top-left corner in steps of the image size; the last row and column may draw
	 * past width and height.
	 */
	public static final void tileImage(Image img, Graphics g, int width, int height) {
		for (int x = 0; x < width; x += img.getWidth()) {
			for (int y = 0; y < height; y += img.getHeight()) {
				g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
    
    /**
     * Repeated multiplication; an exponent of 0 or less returns 1, and results past int range
     * wrap.
     */
    public static final int pow(int base, int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) result *= base;
		return result;
	}
	
	public static final int fixedToInt(int fixed) {
		// Rounds 12-bit fixed point to an integer by adding half (2048) away from zero. Example:
		// 6144 (1.5) becomes 8192 / 4096 = 2.
		int count = (fixed >= 0) ? fixed + 2048 : fixed - 2048;
		return count / 4096;
	}
	
	/**
	 * Interpolates between whole degrees, with offset in tenths. Example: index 30, offset 5 gives
	 * step (2109 - 2048) / 10 = 6, so 2048 + 30 = 2078; the step is truncated before scaling. At
	 * index 90 or offset 0 the table entry is returned as is.
	 */
	private static final int tableValue(int index, int offset) {
		if (offset > 0 && offset < 10 && index < 90) return SIN_TABLE[index] + (((SIN_TABLE[index + 1] - SIN_TABLE[index]) / 10) * offset);
		return SIN_TABLE[index];
	}
	
	/**
	 * Shifts the angle by a quarter turn in sin's angle units.
	 */
	public static final int cos(int angle) {
		return sin(angle + 6435);
	}
	
	public static final int add(int f1, int f2) {
        return f1 + f2;
    }
	
	/**
	 * Multiplies two 12-bit fixed-point values. If either has no fractional part, it is shifted
	 * down to an integer and multiplied directly, so 8192 (2.0) times 6144 gives 12288. Otherwise
	 * the magnitudes are split into integer and fraction parts, the four partial products are
	 * summed, and the sign is applied last.
	 */
	public static final int fixedMul(int f1, int f2) {
        if ((f1 & 0xFFF) == 0) return ((f1 >> 12) * f2);
        if ((f2 & 0xFFF) == 0) return (f1 * (f2 >> 12));
        
        boolean sign = (((f1 < 0) && (f2 > 0)) || ((f1 > 0) && (f2 < 0)));
        if (f1 < 0) f1 = -f1;
        if (f2 < 0) f2 = -f2;
        
        // For larger magnitudes the two mixed products are pre-shifted by shift bits each, after a
        // rounding term is added, so they stay within int; the later shift of 12 - 2*shift
        // restores the scale, trading low bits for range.
        int shift = 0;
        if (f1 > 413695 || f2 > 413695) {
            shift = 2;
        }
        if (f1 > 4100095 || f2 > 4100095) {
            shift = 4;
        }
        if (f1 > 41025535 || f2 > 41025535) {
            shift = 6;
        }
        if (shift > 0) {
            int shiftFix = 2 << (shift - 1);
            f1 += shiftFix;
            f2 += shiftFix;
        }
        
        // Example with shift 0: 6144 (1.5) times 10240 (2.5) sums 2048*8192>>12 = 4096,
        // 4096*2048>>12 = 2048, 2048*2048>>12 = 1024 and 1*2<<12 = 8192, giving 15360, which is
        // 3.75.
        int inter = ((f1 & 0xFFF) >> shift) * ((f2 & ~0xFFF) >> shift) >> (12 - (shift << 1));
        int accum = inter;
        inter = ((f1 & ~0xFFF) >> shift) * ((f2 & 0xFFF) >> shift) >> (12 - (shift << 1));
        accum += inter;
        inter = ((f1 & 0xFFF) * (f2 & 0xFFF) >> 12);
        accum += inter;
        inter = ((f1 >> 12) * (f2 >> 12) << 12);
        accum += inter;
        // A negative sum means the magnitude passed int range.
        if (accum < 0) throw new ArithmeticException("Overflow");
        
        if (sign) return -accum;
        return accum;
    }
	
	/**
	 * Angles use units where 25736 is a full turn and multiples of 6434 are quarter turns. dg is
	 * whole degrees and min the tenths, with min forced to 0 at exact quarter turns. Example: 2145
	 * gives dg 30 and min 0, returning 2048. The other quadrants mirror or negate the first: dg
	 * 120 maps to index 60, giving 3547.
	 */
	public static final int sin(int f) {
        while (f < 0) f += 25736;
        if (f > 25736) f %= 25736;
        int dg = (f * 10) / 714;
        int min = (f != 0 && f != 6434 && f != 12868 && f != 19302 && f != 25736) ? ((f * 100) / 714 - dg * 10) : 0;
        if (dg <= 90) {
            return tableValue(dg, min);
        } else if (dg <= 180) {
            dg = 1800 - dg * 10 - min;
            return tableValue(dg / 10, dg % 10);
        } else if (dg <= 270) {
            return -tableValue(dg - 180, min);
        } else {
            dg = 3600 - dg * 10 - min;
            return -tableValue(dg / 10, dg % 10);
        }
    }
	
	private static int[] POWERS_OF_TEN = {
		1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
	};
	
	/**
	 * Uses the table up to 10^9 and pow beyond it.
	 */
	public static final int powerOfTen(int power) {
		if (power < POWERS_OF_TEN.length) return POWERS_OF_TEN[power];
		return pow(10, power);
	}
	
	/**
	 * Combines an integer part and up to four decimal digits into a 12-bit fixed-point value;
	 * only the fractional part is divided by scale.
	 */
	public static final int scaledDigits(int value, int decimal, int scale) {
		// top becomes the digit count of decimal (at least 1), and the loop writes those digits
		// left-aligned into a four-digit fraction, so decimal 5 means .5000 and 25 means .2500;
		// digits past the fourth are dropped. Example: value 1, decimal 5, scale 1 gives (5001 <<
		// 12) / 10000 = 2048, plus 4096, so 6144 (1.5); scale 2 gives 4096 + 1024.
		int top = 1;
		while (decimal >= powerOfTen(top)) top++;
		int result = 0;
		int bottom = 0;
		int points = 4;
		for (int bit = 0; bit <= 3; bit++) {
			points--;
			if (bit < top) {
				int threshold = powerOfTen(top - bit);
				if (threshold >= 10) result += (((decimal - ((decimal / threshold) * threshold)) / (threshold / 10)) * powerOfTen(points));
			}
		}
		result = (Math.abs(value) << 12) + (((result + 1) << 12) / 10000) / scale;
		return (value < 0) ? -result : result;
	}

}
