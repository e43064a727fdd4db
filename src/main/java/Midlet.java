import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; keeps a static reference to itself and a single game canvas shared across
 * restarts.
 */
public class Midlet extends MIDlet{

	private static GameCanvas canvas;
	public static Midlet	instance;

	public Midlet(){
		instance = this;

		Display.getDisplay(this);

	}

	/**
	* Called when MIDlet is started.
	* Creates the bootstrap and, on the first start, shows the game canvas and starts its thread.
	*/
	protected void startApp() {
		new Bootstrap(this);
		// startApp can run again after a pause, so the canvas and its thread are created only
		// once, while a new Bootstrap is built on every start.
		if (canvas == null) {
			canvas = GameCanvas.getInstance();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void startAppBackup(Midlet midlet) {
		if (canvas == null) {
			canvas = GameCanvas.getInstance();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	/**
	* Called when MIDlet is paused.
	*/
	public void pauseApp() {
		notifyPaused();
	}

	/**
	* Called to terminate the MIDlet.
	*/
	public void destroyApp(boolean unconditional) {
		// Clears the current screen before reporting destruction to the platform.
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
