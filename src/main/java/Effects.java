/**
 * The event script engine.
 */
public final class Effects {
	public static Effects instance;
	public static String[] names = new String[0];
	public static String[] sceneNames = { "" };
	public static Sprite[] iconSprites = new Sprite[0];
	public static int pending = -1;
	public short[][] events = new short[0][];
	public int eventIndex = -1;
	public short[] values = new short[4];

	private Effects() {
	}

	public static Effects getInstance() {
		if (instance == null) {
			instance = new Effects();
		}
		return instance;
	}

	public static void begin() {
	}

	public static void reset() {
		pending = -1;
	}

	public static void run(int headerIndex) {
	}

	public void init() {
	}

	public void update() {
		if (eventIndex < 0 && GameScreen3.getInstance().state == 6) {
			GameScreen3.getInstance().setState(1);
		}
	}

	public void run() {
	}

	public void select(int option) {
	}

	public void trigger(int id) {
	}

	public void onPaid() {
	}

	public void onCancelled() {
	}
}
