/**
 * The party's lasting state: who is in it, their stats, money, items, skills, forge, quests and
 * titles. Hero ids: 0 the hero, 1 and 2 the companions, who join through a story event.
 */
public final class ActorList {
	private static ActorList instance;
	// Hero ids in formation order; party[0] leads and alone gains experience.
	public static byte[] party;
	public static short[] hp;
	public static short[] mp;
	// Experience within the current level.
	public static int[] exp;
	public static short[] levels;
	public static String[] names = { "L\u1eef Ng\u1ea7m", "Qu\u1ef7 T\u01b0\u1edbng", "U H\u1ed3n" };
	public static int gold;
	public static int crystals;
	public static int soul;
	// Rows of {item id, count}: consumables (list kind 0), key items (1) and gear (2).
	public static short[][] inventory;
	public static short[][] otherItems;
	public static short[][] gear;
	// [hero id][row] = {skill id, learnt}.
	public static byte[][][] skillSlots;
	// [set][node] = {gear id, status (0 closed), levels bought}.
	public static byte[][][] forgeSlots;
	// Rows of {quest id, status}: below 0 not available, 0 open, 1 claimable, 2 claimed.
	public static byte[][] quests;
	/**
	 * Rows 2 * id and 2 * id + 1 are the base value and the growth per level of stats 1 to 6 (HP,
	 * MP, attack, defence, critical %, evasion %) of hero id; row 6 the experience to the next
	 * level at level 1 and its growth per level; row 16 the damage factor; row 18 the training
	 * step of stats 1 to 4.
	 */
	public static short[][] constants = {
			{ 160, 40, 34, 12, 5, 5 }, { 20, 6, 5, 3, 0, 0 },
			{ 150, 30, 26, 16, 5, 3 }, { 24, 4, 4, 4, 0, 0 },
			{ 90, 60, 24, 10, 8, 10 }, { 14, 9, 4, 2, 0, 0 },
			{ 30, 20 }, {}, {}, {}, {}, {}, {}, {}, {}, {},
			{ 1 }, {},
			{ 10, 5, 2, 2 } };
	// Set by the escort purchase (item 7): key 9 then pushes back the enemies of the field.
	public static boolean full;
	// Companion training, by companion and stat 1 to 4: confirmed, and of the open session.
	static short[][] trained;
	private static short[][] pending;
	// Forge bonus by set and stat kind.
	static short[][] forgeBonus;
	// 0 to 2 kill titles, 8 to 17 forge titles.
	static boolean[] titles;

	static {
		reset();
	}

	private ActorList() {
	}

	public static ActorList getInstance() {
		if (instance == null) {
			instance = new ActorList();
		}
		return instance;
	}

	// New-game state: the hero alone at level 1, full HP and MP, no money, the starting items.
	public static void reset() {
		party = new byte[] { 0 };
		hp = new short[3];
		mp = new short[3];
		exp = new int[3];
		levels = new short[] { 1, 1, 1 };
		gold = crystals = soul = 0;
		inventory = new short[][] { { 0, 3 }, { 2, 2 }, { 6, 1 } };
		otherItems = new short[0][2];
		gear = new short[0][2];
		skillSlots = new byte[][][] { { { 1, 1 }, { 3, 1 }, { 5, 1 }, { 0, 1 } },
				{ { 2, 1 }, { 4, 1 }, { 6, 1 }, { 7, 1 } }, { { 8, 1 }, { 9, 1 }, { 10, 1 }, { 11, 1 } } };
		forgeSlots = new byte[][][] { { { 0, 1, 0 }, { 1, 1, 0 }, { 2, 1, 0 }, { 3, 1, 0 }, { 4, 1, 0 } } };
		quests = new byte[][] { { 0, -1 }, { 1, -1 } };
		trained = new short[2][4];
		pending = new short[2][4];
		forgeBonus = new short[1][7];
		titles = new boolean[18];
		full = false;
		refreshHero(0);
		refreshCompanion(0);
		refreshCompanion(1);
	}

	// Stat kind of hero id at level, from its base and growth rows.
	private static int grown(int id, int kind, int level) {
		return constants[2 * id][kind - 1] + constants[2 * id + 1][kind - 1] * (level - 1);
	}

	public static short baseStat(int set, int hero, int kind) {
		return (short) (grown(hero, kind, levels[hero]) + forgeBonus[set][kind]);
	}

