import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title main menu scene: its entries over the title art, and the pages they open
 * (page = the entry id, -1 the list): 1 the save slots, 2 and 3 text pages, 4 the music volume.
 */
public final class MenuScreen implements Renderable {
	private static MenuScreen instance;
	// Entry captions by entry id (11 to 13 are the links of /config.hy).
	private static final String[] NAMES = { "Tro\u0300 ch\u01a1i m\u01a1\u0301i", "Ti\u00ea\u0301p tu\u0323c",
			"Gi\u01a1\u0301i thi\u00ea\u0323u", "H\u01b0\u01a1\u0301ng d\u00e2\u0303n", "\u00c2m nha\u0323c",
			"Thoa\u0301t", null, null, null, null, null, "Tro\u0300 ch\u01a1i kha\u0301c",
			"Trang chu\u0309", "Tro\u0300 ch\u01a1i hay" };
	private static final String NO_SAVE = "Kh\u00f4ng co\u0301 l\u01b0u tr\u01b0\u0303";
	public byte[] entries;
	public byte selection;
	public int textWidth = 180;
	public int textHeight;
	public int visibleLines;
	public int totalLines;
	public int topLine;
	private String[] lines = new String[0];
	private byte page = -1;
	private byte slot;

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
		if (GameScreen2.titleArt == null) {
			GameScreen2.titleArt = new Image[] { ImageLoader.load("/l/t") };
		}
		GameScreen3.getInstance().setEffect((byte) 3);
	}

	// Back to the top of the list with no page open, as a game returns to the title.
	public static void reset() {
		getInstance().selection = 0;
		getInstance().page = -1;
	}

	// The soft-key captions on the bottom strip: left confirm, right back.
	public static void drawSoftKeys(Graphics g, boolean left, boolean right) {
		if (left) {
			Painter.drawText(g, "Cho\u0323n", 2, 300 - Fonts.lineHeight, 0, 11458768);
		}
		if (right) {
			Painter.drawText(g, "Tr\u01a1\u0309 v\u00ea\u0300", 238, 300 - Fonts.lineHeight, Graphics.TOP | Graphics.RIGHT, 11458768);
		}
	}

	/**
	 * Text page id ("/t/<id>", UTF-8) word-wrapped to textWidth; a line break starts a new line.
	 */
	public void loadText(int id) {
		String text = "";
		try {
			InputStream in = Midlet.instance.getClass().getResourceAsStream("/t/" + id);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				data.write(b);
			}
			in.close();
			text = new String(data.toByteArray(), "UTF-8");
		} catch (Exception e) {
		}
		Vector wrapped = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c != ' ' && c != '\n') {
				continue;
			}
			String word = text.substring(start, i);
			start = i + 1;
			if (line.length() > 0 && Fonts.normal.stringWidth(line + " " + word) > textWidth) {
				wrapped.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
			if (c == '\n') {
				wrapped.addElement(line.toString());
				line.setLength(0);
			}
		}
		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		totalLines = lines.length;
		visibleLines = Math.min(totalLines, 160 / Fonts.lineHeight);
		textHeight = (visibleLines + 2) * Fonts.lineHeight;
		topLine = 0;
	}

	// Up and down scroll the open text page.
	public void scrollText() {
		if (GameCanvas.consumeKey(8)) {
			topLine = Math.max(0, topLine - 1);
		} else if (GameCanvas.consumeKey(4)) {
			topLine = Math.min(totalLines - visibleLines, topLine + 1);
		}
	}

	public void drawText(Graphics g, int color, int x, int y, int anchor) {
		for (int i = 0; i < visibleLines; i++) {
			Painter.drawText(g, lines[topLine + i], x, y + i * Fonts.lineHeight, anchor, color);
		}
	}

	// A lost battle comes back here without the title particles; every entry restarts them.
	public void init() {
		GameScreen3.getInstance().setEffect((byte) 3);
	}

	public void update() {
		switch (page) {
		case -1:
			if (GameCanvas.consumeKey(8)) {
				selection = (byte) (selection == 0 ? entries.length - 1 : selection - 1);
			} else if (GameCanvas.consumeKey(4)) {
				selection = (byte) ((selection + 1) % entries.length);
			} else if (GameCanvas.consumeKey(144)) {
				choose(entries[selection]);
			}
			return;
		case 1:
			if (GameCanvas.consumeKey(8)) {
				slot = (byte) (slot == 0 ? 2 : slot - 1);
			} else if (GameCanvas.consumeKey(4)) {
				slot = (byte) ((slot + 1) % 3);
			} else if (GameCanvas.consumeKey(144)) {
				if (GameTables.saveInfo[slot][2] != 0 && GameTables.getInstance().load("tianzi_l" + (slot + 1))) {
					enterWorld();
				} else {
					say(NO_SAVE);
				}
			}
			break;
		case 4:
			GameScreen.getInstance().adjustVolume();
			break;
		default:
			scrollText();
		}
		if (GameCanvas.consumeKey(256)) {
			page = -1;
		}
	}

	private void choose(int id) {
		switch (id) {
		case 0:
			GameTables.reset();
			World world = World.getInstance();
			world.sceneId = 0;
			world.startX = 80;
			world.startY = 160;
			world.startDirection = 1;
			enterWorld();
			return;
		case 1:
			for (int i = 0; i < 3; i++) {
				if (GameTables.saveInfo[i][2] != 0) {
					slot = (byte) i;
					page = 1;
					return;
				}
			}
			say(NO_SAVE);
			return;
		case 2:
		case 3:
			loadText(id);
			page = (byte) id;
			return;
		case 4:
			page = 4;
			return;
		case 5:
			GameCanvas.getInstance().stopGame();
			return;
		case 12:
			GameCanvas.getInstance().openUrl(Shop.codeB);
			return;
		default:
			GameCanvas.getInstance().openUrl(Shop.codeA);
		}
	}

	// World.sceneId and the start are set: stop the title particles and load the scene.
	private void enterWorld() {
		page = -1;
		GameScreen3.getInstance().setEffect((byte) -1);
		GameCanvas.getInstance().setNextScene(GameScreen3.getInstance());
	}

	private static void say(String message) {
		DialogBox.getInstance().setToast(message.toCharArray(), 40);
	}

	public void paint(Graphics g) {
		GameScreen2.drawTitleArt(g);
		GameScreen screen = GameScreen.getInstance();
		switch (page) {
		case -1:
			int top = 160 - entries.length * 15;
			screen.drawPanel(g, 0, 50, top + selection * 30, 140, 28, 100, true);
			for (int i = 0; i < entries.length; i++) {
				Painter.drawText(g, NAMES[entries[i]], 120, top + 22 + i * 30, Graphics.HCENTER | Graphics.BOTTOM,
						i == selection ? 11458768 : 9802889);
			}
			break;
		case 1:
			screen.drawSaveSlots(g, slot);
			break;
		case 4:
			screen.drawMusicOptions(g);
			break;
		default:
			screen.drawPanel(g, 0, 120 - (textWidth + 40) / 2, 150 - textHeight / 2, textWidth + 40, textHeight, 240, true);
			drawText(g, 11458768, 120, 150 - textHeight / 2 + Fonts.lineHeight, Graphics.HCENTER | Graphics.TOP);
			Painter.drawScrollBar(g, 120 + textWidth / 2 + 5, 150 - textHeight / 2 + Fonts.lineHeight,
					visibleLines * Fonts.lineHeight, totalLines - visibleLines, topLine, 1);
		}
		if (GameScreen3.getInstance().toastVisible) {
			DialogBox.getInstance().drawToast(g);
		}
		drawSoftKeys(g, true, page != -1);
	}

	public void release() {
	}
}
