/**
 * Texts kept as Java strings: save slot titles and task names and descriptions.
 */
public final class TextData {
	// By scene id: 0 the village, 1 the field.
	public static String[] saveTitles = { "L\u00e0ng Thanh Kh\u00ea", "C\u00e1nh \u0111\u1ed3ng ph\u00eda t\u00e2y" };
	// By task id: {name, description}.
	public static String[][] taskTexts = {
			{ "G\u1eb7p tr\u01b0\u1edfng l\u00e0ng", "H\u00e3y n\u00f3i chuy\u1ec7n v\u1edbi tr\u01b0\u1edfng l\u00e0ng Thanh Kh\u00ea." },
			{ "Ra c\u00e1nh \u0111\u1ed3ng", "\u0110i qua c\u1ed5ng ph\u00eda \u0111\u00f4ng c\u1ee7a l\u00e0ng \u0111\u1ec3 ra c\u00e1nh \u0111\u1ed3ng." },
			{ "V\u01b0\u1ee3t tr\u1ea1m g\u00e1c", "\u0110\u00e1nh b\u1ea1i t\u00ean l\u00ednh g\u00e1c ch\u1eb7n \u0111\u01b0\u1eddng ngo\u00e0i c\u00e1nh \u0111\u1ed3ng." } };
}
