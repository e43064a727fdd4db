import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers. Colours are 0xRRGGBB and set first; anchors are MIDP anchors. The
 * game's transform code 0..3 is bit 0 = mirror left-right, bit 1 = flip upside down.
 */
public final class Painter {
	private static final int[] TRANSFORMS = { 0, 2, 1, 3 };
	private static final String YES = "Co\u0301";
	private static final String NO = "Kh\u00f4ng";
	private static final String CONFIRM = "\u0110\u00f4\u0300ng y\u0301";
	private static final String BACK = "Tr\u01a1\u0309 v\u00ea\u0300";

	public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	public static void drawImage(Graphics g, Image img, int transform, int x, int y, int anchor) {
		if (img == null) {
			return;
		}
		if (transform == 0) {
			g.drawImage(img, x, y, anchor);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[transform], x, y, anchor);
		}
	}

	// (x, y) is the top-left corner of the drawn cell.
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
		if (img != null) {
			g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Like drawRegion, untransformed, but placed by an anchor.
	public static void drawClip(Graphics g, Image img, int sx, int sy, int w, int h, int anchor, int x, int y) {
		if (img != null) {
			g.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
		}
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// The text in color with a one-pixel outline in edgeColor.
	public static void drawText(Graphics g, String s, int x, int y, int color, int edgeColor, int anchor) {
		g.setColor(edgeColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		drawText(g, s, x, y, anchor, color);
	}

	/**
	 * A text stored as UTF-16 code units. length 0 means to the end.
	 */
	public static void drawText(Graphics g, short[] text, int color, int x, int y, int anchor, int width,
			int lineHeight, int offset, int length, boolean wrap) {
		if (text == null) {
			return;
		}
		int end = length == 0 ? text.length : offset + length;
		StringBuffer s = new StringBuffer();
		for (int i = offset; i < end; i++) {
			s.append((char) text[i]);
		}
		drawText(g, s.toString(), color, x, y, anchor, width, lineHeight, 0, 0, wrap);
	}

	/**
	 * With wrap, lines are broken by character to fit width and drawn lineHeight apart.
	 */
	public static void drawText(Graphics g, String text, int color, int x, int y, int anchor, int width,
			int lineHeight, int offset, int length, boolean wrap) {
		if (text == null) {
			return;
		}
		int end = length == 0 ? text.length() : offset + length;
		StringBuffer line = new StringBuffer();
		g.setColor(color);
		for (int i = offset; i < end; i++) {
			char c = text.charAt(i);
			if (wrap && line.length() > 0 && Fonts.normal.stringWidth(line.toString() + c) > width) {
				g.drawString(line.toString(), x, y, anchor);
				y += lineHeight;
				line.setLength(0);
			}
			line.append(c);
		}
		g.drawString(line.toString(), x, y, anchor);
	}

	// Fixed-pitch characters from offset on, width / charWidth to a line.
	public static void drawText(Graphics g, int x, int y, char[] text, int offset, int lineHeight, int width,
			int color, int anchor) {
		int perLine = width / Fonts.charWidth;
		g.setColor(color);
		for (int i = offset; i < text.length; i++) {
			g.drawChar(text[i], x + (i - offset) % perLine * Fonts.charWidth, y + (i - offset) / perLine * lineHeight,
					anchor);
		}
	}

	// A number in the font; amount marks an item count with an "x".
	public static void drawNumber(Graphics g, int value, int color, int x, int y, int anchor, boolean amount) {
		drawText(g, (amount ? "x" : "") + value, x, y, anchor, color);
	}

	/**
	 * A number from the digit strip GameTables.digitStrips[style]: 13 equal cells, 0..9 then + - /.
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, int style, int anchor) {
		Image strip = GameTables.digitStrips[style];
		if (strip == null) {
			return;
		}
		String digits = String.valueOf(Math.abs(value));
		int cw = strip.getWidth() / 13;
		int h = strip.getHeight();
		int w = digits.length() * cw;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		}
		for (int i = 0; i < digits.length(); i++) {
			g.drawRegion(strip, (digits.charAt(i) - '0') * cw, 0, cw, h, 0, x + i * cw, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * A vertical bar of the given length with a thumb placed by index among count positions
	 * (style 1: count is the largest offset, so there are count + 1 positions).
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int length, int count, int index, int style) {
		int positions = style == 1 ? count + 1 : count;
		int thumb = Math.max(4, length / Math.max(1, positions));
		int thumbY = y + (length - thumb) * index / Math.max(1, positions - 1);
		fillRect(g, 5726022, x, y, 3, length);
		fillRect(g, 11458768, x, thumbY, 3, thumb);
	}

	// Soft-key captions for a yes/no question, inset from the bottom corners of the play area.
	public static void drawYesNo(Graphics g, int insetX, int insetY) {
		drawCaptions(g, insetX, insetY, YES, NO);
	}

	// Caption set 0 is confirm / back.
	public static void drawConfirmBack(Graphics g, int insetX, int insetY, int captions) {
		drawCaptions(g, insetX, insetY, CONFIRM, BACK);
	}

	private static void drawCaptions(Graphics g, int insetX, int insetY, String left, String right) {
		drawText(g, left, insetX, 300 - insetY, Graphics.LEFT | Graphics.BOTTOM, 11458768);
		drawText(g, right, 240 - insetX, 300 - insetY, Graphics.RIGHT | Graphics.BOTTOM, 11458768);
	}
}
