import javax.microedition.lcdui.Font;

/**
 * The game's one font and the metrics the fixed-pitch text layouts use.
 */
public final class Fonts {
	public static Font normal;
	public static int lineHeight;
	// Widest letter, so one character fits each cell of a fixed-pitch layout.
	public static int charWidth;
	public static int ascent;
	// Half the line height: centres a TOP or BOTTOM anchored line on a y.
	public static int textOffset;

	static {
		normal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = normal.getHeight();
		charWidth = normal.charWidth('W');
		ascent = normal.getBaselinePosition();
		textOffset = normal.getHeight() / 2;
	}
}
