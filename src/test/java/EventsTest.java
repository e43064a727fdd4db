import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class EventsTest {
	private static final GameScreen3 gs = GameScreen3.getInstance();

	// A new game in scene at x, y facing direction, with the story at level; waits for control.
	private static void start(int scene, int x, int y, int direction, int level) throws Exception {
		Emulator.startGame(scene, x, y, direction, level, null);
	}

	private static void waitFor(final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.currentScene() == gs && gs.state == state;
			}
		});
	}

	// Walks with the key held until something stops the free walk.
	private static void walk(int key) throws Exception {
		GameCanvas.getInstance().keyPressed(key);
		try {
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return gs.state != 1;
				}
			});
		} finally {
			GameCanvas.getInstance().keyReleased(key);
		}
	}

	// A short step down, off the event tile just bumped into.
	private static void stepBack() throws Exception {
		GameCanvas.getInstance().keyPressed(56);
		Thread.sleep(100);
		GameCanvas.getInstance().keyReleased(56);
	}

	// Presses fire while the event waits on a dialog or story page, until the state changes.
	private static void readOn(int state) throws Exception {
		for (int i = 0; i < 60 && gs.state == state && !DialogBox.visible; i++) {
			Emulator.press(53);
		}
	}

	// Moves the menu cursor to the answer and takes it.
	private static void choose(int answer) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) Emulator.field(DialogBox.getInstance(), "charIndex")).intValue() == dialogText().length();
			}
		});
		while (DialogBox.getInstance().selectedOption != answer) {
			Emulator.press(56);
		}
		Emulator.press(53);
	}

	private static String dialogText() throws Exception {
		return new String((char[]) Emulator.field(DialogBox.getInstance(), "text"));
	}

	@Test
	public void aNewGameTellsThePrologueOnceThenTheElderTalks() throws Exception {
		start(0, 80, 160, 1, 0);
		assertTrue(gs.typing && gs.flashEffect);
		// The story page waits for fire, however many frames pass.
		int row = Effects.getInstance().eventIndex;
		Thread.sleep(400);
		// An event tile does nothing while an event runs.
		Effects.getInstance().trigger(9);
		assertEquals(row, Effects.getInstance().eventIndex);
		readOn(6);
		assertEquals(1, gs.state);
		assertEquals(1, GameScreen3.storyLevel);
		assertFalse(gs.flashEffect || gs.typing);
		walk(50);
		assertTrue(GameScreen3.dialogOpen);
		assertEquals(1, ((Byte) Emulator.field(DialogBox.getInstance(), "kind")).intValue());
		assertTrue(dialogText().startsWith("Thái tử!"));
		readOn(6);
		assertEquals(1, gs.state);
		assertEquals(0, ActorList.quests[0][1]);
	}

	@Test
	public void theVillagersTwoAnswersLeadToTheirOwnReplies() throws Exception {
		start(0, 248, 130, 0, 1);
		String[] replies = { "Ở góc", "Vậy thôi" };
		// An earlier menu of three choices left the cursor on its third.
		DialogBox.getInstance().selectedOption = 3;
		for (int answer = 1; answer <= 2; answer++) {
			walk(50);
			readOn(6);
			assertTrue(DialogBox.visible);
			assertTrue(DialogBox.getInstance().selectedOption <= 2);
			choose(answer);
			assertTrue(dialogText().startsWith(replies[answer - 1]));
			readOn(6);
			stepBack();
		}
		assertEquals(0, ActorList.quests[1][1]);
	}

	@Test
	public void theChestGivesItsItemOnce() throws Exception {
		start(0, 72, 310, 0, 1);
		int potions = ActorList.countItem(ActorList.inventory, 1);
		walk(50);
		readOn(6);
		assertEquals(potions + 2, ActorList.countItem(ActorList.inventory, 1));
		assertTrue(GameTables.typeFlags[3] && World.getInstance().actors[5].action == 1);
		stepBack();
		walk(50);
		assertTrue(dialogText().startsWith("Rương đã trống"));
		readOn(6);
		assertEquals(potions + 2, ActorList.countItem(ActorList.inventory, 1));
	}

	@Test
	public void theDoorsLeadToTheFieldAndBack() throws Exception {
		start(0, 288, 168, 3, 1);
		walk(54);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen3.helpVisible;
			}
		});
		assertEquals(1, World.getInstance().sceneId);
		assertEquals(32, Party.members[Party.leaderIndex].x);
		// The first arrival explains the escort; the right soft key closes it.
		assertTrue(GameScreen3.helpVisible);
		Emulator.press(-7);
		waitFor(1);
		assertEquals(2, GameScreen3.storyLevel);
		walk(52);
		waitFor(1);
		assertEquals(0, World.getInstance().sceneId);
		assertEquals(288, Party.members[Party.leaderIndex].x);
	}

	@Test
	public void theGuardsBattleRunsItsStageAndEndEvents() throws Exception {
		start(1, 370, 160, 3, 2);
		walk(54);
		readOn(6);
		waitFor(3);
		assertEquals(1, BattleScreen.mode);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return BattleScreen.getInstance().phase == 1;
			}
		});
		((int[]) Emulator.field(BattleScreen.getInstance(), "enemyHp"))[0] = 10000;
		// A normal attack: the stage event talks over the battle, then hands it back.
		for (int i = 0; i < 30 && gs.state == 3; i++) {
			Emulator.press(53);
		}
		assertEquals(1, gs.eventInBattle);
		readOn(6);
		waitFor(3);
		((int[]) Emulator.field(BattleScreen.getInstance(), "enemyHp"))[0] = 1;
		for (int i = 0; i < 100 && gs.state == 3; i++) {
			Emulator.press(53);
		}
		// The end event: the companion joins the walking party and the forge opens.
		assertFalse(GameScreen.getInstance().forgeOpen);
		waitFor(6);
		readOn(6);
		waitFor(1);
		assertEquals(3, GameScreen3.storyLevel);
		assertEquals(2, ActorList.party.length);
		assertFalse(Party.members[1].hidden);
		assertEquals(1, ActorList.quests[0][1]);
		assertTrue(GameScreen.getInstance().forgeOpen);
	}

	@Test
	public void theWeatherCommandShowsTheFallingPetalsAndLeaves() throws Exception {
		start(0, 80, 160, 1, 2);
		waitFor(1);
		for (short kind = 4; kind <= 5; kind++) {
			// An event tile whose script sets this weather kind.
			Effects.getInstance().events = new short[][] { { 101, 99 }, { 17, kind }, { 0 } };
			Effects.getInstance().trigger(99);
			waitFor(1);
			final short[][] particles = (short[][]) Emulator.field(gs, "particles");
			// Particles start at most at y 0 and fall as they are drawn.
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					for (int i = 0; i < particles.length; i++) {
						if (particles[i][0] != 0 && particles[i][2] > 10) {
							return true;
						}
					}
					return false;
				}
			});
		}
		gs.setEffect((byte) -1);
	}

	@Test
	public void theGateAsksForTheFullVersionAgainUntilItIsPaid() throws Exception {
		start(1, 370, 160, 3, 3);
		walk(54);
		readOn(6);
		choose(1);
		waitFor(7);
		Display display = Display.getDisplay(Midlet.instance);
		assertSame(GameCanvas.getInstance().payCanvas, display.getCurrent());
		// The stand-in answers "not paid": the menu is back and the event still waits.
		Method key = GameCanvas.getInstance().payCanvas.getClass().getDeclaredMethod("keyPressed", int.class);
		key.setAccessible(true);
		key.invoke(GameCanvas.getInstance().payCanvas, 53);
		waitFor(6);
		assertTrue(DialogBox.visible && Effects.getInstance().eventIndex >= 0);
		// Back from the offer the game shows its pause screen first.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Display.getDisplay(Midlet.instance).getCurrent() == GameCanvas.getInstance()
						&& ((Boolean) Emulator.field(GameCanvas.class, "pauseShown")).booleanValue();
			}
		});
		Emulator.press(53);
		choose(1);
		waitFor(7);
		try {
			GameCanvas.getInstance().handleCommand(1);
			display.setCurrent(GameCanvas.getInstance());
			waitFor(6);
			assertTrue(dialogText().startsWith("Đã mở ra"));
			readOn(6);
			waitFor(1);
		} finally {
			Shop.purchases[0] = 0;
		}
	}
}
