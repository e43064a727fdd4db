import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's tables and its saving. Texts shown through Painter are short arrays of UTF-16 code
 * units.
 */
public final class GameTables {
	private static GameTables instance;
	// Texts, built by init().
	public static short[][] labels;
	public static short[][][] itemTexts;
	public static short[][] skillNames;
	public static short[][][] skillTexts;
	public static short[][][] forgeTexts;
	public static short[][][] forgeLevelTexts;
	public static short[][][] questTexts;
	public static short[][] enemyNames;
	public static short[][][] titleTexts;
	public static short[][][] iconSetB = new short[0][1][0];
	/**
	 * Items by id: {-, effect (1 HP, 2 MP, 3 both, 4 full HP, 5 to 8 cure one status, 9 cure
	 * all), amount, sell only, whole party, ends the turn in battle, price, sell price, icon row}.
	 */
	public static short[][] itemInfo = {
			{ 0, 1, 50, 0, 0, 1, 20, 10, 0 },
			{ 0, 1, 150, 0, 0, 1, 60, 30, 1 },
			{ 0, 2, 30, 0, 0, 1, 25, 12, 2 },
			{ 0, 2, 80, 0, 0, 1, 70, 35, 3 },
			{ 0, 3, 80, 0, 0, 1, 100, 50, 4 },
			{ 0, 4, 0, 0, 0, 1, 150, 75, 5 },
			{ 0, 5, 0, 0, 0, 1, 15, 7, 6 },
			{ 0, 6, 0, 0, 0, 1, 15, 7, 7 },
			{ 0, 7, 0, 0, 0, 1, 15, 7, 8 },
			{ 0, 8, 0, 0, 0, 1, 15, 7, 9 },
			{ 0, 9, 0, 0, 1, 1, 40, 20, 10 },
			{ 0, 0, 0, 1, 0, 0, 0, 0, 11 },
			{ 0, 1, 60, 0, 1, 1, 80, 40, 12 } };
	// Shop rows of {item id, icon row}.
	public static byte[][] shopItems = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 }, { 5, 5 }, { 6, 6 },
			{ 7, 7 }, { 8, 8 }, { 9, 9 }, { 10, 10 }, { 12, 12 } };
	/**
	 * Skills by id: {-, -, ally side, -, -, all targets, status inflicted, MP cost, power %}.
	 */
	public static short[][] skills = {
			{ 0, 0, 0, 0, 0, 0, 0, 20, 180 },
			{ 0, 0, 0, 0, 0, 0, 0, 8, 130 },
			{ 0, 0, 0, 0, 0, 1, 0, 15, 100 },
			{ 0, 0, 0, 0, 0, 0, 1, 10, 120 },
			{ 0, 0, 0, 0, 0, 0, 4, 10, 140 },
			{ 0, 0, 1, 0, 0, 1, 0, 12, 0 },
			{ 0, 0, 0, 0, 0, 0, 2, 18, 160 },
			{ 0, 0, 0, 0, 0, 1, 3, 15, 90 },
			{ 0, 0, 0, 0, 0, 1, 0, 12, 90 },
			{ 0, 0, 0, 0, 0, 0, 0, 10, 140 },
			{ 0, 0, 0, 0, 0, 1, 0, 20, 120 },
			{ 0, 0, 0, 0, 0, 0, 0, 25, 200 } };
	// {animation kind of BattleScreen.paintSkill, hero sprite action}.
	public static byte[][] skillAnims = { { 1, 7 }, { 0, 9 }, { 1, 8 }, { 0, 9 }, { 1, 9 }, { 1, 9 }, { 0, 10 },
			{ 1, 9 }, { 2, 5 }, { 2, 6 }, { 1, 13 }, { 0, 10 } };
	/**
	 * Enemy types: {-, level, souls, exp, HP, evasion %, attack, defence, crystals, gold, status
	 * inflicted, battle sprite}.
	 */
	public static short[][] enemies = {
			{ 0, 1, 1, 12, 40, 5, 16, 4, 1, 15, 0, 0 },
			{ 0, 2, 2, 18, 60, 10, 18, 6, 2, 20, 3, 1 },
			{ 0, 4, 3, 30, 120, 10, 30, 12, 3, 35, 4, 2 },
			{ 0, 5, 10, 80, 160, 5, 22, 8, 10, 100, 1, 3 } };
	// {enemy types, item ids to drop}; the last table listing a type wins, table 0 otherwise.
	public static byte[][][] dropTables = { { { 0, 1 }, { 0, 2, 6 } }, { { 2, 3 }, { 1, 3, 4, 8 } } };
	// Forge nodes: {stat kind, bonus per level, -, -, -, -, -, -, levels, -, cost, cost step}.
	public static short[][] forgeInfo = {
			{ 3, 5, 0, 0, 0, 0, 0, 0, 3, 0, 20, 20 },
			{ 2, 10, 0, 0, 0, 0, 0, 0, 3, 0, 20, 20 },
			{ 5, 2, 0, 0, 0, 0, 0, 0, 3, 0, 30, 20 },
			{ 4, 4, 0, 0, 0, 0, 0, 0, 3, 0, 20, 20 },
			{ 1, 20, 0, 0, 0, 0, 0, 0, 3, 0, 20, 20 } };
	// Icon in /u/jineng per node and level.
	public static byte[][][] forgeIcons = { { { 0 }, { 1 }, { 2 } }, { { 3 }, { 4 }, { 5 } }, { { 6 }, { 7 }, { 8 } },
			{ { 9 }, { 10 }, { 11 } }, { { 12 }, { 13 }, { 14 } } };
	// Per quest rows of {kind (0 gold, 1 crystals, 2 souls), amount}.
	public static short[][][] questRewards = { { { 0, 200 }, { 1, 20 } }, { { 2, 10 } } };
	// Rows of {task id, shown}.
	public static byte[][] taskList = { { 0, 1 }, { 1, 1 }, { 2, 1 } };
	public static Image[] digitStrips = new Image[4];
	// Per TileSprite type: already used (a chest opened).
	public static boolean[] typeFlags = new boolean[16];
	// Per task: -1 once done.
	public static byte[] taskProgress = new byte[3];
	public static byte[][] saveInfo = new byte[3][6];
	public static byte[] loadedData;

	private GameTables() {
	}

	public static GameTables getInstance() {
		if (instance == null) {
			instance = new GameTables();
		}
		return instance;
	}

	// Loads the digit strips and builds the texts.
	public void init() {
		for (int i = 0; i < digitStrips.length; i++) {
			if (digitStrips[i] == null) {
				digitStrips[i] = ImageLoader.load("/u/n" + i);
			}
		}
		labels = texts(new String[] { "Ch\u1ea1y tr\u1ed1n", "", "", "", "", "", "", "", "", "", "",
				// 11 to 16 the in-game menu tabs, 36 px apart: a few letters each
				"\u0110\u1ed9i", "R\u00e8n", "Luy\u1ec7n", "T\u00fai", "Vi\u1ec7c", "Kh\u00e1c",
				// 17 to 24 stats
				"HP", "MP", "EXP", "C\u1ea5p", "C\u00f4ng", "Th\u1ee7", "B\u1ea1o k\u00edch", "N\u00e9 tr\u00e1nh",
				"Gi\u00e1", "", "", "Luy\u1ec7n", "", "", "X\u00e1c nh\u1eadn",
				// 32 to 35 the item tabs and actions
				"V\u1eadt ph\u1ea9m", "\u0110\u1ea1o c\u1ee5", "D\u00f9ng", "B\u00e1n",
				// 36 to 39 the system menu
				"L\u01b0u tr\u00f2 ch\u01a1i", "\u00c2m nh\u1ea1c", "Tr\u1ee3 gi\u00fap", "Tho\u00e1t", "", "",
				"Ch\u01b0a m\u1edf", "Chi ph\u00ed", "C\u1eeda h\u00e0ng", "M\u1ee5c ti\u00eau", "Nhi\u1ec7m v\u1ee5", "Y\u00eau c\u1ea7u", "Ph\u1ea7n th\u01b0\u1edfng",
				"Nh\u1eadn th\u01b0\u1edfng", "\u0110\u00e3 nh\u1eadn",
				// 51 to 57 battle rewards
				"EXP", "L\u00ean c\u1ea5p", "\u00c2m h\u1ed3n", "V\u00e0ng", "Long tinh", "Nh\u1eadn \u0111\u01b0\u1ee3c", "Danh hi\u1ec7u m\u1edbi",
				"- Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 -", "Ch\u1ea1y tr\u1ed1n th\u00e0nh c\u00f4ng!", "Ch\u1ea1y tr\u1ed1n th\u1ea5t b\u1ea1i!", "", "", "", "",
				"Ch\u01b0a h\u1ecdc k\u1ef9 n\u0103ng n\u00e0o", "Kh\u00f4ng th\u1ec3 ch\u1ea1y tr\u1ed1n!" });
		// Names of items that battles can give stay short: the reward dialog places the amount
		// twelve pixels per character after the name.
		itemTexts = texts(new String[][] {
				{ "Huy\u1ebft \u0111an", "H\u1ed3i 50 HP cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "\u0110\u1ea1i huy\u1ebft", "H\u1ed3i 150 HP cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "Linh th\u1ee7y", "H\u1ed3i 30 MP cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "\u0110\u1ea1i linh", "H\u1ed3i 80 MP cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "Kim \u0111an", "H\u1ed3i 80 HP v\u00e0 80 MP cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "Ho\u00e0n \u0111an", "H\u1ed3i \u0111\u1ea7y HP cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "Gi\u1ea3i \u0111\u1ed9c", "Gi\u1ea3i tr\u00fang \u0111\u1ed9c cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "\u0110\u1ecbnh th\u1ea7n", "Gi\u1ea3i \u0111\u1ecbnh th\u00e2n cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "Thanh t\u00e2m", "Gi\u1ea3i h\u1ed7n lo\u1ea1n cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "C\u01b0\u1eddng th\u1ec3", "Gi\u1ea3i suy y\u1ebfu cho m\u1ed9t ng\u01b0\u1eddi." },
				{ "V\u1ea1n linh", "Gi\u1ea3i m\u1ecdi tr\u1ea1ng th\u00e1i cho c\u1ea3 \u0111\u1ed9i." },
				{ "Ch\u00eca kh\u00f3a \u0111\u1ed3ng", "M\u1edf r\u01b0\u01a1ng b\u00e1u b\u1eb1ng \u0111\u1ed3ng." },
				{ "H\u1ed3i xu\u00e2n", "H\u1ed3i 60 HP cho c\u1ea3 \u0111\u1ed9i." } });
		skillNames = texts(new String[] { "Long Quy\u1ec1n", "Tr\u1ea3m Phong", "L\u00f4i \u0110\u1ed9ng", "Kh\u00ed C\u00f4ng", "H\u00e0n B\u0103ng", "H\u1ed3i Xu\u00e2n",
				"Lo\u1ea1n V\u0169", "\u0110\u1ed9c V\u1ee5", "Qu\u1ef7 H\u1ecfa", "U Minh", "Thi\u00ean L\u00f4i", "\u00c2m Phong" });
		skillTexts = texts(new String[][] {
				{ "MP 20", "S\u00e1u \u0111\u00f2n quy\u1ec1n r\u1ed3ng v\u00e0o m\u1ed9t k\u1ebb \u0111\u1ecbch." },
				{ "MP 8", "Hai nh\u00e1t ch\u00e9m gi\u00f3 v\u00e0o m\u1ed9t k\u1ebb \u0111\u1ecbch." },
				{ "MP 15", "S\u1ea5m s\u00e9t \u0111\u00e1nh m\u1ecdi k\u1ebb \u0111\u1ecbch." },
				{ "MP 10", "Ph\u00f3ng kh\u00ed t\u1ea1i ch\u1ed7, l\u00e0m gi\u1ea3m th\u1ee7." },
				{ "MP 10", "Ki\u1ebfm b\u0103ng ba \u0111\u00f2n, c\u00f3 th\u1ec3 \u0111\u1ecbnh th\u00e2n." },
				{ "MP 12", "H\u1ed3i 20% HP cho c\u1ea3 \u0111\u1ed9i." },
				{ "MP 18", "M\u00faa \u0111ao n\u0103m \u0111\u00f2n, c\u00f3 th\u1ec3 g\u00e2y h\u1ed7n lo\u1ea1n." },
				{ "MP 15", "S\u01b0\u01a1ng \u0111\u1ed9c ph\u1ee7 m\u1ecdi k\u1ebb \u0111\u1ecbch." },
				{ "MP 12", "L\u1eeda ma thi\u00eau m\u1ecdi k\u1ebb \u0111\u1ecbch." },
				{ "MP 10", "Nh\u00e1t ch\u00e9m u minh v\u00e0o m\u1ed9t k\u1ebb \u0111\u1ecbch." },
				{ "MP 20", "S\u00e9t tr\u1eddi \u0111\u00e1nh m\u1ecdi k\u1ebb \u0111\u1ecbch." },
				{ "MP 25", "Gi\u00f3 \u00e2m n\u0103m \u0111\u00f2n v\u00e0o m\u1ed9t k\u1ebb \u0111\u1ecbch." } });
		forgeTexts = texts(new String[][] {
				{ "Nghi\u00eam Long Ki\u1ebfm", "Ki\u1ebfm r\u00e8n t\u1eeb v\u1ea3y r\u1ed3ng, t\u0103ng c\u00f4ng." },
				{ "Ph\u1eadt H\u1ed3 Ch\u00e2u", "Chu\u1ed7i h\u1ea1t nh\u00e0 Ph\u1eadt, t\u0103ng MP." },
				{ "H\u00e0n Nguy\u1ec7t Nh\u1eadn", "L\u01b0\u1ee1i \u0111ao l\u1ea1nh nh\u01b0 tr\u0103ng, t\u0103ng b\u1ea1o k\u00edch." },
				{ "Ch\u00e2n Long B\u1ea3o Gi\u00e1p", "Gi\u00e1p qu\u00fd c\u1ee7a r\u1ed3ng, t\u0103ng th\u1ee7." },
				{ "Long C\u1ed1t Ti\u00ean", "Roi x\u01b0\u01a1ng r\u1ed3ng, t\u0103ng HP." } });
		forgeLevelTexts = texts(new String[][] {
				{ "C\u1ea5p 1: C\u00f4ng +5", "C\u1ea5p 2: C\u00f4ng +5", "C\u1ea5p 3: C\u00f4ng +5" },
				{ "C\u1ea5p 1: MP +10", "C\u1ea5p 2: MP +10", "C\u1ea5p 3: MP +10" },
				{ "C\u1ea5p 1: B\u1ea1o k\u00edch +2", "C\u1ea5p 2: B\u1ea1o k\u00edch +2", "C\u1ea5p 3: B\u1ea1o k\u00edch +2" },
				{ "C\u1ea5p 1: Th\u1ee7 +4", "C\u1ea5p 2: Th\u1ee7 +4", "C\u1ea5p 3: Th\u1ee7 +4" },
				{ "C\u1ea5p 1: HP +20", "C\u1ea5p 2: HP +20", "C\u1ea5p 3: HP +20" } });
		questTexts = texts(new String[][] {
				{ "Di\u1ec7t s\u01a1n t\u1eb7c", "\u0110\u00e1nh b\u1ea1i t\u00ean l\u00ednh g\u00e1c ch\u1eb7n \u0111\u01b0\u1eddng ngo\u00e0i c\u00e1nh \u0111\u1ed3ng.", "200 v\u00e0ng, 20 long tinh" },
				{ "R\u01b0\u01a1ng b\u00e1u trong l\u00e0ng", "T\u00ecm v\u00e0 m\u1edf r\u01b0\u01a1ng b\u00e1u trong l\u00e0ng.", "10 \u00e2m h\u1ed3n" } });
		enemyNames = texts(new String[] { "Y\u00eau tinh", "S\u00f3i hoang", "Qu\u1ef7 r\u1eebng", "S\u01a1n t\u1eb7c \u0111\u1ea7u l\u0129nh" });
		titleTexts = texts(new String[][] { { "T\u00e2n binh di\u1ec7t y\u00eau" }, { "D\u0169ng s\u0129 tr\u0103m tr\u1eadn" }, { "Chi\u1ebfn th\u1ea7n" } });
	}

	private static short[][] texts(String[] s) {
		short[][] t = new short[s.length][];
		for (int i = 0; i < s.length; i++) {
			t[i] = text(s[i]);
		}
		return t;
	}

	private static short[][][] texts(String[][] s) {
		short[][][] t = new short[s.length][][];
		for (int i = 0; i < s.length; i++) {
			t[i] = texts(s[i]);
		}
		return t;
	}

	// The UTF-16 code units of s, as the Painter texts hold them.
	static short[] text(String s) {
		short[] t = new short[s.length()];
		for (int i = 0; i < t.length; i++) {
			t[i] = (short) s.charAt(i);
		}
		return t;
	}

	/**
	 * Boot: the purchase record (store "tianzi_sys", record 1) into Shop.purchases and loadedData,
	 * and the header of each save slot (store "tianzi_l1".."tianzi_l3", record 1) into saveInfo.
	 */
	public void loadAll() {
		byte[] record = fetch("tianzi_sys", 1);
		if (record != null) {
			Shop.purchases = record;
		}
		save();
		for (int i = 0; i < 3; i++) {
			record = fetch("tianzi_l" + (i + 1), 1);
			if (record != null) {
				saveInfo[i] = record;
			}
		}
	}

	// New-game values of every per-game table and of the whole party.
	public static void reset() {
		typeFlags = new boolean[16];
		taskProgress = new byte[taskList.length];
		ActorList.reset();
		BattleScreen.ultimateCharges = 0;
		BattleScreen.getInstance().killCount = 0;
		// Status flags a cure item reads before any battle.
		BattleScreen.getInstance().heroFlags = new byte[3][5];
		BattleScreen.getInstance().heroStatusTurns = new byte[3][4];
		GameScreen3.storyLevel = 0;
		GameScreen.getInstance().forgeOpen = false;
	}

	/**
	 * Writes the game to slot store name: record 1 the header (scene, hero level, month, day, hour,
	 * minute), record 2 the party, the per-game tables and where the leader stands.
	 */
	public boolean save(String name) {
		World world = World.getInstance();
		Tank leader = Party.members[Party.leaderIndex];
		Calendar now = Calendar.getInstance();
		byte[] header = { (byte) world.sceneId, (byte) ActorList.levels[0], (byte) (now.get(Calendar.MONTH) + 1),
				(byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE) };
		int[] values = { ActorList.gold, ActorList.crystals, ActorList.soul, ActorList.full ? 1 : 0,
				BattleScreen.getInstance().killCount, BattleScreen.ultimateCharges, GameScreen3.storyLevel, world.sceneId,
				leader.x, leader.y, leader.direction, GameScreen.getInstance().forgeOpen ? 1 : 0 };
		Object[] tables = { ActorList.party, ActorList.hp, ActorList.mp, ActorList.exp, ActorList.levels,
				ActorList.inventory, ActorList.otherItems, ActorList.gear, ActorList.skillSlots, ActorList.forgeSlots,
				ActorList.quests, ActorList.trained, ActorList.forgeBonus, ActorList.titles, typeFlags, taskProgress, values };
		ByteArrayOutputStream state = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(state);
		try {
			for (int i = 0; i < tables.length; i++) {
				put(out, tables[i]);
			}
		} catch (IOException e) {
			return false;
		}
		if (!store(name, new byte[][] { header, state.toByteArray() })) {
			return false;
		}
		saveInfo[name.charAt(name.length() - 1) - '1'] = header;
		return true;
	}

	/**
	 * Continue: a new game with what slot store name holds put back; World's scene and start are
	 * where the game was saved. False when the slot cannot be read.
	 */
	public boolean load(String name) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(fetch(name, 2)));
			reset();
			ActorList.party = (byte[]) take(in, ActorList.party);
			ActorList.hp = (short[]) take(in, ActorList.hp);
			ActorList.mp = (short[]) take(in, ActorList.mp);
			ActorList.exp = (int[]) take(in, ActorList.exp);
			ActorList.levels = (short[]) take(in, ActorList.levels);
			ActorList.inventory = (short[][]) take(in, ActorList.inventory);
			ActorList.otherItems = (short[][]) take(in, ActorList.otherItems);
			ActorList.gear = (short[][]) take(in, ActorList.gear);
			ActorList.skillSlots = (byte[][][]) take(in, ActorList.skillSlots);
			ActorList.forgeSlots = (byte[][][]) take(in, ActorList.forgeSlots);
			ActorList.quests = (byte[][]) take(in, ActorList.quests);
			ActorList.trained = (short[][]) take(in, ActorList.trained);
			ActorList.forgeBonus = (short[][]) take(in, ActorList.forgeBonus);
			ActorList.titles = (boolean[]) take(in, ActorList.titles);
			typeFlags = (boolean[]) take(in, typeFlags);
			taskProgress = (byte[]) take(in, taskProgress);
			int[] values = (int[]) take(in, new int[0]);
			ActorList.gold = values[0];
			ActorList.crystals = values[1];
			ActorList.soul = values[2];
			ActorList.full = values[3] != 0;
			BattleScreen.getInstance().killCount = values[4];
			BattleScreen.ultimateCharges = values[5];
			GameScreen3.storyLevel = (byte) values[6];
			World world = World.getInstance();
			world.sceneId = values[7];
			world.startX = values[8];
			world.startY = values[9];
			world.startDirection = values[10];
			GameScreen.getInstance().forgeOpen = values[11] != 0;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// loadedData becomes a copy of the purchase flags.
	public static void save() {
		loadedData = new byte[Shop.purchases.length];
		System.arraycopy(Shop.purchases, 0, loadedData, 0, loadedData.length);
	}

	public static void commit() {
		store("tianzi_sys", new byte[][] { loadedData });
	}

	// Writes records 1, 2, ... of store name, creating what is missing.
	private static boolean store(String name, byte[][] records) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			for (int i = 0; i < records.length; i++) {
				if (rs.getNumRecords() > i) {
					rs.setRecord(i + 1, records[i], 0, records[i].length);
				} else {
					rs.addRecord(records[i], 0, records[i].length);
				}
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Record id of store name, or null when the store or record does not exist.
	private static byte[] fetch(String name, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] record = rs.getRecord(id);
			rs.closeRecordStore();
			return record;
		} catch (Exception e) {
			return null;
		}
	}

	// A table as its length then its elements; a table of tables element by element.
	private static void put(DataOutputStream out, Object table) throws IOException {
		if (table instanceof byte[]) {
			out.writeShort(((byte[]) table).length);
			out.write((byte[]) table);
		} else if (table instanceof short[]) {
			short[] v = (short[]) table;
			out.writeShort(v.length);
			for (int i = 0; i < v.length; i++) {
				out.writeShort(v[i]);
			}
		} else if (table instanceof int[]) {
			int[] v = (int[]) table;
			out.writeShort(v.length);
			for (int i = 0; i < v.length; i++) {
				out.writeInt(v[i]);
			}
		} else if (table instanceof boolean[]) {
			boolean[] v = (boolean[]) table;
			out.writeShort(v.length);
			for (int i = 0; i < v.length; i++) {
				out.writeBoolean(v[i]);
			}
		} else {
			Object[] v = (Object[]) table;
			out.writeShort(v.length);
			for (int i = 0; i < v.length; i++) {
				put(out, v[i]);
			}
		}
	}

	// Reads what put wrote for a table of the same type as like.
	private static Object take(DataInputStream in, Object like) throws IOException {
		int n = in.readShort();
		if (like instanceof byte[]) {
			byte[] v = new byte[n];
			in.readFully(v);
			return v;
		} else if (like instanceof short[]) {
			short[] v = new short[n];
			for (int i = 0; i < n; i++) {
				v[i] = in.readShort();
			}
			return v;
		} else if (like instanceof int[]) {
			int[] v = new int[n];
			for (int i = 0; i < n; i++) {
				v[i] = in.readInt();
			}
			return v;
		} else if (like instanceof boolean[]) {
			boolean[] v = new boolean[n];
			for (int i = 0; i < n; i++) {
				v[i] = in.readBoolean();
			}
			return v;
		}
		Object[] v;
		Object part;
		if (like instanceof short[][]) {
			v = new short[n][];
			part = new short[0];
		} else if (like instanceof byte[][][]) {
			v = new byte[n][][];
			part = new byte[0][];
		} else {
			v = new byte[n][];
			part = new byte[0];
		}
		for (int i = 0; i < n; i++) {
			v[i] = take(in, part);
		}
		return v;
	}
}
