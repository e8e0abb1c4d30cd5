/*
 * Ties the program to the MIDlet life cycle: settings are loaded from the "zzkaboing" record at
 * construction and saved on pause, destroy and quit. The first startApp builds the canvas, loads
 * resources and shows it; later starts resume it through showNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class SmocoMidlet extends MIDlet {
	
	public static GameCanvas canvas;
	/**
	 * Serializes settings loads and saves with canvas creation and pausing.
	 */
	private static final Object lock = new Object();
	public SmocoMidlet() {
		synchronized (lock) {
			Settings.loadRecord("zzkaboing");
		}
	}
	
	public final void destroyApp(boolean unconditional) {
		stopGame();
	}
	
	public final void pauseApp() {
		synchronized (lock) {
			if (canvas != null) canvas.pause();
			Settings.saveRecord("zzkaboing");
		}
	}
	
	public final void startApp() {
		GameCanvas.preload();
		if (canvas == null) {
			synchronized (lock) {
				canvas = new GameCanvas(this);
				canvas.loadResources();
				show(canvas);
			}
		} else {
			canvas.showNotify();
			show(canvas);
		}
	}
	
	public final void show(Displayable screen) {
		// MicroEmulator hides a screen that is set current again, which would stop the game loop.
		if (Display.getDisplay(this).getCurrent() != screen)
		Display.getDisplay(this).setCurrent(screen);
	}
	
	public final void quit() {
		stopGame();
		notifyDestroyed();
	}
	
	private void stopGame() {
		synchronized (lock) {
			Settings.saveRecord("zzkaboing");
		}
	}

}
