/**
 * The walking party: the hero Tanks of the scene, the leader and the followers.
 * Each follower walks behind its anchor, the Tank ahead of it; buddy is the Tank behind.
 */
public final class Party {
	private static Party instance;
	public static Tank[] members;
	public static final int memberCount = 3;
	public static int leaderIndex;
	public static byte[] followerIndices = new byte[0];
	public static Sprite marker;
	public static boolean showMarker;
	// The scene's encounter zone (category 64), if it has one, and the walking frames left before
	// its next battle.
	private Sprite spawner;
	private int encounterSteps;

	private Party() {
	}

	public static Party getInstance() {
		if (instance == null) {
			instance = new Party();
		}
		return instance;
	}

	/**
	 * Takes the party from ActorList.party: the first hero leads from where the old leader was
	 * placed, the others line up on him, heroes out of the party are hidden.
	 */
	public void reset() {
		Tank old = members[leaderIndex];
		leaderIndex = ActorList.party[0];
		Tank leader = members[leaderIndex];
		if (leader != old) {
			leader.setPosition(old.x, old.y);
			leader.setDirection(old.direction);
		}
		for (int i = 0; i < memberCount; i++) {
			members[i].setActive(false);
			members[i].hidden = true;
		}
		leader.setActive(true);
		leader.anchor = null;
		followerIndices = new byte[ActorList.party.length - 1];
		Tank ahead = leader;
		for (int i = 0; i < followerIndices.length; i++) {
			followerIndices[i] = ActorList.party[i + 1];
			Tank t = members[followerIndices[i]];
			t.setPosition(leader.x, leader.y);
			t.setActive(true);
			t.anchor = ahead;
			ahead.buddy = t;
			ahead = t;
		}
		ahead.buddy = null;
		showMarker = false;
		spawner = null;
		Sprite[] actors = World.getInstance().actors;
		for (int i = 0; i < actors.length && spawner == null; i++) {
			if (actors[i].category == 64) {
				spawner = actors[i];
			}
		}
		restartEncounter();
	}

	public void update() {
		Tank leader = members[leaderIndex];
		if (showMarker) {
			// The party waits for the marker, then the random battle starts.
			if (marker.isAnimationEnded()) {
				showMarker = false;
				restartEncounter();
				BattleScreen.getInstance().difficulty = spawner.kind;
				GameScreen3.getInstance().enterMenu();
			}
			return;
		}
		if (GameScreen3.dialogOpen || GameScreen3.helpVisible || GameScreen3.menuOpen || GameScreen3.inputLocked) {
			return;
		}
		if (GameCanvas.consumeKey(128)) {
			// The menu draws itself only when asked to.
			GameScreen.getInstance().needRedraw = true;
			GameScreen3.getInstance().setState(2);
			return;
		}
		if (GameCanvas.consumeKey(256)) {
			Shop.getInstance().open(Shop.defaultOrder, 0);
			GameScreen3.getInstance().setState(7);
			return;
		}
		// The escort bought from the shop (ActorList.full): key 9 pushes the enemies back.
		if (spawner != null && ActorList.full && GameCanvas.consumeKey(64)) {
			restartEncounter();
		}
		int x = leader.x;
		int y = leader.y;
		int d = GameCanvas.pollInput(8) ? 0 : GameCanvas.pollInput(4) ? 1 : GameCanvas.pollInput(2) ? 2 : GameCanvas.pollInput(1) ? 3 : -1;
		if (d < 0) {
			// Standing: the first step of the walk.
			leader.reset();
		} else {
			leader.setDirection(d);
			leader.moveAndSlide();
		}
		// An event tile may have started a script.
		if (GameScreen3.getInstance().state != 1) {
			return;
		}
		for (int i = 0; i < followerIndices.length; i++) {
			follow(members[followerIndices[i]]);
		}
		if (spawner != null && (leader.x != x || leader.y != y) && --encounterSteps <= 0) {
			marker.setAction(0);
			showMarker = true;
		}
	}

	// Walks t along the longer axis towards its anchor until it is one tile behind.
	private static void follow(Tank t) {
		int dx = t.anchor.x - t.x;
		int dy = t.anchor.y - t.y;
		int gap = Math.abs(dx) + Math.abs(dy) - 16;
		if (gap <= 0) {
			t.reset();
			return;
		}
		int stride = gap < t.step ? gap : t.step;
		if (Math.abs(dx) > Math.abs(dy)) {
			t.setDirection(dx > 0 ? 3 : 2);
			t.move(dx > 0 ? stride : -stride, 0);
		} else {
			t.setDirection(dy > 0 ? 1 : 0);
			t.move(0, dy > 0 ? stride : -stride);
		}
	}

	private void restartEncounter() {
		if (spawner != null) {
			encounterSteps = RandomUtil.between(spawner.spawnDelay, spawner.spawnDelay + spawner.spawnInterval);
		}
	}
}
