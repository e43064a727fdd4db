/**
 * The walking party: the hero Tanks of the scene, the leader and the followers.
 */
public final class Party {
	private static Party instance;
	public static Tank[] members;
	public static final int memberCount = 3;
	public static int leaderIndex;
	public static byte[] followerIndices = new byte[0];
	public static Sprite marker;
	public static boolean showMarker;

	private Party() {
	}

	public static Party getInstance() {
		if (instance == null) {
			instance = new Party();
		}
		return instance;
	}

	public void reset() {
	}

	public void update() {
	}
}
