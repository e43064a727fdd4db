import javax.microedition.lcdui.Image;

/**
 * The game's tables and its saving. Texts shown through Painter are short arrays of UTF-16 code
 * units.
 */
public final class GameTables {
	private static GameTables instance;
	public static short[][] labels = new short[67][0];
	public static short[][] itemInfo = new short[12][9];
	public static short[][][] itemTexts = new short[12][2][0];
	public static short[][] skillNames = new short[12][0];
	public static short[][][] skillTexts = new short[12][2][0];
	public static short[][][] forgeTexts = new short[5][2][0];
	public static short[][][] forgeLevelTexts = new short[5][1][0];
	public static short[][][] questTexts = new short[1][3][0];
	public static short[][] enemyNames = new short[2][0];
	public static short[][][] valueSprites = new short[3][1][0];
	public static short[][][] iconSetB = new short[0][1][0];
	public static byte[][] shopItems = new byte[1][2];
	public static short[][] skills = new short[12][9];
	public static byte[][] skillAnims = new byte[12][2];
	public static short[][] enemies = new short[2][12];
	public static byte[][][] dropTables = { { {}, { 0 } } };
	public static short[][] forgeInfo = new short[5][12];
	public static byte[][][] forgeIcons = new byte[5][1][1];
	public static short[][][] questRewards = new short[1][0][2];
	public static byte[][] taskList = new byte[1][2];
	public static Image[] images = new Image[4];
	public static boolean[] typeFlags = new boolean[16];
	public static byte[] taskProgress = new byte[1];
	public static byte[][] saveInfo = new byte[3][6];
	public static byte[] loadedData;

	private GameTables() {
	}

	public static GameTables getInstance() {
		if (instance == null) {
			instance = new GameTables();
		}
		return instance;
	}

	// Loads the digit strips (images) and builds the label texts.
	public void init() {
		for (int i = 0; i < images.length; i++) {
			if (images[i] == null) {
				images[i] = ImageLoader.load("/u/n" + i);
			}
		}
		labels[58] = text("- Nh\u00e2\u0301n phi\u0301m b\u00e2\u0301t ky\u0300 -");
	}

	// The UTF-16 code units of s, as the Painter texts hold them.
	static short[] text(String s) {
		short[] t = new short[s.length()];
		for (int i = 0; i < t.length; i++) {
			t[i] = (short) s.charAt(i);
		}
		return t;
	}

	public void loadAll() {
		loadedData = new byte[10];
	}

	public static void reset() {
	}

	public boolean save(String name) {
		return false;
	}

	public static void save() {
	}

	public static void commit() {
	}
}
