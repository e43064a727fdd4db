/*
 * Drives the title MenuScreen through the Emulator's keys. toTop returns to the top entry, choose
 * presses down until the wanted entry id is selected and then fires, and pressUntil retries a key
 * the game loop missed. The tests cover the help page, continue with no save, a new game, reading
 * a purchase back from storage, and a full round trip that saves from the in-game menu and
 * continues from the title. clearSaves deletes the "tianzi_l" record stores and zeroes
 * GameTables.saveInfo, so the stores and the headers read at boot agree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
	private static MenuScreen menu = MenuScreen.getInstance();

	// The main menu at its top entry with no page open, as after a game.
	private static void toTop() throws Exception {
		// Resets only after reaching the main menu, so the selection and page start at the top
		// even if a previous test left a page open.
		Emulator.toMainMenu();
		MenuScreen.reset();
	}

	// Presses key until what it does shows: a press the game loop missed is pressed again.
	private static void pressUntil(int key, Emulator.Condition done) throws Exception {
		// Checks before each press, so a press that already worked is never repeated. Five tries
		// at most; the final assert fails the test instead of waiting forever.
		for (int i = 0; i < 5 && !done.holds(); i++) {
			Emulator.press(key);
		}
		assertTrue(done.holds());
	}

	// Moves the cursor down to the entry with id and confirms it.
	private static void choose(final int id) throws Exception {
		while (menu.entries[menu.selection] != id) {
			// Computed modulo the entry count, so from the last entry the expected next selection
			// is 0. Each step is confirmed before the next press, so a doubled press cannot skip
			// past the entry.
			final int next = (menu.selection + 1) % menu.entries.length;
			pressUntil(56, new Emulator.Condition() {
				public boolean holds() {
					return menu.selection == next;
				}
			});
		}
		Emulator.press(53);
	}

	private static Emulator.Condition gameScreen(final int mode, final int state) {
		return new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.getInstance().mode == mode && GameScreen.getInstance().state == state;
			}
		};
	}

	/**
	 * A page of -1 means only the list shows; 1 is the save slots and 3 is help.
	 */
	private static int page() throws Exception {
		return ((Byte) Emulator.field(menu, "page")).intValue();
	}

	private static void waitForWorld(final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.currentScene() == GameScreen3.getInstance() && GameScreen3.getInstance().state == state;
			}
		});
	}

	// No saved game in any slot, in the record stores and in the headers read at boot.
	private static void clearSaves() throws Exception {
		// listRecordStores returns null when the suite has no stores, which the loop condition
		// allows for.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith("tianzi_l")) {
				RecordStore.deleteRecordStore(names[i]);
			}
		}
		GameTables.saveInfo = new byte[3][6];
	}

	@Test
	public void helpOpensItsTextPageWhichScrollsAndBackReturnsToTheList() throws Exception {
		toTop();
		// Entry 3 opens help as page 3; down scrolls it one line, and the right soft key goes back
		// to the list (page -1).
		choose(3);
		assertEquals(3, page());
		assertTrue(menu.totalLines > menu.visibleLines);
		Emulator.press(56);
		assertEquals(1, menu.topLine);
		Emulator.press(-7);
		assertEquals(-1, page());
		assertSame(menu, Emulator.currentScene());
	}

	@Test
	public void continueWithNoSaveSaysSoAndStaysInTheList() throws Exception {
		toTop();
		clearSaves();
		choose(1);
		assertEquals(1, menu.selection);
		assertEquals(-1, page());
		assertTrue(GameScreen3.getInstance().toastVisible);
		assertSame(menu, Emulator.currentScene());
	}

	@Test
	public void newGameLoadsTheVillageWithAFreshParty() throws Exception {
		toTop();
		// Gold and scene are changed first, so the asserts show that a new game resets them to 0.
		ActorList.gold = 99;
		World.getInstance().sceneId = 1;
		choose(0);
		waitForWorld(6);
		assertEquals(0, World.getInstance().sceneId);
		assertEquals(0, ActorList.gold);
		assertTrue(GameScreen3.getInstance().spriteTemplate == null);
		Emulator.toMainMenu();
	}

	@Test
	public void aPurchaseWrittenAfterPaymentIsReadBackAtTheNextBoot() throws Exception {
		// Written, committed, then replaced by an empty array so that loadAll must supply the
		// -100. The value is zeroed and written again so later boots find no purchase.
		Shop.purchases[4] = -100;
		GameTables.save();
		GameTables.commit();
		Shop.purchases = new byte[10];
		GameTables.getInstance().loadAll();
		assertEquals(-100, Shop.purchases[4]);
		Shop.purchases[4] = 0;
		GameTables.save();
		GameTables.commit();
	}

	@Test
	public void aGameSavedFromTheInGameMenuContinuesWhereItWasSaved() throws Exception {
		toTop();
		clearSaves();
		// In the village past its prologue.
		Emulator.startGame(0, 80, 160, 1, 2, null);
		waitForWorld(1);
		Tank hero = Party.members[Party.leaderIndex];
		// Holds right for 300 ms so the saved position differs from the start; x > 80 proves the
		// hero moved.
		GameCanvas.getInstance().keyPressed(54);
		Thread.sleep(300);
		GameCanvas.getInstance().keyReleased(54);
		Thread.sleep(100);
		int x = hero.x, y = hero.y;
		assertTrue(x > 80);
		ActorList.gold = 1234;
		ActorList.levels[0] = 7;
		GameScreen.getInstance().forgeOpen = true;
		// In-game menu, left from the first tab to the system tab, its save page, slot 1.
		pressUntil(-6, new Emulator.Condition() {
			public boolean holds() {
				return GameScreen3.getInstance().state == 2;
			}
		});
		// Left from the first tab wraps to the system tab (16); down enters it, and fire opens the
		// slots.
		pressUntil(52, gameScreen(16, 0));
		pressUntil(56, gameScreen(16, 1));
		pressUntil(53, gameScreen(16, 2));
		// Fires on slot 0 until its header shows a level, which means the save landed.
		pressUntil(53, new Emulator.Condition() {
			public boolean holds() {
				return GameTables.saveInfo[0][2] != 0;
			}
		});
		Emulator.press(53);
		Emulator.toMainMenu();
		// Overwrites what was saved, so each later assert can pass only if continue restored it
		// from the save.
		ActorList.gold = 0;
		ActorList.levels[0] = 1;
		GameScreen.getInstance().forgeOpen = false;
		World.getInstance().sceneId = 1;
		MenuScreen.reset();
		choose(1);
		assertEquals(1, page());
		// Slot 2 is empty: it says so and stays on the slots.
		pressUntil(56, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return ((Byte) Emulator.field(menu, "slot")).byteValue() == 1;
			}
		});
		Emulator.press(53);
		assertEquals(1, page());
		assertSame(menu, Emulator.currentScene());
		pressUntil(50, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return ((Byte) Emulator.field(menu, "slot")).byteValue() == 0;
			}
		});
		Emulator.press(53);
		waitForWorld(1);
		// The party member is looked up again after loading rather than reused from before the
		// load.
		hero = Party.members[Party.leaderIndex];
		assertEquals(0, World.getInstance().sceneId);
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		assertEquals(1234, ActorList.gold);
		assertEquals(7, ActorList.levels[0]);
		assertTrue(GameScreen.getInstance().forgeOpen);
		// Removes the save again so the other tests find no slots in use.
		clearSaves();
		Emulator.toMainMenu();
	}
}
