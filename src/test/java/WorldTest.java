import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
	// Starts a new game in the given scene, as the main menu's New game does, and waits until the
	// party walks.
	private static Tank start(int scene, int x, int y, int direction) throws Exception {
		// Story past the village prologue and the field's help page, so the party walks at once.
		Tank leader = Emulator.startGame(scene, x, y, direction, 2, null);
		waitForState(1);
		return leader;
	}

	private static void waitForState(final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.currentScene() == GameScreen3.getInstance() && GameScreen3.getInstance().state == state;
			}
		});
	}

	private static void hold(int keyCode, int millis) throws Exception {
		GameCanvas.getInstance().keyPressed(keyCode);
		Thread.sleep(millis);
		GameCanvas.getInstance().keyReleased(keyCode);
		Thread.sleep(80);
	}

	@Test
	public void theLeaderWalksOnFloorAndStopsFlushAtAWall() throws Exception {
		Tank hero = start(0, 80, 160, 1);
		hold(56, 300);
		assertTrue(hero.y > 160);
		// Column 0 is trees: the box's left edge (x - 5) stops on the tile boundary x = 16.
		hold(52, 1000);
		assertEquals(21, hero.x);
	}

	@Test
	public void walkingIntoTheVillageDoorStopsTheLeaderAndFiresItsEvent() throws Exception {
		// At y 174 the leader's box covers both tiles of the door.
		Tank hero = start(0, 288, 174, 2);
		hold(54, 400);
		// The door is column 19 (x 304), rows 10 and 11: pushed back a single step, in the bump pose
		// of an event tile.
		assertEquals(4, hero.action);
		assertTrue(hero.x + hero.right < 304);
		assertTrue(hero.x + hero.right + hero.step >= 304);
	}

	@Test
	public void slidingAlongTheWallAboveTheDoorEntersTheDoorBeforeItsEventFires() throws Exception {
		// The leader's box (5 px up, 4 down) stays in row 9, which is wall at column 19.
		Tank hero = start(0, 288, 150, 3);
		GameCanvas.getInstance().keyPressed(54);
		try {
			waitForState(0);
		} finally {
			GameCanvas.getInstance().keyReleased(54);
		}
		// The wall stops the step; the search round it looks at the door without bumping into it.
		assertTrue(hero.y + hero.top >= 160);
	}

	@Test
	public void walkingInTheFieldStartsARandomBattle() throws Exception {
		start(1, 32, 160, 3);
		GameCanvas.getInstance().keyPressed(54);
		waitForState(3);
		GameCanvas.getInstance().keyReleased(54);
		assertEquals(0, BattleScreen.mode);
		Emulator.toMainMenu();
	}
}
