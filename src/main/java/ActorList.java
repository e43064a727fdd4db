/**
 * The party's lasting state: who is in it, their stats, money, items, skills, forge, quests and
 * titles. Hero ids: 0 the hero, 1 and 2 the companions.
 */
public final class ActorList {
	private static ActorList instance;
	public static byte[] party = { 0 };
	public static short[] hp = new short[3];
	public static short[] mp = new short[3];
	public static int[] exp = new int[3];
	public static short[] levels = { 1, 1, 1 };
	public static String[] names = new String[3];
	public static int gold;
	public static int crystals;
	public static int soul;
	public static short[][] inventory = new short[0][2];
	public static short[][] otherItems = new short[0][2];
	public static short[][] gear = new short[0][2];
	public static byte[][][] skillSlots = new byte[3][1][2];
	public static byte[][][] forgeSlots = new byte[1][5][3];
	public static byte[][] quests = new byte[1][2];
	public static short[][] constants = new short[19][6];
	public static boolean full;

	private ActorList() {
	}

	public static ActorList getInstance() {
		if (instance == null) {
			instance = new ActorList();
		}
		return instance;
	}

	public static short baseStat(int set, int hero, int kind) {
		return 1;
	}

	public static short companionStat(int c, int kind) {
		return 1;
	}

	public static int expToNext(int hero) {
		return 1;
	}

	public static boolean canGainExp() {
		return party.length > 0 && party[0] == 0;
	}

	public static void refreshHero(int hero) {
	}

	public static void refreshCompanion(int c) {
	}

	public static void recalcStats() {
	}

	public static void addCompanionStat(int c, int stat, int delta) {
	}

	public static void applyTraining() {
	}

	public static boolean hasOneCompanion() {
		return false;
	}

	public static void restoreHp(int hero, int amount) {
	}

	public static void restoreMp(int hero, int amount) {
	}

	public static void upgradeForge(int slot, int level) {
	}

	public static void addMoney(int n) {
	}

	public static void addCrystals(int n) {
	}

	public static void addSoul(int n) {
	}

	public static void addItem(short[][] list, int id, int count, int kind) {
	}

	public static void useItem(short[][] list, int id, int count, int kind, boolean dropEmpty) {
	}

	public static int countItem(short[][] list, int id) {
		return 0;
	}

	public static void grantTitle(byte id) {
	}

	public static boolean hasTitle(byte id) {
		return false;
	}

	public static void refill() {
	}
}
