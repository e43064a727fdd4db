/*
 * Runs the startup screens as one static state machine: update advances the current state and
 * paint draws it. Two timed splash states (0, then 1) lead to loading (5), which does one step per
 * update, then a sound prompt (2), then a title screen (3) that hands over to MenuScreen. init
 * must load the splash images before states 0 and 1 can draw them, and loading ends by calling
 * release.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Renderable {
	/**
	 * Static, so setState and startGame change it without the instance; values other than 0, 1, 2,
	 * 3 and 5 paint nothing and never advance.
	 */
	private static int state;
	private static GameScreen2 instance;
	public int frame = 0;
	private Image overlayImage;
	private Image titleImage;
	private Image buttonImage;
	public static Image[] titleArt;
	/**
	 * Fill colour for state 0; 16777215 is 0xFFFFFF.
	 */
	public static int bgColor = 16777215;
	public static boolean showOverlay = false;
	private byte loadProgress;

	private GameScreen2() {
	}

	public static GameScreen2 getInstance() {
		if (instance == null) {
			instance = new GameScreen2();
		}
		return instance;
	}

	public final void release() {
		this.overlayImage = null;
		this.titleImage = null;
		this.buttonImage = null;
	}

	public final void init() {
		if (this.titleImage == null) {
			this.titleImage = ImageLoader.load("/l/l");
		}

		if (this.buttonImage == null) {
			this.buttonImage = ImageLoader.load("/l/c");
		}

		if (showOverlay && this.overlayImage == null) {
			this.overlayImage = ImageLoader.load("/l/l1");
		}

	}

	public static void setState(int newState) {
		state = newState;
	}

	public final void paint(Graphics g) {
		switch(state) {
		case 0: {
			Painter.fillRect(g, bgColor, 0, 0, 240, 300);
			if (this.overlayImage != null) {
				Painter.drawImage(g, this.overlayImage, 0, 120, 150, 3);
			}
			return;
		}
		case 1: {
			Painter.fillRect(g, 0, 0, 0, 240, 300);
			if (this.titleImage != null) {
				Painter.drawImage(g, this.titleImage, 0, 120, 150, 3);
				Painter.drawImage(g, this.buttonImage, 0, 120, 295, 33);
			}
			return;
		}
		case 2: {

			Painter.fillRect(g, 0, 0, 0, 240, 300);
			Painter.drawText(g, "Co\u0301 m\u01a1\u0309 \u00e2m nha\u0323c hay kh\u00f4ng", 120, 150, 16777215,
					16711680, 65);

			Painter.drawYesNo(g, 6, 6);

			return;
		}
		case 3: {
			drawTitleArt(g);
			// Blink the prompt every 16 frames
			if ((this.frame >> 4) % 2 == 0) {
				Painter.drawText(g, GameTables.labels[58], 11458768, 120, 288, 33, 0,
						0, 0, 0, false);
			}
			return;
		}
		case 5: {
			Painter.fillRect(g, 0, 0, 0, 240, 300);
			g.setFont(Fonts.normal);
			Painter.drawText(g, "Th\u00e2\u0301t gi\u01a1\u0301i huy\u00ea\u0300n ma-ch\u00e2n long th\u01b0\u0301c ti\u0309nh", 120,
					5, 17, 16776960);
			// loadProgress counts steps 0 to 10, so the shown percentage rises in tens up to 100.
			Painter.drawText(g, "\u0110ang ta\u0309i..." + this.loadProgress * 10 + "%",
					110, 260, 0, 16777215);

			return;
		}
		}
		return;
	}

	public static void drawTitleArt(Graphics g) {
		if (titleArt != null) {
			Painter.drawImage(g, titleArt[0], 0, 120, 300, 33);
			if (GameScreen3.getInstance().spriteTemplate != null) {
				GameScreen3.getInstance().drawEffect(g);
			}
		}
	}

	public final void update() {
		switch(state) {
		case 0:
			this.frame += 40;
			// At 40 per update, 1500 is reached on the 38th update (37 give 1480).
			if (this.frame >= 1500) {
				this.frame = 0;
				++state;
			}
			return;
		case 1:
			this.frame += 40;
			if (this.frame >= 1500) {
				this.frame = 0;
				state = 5;
			}
			return;
		case 2:
			// The first key sets Sound.volume to 2 and the second mutes; either one goes on to the
			// title state through startGame.
			if (GameCanvas.consumeKey(144)) {
				Sound.volume = 2;
				startGame();
			} else if (GameCanvas.consumeKey(256)) {
				Sound.mute();
				startGame();
			}
			return;
		case 3:
			// frame counts 0 to 31 and wraps, so the prompt shows for frames 0 to 15 and hides for
			// 16 to 31.
			this.frame = ++this.frame > 31 ? 0 : this.frame;
			if (GameCanvas.isInRect(GameCanvas.screenRect)
					|| GameCanvas.keyState != 0) {
				// Clearing keyState consumes the press before the menu scene takes over.
				GameCanvas.keyState = 0;
				GameCanvas.getInstance().setNextScene(MenuScreen.getInstance());
			}
			return;
		case 5:

			// Load resources step by step, one step per update
			switch(this.loadProgress) {
			case 1: {
				MenuScreen.getInstance();
				MenuScreen.open();
				break;
			}
			case 2: {
				if (Effects.instance == null) {
					Effects.getInstance();
					Effects.loadNames();
				}
				break;
			}
			case 3: {
				GameTables.getInstance().init();
				break;
			}
			case 4: {
				GameScreen.getInstance().loadImages();
				break;
			}
			case 6: {
				if (GameTables.loadedData == null) {
					GameTables.getInstance().loadAll();
				}
				break;
			}
			case 8: {
				GameTables.reset();
				break;
			}
			case 10: {
				// Steps 0, 5, 7 and 9 only count up; the increment below still runs after this
				// reset, leaving loadProgress at 1.
				this.loadProgress = 0;
				state = 2;
				this.release();
			}
			}

			++this.loadProgress;
			return;
		}
	}

	private static void startGame() {
		state = 3;
		Sound.play(0);
	}
}
