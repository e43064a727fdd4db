import java.lang.reflect.Field;

/**
 * Test helper: starts the game once per test JVM in MicroEmulator's headless host and drives it
 * with key presses, as a player would.
 */
public final class Emulator {
	private static boolean started;
	/** The title states the boot went through, up to the music question, e.g. "0 1 5 2 ". */
	public static final StringBuffer bootStates = new StringBuffer();
	/** Sound.volume right after the music question was answered yes at boot. */
	public static int volumeAfterYes = -1;

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "Midlet" });
			waitFor(new Condition() {
				public boolean holds() throws Exception {
					return field(Midlet.class, "canvas") != null;
				}
			});
			long end = System.currentTimeMillis() + 20000;
			for (int last = -1; last != 2 && System.currentTimeMillis() < end; Thread.sleep(2)) {
				int state = titleState();
				if (state != last) {
					bootStates.append(state).append(' ');
					last = state;
				}
			}
		}
	}

	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Holds the key until the game has taken it (a one-shot read clears the key state) or for at
	 * most a second, then lets go, as a finger does, and waits for the frame to end.
	 */
	public static void press(int keyCode) throws Exception {
		GameCanvas.getInstance().keyPressed(keyCode);
		long end = System.currentTimeMillis() + 1000;
		do {
			Thread.sleep(20);
		} while (GameCanvas.keyState != 0 && System.currentTimeMillis() < end);
		GameCanvas.getInstance().keyReleased(keyCode);
		int frame = GameCanvas.frameCounter;
		for (end = System.currentTimeMillis() + 1000; GameCanvas.frameCounter == frame
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
	}

	/**
	 * A new game as the main menu's New game starts one, in scene at x, y facing direction, with the
	 * story at level and, when given, this party; returns the leader once the scene has loaded.
	 */
	public static Tank startGame(int scene, int x, int y, int direction, int level, byte[] party)
			throws Exception {
		toMainMenu();
		GameTables.reset();
		GameScreen3.storyLevel = (byte) level;
		if (party != null) {
			ActorList.party = party;
		}
		final World world = World.getInstance();
		world.sceneId = scene;
		world.startX = x;
		world.startY = y;
		world.startDirection = direction;
		final Sprite[] before = world.actors;
		GameCanvas.getInstance().setNextScene(GameScreen3.getInstance());
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return currentScene() == GameScreen3.getInstance() && world.actors != null && world.actors != before
						&& GameScreen3.getInstance().state != 0;
			}
		});
		return Party.members[Party.leaderIndex];
	}

	public static Object field(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	public static Object currentScene() throws Exception {
		return field(GameCanvas.getInstance(), "currentScene");
	}

	public static int titleState() throws Exception {
		return ((Integer) field(GameScreen2.class, "state")).intValue();
	}

	/**
	 * Boots to the main menu, answering yes to music; from a game already running it goes back to
	 * the main menu the way the game's exit does.
	 */
	public static void toMainMenu() throws Exception {
		start();
		if (currentScene() == GameScreen3.getInstance()) {
			MenuScreen.reset();
			GameCanvas.getInstance().setNextScene(MenuScreen.getInstance());
		} else if (currentScene() == GameScreen2.getInstance()) {
			waitFor(new Condition() {
				public boolean holds() throws Exception {
					return titleState() == 2;
				}
			});
			press(-6);
			waitFor(new Condition() {
				public boolean holds() throws Exception {
					return titleState() == 3;
				}
			});
			if (volumeAfterYes < 0) {
				volumeAfterYes = Sound.volume;
			}
			press(53);
		}
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return currentScene() == MenuScreen.getInstance();
			}
		});
		// The frame that swapped the scene in clears the next-scene slot once more after init.
		final int frame = GameCanvas.frameCounter;
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.frameCounter != frame;
			}
		});
	}
}
