/**
 * The loaded scene: its actors, number and start position.
 */
public final class World {
	private static World instance;
	public Sprite[] actors = new Sprite[0];
	public static Sprite effectSprite;
	public int sceneId;
	public int startX, startY, startDirection;

	private World() {
	}

	public static World getInstance() {
		if (instance == null) {
			instance = new World();
		}
		return instance;
	}

	public void init() {
	}

	public void loadResources() {
	}

	public void loadMap(int sceneId) {
	}

	public static void loadActors(int sceneId) {
	}

	public void finishLoading() {
	}
}
