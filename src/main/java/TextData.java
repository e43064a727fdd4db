/**
 * Texts kept as Java strings: save slot titles and task names and descriptions.
 */
public final class TextData {
	public static String[] saveTitles = { "" };
	public static String[][] taskTexts = { { "", "" } };
}
