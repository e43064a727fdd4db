import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class BattleTest {
	private static final BattleScreen battle = BattleScreen.getInstance();

	// A new game in the village, past the prologue, as the main menu's New game starts it, with
	// this party when given.
	private static void newGame(byte[] party) throws Exception {
		Emulator.startGame(0, 80, 160, 1, 2, party);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return GameScreen3.getInstance().state == 1;
			}
		});
	}

	// Starts a battle as the world's encounters (mode 0) and the events (a fixed enemy) do, and
	// waits for the hero's turn.
	private static void fight(int battleMode, int enemyType, int count) throws Exception {
		fight(battleMode, enemyType, enemyType, count);
	}

	// A fixed battle places the boss first, or in the middle of three.
	private static void fight(int battleMode, int bossType, int baseType, int count) throws Exception {
		BattleScreen.mode = 0;
		battle.difficulty = 0;
		battle.setBattleMode((byte) battleMode, (byte) bossType, (byte) baseType, (byte) count);
		GameScreen3.getInstance().enterMenu();
		until(HEROES_TURN, 0);
	}

	// Waits for the condition, pressing key (0 none) whenever the battle waits for a command.
	private static void until(Emulator.Condition condition, int key) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (key != 0 && !GameScreen3.dialogOpen && GameScreen3.getInstance().state == 3
					&& (battle.phase == 1 || battle.phase == 2 && (battle.subPhase == 1 || battle.subPhase == 2))) {
				Emulator.press(key);
			} else {
				Thread.sleep(20);
			}
		}
	}

	private static final Emulator.Condition HEROES_TURN = new Emulator.Condition() {
		public boolean holds() {
			return battle.phase == 1;
		}
	};

	private static final Emulator.Condition ENEMIES_TURN = new Emulator.Condition() {
		public boolean holds() {
			return battle.phase == 3;
		}
	};

	// The result phase, its rewards credited and its first dialog up.
	private static final Emulator.Condition RESULT = new Emulator.Condition() {
		public boolean holds() {
			return battle.phase == 5 && GameScreen3.dialogOpen;
		}
	};

	private static final Emulator.Condition WORLD = new Emulator.Condition() {
		public boolean holds() {
			return GameScreen3.getInstance().state == 1;
		}
	};

	// Confirms the result dialogs one by one until the battle hands back to the world.
	private static void confirmResults() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (GameScreen3.getInstance().state == 3) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (GameScreen3.dialogOpen) {
				Emulator.press(53);
			}
			Thread.sleep(20);
		}
	}

	private static int field(String name) throws Exception {
		return ((Number) Emulator.field(battle, name)).intValue();
	}

	// k * attack * attack / (attack + defence), the base of every hit.
	private static int base(int attack, int defence) {
		return ActorList.constants[16][0] * attack * attack / (attack + defence);
	}

	@Test
	public void aWonRandomBattleCreditsExpGoldCrystalsSoulsAndDrops() throws Exception {
		newGame(null);
		ActorList.levels[0] = 4;
		ActorList.refreshHero(0);
		ActorList.exp[0] = ActorList.expToNext(0) - 1;
		int[] before = new int[GameTables.itemInfo.length];
		for (int i = 0; i < before.length; i++) {
			before[i] = ActorList.countItem(ActorList.inventory, i);
		}
		fight(0, 0, 1);
		byte[] types = (byte[]) Emulator.field(battle, "enemyTypeIds");
		until(RESULT, 53);
		assertTrue(((Boolean) Emulator.field(battle, "playerWon")).booleanValue());
		int exp = 0, gold = 0, crystals = 0, souls = 0;
		for (int i = 0; i < types.length; i++) {
			short[] enemy = GameTables.enemies[types[i]];
			// Enemies within three levels of the hero give their exp unchanged.
			exp += enemy[3] * (1 + (enemy[1] - 4) * 25 / 100);
			gold += enemy[9];
			crystals += enemy[8];
			souls += enemy[2];
		}
		assertEquals(gold, ActorList.gold);
		assertEquals(crystals, ActorList.crystals);
		assertEquals(souls, ActorList.soul);
		// The exp passed the threshold: level 5, the rest carried over, HP filled to the new maximum.
		assertEquals(5, ActorList.levels[0]);
		assertEquals(exp - 1, ActorList.exp[0]);
		assertEquals(240, ActorList.hp[0]);
		assertEquals(ActorList.baseStat(0, 0, 1), ActorList.hp[0]);
		byte[][] rewards = (byte[][]) Emulator.field(battle, "actionQueue");
		for (int i = 0; i < field("actionCount"); i++) {
			if (rewards[i][0] == 4) {
				// A drop comes from the random battle's table and lands in the inventory.
				int id = rewards[i][1];
				assertTrue(id == 0 || id == 2 || id == 6);
				assertEquals(before[id] + rewards[i][2], ActorList.countItem(ActorList.inventory, id));
			}
		}
		confirmResults();
		assertEquals(1, GameScreen3.getInstance().state);
		assertEquals(0, battle.phase);
	}

	@Test
	public void aLostBattleOffersTheReviveAndUnpaidReturnsToTheTitle() throws Exception {
		newGame(null);
		ActorList.hp[0] = 1;
		fight(1, 3, 1);
		until(RESULT, 53);
		assertFalse(((Boolean) Emulator.field(battle, "playerWon")).booleanValue());
		assertEquals(0, ActorList.hp[0]);
		// "The whole army is dead" is up; then the revive offer on the payment stand-in.
		Emulator.press(53);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Display.getDisplay(Midlet.instance).getCurrent() instanceof com.PayCanvas;
			}
		});
		assertEquals(7, GameScreen3.getInstance().state);
		assertEquals(8, Shop.menuItems[Shop.cursor]);
		Method key = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
		key.setAccessible(true);
		key.invoke(Display.getDisplay(Midlet.instance).getCurrent(), new Object[] { Integer.valueOf(53) });
		// Unpaid: past the pause screen the game is back on the title's main menu.
		long end = System.currentTimeMillis() + 20000;
		while (Emulator.currentScene() != MenuScreen.getInstance()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (((Boolean) Emulator.field(GameCanvas.class, "pauseShown")).booleanValue()) {
				Emulator.press(53);
			}
			Thread.sleep(20);
		}
		assertEquals(0, BattleScreen.mode);
		assertEquals(0, battle.phase);
	}

	@Test
	public void theUltimateWinsAFixedBattleAndExpGrowsWithTheLevelGap() throws Exception {
		newGame(null);
		// A purchase of the ultimate, simulated: the stand-in never pays.
		BattleScreen.ultimateCharges = 1;
		fight(1, 3, 1);
		Emulator.press(53);
		// From attack, up twice: the ultimate.
		Emulator.press(50);
		Emulator.press(50);
		Emulator.press(53);
		until(RESULT, 0);
		assertTrue(((Boolean) Emulator.field(battle, "playerWon")).booleanValue());
		assertEquals(0, BattleScreen.ultimateCharges);
		assertEquals(1, battle.killCount);
		// Level 5 against level 1 doubles the boss's 80 exp: 160 buys levels 2, 3 and 4 (30 + 50
		// + 70) and leaves 10.
		assertEquals(4, ActorList.levels[0]);
		assertEquals(10, ActorList.exp[0]);
		assertEquals(100, ActorList.gold);
		confirmResults();
		assertEquals(1, GameScreen3.getInstance().state);
	}

	@Test
	public void aSkillCostsItsMpHitsByItsPowerAndIsRefusedWithoutEnoughMp() throws Exception {
		newGame(null);
		fight(1, 3, 1);
		ActorList.mp[0] = 5;
		Emulator.press(53);
		Emulator.press(52);
		Emulator.press(53);
		assertEquals(3, battle.subPhase);
		// The first skill costs 8 MP: refused with a message, nothing spent.
		Emulator.press(53);
		assertTrue(GameScreen3.dialogOpen);
		assertEquals(3, battle.subPhase);
		assertEquals(5, ActorList.mp[0]);
		Emulator.press(53);
		ActorList.mp[0] = 40;
		Emulator.press(53);
		Emulator.press(53);
		assertEquals(32, ActorList.mp[0]);
		// Each of its two hits is the base times its power of 130 %, halved, give or take 5.
		short[] boss = GameTables.enemies[3];
		int hit = base(34, boss[7]) * 130 / 100 / 2;
		final int hp = boss[4];
		until(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return field("attackStep") > 1;
			}
		}, 0);
		int dealt = hp - ((int[]) Emulator.field(battle, "enemyHp"))[0];
		assertTrue(dealt >= hit - 5 && dealt <= hit + 5);
		// The boss's hit: the base of its attack on the hero's defence, doubled on a critical.
		until(new Emulator.Condition() {
			public boolean holds() {
				return battle.phase == 3 && battle.subPhase == 4;
			}
		}, 0);
		if (!((Boolean) Emulator.field(battle, "dodged")).booleanValue()) {
			int expected = base(boss[6], ActorList.baseStat(0, 0, 4));
			if (((Boolean) Emulator.field(battle, "critical")).booleanValue()) {
				expected *= 2;
			}
			assertEquals(expected, field("damage"));
			until(HEROES_TURN, 0);
			assertEquals(160 - expected, ActorList.hp[0]);
		}
		battle.setBattleMode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		Emulator.toMainMenu();
	}

	@Test
	public void theHealSkillWorksAgainstMoreEnemiesThanHeroes() throws Exception {
		newGame(null);
		ActorList.hp[0] = 50;
		int mp = ActorList.mp[0];
		fight(1, 0, 2);
		// Skills, third row: the party heal, on every hero.
		Emulator.press(53);
		Emulator.press(52);
		Emulator.press(53);
		Emulator.press(56);
		Emulator.press(56);
		Emulator.press(53);
		Emulator.press(53);
		// A fifth of the maximum HP of 160.
		until(new Emulator.Condition() {
			public boolean holds() {
				return ActorList.hp[0] == 82;
			}
		}, 0);
		// The heal pays its 12 MP.
		assertEquals(mp - GameTables.skills[5][7], ActorList.mp[0]);
		until(ENEMIES_TURN, 0);
		battle.setBattleMode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		Emulator.toMainMenu();
	}

	@Test
	public void aStatusSkillSetsItsStatusOnAnEnemyAtTheSkillsChance() throws Exception {
		// The first companion alone, against three bosses: the poison mist hits every enemy.
		newGame(new byte[] { 1 });
		fight(1, 3, 3);
		final byte[][] flags = (byte[][]) Emulator.field(battle, "enemyFlags");
		Sprite[] icons = (Sprite[]) Emulator.field(battle, "enemyStatusSprites");
		for (int use = 0; use < 20; use++) {
			for (int i = 0; i < flags.length; i++) {
				if (flags[i][3] == -1) {
					// Its icon shows over the enemy.
					assertFalse(icons[i].hidden);
					battle.setBattleMode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
					Emulator.toMainMenu();
					return;
				}
			}
			// Every turn starts with the companion's HP and MP and the bosses' HP full.
			ActorList.refreshCompanion(0);
			int[] hp = (int[]) Emulator.field(battle, "enemyHp");
			for (int i = 0; i < hp.length; i++) {
				hp[i] = GameTables.enemies[3][4];
			}
			// Skills, fourth row: the poison mist on every enemy.
			Emulator.press(53);
			Emulator.press(52);
			Emulator.press(53);
			Emulator.press(56);
			Emulator.press(56);
			Emulator.press(56);
			Emulator.press(53);
			// Its level and, as its chance, its cost of 15 fill the poison's slot.
			assertEquals(1, battle.slotLevels[2]);
			assertEquals(GameTables.skills[7][7], battle.slotCosts[2]);
			Emulator.press(53);
			until(new Emulator.Condition() {
				public boolean holds() {
					return battle.phase == 1 || flags[0][3] + flags[1][3] + flags[2][3] < 0;
				}
			}, 0);
		}
		throw new AssertionError("no poison in 20 uses");
	}

	@Test
	public void aFixedBattleGivesEachEnemyItsOwnHpAndPoisonWearsAnEnemyDown() throws Exception {
		newGame(null);
		fight(1, 3, 0, 3);
		int[] hp = (int[]) Emulator.field(battle, "enemyHp");
		assertEquals(GameTables.enemies[0][4], hp[0]);
		assertEquals(GameTables.enemies[3][4], hp[1]);
		assertEquals(GameTables.enemies[0][4], hp[2]);
		// The poisoned boss loses 5 % of its 160 HP at the end of its own action.
		((byte[][]) Emulator.field(battle, "enemyFlags"))[1][3] = -1;
		until(ENEMIES_TURN, 53);
		int before = hp[1];
		until(HEROES_TURN, 0);
		assertEquals(before - 8, hp[1]);
		battle.setBattleMode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		Emulator.toMainMenu();
	}

	@Test
	public void confusedEnemiesHitEachOtherAndTheRoundComesBackToTheHeroes() throws Exception {
		newGame(null);
		fight(1, 3, 0, 2);
		int[] hp = (int[]) Emulator.field(battle, "enemyHp");
		byte[][] flags = (byte[][]) Emulator.field(battle, "enemyFlags");
		int hits = 0;
		for (int round = 0; round < 4; round++) {
			ActorList.refreshHero(0);
			hp[0] = hp[1] = 10000;
			flags[0][2] = flags[1][2] = -1;
			until(ENEMIES_TURN, 53);
			int boss = hp[0], other = hp[1];
			until(HEROES_TURN, 0);
			// Blows counted by their size: the boss's attack of 22 on the other's defence of 4
			// takes 18, the other's 16 on the boss's 8 takes 8. The two enemies take two actions
			// a round.
			assertEquals(0, (other - hp[1]) % 18);
			assertEquals(0, (boss - hp[0]) % 8);
			assertTrue((other - hp[1]) / 18 + (boss - hp[0]) / 8 <= 2);
			hits += (other - hp[1]) / 18 + (boss - hp[0]) / 8;
		}
		// Seven in ten confused actions turn on the other enemy.
		assertTrue(hits > 0);
		battle.setBattleMode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		Emulator.toMainMenu();
	}

	@Test
	public void aLoneCompanionHitsByItsOwnHitCountAndPaysItsSkillOnceFromItsOwnMp() throws Exception {
		// The second companion alone: hero id 2 in party slot 0.
		newGame(new byte[] { 2 });
		fight(1, 3, 1);
		Emulator.press(53);
		Emulator.press(53);
		Emulator.press(53);
		until(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return battle.subPhase == 4 && field("subState") == 1 && field("attackStep") > 1
						&& (((Boolean) Emulator.field(battle, "dodged")).booleanValue()
								|| ((int[]) Emulator.field(battle, "enemyHp"))[0] < GameTables.enemies[3][4]);
			}
		}, 0);
		// The one hit of its normal attack deals the whole base, give or take 5, doubled on a critical.
		if (!((Boolean) Emulator.field(battle, "dodged")).booleanValue()) {
			int hit = base(ActorList.companionStat(1, 3), GameTables.enemies[3][7]);
			int factor = ((Boolean) Emulator.field(battle, "critical")).booleanValue() ? 2 : 1;
			int dealt = GameTables.enemies[3][4] - ((int[]) Emulator.field(battle, "enemyHp"))[0];
			assertTrue(dealt >= (hit - 5) * factor && dealt <= (hit + 5) * factor);
		}
		until(HEROES_TURN, 0);
		// Confused and alone, it uses its first skill: 12 MP, once, from its own 60.
		battle.heroFlags[2][2] = -1;
		Emulator.press(53);
		Emulator.press(52);
		Emulator.press(53);
		Emulator.press(53);
		Emulator.press(53);
		assertEquals(60 - GameTables.skills[8][7], ActorList.mp[2]);
		assertEquals(40, ActorList.mp[0]);
		battle.setBattleMode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		Emulator.toMainMenu();
	}

	@Test
	public void anItemHealsInBattleAndIsUsedUpThenTheHeroEscapes() throws Exception {
		newGame(null);
		// Strong enough to outlast any run of failed escapes.
		ActorList.levels[0] = 9;
		ActorList.hp[0] = 50;
		fight(0, 0, 1);
		// Items is right of attack; the first row is item 0, 3 of them, healing 50.
		Emulator.press(53);
		Emulator.press(54);
		Emulator.press(53);
		Emulator.press(53);
		Emulator.press(53);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return ActorList.countItem(ActorList.inventory, 0) == 2;
			}
		});
		assertEquals(100, ActorList.hp[0]);
		ActorList.refreshHero(0);
		// Escape succeeds 30 % of the time; a failure hands the turn to the enemies.
		long end = System.currentTimeMillis() + 60000;
		while (GameScreen3.getInstance().state == 3) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (battle.phase == 1 && !GameScreen3.dialogOpen) {
				Emulator.press(53);
				Emulator.press(56);
				Emulator.press(53);
			}
			Thread.sleep(20);
		}
		assertEquals(1, GameScreen3.getInstance().state);
		assertEquals(0, ActorList.gold);
	}
}