	// Companions grow with the hero's level.
	public static short companionStat(int c, int kind) {
		int value = grown(c + 1, kind, levels[0]);
		if (kind <= 4) {
			value += trained[c][kind - 1] + pending[c][kind - 1];
		}
		return (short) value;
	}

	// Maximum HP (kind 1) or MP (kind 2) of hero id.
	private static short max(int id, int kind) {
		return id == 0 ? baseStat(0, 0, kind) : companionStat(id - 1, kind);
	}

	public static int expToNext(int hero) {
		return constants[6][0] + constants[6][1] * (levels[hero] - 1);
	}

	public static boolean canGainExp() {
		return party.length > 0 && party[0] == 0;
	}

	// Fills HP and MP to the new maximum; this also revives.
	public static void refreshHero(int hero) {
		hp[hero] = baseStat(0, hero, 1);
		mp[hero] = baseStat(0, hero, 2);
	}

	public static void refreshCompanion(int c) {
		hp[c + 1] = companionStat(c, 1);
		mp[c + 1] = companionStat(c, 2);
	}

	// Drops the open training session and keeps HP and MP within the maximum; does not heal.
	public static void recalcStats() {
		pending = new short[2][4];
		for (int id = 0; id < 3; id++) {
			hp[id] = (short) Math.min(hp[id], max(id, 1));
			mp[id] = (short) Math.min(mp[id], max(id, 2));
		}
	}

	public static void addCompanionStat(int c, int stat, int delta) {
		pending[c][stat] += delta;
	}

	public static void applyTraining() {
		for (int c = 0; c < 2; c++) {
			for (int s = 0; s < 4; s++) {
				trained[c][s] += pending[c][s];
			}
		}
		pending = new short[2][4];
	}

	public static boolean hasOneCompanion() {
		int count = 0;
		for (int i = 0; i < party.length; i++) {
			if (party[i] != 0) {
				count++;
			}
		}
		return count == 1;
	}

	public static void restoreHp(int hero, int amount) {
		hp[hero] = (short) Math.min(hp[hero] + amount, max(hero, 1));
	}

	public static void restoreMp(int hero, int amount) {
		mp[hero] = (short) Math.min(mp[hero] + amount, max(hero, 2));
	}

	// Each level of a forge node adds forgeInfo column 1 to the stat kind in column 0.
	public static void upgradeForge(int slot, int level) {
		forgeBonus[0][GameTables.forgeInfo[slot][0]] += GameTables.forgeInfo[slot][1];
	}

	public static void addMoney(int amount) {
		gold = Math.max(0, gold + amount);
	}

	public static void addCrystals(int amount) {
		crystals = Math.max(0, crystals + amount);
	}

	public static void addSoul(int amount) {
		soul = Math.max(0, soul + amount);
	}

	public static void addItem(short[][] list, int id, int count, int kind) {
		for (int i = 0; i < list.length; i++) {
			if (list[i][0] == id) {
				list[i][1] = (short) Math.min(list[i][1] + count, Short.MAX_VALUE);
				store(list, kind);
				return;
			}
		}
		short[][] longer = new short[list.length + 1][];
		System.arraycopy(list, 0, longer, 0, list.length);
		longer[list.length] = new short[] { (short) id, (short) count };
		store(longer, kind);
	}

	// Removes count of id; with dropEmpty a row that reaches 0 leaves the list.
	public static void useItem(short[][] list, int id, int count, int kind, boolean dropEmpty) {
		for (int i = 0; i < list.length; i++) {
			if (list[i][0] == id) {
				list[i][1] = (short) Math.max(0, list[i][1] - count);
				if (list[i][1] == 0 && dropEmpty) {
					short[][] shorter = new short[list.length - 1][];
					System.arraycopy(list, 0, shorter, 0, i);
					System.arraycopy(list, i + 1, shorter, i, shorter.length - i);
					list = shorter;
				}
				store(list, kind);
				return;
			}
		}
	}

	// Writes a list back into the field of its kind.
	private static void store(short[][] list, int kind) {
		switch (kind) {
		case 0:
			inventory = list;
			break;
		case 1:
			otherItems = list;
			break;
		default:
			gear = list;
			break;
		}
	}

	public static int countItem(short[][] list, int id) {
		for (int i = 0; i < list.length; i++) {
			if (list[i][0] == id) {
				return list[i][1];
			}
		}
		return 0;
	}

	public static void grantTitle(byte id) {
		titles[id] = true;
	}

	public static boolean hasTitle(byte id) {
		return titles[id];
	}

	public static void refill() {
		full = true;
	}
}
