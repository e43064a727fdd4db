import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title main menu scene.
 */
public final class MenuScreen implements Renderable {
	private static MenuScreen instance;
	public byte[] menuB;
	public byte selection;
	public int textWidth = 180;
	public int textHeight;
	public int visibleLines;
	public int totalLines;
	public int topLine;

	private MenuScreen() {
	}

	public static MenuScreen getInstance() {
		if (instance == null) {
			instance = new MenuScreen();
		}
		return instance;
	}

	// Loads the title art once and starts the rising particles behind the menu.
	public static void open() {
		if (GameScreen2.hudImages == null) {
			GameScreen2.hudImages = new Image[] { ImageLoader.load("/l/t") };
		}
		GameScreen3.getInstance().setEffect((byte) 3);
	}

	public static void reset() {
		getInstance().selection = 0;
	}

	public static void drawSoftKeys(Graphics g, boolean left, boolean right) {
	}

	public void loadText(int id) {
	}

	public void scrollText() {
	}

	public void drawText(Graphics g, int color, int x, int y, int anchor) {
	}

	public void init() {
	}

	public void update() {
	}

	public void paint(Graphics g) {
		GameScreen2.renderHud(g);
	}

	public void release() {
	}
}
