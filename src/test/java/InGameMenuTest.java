/*
 * Drives the in-game menu with key presses through the Emulator, the way a player would. Each test
 * starts a fresh game past the prologue with openMenu, which checks that the left soft key moved
 * GameScreen3 to state 2 with the shared GameScreen on its tab row (state 0). Pages are reached
 * through openPage, then the tests read the menu's mode and state and static game data such as
 * ActorList. Tests that set shared statics, a record store or the volume restore them at the end,
 * because every test uses the same singletons.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The in-game menu (GameScreen hosted by GameScreen3 state 2), page by page, through the keys.
 */
public class InGameMenuTest {
	/**
	 * Key codes as Emulator.press takes them: the digit keys act as arrows and fire, and SOFT_R
	 * (-7) backs out one level.
	 */
	private static final int DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_L = -6, SOFT_R = -7;
	/**
	 * The one GameScreen every test reads; its mode and state carry over from one test to the
	 * next, so each test begins with openMenu.
	 */
	private static GameScreen menu = GameScreen.getInstance();

	// A new game in the village with the given party, then the left soft key opens the menu.
	private static void openMenu(byte[] party) throws Exception {
		// Past the prologue, so the party walks at once.
		Emulator.startGame(0, 80, 160, 1, 2, party);
		// Waits for the world scene in walking state 1 before the soft key, so the press is not
		// spent on the prologue or a scene load.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.currentScene() == GameScreen3.getInstance() && GameScreen3.getInstance().state == 1;
			}
		});
		// The state checks follow the press directly with no wait, so these tests rely on the
		// Emulator having processed the key by the time press returns.
		press(SOFT_L);
		assertEquals(2, GameScreen3.getInstance().state);
		assertEquals(0, menu.state);
	}

	// From the tab row, right until the tab of page mode, then fire opens it.
	private static void openPage(int mode) throws Exception {
		// Stops at the first tab whose mode matches. With a lone hero the row is 11, 12, 14, 15,
		// 16 and has no 13, so openPage(13) is used only with a two-member party.
		while (menu.mode != mode) {
			press(RIGHT);
		}
		press(FIRE);
	}

	private static void press(int keyCode) throws Exception {
		Emulator.press(keyCode);
	}

	private static void waitForState(final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return menu.state == state;
			}
		});
	}

	/**
	 * Reads a static GameScreen field by name and converts it through Number, so a byte, short or
	 * int field reads the same way.
	 */
	private static int intField(String name) throws Exception {
		return ((Number) Emulator.field(GameScreen.class, name)).intValue();
	}

	@Test
	public void theTabsFollowTheCursorAndBackReturnsToTheWorld() throws Exception {
		// One member gives five tabs; a companion adds the training tab, making six.
		openMenu(new byte[] { 0 });
		// Training shows only with a companion.
		assertEquals(5, ((short[][]) Emulator.field(menu, "menuItems"))[0].length);
		// From the first tab (11), each right steps 12, 14, 15, 16 and then wraps back to 11.
		int[] modes = { 12, 14, 15, 16, 11 };
		for (int i = 0; i < modes.length; i++) {
			press(RIGHT);
			assertEquals(modes[i], menu.mode);
		}
		// Left from the first tab wraps to the last tab, 16.
		press(LEFT);
		assertEquals(16, menu.mode);
		press(SOFT_R);
		assertEquals(1, GameScreen3.getInstance().state);
	}

	@Test
	public void theStatusPageShowsTheSkillsOfTheChosenMember() throws Exception {
		openMenu(new byte[] { 0, 1 });
		assertEquals(6, ((short[][]) Emulator.field(menu, "menuItems"))[0].length);
		// Fire on the first tab opens the status page in state 1; right picks member 1, and
		// selectedId follows that member's first skill slot.
		press(FIRE);
		assertEquals(1, menu.state);
		press(RIGHT);
		assertEquals(1, intField("subIndex"));
		assertEquals(ActorList.skillSlots[1][0][0], GameScreen.selectedId);
		// Two downs bring the cursor to slot 1, whose first id becomes selectedId.
		press(DOWN);
		press(DOWN);
		assertEquals(1, GameScreen.slot);
		assertEquals(ActorList.skillSlots[1][1][0], GameScreen.selectedId);
		press(SOFT_R);
		assertEquals(0, menu.state);
	}

	@Test
	public void forgingBuysTheNextLevelWithCrystals() throws Exception {
		openMenu(new byte[] { 0 });
		// The forge is forced open, and 30 crystals cover exactly one purchase.
		menu.forgeOpen = true;
		ActorList.crystals = 30;
		int defence = ActorList.baseStat(0, 0, 4);
		// The cursor starts on node 3 (defence), open from the start.
		openPage(12);
		// The first fire enters the node list (state 2); the second buys level 1. Crystals go 30
		// to 10, so that level costs 20, and defence rises by forgeInfo[3][1].
		press(FIRE);
		assertEquals(2, menu.state);
		press(FIRE);
		waitForState(2);
		assertEquals(1, ActorList.forgeSlots[0][3][2]);
		assertEquals(10, ActorList.crystals);
		assertEquals(defence + GameTables.forgeInfo[3][1], ActorList.baseStat(0, 0, 4));
		// Level 2 costs 40: not enough crystals, nothing changes.
		press(FIRE);
		// Result 2 means short of crystals: 10 is below the 40 that level 2 costs.
		assertEquals(2, GameScreen.resultCode);
		waitForState(2);
		assertEquals(1, ActorList.forgeSlots[0][3][2]);
		assertEquals(10, ActorList.crystals);
		// Level 3 would skip level 2.
		ActorList.crystals = 500;
		press(RIGHT);
		press(FIRE);
		assertEquals(3, GameScreen.resultCode);
		waitForState(2);
		assertEquals(1, ActorList.forgeSlots[0][3][2]);
		assertEquals(500, ActorList.crystals);
		// The last level gives the node's second title.
		ActorList.forgeSlots[0][3][2] = 2;
		press(FIRE);
		waitForState(2);
		assertEquals(3, ActorList.forgeSlots[0][3][2]);
		assertEquals(440, ActorList.crystals);
		assertTrue(ActorList.hasTitle(menu.titleIds[3][1]));
		// Locks the forge again so later tests see it closed.
		menu.forgeOpen = false;
	}

	@Test
	public void theForgeSaysItIsNotOpenWhileLocked() throws Exception {
		openMenu(new byte[] { 0 });
		// While the forge is locked, opening its page leaves the tab row (state 0) and shows a
		// dialog, which fire dismisses.
		menu.forgeOpen = false;
		openPage(12);
		assertEquals(0, menu.state);
		assertTrue(GameScreen3.dialogOpen);
		press(FIRE);
		assertFalse(GameScreen3.dialogOpen);
	}

	@Test
	public void trainingSpendsSoulsAndConfirmKeepsThem() throws Exception {
		openMenu(new byte[] { 0, 1 });
		ActorList.soul = 3;
		int hp = ActorList.companionStat(0, 1);
		openPage(13);
		press(FIRE);
		assertEquals(2, menu.state);
		// The plus column of the HP row.
		press(FIRE);
		assertEquals(2, ActorList.soul);
		assertEquals(hp + ActorList.constants[18][0], ActorList.companionStat(0, 1));
		// Four downs reach the confirm row. Fire asks (state 3), and a second fire confirms and
		// returns to state 1.
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		assertEquals(3, menu.state);
		press(FIRE);
		waitForState(1);
		// Leaving training after the confirm refunds nothing.
		press(SOFT_R);
		assertEquals(2, ActorList.soul);
		assertEquals(hp + ActorList.constants[18][0], ActorList.companionStat(0, 1));
	}

	@Test
	public void trainingCancelledRefundsTheSouls() throws Exception {
		openMenu(new byte[] { 0, 1 });
		ActorList.soul = 3;
		int hp = ActorList.companionStat(0, 1);
		openPage(13);
		// The first fire enters the page, and the next two spend two souls (3 to 1). The right
		// soft key then cancels, giving both souls back and restoring HP.
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(1, ActorList.soul);
		press(SOFT_R);
		assertEquals(1, menu.state);
		assertEquals(3, ActorList.soul);
		assertEquals(hp, ActorList.companionStat(0, 1));
	}

	@Test
	public void aHealingItemRaisesTheHurtMembersHpAndIsUsedUp() throws Exception {
		openMenu(new byte[] { 0 });
		// HP is set to 20 so that a 50 HP heal is not capped: 20 + 50 = 70.
		ActorList.hp[0] = 20;
		openPage(14);
		press(FIRE);
		assertEquals(2, menu.state);
		// Slot 0 holds three of item 0 (50 HP): use, on the hero.
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(5, menu.state);
		waitForState(2);
		assertEquals(70, ActorList.hp[0]);
		assertEquals(2, ActorList.countItem(ActorList.inventory, 0));
		assertEquals(2, GameScreen.slotCounts[0]);
	}

	@Test
	public void anItemNotNeededIsKept() throws Exception {
		openMenu(new byte[] { 0 });
		openPage(14);
		press(FIRE);
		// Slot 2 holds the poison cure; no battle has poisoned anyone.
		press(RIGHT);
		press(RIGHT);
		assertEquals(6, GameScreen.selectedId);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(1, GameScreen.resultCode);
		waitForState(2);
		assertEquals(1, ActorList.countItem(ActorList.inventory, 6));
	}

	@Test
	public void thePartyCureClearsTheStatusOfEachMemberById() throws Exception {
		// The second companion in party slot 1, poisoned.
		openMenu(new byte[] { 0, 2 });
		// Adds one of item 10. The poison flag is set on heroFlags row 2, which is the companion's
		// id rather than its party slot (1).
		ActorList.addItem(ActorList.inventory, 10, 1, 0);
		BattleScreen.getInstance().heroFlags[2][3] = -1;
		openPage(14);
		press(FIRE);
		while (GameScreen.selectedId != 10) {
			press(RIGHT);
		}
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitForState(2);
		assertEquals(0, BattleScreen.getInstance().heroFlags[2][3]);
		assertEquals(0, ActorList.countItem(ActorList.inventory, 10));
	}

	@Test
	public void sellingAnItemPaysItsSellPrice() throws Exception {
		openMenu(new byte[] { 0 });
		openPage(14);
		press(FIRE);
		// Fire opens the item, down moves to sell, fire picks it, right raises the quantity to 2
		// and fire sells. Gold from 0 becomes 2 times itemInfo[0][7], and the count falls from 3
		// to 1.
		press(FIRE);
		// Sell, two of them.
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		waitForState(2);
		assertEquals(2 * GameTables.itemInfo[0][7], ActorList.gold);
		assertEquals(1, ActorList.countItem(ActorList.inventory, 0));
		assertEquals(1, GameScreen.slotCounts[0]);
	}

	@Test
	public void aTaskOpensItsTextAndAClaimableQuestPaysItsReward() throws Exception {
		openMenu(new byte[] { 0 });
		// The tasks page opens straight in state 1, and down enters the list (state 2). Fire opens
		// the task's text (taskState 1), and the right soft key closes it.
		openPage(15);
		assertEquals(1, menu.state);
		press(DOWN);
		assertEquals(2, menu.state);
		press(FIRE);
		assertTrue(GameScreen3.dialogOpen);
		assertEquals(1, menu.taskState);
		press(SOFT_R);
		assertEquals(1, menu.state);
		assertFalse(GameScreen3.dialogOpen);
		// The guard's quest, done: its reward is 200 gold and 20 crystals.
		ActorList.quests[0][1] = 1;
		press(RIGHT);
		press(DOWN);
		press(FIRE);
		assertEquals(3, menu.state);
		press(FIRE);
		waitForState(2);
		assertEquals(200, ActorList.gold);
		assertEquals(20, ActorList.crystals);
		assertEquals(2, ActorList.quests[0][1]);
		// Claimed once only.
		press(FIRE);
		press(FIRE);
		assertEquals(200, ActorList.gold);
	}

	@Test
	public void theSystemPageSavesAndAsksBeforeOverwriting() throws Exception {
		openMenu(new byte[] { 0 });
		// Zeroed headers make all three slots read as empty, so the first save to slot 1 needs no
		// question and records level 1.
		GameTables.saveInfo = new byte[3][6];
		openPage(16);
		press(FIRE);
		assertEquals(2, menu.state);
		press(DOWN);
		press(FIRE);
		assertTrue(GameScreen3.dialogOpen);
		assertEquals(1, GameTables.saveInfo[1][1]);
		press(FIRE);
		assertFalse(GameScreen3.dialogOpen);
		// Now taken: the overwrite question first, then the save.
		ActorList.levels[0] = 5;
		// With the slot now taken, the first fire only asks, so the header still says 1; the
		// second fire saves level 5.
		press(FIRE);
		assertEquals(1, GameTables.saveInfo[1][1]);
		press(FIRE);
		assertEquals(5, GameTables.saveInfo[1][1]);
		press(FIRE);
		press(LEFT);
		assertEquals(1, menu.state);
		// Removes the store this save wrote and resets the headers, so no later test finds a saved
		// game.
		RecordStore.deleteRecordStore("tianzi_l2");
		GameTables.saveInfo = new byte[3][6];
	}

	@Test
	public void theSystemPageSetsTheVolumeScrollsTheHelpAndExitsToTheTitle() throws Exception {
		openMenu(new byte[] { 0 });
		// Saves the volume so it can be restored after the test. From 3, right gives 4 and two
		// lefts give 2.
		int volume = Sound.volume;
		Sound.volume = 3;
		openPage(16);
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		assertEquals(4, Sound.volume);
		press(LEFT);
		press(LEFT);
		assertEquals(2, Sound.volume);
		Sound.volume = volume;
		press(SOFT_R);
		assertEquals(1, menu.state);
		// Help's text is longer than the screen, so one down scrolls topLine from 0 to 1.
		press(DOWN);
		press(FIRE);
		MenuScreen help = MenuScreen.getInstance();
		assertTrue(help.totalLines > help.visibleLines);
		press(DOWN);
		assertEquals(1, help.topLine);
		press(SOFT_R);
		// The last entry asks for confirmation in a dialog; fire confirms and the title MenuScreen
		// becomes the scene.
		press(DOWN);
		press(FIRE);
		assertTrue(GameScreen3.dialogOpen);
		press(FIRE);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.currentScene() == MenuScreen.getInstance();
			}
		});
	}
}
