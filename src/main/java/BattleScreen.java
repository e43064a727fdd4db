/*
 * Runs one turn-based battle as a singleton Renderable. update() moves the game logic forward and
 * paint() draws each frame, and both switch on phase (0 loading, 1 choosing the acting hero, 2
 * hero command, 3 enemy turn, 5 result) and then on the subPhase, subState, skillStep and
 * actionStep counters. Loading takes one step per update: it builds hero, effect, enemy and UI
 * sprites and merges them into a y-sorted draw list. Much of a turn is decided inside paint: an
 * attack computes damage when a sprite reaches a frame listed in attackSequences or
 * skillSequences, floats numbers through a small effect queue, and then runs damage, status and
 * poison steps before endHeroTurn or endEnemyTurn rotates to the next unit. When one side is wiped
 * out, setState(5) fills a reward queue that paint shows one dialog at a time before finishBattle
 * or the defeat path hands control back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Renderable {
	/**
	 * Text centred near the top by paintField; setSubPhase clears it to "" and turn ends set it to
	 * a single space.
	 */
	private String banner = "";
	/**
	 * Top-level state read by update and paint: 0 loading, 1 picking the acting hero, 2 hero
	 * command, 3 enemy turn, 5 result; setState writes it and runs the setup each state needs.
	 */
	public byte phase;
	/**
	 * During loading it counts steps 0 to 10 and paint shows it times ten as a percentage; in
	 * phase 2 it is the command step set by setBattleStep; in phase 3 it steps the enemy turn 0 to
	 * 6.
	 */
	public byte subPhase;
	/**
	 * In phase 5 after a win it indexes the next reward row to show. After a loss it starts at 0
	 * or 2 (wipe message) and one confirmation moves it to 1 or 3 (defeat handling).
	 */
	private byte outcome;
	private Image backgroundImage;
	private Image labelBackImage;
	private Image arrowImage;
	private Image[] menuImages;
	/**
	 * Enemies followed by heroes, re-sorted by y every frame so a unit lower on screen is drawn
	 * over one above it.
	 */
	private Sprite[] sprites;
	private Sprite[] enemySprites;
	private Sprite[] heroSprites;
	private Sprite[] shadowSprites;
	private Sprite[] effectSprites;
	private Sprite[] projectileSprites;
	private Sprite[] menuSprites;
	private Sprite dodgeCritSprite;
	private Sprite commandCursor;
	private Sprite statusTemplate;
	private Sprite[] heroStatusSprites;
	private Sprite[] enemyStatusSprites;
	private Sprite attackEffect;
	private Sprite ultimateEffect;
	/**
	 * Per-enemy copies of attackEffect for skills that hit every enemy; allocated when such a
	 * skill starts and set to null when its animation completes.
	 */
	private Sprite[] pendingEffects;
	/**
	 * Set to 1 for each enemy brought down during the current hero action; endHeroTurn clears it.
	 */
	private byte[] enemyDefeated;
	/**
	 * Winner flag read in phase 5: true after all enemies fall, false after the party falls; it
	 * picks the reward branch or the defeat branch.
	 */
	private boolean playerWon;
	/**
	 * Up to twenty reward rows of [kind, a, b, c] built by setState(5). Kind 0 holds experience as
	 * high and low bytes in columns 2 and 3; kinds 2, 3 and 5 hold gold, crystals and score as
	 * high and low bytes in columns 1 and 2; kind 1 holds a new level, kind 4 an item id and
	 * amount, and kind 7 a title index.
	 */
	private byte[][] actionQueue;
	private byte actionCount = 0;
	private short[][] enemyNames;
	/**
	 * Current HP per enemy slot. Attacks lower it as hits land and clamp it at 0; applyDamage
	 * later turns 0 into the down flag.
	 */
	private int[] enemyHp;
	private short[][] enemyPositions;
	private short[][] heroPositions;
	/**
	 * Indexed by hero id, not party slot. Columns 0 to 3 count turns for flags 1 to 4, and a count
	 * that reaches 3 clears the flag and resets itself.
	 */
	public byte[][] heroStatusTurns;
	private byte[][] enemyStatusTurns;
	/**
	 * One row per enemy slot. Column 0 is -1 once the enemy is down; columns 1 to 4 are -1 while a
	 * status is active: lowered defence, attacking its own side, poison, and skipping turns.
	 */
	private byte[][] enemyFlags;
	/**
	 * Same layout as enemyFlags but indexed by hero id taken from ActorList.party, sized for three
	 * heroes.
	 */
	public byte[][] heroFlags;
	/**
	 * applyStatus inflicts a status only when the entry for that status is non-zero.
	 */
	public byte[] slotLevels = new byte[4];
	/**
	 * applyStatus reads an entry as a percent chance for its status, and entry 0 also raises the
	 * defence cut on broken enemies above the base 20 percent.
	 */
	public short[] slotCosts = new short[4];
	private int[] enemyMaxHp;
	/**
	 * 0 targets one unit, 1 targets every unit on the side; copied from skill column 5 or set by
	 * the ultimate.
	 */
	private byte targetMode;
	/**
	 * Status column (1 to 4) that the current hit may inflict, or 0 for none; taken from skill
	 * column 6 for heroes and enemy column 10 for enemies.
	 */
	private byte statusEffect;
	/**
	 * Enemies defeated, used for title rewards; -1 stops counting once the last title is granted.
	 */
	public int killCount;
	/**
	 * Party slot of the acting hero, or of the hero an enemy is attacking; ActorList.party maps it
	 * to a hero id.
	 */
	public byte activeHero;
	private byte activeEnemy;
	private static BattleScreen instance;
	private boolean skillMode;
	private boolean critical;
	private boolean dodged;
	/**
	 * Party slot picked as the target of a heal, an item or a confused unit's attack.
	 */
	public byte targetIndex;
	private byte skillStep;
	/**
	 * Battle mode flag shared across instances. A non-zero value changes how defeat and the end of
	 * the battle hand control back, and 2 makes a defeat continue the event script.
	 */
	public static byte mode;
	/**
	 * Offsets indexed by [enemy count - 1][slot] and added to (120, 150). For example, with two
	 * enemies the second sits at (-60 + 120, 20 + 150) = (60, 170).
	 */
	private final byte[][][] enemyLayouts = { { { -70, 80 } }, { { -70, 80 }, { -60, 20 } },
			{ { -60, 100 }, { -70, 50 }, { -60, 0 } } };
	/**
	 * Hero offsets laid out like enemyLayouts. With three heroes the first sits at (62 + 120, 50 +
	 * 150) = (182, 200).
	 */
	private final byte[][][] heroLayouts = { { { 60, 80 } }, { { 65, 75 }, { 80, 25 } },
			{ { 62, 50 }, { 75, 100 }, { 75, 0 } } };
	private boolean reserved = false;
	private byte introStep = 0;
	/**
	 * Up to five floating markers as [type, value, x, y]. Each new hit sets effectCount back to 0
	 * before queuing, and a hit queues at most one marker per unit.
	 */
	private int[][] effectQueue = new int[5][4];
	private byte effectCount = 0;
	/**
	 * Runs 1 to 16 and wraps. The arrows shift left by arrowTimer >> 3, so they bob 0, 1 or 2
	 * pixels.
	 */
	private int arrowTimer;
	private byte shakeTimer;
	public byte subState;
	/**
	 * Step counter shared by paintConfusion and paintPoison; each resets it to 0 when it hands
	 * control on.
	 */
	private byte actionStep;
	/**
	 * Counts units that acted or were passed over this round. When it reaches the side's size the
	 * round goes to the other side and the count restarts at 0.
	 */
	private byte turnsSkipped;
	/**
	 * Damage of the latest single-target hit, shared between the calculation step and the later
	 * applyDamage call.
	 */
	private int damage;
	/**
	 * Per-enemy damage for hits that strike every enemy, indexed by enemy slot.
	 */
	private int[] damageList;
	/**
	 * Upward drift per frame for floating numbers. Eleven entries make a float last eleven frames,
	 * after which animFrame is clamped at the last index.
	 */
	private byte[] moveOffsets = { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55 };
	/**
	 * Sideways drift rows picked by (attackStep - 2) % 3. drawEffects subtracts the value from x,
	 * so the first hit's number drifts left, the second drifts right and the third rises straight,
	 * and then the pattern repeats.
	 */
	private byte[][] moveOffsetTable = {
			{ 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55 },
			{ -5, -10, -15, -20, -25, -30, -35, -40, -45, -50, -55 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	/**
	 * Index into moveOffsets for the float in progress; it is reset to 0 whenever a new hit queues
	 * markers.
	 */
	private byte animFrame;
	/**
	 * Skill id used to index the skill tables; 12 is used by the ultimate.
	 */
	private byte currentSkill;
	/**
	 * Recoil mode read by paintField. 0 pushes the current target, 7 pushes every enemy, 5 pushes
	 * every living hero, and 2, 4 and 9 bounce through bounceOffsets.
	 */
	private byte shakeType;
	/**
	 * Push distance in pixels for the plain recoil modes, and the index into bounceOffsets for the
	 * bounce modes.
	 */
	private byte shakeOffset;
	/**
	 * 0 shows the acting hero's portrait with HP and MP, 1 the targeted enemy's name and HP, 2
	 * hides both.
	 */
	public byte menuState;
	private byte pendingSceneType;
	private byte pendingSceneArg;
	private byte backgroundFrame;
	private byte sceneTimer;
	/**
	 * Step pattern for the bounce recoil modes. The ultimate sets it to {2, -2, 1, -1}, and
	 * paintField wraps the index at its length.
	 */
	private byte[] bounceOffsets;
	/**
	 * While true paintField knocks enemies back from their home x; hit code sets it, and it is
	 * cleared when an effect ends or the turn ends.
	 */
	private static boolean heroAttacking;
	private static boolean enemyAttacking;
	/**
	 * While true paintField calls paintFlash each frame; startFlash sets it.
	 */
	public static boolean screenFlash;
	/**
	 * One row per hero id. Element 0 is the number of hits in a normal attack and the rest are the
	 * animation frames on which each hit lands. Row {3, 2, 7, 11} gives three hits on frames 2, 7
	 * and 11, and calcHeroDamage divides the base damage by 3.
	 */
	private byte[][] attackSequences = { { 3, 2, 7, 11 }, { 3, 2, 7, 11 }, { 1, 12 } };
	/**
	 * Next index into the current hit-frame row. It starts at 1, and a value above 1 means at
	 * least one hit has landed, so damage numbers are drawn.
	 */
	private byte attackStep = 1;
	/**
	 * Height of a strip drawn across the target row after a hit. It is set to 4 and shrinks by one
	 * each frame, giving a four-frame flash.
	 */
	private int flashTimer = 0;
	/**
	 * Hit frames per skill id, laid out like attackSequences. Skill 0's row {6, 2, 7, 12, 18, 24,
	 * 28} lands six hits, and each hit deals a sixth of the skill's damage.
	 */
	private byte[][] skillSequences = {
			{ 6, 2, 7, 12, 18, 24, 28 },
			{ 2, 5, 8 },
			{ 3, 4, 8, 16 },
			{ 2, 7, 10 },
			{ 3, 3, 7, 10 },
			{ 1, 3 },
			{ 5, 9, 15, 21, 26, 30 },
			{ 2, 0, 4 },
			{ 2, 2, 5 },
			{ 2, 2, 5 },
			{ 1, 17 },
			{ 5, 9, 15, 21, 26, 30 } };
	/**
	 * Last living enemy slot that received a projectile; that projectile's frames decide when hits
	 * land.
	 */
	private int projectileIndex = 0;
	/**
	 * Uses of the ultimate left; useUltimate spends one per use and fails the battle when none
	 * remain.
	 */
	public static int ultimateCharges;
	private short[] currentEnemyName;
	private int currentEnemyHp;
	/**
	 * 0 is a random encounter whose count and types are rolled; any other value uses the formation
	 * set by setBattleMode, and rollDrops treats 1 as the boss case.
	 */
	private byte battleMode;
	private byte bossType;
	private byte enemyCount;
	private byte baseEnemyType;
	private byte[] enemyTypes;
	/**
	 * Enemy type per slot, used to index GameTables.enemies for stats, rewards and sprite
	 * names.
	 */
	private byte[] enemyTypeIds;
	/**
	 * Music started when loading ends: 1 for random encounters, 2 for fixed ones.
	 */
	private static byte musicId;
	private static boolean bossFlag = false;
	/**
	 * Centre of the enemy type roll for random encounters; createEnemies picks types within one of
	 * it.
	 */
	public byte difficulty;
	/**
	 * When 1, the battle is tied to an item: pendingArg is added as a guaranteed reward, and
	 * finishBattle runs event 112 once the inventory holds at least pendingArg2 of it.
	 */
	public byte pendingAction;
	public byte pendingArg;
	public byte pendingArg2;
	/**
	 * Rolled 0 or 1 at victory. 1 makes addItemReward add items to the inventory and also picks
	 * which list of the drop table is used.
	 */
	private byte dropMode;
	private int expGained;
	private boolean levelUpPending;
	/**
	 * Rows of [code, done]. applyStageSelection runs the event for a matching code once and then
	 * marks the row done.
	 */
	public static byte[][] stageRecords;
	public static byte stageIndex;
	/**
	 * Code of the moment being matched in stageRecords: 1 after a normal attack, 2 after a skill,
	 * 10 when the battle ends.
	 */
	private static byte stageCode;
	/**
	 * Set when a stage event fires during battle; while set, phase 1 hides the hero arrow.
	 */
	public static boolean stageCleared = false;
	/**
	 * Command cursor position 0 to 5, indexing cursorPositions and menuTransitions.
	 */
	private byte pointerPos;
	/**
	 * Rows of [position, next on key 8, key 4, key 2, key 1]; column 0 equals the row index.
	 */
	private byte[][] menuTransitions;
	/**
	 * Cursor centres for the six command positions, drawn over the menu images.
	 */
	private short[][] cursorPositions = { { 120, 150 }, { 80, 150 }, { 120, 110 }, { 120, 190 }, { 160, 150 },
			{ 120, 60 } };

	private BattleScreen() {
	}

	/**
	 * Lazily creates the one shared instance. Every caller sees the same battle state, so a new
	 * battle depends on loading reinitialising the fields.
	 */
	public static BattleScreen getInstance() {
		if (instance == null) {
			instance = new BattleScreen();
		}
		return instance;
	}

	/**
	 * Appends one floating marker. Type, x and y pass through a short cast before being stored in
	 * the int row.
	 */
	private void addEffect(int type, int value, int x, int y) {
		effectQueue[effectCount][0] = (short) type;
		effectQueue[effectCount][1] = value;
		effectQueue[effectCount][2] = (short) x;
		effectQueue[effectCount][3] = (short) y;
		effectCount++;
	}

	/**
	 * Draws every queued marker shifted left by offsetX and up by offsetY. Types 1 and 3 draw a
	 * label clipped from GameTables.digitStrips[0] (source x 132 or 120) ten pixels per digit left of the
	 * number. For value 250 at x 100 with offsetX 5, the label starts at 100 - 5 - 30 = 65 and
	 * sits 15 pixels above the number.
	 */
	private void drawEffects(Graphics g, int offsetX, int offsetY) {
		for (byte i = 0; i < effectCount; i++) {
			switch (effectQueue[i][0]) {
			case 1:
				Painter.drawClip(g, GameTables.digitStrips[0], 132, 0, 12, 14, 24,
						effectQueue[i][2] - offsetX - String.valueOf(effectQueue[i][1]).length() * 10,
						effectQueue[i][3] - offsetY - 15);
				Painter.drawNumber(g, effectQueue[i][1], effectQueue[i][2] - offsetX, effectQueue[i][3] - offsetY, 0, 33);
				break;
			case 2:
				// Type 2 shows the dodge or critical sprite instead of a number and clears dodged
				// when that animation ends.
				dodgeCritSprite.setPosition(effectQueue[i][2] - 20 - offsetX, effectQueue[i][3]);
				dodgeCritSprite.paint(g);
				dodgeCritSprite.advance();
				if (dodgeCritSprite.isAnimationEnded()) {
					dodgeCritSprite.setVisible(false);
					dodged = false;
				}
				break;
			case 3:
				Painter.drawClip(g, GameTables.digitStrips[0], 120, 0, 12, 14, 24,
						effectQueue[i][2] - offsetX - String.valueOf(effectQueue[i][1]).length() * 10,
						effectQueue[i][3] - offsetY - 15);
				Painter.drawNumber(g, effectQueue[i][1], effectQueue[i][2] - offsetX, effectQueue[i][3] - offsetY, 0, 33);
				break;
			case 4:
				// Type 4 draws the number over labelBackImage, used for the ultimate's damage.
				Painter.drawImage(g, labelBackImage, 0, effectQueue[i][2] - offsetX, effectQueue[i][3] - offsetY + 2, 33);
				Painter.drawNumber(g, effectQueue[i][1], effectQueue[i][2] - offsetX, effectQueue[i][3] - offsetY, 3, 33);
				break;
			default:
				break;
			}
		}
	}

	public final void init() {
	}

	/**
	 * Selection sort on y, ascending. The arrays hold six sprites at most, so byte indices are
	 * enough.
	 */
	private void sortSprites() {
		for (byte i = 0; i < sprites.length - 1; i++) {
			byte minIndex = i;
			for (byte j = (byte) (i + 1); j < sprites.length; j++) {
				if (sprites[j].y < sprites[minIndex].y) {
					minIndex = j;
				}
			}
			if (minIndex != i) {
				Sprite temp = sprites[i];
				sprites[i] = sprites[minIndex];
				sprites[minIndex] = temp;
			}
		}
	}

	/**
	 * Drops the battle's sprite and image references so they can be collected; callers run
	 * finishBattle or change scene afterwards.
	 */
	public final void release() {
		battleMode = 0;
		heroSprites = null;
		enemySprites = null;
		shadowSprites = null;
		effectSprites = null;
		projectileSprites = null;
		commandCursor = null;
		menuSprites = null;
		backgroundImage = null;
		dodgeCritSprite = null;
		sprites = null;
		statusTemplate = null;
		enemyStatusSprites = null;
		heroStatusSprites = null;
		menuImages = null;
		attackEffect = null;
	}

	public final void paint(Graphics g) {
		switch (phase) {
		case 0: {
			// Loading screen: a title line, the current tip wrapped to the screen, and the
			// progress percentage.
			Painter.fillRect(g, 0, 0, 0, 240, 300);
			Painter.drawText(g,
					"Th\u00e2\u0301t gi\u01a1\u0301i huy\u00ea\u0300n ma-ch\u00e2n long th\u01b0\u0301c ti\u0309nh",
					120, 5, 17, 16776960);
			g.setColor(16777215);
			// Characters per line within 230 pixels. Character i goes to column i % perLine and
			// row i / perLine; with an 11-pixel font, 20 fit per line and character 21 starts the
			// second row.
			byte perLine = (byte) (230 / Fonts.charWidth);
			for (byte i = 0; i < GameScreen3.getInstance().tipTexts[GameScreen3.getInstance().tipIndex].length; i++) {
				g.drawChar(GameScreen3.getInstance().tipTexts[GameScreen3.getInstance().tipIndex][i],
						5 + Fonts.charWidth * (i % perLine), 10 + Fonts.lineHeight + Fonts.lineHeight * (i / perLine), 20);
			}
			Painter.drawText(g,
					new StringBuffer().append("\u0110ang ta\u0309i...").append(subPhase * 10).append("%").toString(),
					110, 260, 0, 16777215);
			return;
		}
		case 1:
			paintField(g);
			paintPortrait(g);
			paintStatus(g);
			if (!stageCleared) {
				// Arrow over the hero whose command is being picked, unless a stage event has
				// taken over.
				drawArrow(g, heroSprites[activeHero].x, heroSprites[activeHero].y - 35, 0);
			}
			return;
		case 2:
			paintField(g);
			switch (subPhase) {
			// Command menu: both menu images and the animated cursor at the selected position.
			case 1:
				paintPortrait(g);
				paintStatus(g);
				Painter.drawImage(g, menuImages[1], 0, 122, 102, 33);
				Painter.drawImage(g, menuImages[0], 0, 120, 150 - menuImages[0].getHeight() / 2, 17);
				commandCursor.setPosition(cursorPositions[pointerPos][0], cursorPositions[pointerPos][1]);
				commandCursor.paint(g);
				commandCursor.advance();
				break;
			case 2:
				paintPortrait(g);
				paintStatus(g);
				// A normal attack points at one enemy; a skill uses its targetMode, where mode 1
				// marks every living enemy.
				if (!skillMode) {
					drawArrow(g, enemySprites[activeEnemy].x, enemySprites[activeEnemy].y, 1);
					break;
				}
				switch (targetMode) {
				case 0:
					drawArrow(g, enemySprites[activeEnemy].x, enemySprites[activeEnemy].y, 1);
					break;
				case 1:
					drawArrows(g, 1);
					break;
				default:
					break;
				}
				break;
			case 3:
				paintPortrait(g);
				paintStatus(g);
				// Skill targeting an ally: 0 draws the skill list, 1 the ally arrows, 2 plays the
				// heal, 3 ends the turn.
				switch (subState) {
				case 0:
					GameScreen.getInstance().drawSkillList(g, activeHero, 1);
					break;
				case 1:
					switch (targetMode) {
					case 0:
						drawArrow(g, heroSprites[targetIndex].x, heroSprites[targetIndex].y - 35, 0);
						break;
					case 1:
						drawArrows(g, 0);
						break;
					default:
						break;
					}
					break;
				case 2:
					paintHealSkill(g);
					System.out.println("Ky\u0303 n\u0103ng \u0111\u00ea\u0309 t\u0103ng ta\u0301c du\u0323ng cu\u0309a ma\u0301u");
					break;
				case 3:
					endHeroTurn();
					break;
				default:
					break;
				}
				break;
			case 4:
				paintPortrait(g);
				paintStatus(g);
				// Normal attack run from paint. 0 sets it up, 1 plays the hits, 2 waits one frame,
				// 3 applies poison, and 4 fires a stage event and ends the turn.
				switch (subState) {
				case 0:
					heroSprites[activeHero].setAction(4);
					heroSprites[activeHero].frameDelay = 2;
					// Hero id 2 starts its attack in place and is moved onto the enemy at frame 11
					// below; the other heroes jump beside the enemy straight away.
					if (ActorList.party[activeHero] != 2) {
						heroSprites[activeHero].setPosition(enemySprites[activeEnemy].x + 78, enemySprites[activeEnemy].y + 1);
					}
					subState = 1;
					attackStep = 1;
					attackEffect.setVisible(false);
					break;
				case 1:
					if (ActorList.party[activeHero] == 2 && heroSprites[activeHero].frame == 11) {
						heroSprites[activeHero].setPosition(enemySprites[activeEnemy].x, enemySprites[activeEnemy].y);
					}
					if (flashTimer > 0) {
						g.setColor(12973310);
						g.fillRect(0, enemySprites[activeEnemy].y - 30, 240, flashTimer--);
					}
					// A hit lands when the hero reaches the next frame listed for it, so a
					// three-hit row calls calcHeroDamage three times in one animation.
					if (attackStep <= attackSequences[ActorList.party[activeHero]][0]
							&& heroSprites[activeHero].frame == attackSequences[ActorList.party[activeHero]][attackStep]) {
						animFrame = 0;
						effectCount = 0;
						calcHeroDamage(activeHero, activeEnemy, 0, 0);
						attackStep++;
						heroAttacking = true;
						shakeType = 0;
						shakeOffset = 8;
						flashTimer = 4;
						// A dodged hit leaves HP unchanged. HP is clamped at 0 here, but the enemy
						// is only marked down by applyDamage once the animation finishes.
						if (!dodged) {
							enemyHp[activeEnemy] -= damage;
							if (enemyHp[activeEnemy] <= 0) {
								enemyHp[activeEnemy] = 0;
							}
						}
						attackEffect.frameDelay = 1;
						attackEffect.setAction(1);
						attackEffect.setVisible(true);
					}
					attackEffect.setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1]);
					attackEffect.paint(g);
					attackEffect.advance();
					if (attackEffect.isAnimationEnded()) {
						attackEffect.setVisible(false);
					}
					if (critical) {
						dodgeCritSprite.setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1]);
						dodgeCritSprite.paint(g);
						dodgeCritSprite.advance();
						if (dodgeCritSprite.isAnimationEnded()) {
							dodgeCritSprite.setVisible(false);
							critical = false;
						}
					}
					// Numbers float only after the first hit, drifting sideways according to which
					// hit produced them.
					if (attackStep > 1) {
						drawEffects(g, moveOffsetTable[(attackStep - 2) % 3][animFrame], moveOffsets[animFrame]);
						animFrame++;
						animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
					}
					// At the end of the animation the hero returns home and its pose follows its
					// HP. applyDamage then marks the target down if its HP reached 0.
					if (heroSprites[activeHero].isActionComplete()) {
						attackEffect.setVisible(false);
						heroAttacking = false;
						resetEnemyPositions();
						heroSprites[activeHero].setPosition(heroSprites[activeHero].homeX, heroSprites[activeHero].homeY);
						updateHeroPose(activeHero, 0);
						applyDamage(0, activeEnemy, damage);
						animFrame = 0;
						effectCount = 0;
						subState = 2;
					}
					break;
				case 2:
					subState = 3;
					break;
				case 3:
					// paintPoison moves subState to 4 when it is done.
					paintPoison(g, 0);
					break;
				case 4:
					if (stageRecords != null) {
						stageCode = 1;
						applyStageSelection();
					}
					endHeroTurn();
					break;
				default:
					break;
				}
				break;
			case 5:
				paintPortrait(g);
				paintStatus(g);
				// Item use: 0 draws the item panel, 1 the target arrows, 2 floats the heal numbers
				// unless actionCode is 1.
				switch (subState) {
				case 0:
					GameScreen.getInstance().drawItemGrid(g, 1);
					break;
				case 1:
					switch (GameScreen.targetMode) {
					case 0:
						drawArrow(g, heroSprites[targetIndex].x, heroSprites[targetIndex].y - 35, 0);
						break;
					case 1:
						drawArrows(g, 0);
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (GameScreen.resultCode) {
					case 1:
						break;
					default:
						drawEffects(g, 0, moveOffsets[animFrame]);
						animFrame++;
						break;
					}
					break;
				default:
					break;
				}
				break;
			case 6:
				paintPortrait(g);
				paintStatus(g);
				paintSkill(g);
				break;
			case 7:
				switch (subState) {
				case 0:
				case 2:
					GameScreen.getInstance().drawShopGrid(g);
					break;
				case 1:
					GameScreen.getInstance().drawShopGrid(g);
					GameScreen.getInstance().drawBuyPanel(g);
					break;
				default:
					break;
				}
				break;
			case 9:
				break;
			case 10:
				paintConfusion(g, 0);
				break;
			default:
				break;
			}
			return;
		case 3:
			paintField(g);
			switch (subPhase) {
			case 4:
				// Enemy attack. 0 pushes the enemy forward 8 pixels and starts the hit effect, 1
				// plays the effect and floats the number, 2 applies poison, 3 ends the turn.
				switch (subState) {
				case 0:
					shakeOffset = 8;
					shakeType = 0;
					enemyAttacking = true;
					enemySprites[activeEnemy].x += shakeOffset;
					subState = 1;
					attackEffect.setAction(0);
					attackEffect.setVisible(true);
					flashTimer = 4;
					return;
				case 1:
					if (critical) {
						dodgeCritSprite.setPosition(heroPositions[activeHero][0], heroPositions[activeHero][1] - 40);
						dodgeCritSprite.paint(g);
						dodgeCritSprite.advance();
						if (dodgeCritSprite.isAnimationEnded()) {
							dodgeCritSprite.setVisible(false);
							critical = false;
						}
					}
					if (flashTimer > 0) {
						g.setColor(12973310);
						g.fillRect(0, heroPositions[activeHero][1] - 40, 240, flashTimer--);
					}
					attackEffect.setPosition(heroPositions[activeHero][0] + 30, heroPositions[activeHero][1] - 10);
					attackEffect.paint(g);
					attackEffect.advance();
					if (attackEffect.isAnimationEnded()) {
						attackEffect.setVisible(false);
					}
					// Pre-increments and clamps at 10, so the number floats for ten frames before
					// damage is applied.
					animFrame = ++animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
					drawEffects(g, 0, moveOffsets[animFrame]);
					if (animFrame >= moveOffsets.length - 1) {
						resetEnemyPositions();
						enemyAttacking = false;
						resetHeroPositions();
						animFrame = 0;
						effectCount = 0;
						// Damage and a possible status hit the hero only when the attack was not
						// dodged; updateEnemyTurn has already computed both.
						if (!dodged) {
							applyDamage(1, activeHero, damage);
							applyStatus(1);
						}
						subState = 2;
						return;
					}
					break;
				case 2:
					paintPoison(g, 1);
					return;
				case 3:
					endEnemyTurn();
					break;
				default:
					break;
				}
				break;
			case 6:
				paintConfusion(g, 1);
				break;
			default:
				break;
			}
			return;
		case 5:
			paintField(g);
			// Results: while no message is shown, queue the next entry; once
			// GameScreen3.dialogOpen is set, a tap inside screenRect or key 144 moves on to the
			// next one.
			if (!GameScreen3.dialogOpen) {
				if (playerWon) {
					if (outcome < actionCount) {
						switch (actionQueue[outcome][0]) {
						case 0: {
							// The value is rebuilt from the two bytes that setState(5) stored as
							// its high and low parts.
							int value = ImageLoader.toInt(actionQueue[outcome][2], actionQueue[outcome][3]);
							DialogBox.getInstance().setMenuItem(1, 51, 0, 0, value);
							break;
						}
						case 1:
							DialogBox.getInstance().setMenuItem(1, 52, 0, 0, actionQueue[outcome][2]);
							break;
						case 2: {
							int value = ImageLoader.toInt(actionQueue[outcome][1], actionQueue[outcome][2]);
							DialogBox.getInstance().setMenuItem(1, 54, 0, 0, value);
							break;
						}
						case 3: {
							int value = ImageLoader.toInt(actionQueue[outcome][1], actionQueue[outcome][2]);
							DialogBox.getInstance().setMenuItem(1, 55, 0, 0, value);
							break;
						}
						case 4:
							DialogBox.getInstance().setMenuItem(2, 56, 1, actionQueue[outcome][1], actionQueue[outcome][2]);
							break;
						case 5: {
							int value = ImageLoader.toInt(actionQueue[outcome][1], actionQueue[outcome][2]);
							DialogBox.getInstance().setMenuItem(1, 53, 0, 0, value);
							break;
						}
						case 7:
							DialogBox.getInstance().setMenuItem(3, 57, 0, 0, actionQueue[outcome][1]);
							break;
						default:
							break;
						}
						return;
					}
					// The reward list is exhausted, so the battle closes: state is released and
					// finishBattle hands control back.
					GameCanvas.keyState = 0;
					release();
					finishBattle();
					return;
				}
				// Defeat branch: outcome 0 or 2 shows the wipe message, and the following 1 or 3
				// handles the loss.
				banner = " ";
				switch (outcome) {
				case 0:
				case 2:
					DialogBox.getInstance().open(-6, "Toa\u0300n qu\u00e2n \u0111a\u0303 ch\u00ea\u0301t!".toCharArray());
					break;
				case 1:
				case 3:
					// Outside mode 2 a loss fires the defeat event; in mode 2 the battle state is
					// reset and the event script continues.
					if (mode != 2) {
						Shop.getInstance().open(Shop.getInstance().reviveOption, 2);
						GameScreen3.getInstance().setState(7);
						break;
					}
					battleMode = 0;
					outcome = 0;
					mode = 0;
					stageRecords = null;
					setState((byte) 0);
					Effects.getInstance().run();
					break;
				default:
					break;
				}
				return;
			}
			if (!GameCanvas.isInRect(GameCanvas.screenRect) && !GameCanvas.consumeKey(144)) {
				break;
			}
			outcome++;
			GameScreen3.dialogOpen = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Ends an enemy's action. It moves activeEnemy on to the next living enemy, counts downed
	 * enemies it passes, ticks the stun count of a stunned enemy met on the way, and then skips
	 * stunned enemies. Once turnsSkipped reaches the enemy count the round goes back to the
	 * heroes; if every hero is down, the battle moves to the defeat result.
	 */
	private void endEnemyTurn() {
		subState = 0;
		targetMode = 0;
		critical = false;
		banner = " ";
		resetShake();
		if (!allDefeated(1)) {
			for (byte i = 0; i < enemySprites.length; i++) {
				if (enemyFlags[i][4] == -1) {
					enemyStatusTurns[i][3]++;
					if (enemyStatusTurns[i][3] == 3) {
						enemyFlags[i][4] = 0;
						enemyStatusTurns[i][3] = 0;
					}
				}
				activeEnemy = ++activeEnemy > (byte) (enemySprites.length - 1) ? (byte) 0 : activeEnemy;
				if (enemyFlags[activeEnemy][0] != -1) {
					break;
				}
				turnsSkipped++;
			}
			skipStunned(1, 0);
			// Counts the enemy that just acted. With three living enemies, the third call reaches
			// 3 and hands over.
			turnsSkipped++;
			if (turnsSkipped >= enemySprites.length) {
				turnsSkipped = 0;
				setState((byte) 1);
				return;
			}
			setSubPhase(2);
			return;
		}
		animFrame = 0;
		turnsSkipped = 0;
		activeHero = 0;
		activeEnemy = 0;
		playerWon = false;
		setState((byte) 5);
	}

	/**
	 * Closes the battle. Downed heroes come back with 10 HP, and control returns through a stage
	 * event (code 10), the event script when mode is set, or field state 1. Battle-wide static
	 * state and music are then reset, and an item-tied battle may start event 112.
	 */
	private void finishBattle() {
		GameCanvas.getInstance().startWipe(1);
		for (int i = 0; i < ActorList.party.length; i++) {
			if (heroFlags[ActorList.party[i]][0] == -1) {
				ActorList.hp[ActorList.party[i]] = 10;
				heroFlags[ActorList.party[i]][0] = 0;
			}
		}
		// applyStageSelection has to run before stageRecords is set to null below, because it
		// searches those records.
		if (stageRecords != null) {
			stageCode = 10;
			applyStageSelection();
		} else if (mode > 0) {
			Effects.getInstance().run();
		} else {
			GameScreen3.getInstance().setState(1);
		}
		mode = 0;
		battleMode = 0;
		Sound.stop();
		Sound.play(Sound.fieldMusic);
		setState((byte) 0);
		stageRecords = null;
		stageIndex = 0;
		stageCode = 0;
		GameScreen3.getInstance().eventInBattle = 0;
		if (GameScreen3.getInstance().fadeSuspended) {
			GameScreen3.getInstance().fadeSuspended = false;
			GameScreen3.getInstance().fading = true;
		}
		switch (pendingAction) {
		case 0:
			return;
		case 1:
			ActorList.getInstance();
			// Runs the first event of kind 112 for this item whose required count is met, and
			// clears pendingAction so it fires once.
			if (ActorList.countItem(ActorList.inventory, pendingArg) >= pendingArg2) {
				for (int i = 0; i < Effects.getInstance().events.length; i++) {
					if (Effects.getInstance().events[i][0] == 112 && Effects.getInstance().events[i][1] == pendingArg
							&& Effects.getInstance().events[i][2] >= pendingArg2) {
						pendingAction = 0;
						Effects.getInstance().eventIndex = i;
						Effects.getInstance().run();
						return;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Leaves the battle for the main menu: clears the down flags, restores default poses and
	 * music, releases battle data and queues the Menu scene.
	 */
	public final void reset() {
		MenuScreen.getInstance().selection = 0;
		for (byte i = 0; i < ActorList.party.length; i++) {
			heroFlags[ActorList.party[i]][0] = 0;
			heroSprites[i].setAction(0);
		}
		Sound.stop();
		Sound.play(0);
		animFrame = 0;
		turnsSkipped = 0;
		activeHero = 0;
		release();
		mode = 0;
		setState((byte) 0);
		GameCanvas.getInstance().setNextScene(MenuScreen.getInstance());
	}

	/**
	 * Draws a bobbing arrow: type 0 sits 35 pixels left of a hero, type 1 sits 35 pixels right of
	 * and 35 above an enemy.
	 */
	private void drawArrow(Graphics g, int x, int y, int type) {
		if (arrowTimer > 15) {
			arrowTimer = 0;
		}
		arrowTimer++;
		switch (type) {
		case 0:
			Painter.drawImage(g, arrowImage, 1, x - 35 - (arrowTimer >> 3), y, 0);
			return;
		case 1:
			Painter.drawImage(g, arrowImage, 0, x + 35 - (arrowTimer >> 3), y - 35, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Same bobbing arrow over every living unit on one side: 0 heroes, 1 enemies.
	 */
	private void drawArrows(Graphics g, int side) {
		if (arrowTimer > 15) {
			arrowTimer = 0;
		}
		arrowTimer++;
		switch (side) {
		case 0:
			for (int i = 0; i < heroSprites.length; i++) {
				if (heroFlags[ActorList.party[i]][0] != -1) {
					Painter.drawImage(g, arrowImage, 1, heroSprites[i].x - 35 - (arrowTimer >> 3), heroSprites[i].y - 35, 0);
				}
			}
			return;
		case 1:
			for (int i = 0; i < enemySprites.length; i++) {
				if (enemyFlags[i][0] != -1) {
					Painter.drawImage(g, arrowImage, 0, enemySprites[i].x + 35 - (arrowTimer >> 3), enemySprites[i].y - 35, 0);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a full-screen flash that paintFlash plays one frame at a time through paintField.
	 */
	public final void startFlash(int type, int variant) {
		pendingSceneType = (byte) type;
		pendingSceneArg = (byte) variant;
		screenFlash = true;
		sceneTimer = 0;
	}

	/**
	 * Plays a flash by frame count. Type 1 variant 0 shows two colours for two frames each and
	 * stops on frame 5. Variant 1 shows four frames of each, stops on frame 9 and then runs the
	 * event script. Types 2 and 3 do not clear screenFlash themselves: after their coloured frames
	 * they fill with 0 each frame until a caller, such as the skill 12 sequence, clears the flag.
	 */
	public final void paintFlash(Graphics g) {
		switch (pendingSceneType) {
		case 1:
			sceneTimer++;
			switch (pendingSceneArg) {
			case 0:
				switch (sceneTimer) {
				case 1:
				case 2:
					g.setColor(16711680);
					g.fillRect(0, 0, 240, 300);
					return;
				case 3:
				case 4:
					g.setColor(16777215);
					g.fillRect(0, 0, 240, 300);
					return;
				case 5:
					screenFlash = false;
					sceneTimer = 0;
					return;
				default:
					return;
				}
			case 1:
				switch (sceneTimer) {
				case 1:
				case 2:
				case 3:
				case 4:
					g.setColor(16777215);
					g.fillRect(0, 0, 240, 300);
					return;
				case 5:
				case 6:
				case 7:
				case 8:
					g.setColor(16711680);
					g.fillRect(0, 0, 240, 300);
					return;
				case 9:
					screenFlash = false;
					sceneTimer = 0;
					Effects.getInstance().run();
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;
		case 2: {
			sceneTimer++;
			int color = 0;
			switch (sceneTimer) {
			case 1:
			case 2:
				color = 16711680;
				break;
			case 3:
			case 4:
				color = 16777215;
				break;
			default:
				break;
			}
			g.setColor(color);
			g.fillRect(0, 0, 240, 300);
			return;
		}
		case 3: {
			sceneTimer++;
			int color = 0;
			switch (sceneTimer) {
			case 1:
			case 2:
				color = 16711680;
				break;
			case 3:
			case 4:
				color = 16777215;
				break;
			case 5:
				color = 16711680;
				break;
			case 6:
				color = 16777215;
				break;
			case 7:
				color = 16711680;
				break;
			case 8:
				color = 16777215;
				break;
			default:
				break;
			}
			g.setColor(color);
			g.fillRect(0, 0, 240, 300);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Ends a hero's action. It clears this action's defeat marks, ticks stun counts while moving
	 * activeHero to the next living hero, and counts skipped and acting heroes. When all have
	 * gone, it switches to the enemy phase while still setting step 1, which phase 3 reads as
	 * picking the next living enemy. If every enemy is down, the party's statuses are cleared and
	 * the victory result begins.
	 */
	private void endHeroTurn() {
		targetMode = 0;
		banner = " ";
		resetShake();
		critical = false;
		for (int i = 0; i < enemyDefeated.length; i++) {
			enemyDefeated[i] = 0;
		}
		subState = 0;
		if (!allDefeated(0)) {
			for (byte i = 0; i < heroSprites.length; i++) {
				if (heroFlags[ActorList.party[i]][4] == -1) {
					heroStatusTurns[ActorList.party[i]][3]++;
					if (heroStatusTurns[ActorList.party[i]][3] == 3) {
						heroFlags[ActorList.party[i]][4] = 0;
						heroStatusTurns[ActorList.party[i]][3] = 0;
					}
				}
				activeHero = ++activeHero > (byte) (heroSprites.length - 1) ? (byte) 0 : activeHero;
				if (heroFlags[ActorList.party[activeHero]][0] != -1) {
					break;
				}
				turnsSkipped++;
			}
			turnsSkipped++;
			if (turnsSkipped >= ActorList.party.length) {
				turnsSkipped = 0;
				setState((byte) 3);
			}
			menuState = 0;
			setBattleStep(1);
			return;
		}
		animFrame = 0;
		turnsSkipped = 0;
		activeHero = 0;
		activeEnemy = 0;
		playerWon = true;
		for (int i = 0; i < ActorList.party.length; i++) {
			clearStatus(0, i);
		}
		setState((byte) 5);
	}

	// side 0: all enemies down, side 1: all heroes down
	private boolean allDefeated(int side) {
		switch (side) {
		case 0:
			for (int i = 0; i < enemySprites.length; i++) {
				if (enemyFlags[i][0] != -1) {
					return false;
				}
			}
			break;
		case 1:
			for (int i = 0; i < ActorList.party.length; i++) {
				if (heroFlags[ActorList.party[i]][0] != -1) {
					return false;
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Returns how much defence to remove for a unit with broken defence: 20 percent for heroes, or
	 * 20 + slotCosts[0] percent for enemies. Each call ticks the counter, so the break lasts three
	 * damage calculations. An enemy with defence 50 and slotCosts[0] of 10 loses 50 * 30 / 100 =
	 * 15.
	 */
	private int defenseBreak(int side, int value, int index) {
		int result = 0;
		switch (side) {
		case 0:
			result = value * 20 / 100;
			heroStatusTurns[index][0]++;
			if (heroStatusTurns[index][0] == 3) {
				heroFlags[index][1] = 0;
				heroStatusTurns[index][0] = 0;
			}
			break;
		case 1:
			result = value * (20 + slotCosts[0]) / 100;
			enemyStatusTurns[index][0]++;
			if (enemyStatusTurns[index][0] == 3) {
				enemyFlags[index][1] = 0;
				enemyStatusTurns[index][0] = 0;
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Picks an action for a unit. A unit not attacking its own side uses a normal action. A
	 * confused unit with at least one other living ally turns on its own side when random(0, 99)
	 * exceeds 30, which happens for 69 of the 100 values.
	 */
	private void chooseAction(int side) {
		switch (side) {
		case 0:
			if (heroFlags[ActorList.party[activeHero]][2] == -1) {
				if (ActorList.party.length < 2) {
					heroAttackAction();
					return;
				}
				byte availableHeroes = 0;
				for (int i = 0; i < ActorList.party.length; i++) {
					if (heroFlags[ActorList.party[i]][0] != -1) {
						availableHeroes++;
					}
				}
				if (availableHeroes < 2) {
					heroAttackAction();
					return;
				}
				if (RandomUtil.between(0, 99) > 30) {
					setBattleStep(10);
					return;
				}
				heroAttackAction();
				return;
			}
			heroAttackAction();
			return;
		case 1:
			if (enemyFlags[activeEnemy][2] == -1) {
				if (enemySprites.length < 2) {
					enemyPickTarget();
				}
				byte availableEnemies = 0;
				for (int i = 0; i < enemySprites.length; i++) {
					if (enemyFlags[i][0] != -1) {
						availableEnemies++;
					}
				}
				if (availableEnemies >= 2) {
					if (RandomUtil.between(0, 99) > 30) {
						setSubPhase(6);
						return;
					}
					enemyPickTarget();
					return;
				}
			}
			enemyPickTarget();
			break;
		default:
			break;
		}
	}

	/**
	 * A normal attack goes to step 4. A skill goes to step 6 and pays its MP cost (skill column 7)
	 * before the animation starts.
	 */
	private void heroAttackAction() {
		if (!skillMode) {
			setBattleStep(4);
			return;
		}
		setBattleStep(6);
		ActorList.mp[ActorList.party[activeHero]] -= GameTables.skills[currentSkill][7];
	}

	/**
	 * Chooses a random slot and then moves on to the next living hero, so the slot rolled is never
	 * itself the target unless the walk wraps all the way round.
	 */
	private void enemyPickTarget() {
		activeHero = (byte) RandomUtil.between(0, heroSprites.length - 1);
		for (int i = 0; i < heroSprites.length; i++) {
			activeHero = ++activeHero > (byte) (heroSprites.length - 1) ? (byte) 0 : activeHero;
			if (heroFlags[ActorList.party[activeHero]][0] != -1) {
				menuState = 0;
				break;
			}
		}
		setSubPhase(3);
	}

	/**
	 * Lists the side's slot indexes without the excluded unit, which is matched by hero id on side
	 * 0 and by slot on side 1. The array keeps the full length, so the last entry stays 0 when one
	 * unit is removed. For three heroes excluding the one in slot 1 it returns {0, 2, 0}, and
	 * callers pick from indexes 0 to length - 2.
	 */
	private byte[] buildTargetList(int side, int exclude) {
		byte[] targets = null;
		switch (side) {
		case 0: {
			targets = new byte[ActorList.party.length];
			byte count = 0;
			for (int i = 0; i < ActorList.party.length; i++) {
				if (ActorList.party[i] != exclude) {
					targets[count] = (byte) i;
					count++;
				}
			}
			for (int i = 0; i < targets.length - 1; i++) {
				System.out.println(new StringBuffer()
						.append("h\u1ed7n lo\u1ea1n c\u00f4ng k\u00edch ng\u01b0\u1eddi t\u00e1c d\u1eabn")
						.append(targets[i]).toString());
			}
			break;
		}
		case 1: {
			targets = new byte[enemySprites.length];
			byte count = 0;
			for (int i = 0; i < enemySprites.length; i++) {
				if (i != exclude) {
					targets[count] = (byte) i;
					count++;
				}
			}
			break;
		}
		default:
			break;
		}
		return targets;
	}

	// a confused unit attacks one of its own side
	private void paintConfusion(Graphics g, int side) {
		switch (side) {
		case 0:
			switch (actionStep) {
			case 0: {
				// Picks a random ally other than the confused hero, using only the filled part of
				// the list.
				byte[] targets = buildTargetList(0, ActorList.party[activeHero]);
				targetIndex = targets[RandomUtil.between(0, targets.length - 2)];
				actionStep = 1;
				break;
			}
			case 1:
				heroSprites[activeHero].setAction(4);
				heroSprites[activeHero].setPosition(heroSprites[targetIndex].x, heroSprites[targetIndex].y + 1);
				actionStep = 2;
				calcConfusionDamage(0, activeHero, targetIndex);
				break;
			case 2: {
				Sprite hero = heroSprites[activeHero];
				// The x terms cancel, so this compares the sprite's current offset with its target
				// offset and floats the number while they differ.
				if (hero.x + hero.boundLeft != hero.x + hero.boundRight) {
					drawEffects(g, 0, moveOffsets[animFrame]);
					animFrame++;
					animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
				}
				if (heroSprites[activeHero].isActionComplete()) {
					heroSprites[activeHero].setPosition(heroSprites[activeHero].homeX, heroSprites[activeHero].homeY);
					updateHeroPose(activeHero, 0);
					animFrame = 0;
					effectCount = 0;
					applyDamage(1, targetIndex, damage);
					actionStep = 3;
				}
				break;
			}
			case 3:
				// Same rotation as endHeroTurn. The confusion counter ticked afterwards belongs to
				// whichever hero is active once the rotation finishes.
				for (byte i = 0; i < heroSprites.length; i++) {
					activeHero = ++activeHero > (byte) (heroSprites.length - 1) ? (byte) 0 : activeHero;
					if (heroFlags[ActorList.party[activeHero]][0] != -1) {
						break;
					}
					turnsSkipped++;
				}
				turnsSkipped++;
				if (turnsSkipped >= ActorList.party.length) {
					setState((byte) 3);
					turnsSkipped = 0;
					activeHero = 0;
				}
				setBattleStep(1);
				heroStatusTurns[ActorList.party[activeHero]][1]++;
				if (heroStatusTurns[ActorList.party[activeHero]][1] == 3) {
					heroFlags[ActorList.party[activeHero]][2] = 0;
					heroStatusTurns[ActorList.party[activeHero]][1] = 0;
				}
				actionStep = 0;
				break;
			default:
				break;
			}
			return;
		case 1:
			switch (actionStep) {
			case 0: {
				byte[] targets = buildTargetList(1, activeEnemy);
				targetIndex = targets[RandomUtil.between(0, targets.length - 2)];
				actionStep = 1;
				return;
			}
			case 1:
				shakeOffset = 8;
				shakeType = 0;
				heroAttacking = true;
				enemySprites[activeEnemy].setAction(0);
				actionStep = 2;
				calcConfusionDamage(1, activeEnemy, targetIndex);
				return;
			case 2:
				drawEffects(g, 0, moveOffsets[animFrame]);
				animFrame++;
				animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
				if (animFrame >= moveOffsets.length - 1) {
					resetEnemyPositions();
					animFrame = 0;
					effectCount = 0;
					enemyHp[targetIndex] -= damage;
					applyDamage(0, targetIndex, damage);
					actionStep = 3;
					return;
				}
				break;
			case 3:
				for (byte i = 0; i < enemySprites.length; i++) {
					activeEnemy = ++activeEnemy > (byte) (enemySprites.length - 1) ? (byte) 0 : activeEnemy;
					if (enemyFlags[activeEnemy][0] != -1) {
						break;
					}
					turnsSkipped++;
				}
				turnsSkipped++;
				if (turnsSkipped >= enemySprites.length) {
					setState((byte) 1);
					turnsSkipped = 0;
					activeHero = 0;
				}
				setSubPhase(0);
				enemyStatusTurns[activeEnemy][1]++;
				if (enemyStatusTurns[activeEnemy][1] == 3) {
					enemyFlags[activeEnemy][2] = 0;
					enemyStatusTurns[activeEnemy][1] = 0;
				}
				actionStep = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Damage between allies is the attacker's attack stat (column 3) minus the target's defence
	 * (column 4, reduced if broken), with no random part and no minimum. An attack of 40 against a
	 * defence of 25 gives 15.
	 */
	private void calcConfusionDamage(int side, int attacker, int target) {
		switch (side) {
		case 0: {
			short attack;
			if (ActorList.party[attacker] == 0) {
				attack = ActorList.baseStat(0, ActorList.party[attacker], 3);
			} else {
				attack = ActorList.companionStat(ActorList.party[attacker] - 1, 3);
			}
			int defense;
			if (ActorList.party[target] == 0) {
				defense = ActorList.baseStat(0, ActorList.party[target], 4);
			} else {
				defense = ActorList.companionStat(ActorList.party[target] - 1, 4);
			}
			if (heroFlags[ActorList.party[target]][1] == -1) {
				defense -= defenseBreak(0, defense, ActorList.party[target]);
			}
			damage = attack - defense;
			addEffect(1, damage, heroSprites[activeHero].x, heroSprites[activeHero].y);
			return;
		}
		case 1: {
			// The enemy side reads column 6 of the attacker's type row and column 7 of the target's.
			int attack = GameTables.enemies[enemyTypeIds[attacker]][6];
			int defense = GameTables.enemies[enemyTypeIds[target]][7];
			if (enemyFlags[target][1] == -1) {
				defense -= defenseBreak(1, defense, target);
			}
			damage = attack - defense;
			addEffect(1, damage, enemySprites[activeEnemy].x, enemySprites[activeEnemy].y);
			break;
		}
		default:
			break;
		}
	}

	// poison damage at the end of a unit's turn
	private void paintPoison(Graphics g, int side) {
		switch (side) {
		case 0:
			switch (actionStep) {
			case 0: {
				// Poison costs 5 percent of max HP (column 1), so a hero with 400 max HP loses 20,
				// and the third tick clears the poison.
				byte hero = ActorList.party[activeHero];
				if (heroFlags[hero][3] == -1) {
					if (hero == 0) {
						damage = ActorList.baseStat(0, hero, 1) * 5 / 100;
					} else {
						damage = ActorList.companionStat(hero - 1, 1) * 5 / 100;
					}
					addEffect(1, damage, heroSprites[activeHero].x, heroSprites[activeHero].y);
					heroStatusTurns[hero][2]++;
					if (heroStatusTurns[hero][2] == 3) {
						heroFlags[hero][3] = 0;
						heroStatusTurns[hero][2] = 0;
					}
					actionStep = 1;
					break;
				}
				// Without poison, step 3 hands back at once.
				actionStep = 3;
				break;
			}
			case 1:
				drawEffects(g, 0, moveOffsets[animFrame]);
				animFrame++;
				if (animFrame > moveOffsets.length - 1) {
					animFrame = 0;
					effectCount = 0;
					// The damage is applied only after the eleven-frame float has finished.
					applyDamage(1, activeHero, damage);
					actionStep = 2;
				}
				break;
			case 2:
				if (!allDefeated(1)) {
					actionStep = 3;
					break;
				}
				playerWon = false;
				setState((byte) 5);
				subState = 0;
				actionStep = 0;
				break;
			case 3:
				// Hands back to the hero action's final step (subState 4); the enemy branch below
				// hands back to subState 3, which ends the enemy turn.
				subState = 4;
				actionStep = 0;
				break;
			default:
				break;
			}
			return;
		case 1:
			switch (actionStep) {
			case 0:
				if (enemyFlags[activeEnemy][3] == -1) {
					// Enemy poison is 5 percent of the enemy's max HP, so 300 max HP gives 15.
					damage = enemyMaxHp[activeEnemy] * 5 / 100;
					addEffect(1, damage, enemySprites[activeEnemy].x, enemySprites[activeEnemy].y);
					enemyStatusTurns[activeEnemy][2]++;
					if (enemyStatusTurns[activeEnemy][2] == 3) {
						enemyFlags[activeEnemy][3] = 0;
						enemyStatusTurns[activeEnemy][2] = 0;
					}
					actionStep = 1;
					return;
				}
				actionStep = 3;
				return;
			case 1:
				drawEffects(g, 0, moveOffsets[animFrame]);
				animFrame++;
				if (animFrame > moveOffsets.length - 1) {
					animFrame = 0;
					effectCount = 0;
					// applyDamage on side 0 only checks whether the enemy is down, so the HP is
					// lowered here.
					enemyHp[activeEnemy] -= damage;
					applyDamage(0, activeEnemy, damage);
					actionStep = 2;
					return;
				}
				break;
			case 2:
				if (!allDefeated(0)) {
					actionStep = 3;
					return;
				}
				playerWon = true;
				setState((byte) 5);
				subState = 0;
				actionStep = 0;
				return;
			case 3:
				subState = 3;
				actionStep = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	// moves the turn past dead or stunned units
	private void skipStunned(int side, int mode) {
		switch (side) {
		case 0:
			switch (mode) {
			case 0:
				// Mode 0 first moves off a downed hero onto the next living one.
				if (heroFlags[ActorList.party[activeHero]][0] == -1) {
					for (byte i = 0; i < heroSprites.length; i++) {
						activeHero = ++activeHero > (byte) (heroSprites.length - 1) ? (byte) 0 : activeHero;
						if (heroFlags[ActorList.party[activeHero]][0] != -1) {
							break;
						}
					}
				}
				break;
			default:
				break;
			}
			// If the chosen hero is stunned, walk on to a living hero that is not stunned,
			// counting each stunned one. When everyone is skipped, the round goes to the enemies.
			if (heroFlags[ActorList.party[activeHero]][4] == -1) {
				turnsSkipped++;
				for (byte i = 0; i < heroSprites.length; i++) {
					activeHero = ++activeHero > (byte) (heroSprites.length - 1) ? (byte) 0 : activeHero;
					if (heroFlags[ActorList.party[activeHero]][0] != -1) {
						if (heroFlags[ActorList.party[activeHero]][4] != -1) {
							break;
						}
						turnsSkipped++;
						if (turnsSkipped >= heroSprites.length) {
							turnsSkipped = 0;
							setSubPhase(0);
							setState((byte) 3);
						}
					}
				}
			}
			break;
		case 1:
			// Same walk for enemies; skipping them all hands the round back to the heroes.
			if (enemyFlags[activeEnemy][4] == -1) {
				turnsSkipped++;
				for (byte i = 0; i < enemySprites.length; i++) {
					activeEnemy = ++activeEnemy > (byte) (enemySprites.length - 1) ? (byte) 0 : activeEnemy;
					if (enemyFlags[activeEnemy][0] != -1) {
						if (enemyFlags[activeEnemy][4] != -1) {
							break;
						}
						turnsSkipped++;
						if (turnsSkipped >= enemySprites.length) {
							turnsSkipped = 0;
							setState((byte) 1);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Side 0 covers enemies, whose HP the attack code has already lowered: an enemy at 0 HP is
	 * marked down, hidden, recorded in enemyDefeated, cleared of statuses and counted as a kill.
	 * Side 1 takes a party slot, subtracts amount from that hero's HP, updates poses and marks the
	 * hero down at 0.
	 */
	private void applyDamage(int side, int target, int amount) {
		switch (side) {
		case 0:
			if (enemyFlags[target][0] != -1 && enemyHp[target] <= 0) {
				enemyHp[target] = 0;
				enemyFlags[target][0] = -1;
				enemySprites[target].setVisible(false);
				enemyDefeated[target] = 1;
				clearStatus(1, target);
				if (killCount != -1) {
					killCount++;
					return;
				}
			}
			break;
		case 1: {
			byte hero = ActorList.party[target];
			if (heroFlags[hero][0] != -1) {
				ActorList.hp[hero] -= amount;
				updateHeroPoses();
				if (ActorList.hp[hero] <= 0) {
					ActorList.hp[hero] = 0;
					heroFlags[hero][0] = -1;
					clearStatus(0, target);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Plays the chosen skill across frames. In subState 0 the animation depends on currentSkill 12
	 * or on the kind in GameTables.skillAnims column 0, and each hit lands on a frame listed
	 * in skillSequences. subState 1 then applies damage and status, 2 waits a frame, 3 applies
	 * poison, and 4 fires stage code 2 and ends the turn.
	 */
	private void paintSkill(Graphics g) {
		switch (subState) {
		case 0:
			if (currentSkill == 12) {
				switch (skillStep) {
				case 0:
					heroSprites[activeHero].setAction(0);
					skillStep = 1;
					break;
				case 1:
					// The ultimate launches at hero frame 3: one copy of ultimateEffect over each living
					// enemy, flash type 3, and a bounce pattern.
					if (heroSprites[activeHero].frame == 3) {
						projectileSprites = new Sprite[enemySprites.length];
						for (int i = 0; i < projectileSprites.length; i++) {
							if (enemyFlags[i][0] != -1) {
								projectileSprites[i] = Sprite.copy(ultimateEffect);
								projectileSprites[i].frameDelay = 3;
								projectileSprites[i].setVisible(true);
								projectileSprites[i].setAction(0);
								projectileIndex = i;
							}
						}
						skillStep = 2;
						attackStep = 1;
						startFlash(3, 0);
						bounceOffsets = new byte[] { 2, -2, 1, -1 };
					}
					break;
				case 2:
					heroSprites[activeHero].holdFrame();
					for (int i = 0; i < projectileSprites.length; i++) {
						if (enemyFlags[i][0] != -1) {
							projectileSprites[i].setPosition(enemyPositions[i][0], enemyPositions[i][1] - 30);
							projectileSprites[i].paint(g);
							projectileSprites[i].advance();
							if (projectileSprites[i].isAnimationEnded()) {
								projectileSprites[i].setVisible(false);
							}
						}
					}
					// isAnimationEnded stays true, so attackStep keeps rising every frame after
					// this; only attackStep > 1 matters for the float below.
					if (projectileSprites[projectileIndex].isAnimationEnded()) {
						attackStep++;
						heroAttacking = true;
						shakeType = 7;
						shakeOffset = 8;
					}
					if (attackStep > 1) {
						drawEffects(g, 0, moveOffsets[animFrame]);
						animFrame++;
						animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
						// Once the float has finished, every enemy loses its damageList entry,
						// which useUltimate set to 99999 for living ones.
						if (animFrame >= (byte) (moveOffsets.length - 1)) {
							for (int i = 0; i < enemySprites.length; i++) {
								enemyHp[i] -= damageList[i];
							}
							animFrame = 0;
							effectCount = 0;
							skillStep = 3;
						}
					}
					break;
				case 3:
					heroAttacking = false;
					// Type 3 flashes do not stop by themselves, so the flag is cleared here.
					screenFlash = false;
					projectileSprites = null;
					skillStep = 0;
					subState = 1;
					break;
				default:
					break;
				}
				return;
			}
			switch (GameTables.skillAnims[currentSkill][0]) {
			case 0:
				switch (skillStep) {
				case 0: {
					int x;
					int y;
					// Skill 1 and the default case jump the hero beside the target; skill 3
					// performs in place; both use a slower frame delay than the default.
					if (currentSkill == 1) {
						heroSprites[activeHero].frameDelay = 3;
						x = enemySprites[activeEnemy].x + 78;
						y = enemySprites[activeEnemy].y + 1;
					} else if (currentSkill == 3) {
						heroSprites[activeHero].frameDelay = 3;
						x = heroSprites[activeHero].x;
						y = heroSprites[activeHero].y;
					} else {
						heroSprites[activeHero].frameDelay = 1;
						x = enemySprites[activeEnemy].x + 78;
						y = enemySprites[activeEnemy].y + 1;
					}
					heroSprites[activeHero].setPosition(x, y);
					heroSprites[activeHero].setAction(GameTables.skillAnims[currentSkill][1]);
					skillStep = 1;
					attackStep = 1;
					attackEffect.setVisible(false);
					break;
				}
				case 1:
					if (attackStep <= skillSequences[currentSkill][0]
							&& heroSprites[activeHero].frame == skillSequences[currentSkill][attackStep]) {
						animFrame = 0;
						effectCount = 0;
						// Skills pass their targetMode, so an all-target skill fills damageList
						// while this branch subtracts only the single-target damage.
						calcHeroDamage(activeHero, activeEnemy, 1, targetMode);
						attackStep++;
						heroAttacking = true;
						shakeType = 0;
						shakeOffset = 8;
						enemyHp[activeEnemy] -= damage;
						if (enemyHp[activeEnemy] <= 0) {
							enemyHp[activeEnemy] = 0;
						}
						attackEffect.frameDelay = 1;
						attackEffect.setAction(1);
						attackEffect.setVisible(true);
					}
					attackEffect.setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1]);
					attackEffect.paint(g);
					attackEffect.advance();
					// Recoil stops and enemies return home as soon as the hit effect finishes,
					// even if more hits follow.
					if (attackEffect.isAnimationEnded()) {
						heroAttacking = false;
						resetEnemyPositions();
						attackEffect.setVisible(false);
					}
					if (attackStep > 1) {
						drawEffects(g, moveOffsetTable[(attackStep - 2) % 3][animFrame], moveOffsets[animFrame]);
						animFrame++;
						animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
					}
					if (heroSprites[activeHero].isActionComplete()) {
						attackEffect.setVisible(false);
						animFrame = 0;
						effectCount = 0;
						subState = 1;
						skillStep = 0;
						updateHeroPose(activeHero, 0);
					}
					break;
				default:
					break;
				}
				return;
			case 1:
				switch (currentSkill) {
				case 0:
					switch (skillStep) {
					case 0:
						heroSprites[activeHero].setPosition(enemySprites[activeEnemy].x + 78, enemySprites[activeEnemy].y + 1);
						heroSprites[activeHero].frameDelay = 2;
						heroSprites[activeHero].setAction(GameTables.skillAnims[currentSkill][1]);
						skillStep = 1;
						attackStep = 1;
						attackEffect.setVisible(false);
						effectSprites[0].setVisible(false);
						break;
					case 1:
						effectSprites[0].setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1] - 30);
						effectSprites[0].paint(g);
						effectSprites[0].advance();
						if (attackStep <= skillSequences[currentSkill][0]
								&& heroSprites[activeHero].frame == skillSequences[currentSkill][attackStep]) {
							animFrame = 0;
							effectCount = 0;
							calcHeroDamage(activeHero, activeEnemy, 1, targetMode);
							attackStep++;
							heroAttacking = true;
							shakeType = 0;
							shakeOffset = 8;
							enemyHp[activeEnemy] -= damage;
							if (enemyHp[activeEnemy] <= 0) {
								enemyHp[activeEnemy] = 0;
							}
							attackEffect.frameDelay = 1;
							attackEffect.setAction(1);
							attackEffect.setVisible(true);
						}
						attackEffect.setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1]);
						attackEffect.paint(g);
						attackEffect.advance();
						if (attackEffect.isAnimationEnded()) {
							heroAttacking = false;
							resetEnemyPositions();
							attackEffect.setVisible(false);
						}
						if (attackStep > 1) {
							drawEffects(g, moveOffsetTable[(attackStep - 2) % 3][animFrame], moveOffsets[animFrame]);
							animFrame++;
							animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
						}
						// Skill 0 adds a second effect on hero frames 33 and 39, with its own
						// recoil.
						if (heroSprites[activeHero].frame == 33 || heroSprites[activeHero].frame == 39) {
							effectSprites[0].frameDelay = 1;
							effectSprites[0].setVisible(true);
							effectSprites[0].setAction(0);
							heroAttacking = true;
							shakeType = 0;
							shakeOffset = 8;
						}
						if (effectSprites[0].isAnimationEnded()) {
							effectSprites[0].setVisible(false);
						}
						if (heroSprites[activeHero].isActionComplete()) {
							attackEffect.setVisible(false);
							animFrame = 0;
							effectCount = 0;
							subState = 1;
							skillStep = 0;
							resetHeroPositions();
						}
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (skillStep) {
					case 0:
						// Skill 2 moves the hero to x 150 and y heroLayouts[2][0][1] + 150 = 200
						// before the animation plays.
						heroSprites[activeHero].setPosition(150, heroLayouts[2][0][1] + 150);
						heroSprites[activeHero].frameDelay = 2;
						heroSprites[activeHero].setAction(GameTables.skillAnims[currentSkill][1]);
						skillStep = 1;
						attackStep = 1;
						effectSprites[0].setVisible(false);
						pendingEffects = new Sprite[enemySprites.length];
						for (int i = 0; i < pendingEffects.length; i++) {
							pendingEffects[i] = Sprite.copy(attackEffect);
							pendingEffects[i].setVisible(false);
						}
						break;
					case 1:
						if (projectileSprites != null) {
							for (int i = 0; i < projectileSprites.length; i++) {
								if (enemyFlags[i][0] != -1) {
									projectileSprites[i].setPosition(enemyPositions[i][0], enemyPositions[i][1] - 30);
									projectileSprites[i].paint(g);
									projectileSprites[i].advance();
									if (projectileSprites[i].isAnimationEnded()) {
										projectileSprites[i].setVisible(false);
									}
								}
							}
						}
						if (attackStep <= skillSequences[currentSkill][0]
								&& heroSprites[activeHero].frame == skillSequences[currentSkill][attackStep]) {
							animFrame = 0;
							effectCount = 0;
							calcHeroDamage(activeHero, activeEnemy, 1, targetMode);
							attackStep++;
							heroAttacking = true;
							shakeType = 7;
							shakeOffset = 8;
							for (int i = 0; i < enemySprites.length; i++) {
								if (enemyFlags[i][0] != -1) {
									enemyHp[i] -= damageList[i];
									if (enemyHp[i] <= 0) {
										enemyHp[i] = 0;
									}
								}
							}
							for (int i = 0; i < pendingEffects.length; i++) {
								if (enemyFlags[i][0] != -1) {
									pendingEffects[i].frameDelay = 1;
									pendingEffects[i].setAction(1);
									pendingEffects[i].setVisible(true);
								}
							}
						}
						// All hit-effect copies are drawn at the active enemy's position.
						for (int i = 0; i < pendingEffects.length; i++) {
							if (enemyFlags[i][0] != -1) {
								pendingEffects[i].setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1]);
								pendingEffects[i].paint(g);
								pendingEffects[i].advance();
								if (pendingEffects[i].isAnimationEnded()) {
									heroAttacking = false;
									resetEnemyPositions();
									pendingEffects[i].setVisible(false);
								}
							}
						}
						if (attackStep > 1) {
							drawEffects(g, moveOffsetTable[(attackStep - 2) % 3][animFrame], moveOffsets[animFrame]);
							animFrame++;
							animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
						}
						// At frame 18 skill 2 spawns a copy of effectSprites[0] over each living
						// enemy, which the block above then animates.
						if (heroSprites[activeHero].frame == 18) {
							projectileSprites = new Sprite[enemySprites.length];
							for (int i = 0; i < projectileSprites.length; i++) {
								if (enemyFlags[i][0] != -1) {
									projectileSprites[i] = Sprite.copy(effectSprites[0]);
									projectileSprites[i].frameDelay = 1;
									projectileSprites[i].setVisible(true);
									projectileSprites[i].setAction(0);
								}
							}
							heroAttacking = true;
							shakeType = 0;
							shakeOffset = 8;
						}
						if (heroSprites[activeHero].isActionComplete()) {
							for (int i = 0; i < pendingEffects.length; i++) {
								if (enemyFlags[i][0] != -1) {
									pendingEffects[i].setVisible(false);
								}
							}
							pendingEffects = null;
							projectileSprites = null;
							animFrame = 0;
							effectCount = 0;
							subState = 1;
							skillStep = 0;
							resetHeroPositions();
						}
						break;
					default:
						break;
					}
					break;
				case 4:
					switch (skillStep) {
					case 0:
						heroSprites[activeHero].frameDelay = 1;
						heroSprites[activeHero].setAction(GameTables.skillAnims[currentSkill][1]);
						skillStep = 1;
						break;
					case 1:
						// Skill 4 waits for hero frame 7, then holds the hero while
						// effectSprites[1] plays, and its frames decide when hits land.
						if (heroSprites[activeHero].frame == 7) {
							effectSprites[1].frameDelay = 2;
							effectSprites[1].setVisible(true);
							effectSprites[1].setAction(0);
							skillStep = 2;
							attackStep = 1;
							attackEffect.setVisible(false);
						}
						break;
					case 2:
						heroSprites[activeHero].holdFrame();
						effectSprites[1].setPosition(enemyPositions[activeEnemy][0] + 50, enemyPositions[activeEnemy][1] - 30);
						effectSprites[1].paint(g);
						effectSprites[1].advance();
						if (attackStep <= skillSequences[currentSkill][0]
								&& effectSprites[1].frame == skillSequences[currentSkill][attackStep]) {
							animFrame = 0;
							effectCount = 0;
							calcHeroDamage(activeHero, activeEnemy, 1, targetMode);
							attackStep++;
							heroAttacking = true;
							shakeType = 0;
							shakeOffset = 8;
							enemyHp[activeEnemy] -= damage;
							if (enemyHp[activeEnemy] <= 0) {
								enemyHp[activeEnemy] = 0;
							}
							attackEffect.frameDelay = 1;
							attackEffect.setAction(1);
							attackEffect.setVisible(true);
						}
						attackEffect.setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1]);
						attackEffect.paint(g);
						attackEffect.advance();
						if (attackEffect.isAnimationEnded()) {
							heroAttacking = false;
							resetEnemyPositions();
							attackEffect.setVisible(false);
						}
						if (attackStep > 1) {
							drawEffects(g, moveOffsetTable[(attackStep - 2) % 3][animFrame], moveOffsets[animFrame]);
							animFrame++;
							animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
						}
						if (effectSprites[1].isAnimationEnded()) {
							effectSprites[1].setVisible(false);
							attackEffect.setVisible(false);
							animFrame = 0;
							effectCount = 0;
							skillStep = 3;
						}
						break;
					case 3:
						if (heroSprites[activeHero].isActionComplete()) {
							subState = 1;
							skillStep = 0;
						}
						break;
					default:
						break;
					}
					break;
				case 5:
					paintHealSkill(g);
					break;
				case 7:
					switch (skillStep) {
					case 0:
						heroSprites[activeHero].frameDelay = 1;
						heroSprites[activeHero].setAction(GameTables.skillAnims[currentSkill][1]);
						skillStep = 1;
						pendingEffects = new Sprite[enemySprites.length];
						for (int i = 0; i < pendingEffects.length; i++) {
							pendingEffects[i] = Sprite.copy(attackEffect);
							pendingEffects[i].setVisible(false);
						}
						break;
					case 1:
						// Skill 7 launches a copy of effectSprites[3] over each living enemy at
						// hero frame 3; the last one launched sets the hit timing.
						if (heroSprites[activeHero].frame == 3) {
							projectileSprites = new Sprite[enemySprites.length];
							for (int i = 0; i < projectileSprites.length; i++) {
								if (enemyFlags[i][0] != -1) {
									projectileSprites[i] = Sprite.copy(effectSprites[3]);
									projectileSprites[i].frameDelay = 2;
									projectileSprites[i].setVisible(true);
									projectileSprites[i].setAction(0);
									projectileIndex = i;
								}
							}
							skillStep = 2;
							attackStep = 1;
						}
						break;
					case 2:
						heroSprites[activeHero].holdFrame();
						for (int i = 0; i < projectileSprites.length; i++) {
							if (enemyFlags[i][0] != -1) {
								projectileSprites[i].setPosition(enemyPositions[i][0], enemyPositions[i][1] - 30);
								projectileSprites[i].paint(g);
								projectileSprites[i].advance();
								// The step moves on to 3 as soon as any projectile finishes, and
								// step 3 waits for the hero's action.
								if (projectileSprites[i].isAnimationEnded()) {
									projectileSprites[i].setVisible(false);
									animFrame = 0;
									effectCount = 0;
									skillStep = 3;
								}
							}
						}
						if (attackStep <= skillSequences[currentSkill][0]
								&& projectileSprites[projectileIndex].frame == skillSequences[currentSkill][attackStep]) {
							animFrame = 0;
							effectCount = 0;
							calcHeroDamage(activeHero, activeEnemy, 1, targetMode);
							attackStep++;
							heroAttacking = true;
							shakeType = 7;
							shakeOffset = 8;
							for (int i = 0; i < enemySprites.length; i++) {
								if (enemyFlags[i][0] != -1) {
									enemyHp[i] -= damageList[i];
									if (enemyHp[i] <= 0) {
										enemyHp[i] = 0;
									}
								}
							}
							for (int i = 0; i < pendingEffects.length; i++) {
								if (enemyFlags[i][0] != -1) {
									pendingEffects[i].frameDelay = 1;
									pendingEffects[i].setAction(1);
									pendingEffects[i].setVisible(true);
								}
							}
						}
						for (int i = 0; i < pendingEffects.length; i++) {
							if (enemyFlags[i][0] != -1) {
								pendingEffects[i].setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1]);
								pendingEffects[i].paint(g);
								pendingEffects[i].advance();
								if (pendingEffects[i].isAnimationEnded()) {
									heroAttacking = false;
									resetEnemyPositions();
									pendingEffects[i].setVisible(false);
								}
							}
						}
						if (attackStep > 1) {
							drawEffects(g, moveOffsetTable[(attackStep - 2) % 3][animFrame], moveOffsets[animFrame]);
							animFrame++;
							animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
						}
						break;
					case 3:
						if (heroSprites[activeHero].isActionComplete()) {
							for (int i = 0; i < pendingEffects.length; i++) {
								if (enemyFlags[i][0] != -1) {
									pendingEffects[i].setVisible(false);
								}
							}
							pendingEffects = null;
							projectileSprites = null;
							subState = 1;
							skillStep = 0;
							heroSprites[activeHero].setAction(0);
						}
						break;
					default:
						break;
					}
					break;
				case 10:
					switch (skillStep) {
					case 0:
						heroSprites[activeHero].frameDelay = 1;
						heroSprites[activeHero].setAction(13);
						skillStep = 1;
						break;
					case 1:
						// Skill 10 shows effectSprites[5] 100 pixels above the target and strikes
						// every enemy, with a hit marker on each living one.
						if (heroSprites[activeHero].frame == 3) {
							effectSprites[5].frameDelay = 2;
							effectSprites[5].setVisible(true);
							effectSprites[5].setAction(0);
							skillStep = 2;
							attackStep = 1;
							pendingEffects = new Sprite[enemySprites.length];
							for (int i = 0; i < pendingEffects.length; i++) {
								pendingEffects[i] = Sprite.copy(attackEffect);
								pendingEffects[i].setVisible(false);
							}
						}
						break;
					case 2:
						heroSprites[activeHero].holdFrame();
						effectSprites[5].setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1] - 100);
						effectSprites[5].paint(g);
						effectSprites[5].advance();
						if (attackStep <= skillSequences[currentSkill][0]
								&& effectSprites[5].frame == skillSequences[currentSkill][attackStep]) {
							animFrame = 0;
							effectCount = 0;
							calcHeroDamage(activeHero, activeEnemy, 1, targetMode);
							attackStep++;
							heroAttacking = true;
							shakeType = 0;
							shakeOffset = 8;
							for (int i = 0; i < enemySprites.length; i++) {
								enemyHp[i] -= damageList[i];
								if (enemyHp[i] <= 0) {
									enemyHp[i] = 0;
								}
							}
							for (int i = 0; i < pendingEffects.length; i++) {
								if (enemyFlags[i][0] != -1) {
									pendingEffects[i].frameDelay = 1;
									pendingEffects[i].setAction(1);
									pendingEffects[i].setVisible(true);
								}
							}
						}
						for (int i = 0; i < pendingEffects.length; i++) {
							if (enemyFlags[i][0] != -1) {
								pendingEffects[i].setPosition(enemyPositions[i][0], enemyPositions[i][1]);
								pendingEffects[i].paint(g);
								pendingEffects[i].advance();
								if (pendingEffects[i].isAnimationEnded()) {
									heroAttacking = false;
									resetEnemyPositions();
									pendingEffects[i].setVisible(false);
								}
							}
						}
						if (attackStep > 1) {
							drawEffects(g, moveOffsetTable[(attackStep - 2) % 3][animFrame], moveOffsets[animFrame]);
							animFrame++;
							animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
						}
						if (effectSprites[5].isAnimationEnded()) {
							effectSprites[5].setVisible(false);
							attackEffect.setVisible(false);
							animFrame = 0;
							effectCount = 0;
							skillStep = 3;
						}
						break;
					case 3:
						if (heroSprites[activeHero].isActionComplete()) {
							subState = 1;
							skillStep = 0;
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				return;
			case 2:
				switch (currentSkill) {
				case 8:
					switch (skillStep) {
					case 0:
						heroSprites[activeHero].frameDelay = 1;
						heroSprites[activeHero].setAction(5);
						skillStep = 1;
						attackStep = 1;
						pendingEffects = new Sprite[enemySprites.length];
						for (int i = 0; i < pendingEffects.length; i++) {
							pendingEffects[i] = Sprite.copy(attackEffect);
							pendingEffects[i].setVisible(false);
						}
						break;
					case 1:
						// Skill 8 spawns its projectiles at once, without waiting for a hero
						// frame.
						projectileSprites = new Sprite[enemySprites.length];
						for (int i = 0; i < projectileSprites.length; i++) {
							if (enemyFlags[i][0] != -1) {
								projectileSprites[i] = Sprite.copy(effectSprites[4]);
								projectileSprites[i].frameDelay = 3;
								projectileSprites[i].setVisible(true);
								projectileSprites[i].setAction(0);
								projectileIndex = i;
							}
						}
						skillStep = 2;
						break;
					case 2:
						heroSprites[activeHero].holdFrame();
						for (int i = 0; i < projectileSprites.length; i++) {
							if (enemyFlags[i][0] != -1) {
								projectileSprites[i].setPosition(enemyPositions[i][0], enemyPositions[i][1] - 30);
								projectileSprites[i].paint(g);
								projectileSprites[i].advance();
								if (projectileSprites[i].isAnimationEnded()) {
									projectileSprites[i].setVisible(false);
									skillStep = 3;
									animFrame = 0;
									effectCount = 0;
								}
							}
						}
						if (attackStep <= skillSequences[currentSkill][0]
								&& projectileSprites[projectileIndex].frame == skillSequences[currentSkill][attackStep]) {
							animFrame = 0;
							effectCount = 0;
							calcHeroDamage(activeHero, activeEnemy, 1, targetMode);
							attackStep++;
							heroAttacking = true;
							shakeType = 7;
							shakeOffset = 8;
							for (int i = 0; i < enemySprites.length; i++) {
								enemyHp[i] -= damageList[i];
								if (enemyHp[i] <= 0) {
									enemyHp[i] = 0;
								}
							}
							for (int i = 0; i < pendingEffects.length; i++) {
								if (enemyFlags[i][0] != -1) {
									pendingEffects[i].frameDelay = 1;
									pendingEffects[i].setAction(1);
									pendingEffects[i].setVisible(true);
								}
							}
						}
						for (int i = 0; i < pendingEffects.length; i++) {
							if (enemyFlags[i][0] != -1) {
								pendingEffects[i].setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1]);
								pendingEffects[i].paint(g);
								pendingEffects[i].advance();
								if (pendingEffects[i].isAnimationEnded()) {
									heroAttacking = false;
									resetEnemyPositions();
									pendingEffects[i].setVisible(false);
								}
							}
						}
						if (attackStep > 1) {
							drawEffects(g, moveOffsetTable[(attackStep - 2) % 3][animFrame], moveOffsets[animFrame]);
							animFrame++;
							animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
						}
						break;
					case 3:
						if (heroSprites[activeHero].isActionComplete()) {
							for (int i = 0; i < pendingEffects.length; i++) {
								if (enemyFlags[i][0] != -1) {
									pendingEffects[i].setVisible(false);
								}
							}
							pendingEffects = null;
							projectileSprites = null;
							subState = 1;
							skillStep = 0;
						}
						break;
					default:
						break;
					}
					break;
				case 9:
					switch (skillStep) {
					case 0:
						heroSprites[activeHero].frameDelay = 1;
						heroSprites[activeHero].setAction(6);
						skillStep = 1;
						attackStep = 1;
						attackEffect.setVisible(false);
						break;
					case 1:
						// Skill 9 plays action 1 of effectSprites[4] over a single target, and
						// that effect's frames decide when hits land.
						effectSprites[4].frameDelay = 3;
						effectSprites[4].setVisible(true);
						effectSprites[4].setAction(1);
						skillStep = 2;
						break;
					case 2:
						heroSprites[activeHero].holdFrame();
						effectSprites[4].setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1] - 30);
						effectSprites[4].paint(g);
						effectSprites[4].advance();
						if (attackStep <= skillSequences[currentSkill][0]
								&& effectSprites[4].frame == skillSequences[currentSkill][attackStep]) {
							animFrame = 0;
							effectCount = 0;
							calcHeroDamage(activeHero, activeEnemy, 1, targetMode);
							attackStep++;
							heroAttacking = true;
							shakeType = 0;
							shakeOffset = 8;
							enemyHp[activeEnemy] -= damage;
							if (enemyHp[activeEnemy] <= 0) {
								enemyHp[activeEnemy] = 0;
							}
							attackEffect.frameDelay = 1;
							attackEffect.setAction(1);
							attackEffect.setVisible(true);
						}
						attackEffect.setPosition(enemyPositions[activeEnemy][0], enemyPositions[activeEnemy][1]);
						attackEffect.paint(g);
						attackEffect.advance();
						if (attackEffect.isAnimationEnded()) {
							heroAttacking = false;
							resetEnemyPositions();
							attackEffect.setVisible(false);
						}
						if (attackStep > 1) {
							drawEffects(g, moveOffsetTable[(attackStep - 2) % 3][animFrame], moveOffsets[animFrame]);
							animFrame++;
							animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
						}
						if (effectSprites[4].isAnimationEnded()) {
							effectSprites[4].setVisible(false);
							skillStep = 3;
							animFrame = 0;
							effectCount = 0;
						}
						break;
					case 3:
						if (heroSprites[activeHero].isActionComplete()) {
							subState = 1;
							skillStep = 0;
							heroSprites[activeHero].setAction(0);
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;
		case 1:
			heroAttacking = false;
			resetEnemyPositions();
			resetHeroPositions();
			// Single-target skills check their target; all-target skills check every enemy, then
			// may inflict the skill's status.
			switch (targetMode) {
			case 0:
				applyDamage(0, activeEnemy, damage);
				break;
			case 1:
				for (int i = 0; i < enemySprites.length; i++) {
					applyDamage(0, i, damageList[i]);
				}
				break;
			default:
				break;
			}
			applyStatus(0);
			subState = 2;
			return;
		case 2:
			subState = 3;
			return;
		case 3:
			paintPoison(g, 0);
			return;
		case 4:
			if (stageRecords != null) {
				stageCode = 2;
				applyStageSelection();
			}
			endHeroTurn();
			break;
		default:
			break;
		}
	}

	/**
	 * True when at least one of status columns 1 to 4 is not yet set. Side 0 reads enemy rows and
	 * side 1 hero rows, and side 1's index is used as a hero-id row.
	 */
	private boolean hasFreeStatus(int side, int index) {
		switch (side) {
		case 0:
			for (int i = 1; i < 5; i++) {
				if (enemyFlags[index][i] != -1) {
					return true;
				}
			}
			break;
		case 1:
			for (int i = 1; i < 5; i++) {
				if (heroFlags[index][i] != -1) {
					return true;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Inflicts statusEffect after a hit. Hero skills hit enemies with a slotCosts chance each: an
	 * entry of 25 succeeds when random(0, 99) is below 25, which is 25 in 100. Enemy hits give the
	 * active hero a flat 10 percent chance.
	 */
	private void applyStatus(int side) {
		if (statusEffect == 0) {
			return;
		}
		switch (side) {
		case 0:
			if (slotLevels[statusEffect - 1] == 0) {
				return;
			}
			switch (targetMode) {
			case 0:
				if (enemyFlags[activeEnemy][0] != -1 && hasFreeStatus(0, activeEnemy)
						&& RandomUtil.between(0, 99) < slotCosts[statusEffect - 1]) {
					enemyFlags[activeEnemy][statusEffect] = -1;
					enemyStatusSprites[activeEnemy].setAction(statusEffect - 1);
					enemyStatusSprites[activeEnemy].setVisible(true);
					return;
				}
				break;
			case 1:
				for (int i = 0; i < enemySprites.length; i++) {
					if (enemyFlags[i][0] != -1 && hasFreeStatus(0, i)
							&& RandomUtil.between(0, 99) < slotCosts[statusEffect - 1]) {
						enemyFlags[i][statusEffect] = -1;
						enemyStatusSprites[i].setAction(statusEffect - 1);
						enemyStatusSprites[i].setVisible(true);
					}
				}
				break;
			default:
				break;
			}
			return;
		case 1:
			if (heroFlags[ActorList.party[activeHero]][0] != -1 && hasFreeStatus(1, ActorList.party[activeHero])
					&& RandomUtil.between(0, 99) < 10) {
				heroFlags[ActorList.party[activeHero]][statusEffect] = -1;
				heroStatusSprites[ActorList.party[activeHero]].setAction(statusEffect - 1);
				heroStatusSprites[ActorList.party[activeHero]].setVisible(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resets status columns 1 to 4 and hides the status icon. Side 0 takes a party slot, side 1 an
	 * enemy slot.
	 */
	private void clearStatus(int side, int index) {
		switch (side) {
		case 0:
			for (int i = 1; i < heroFlags[ActorList.party[index]].length; i++) {
				heroFlags[ActorList.party[index]][i] = 0;
			}
			heroStatusSprites[index].setVisible(false);
			return;
		case 1:
			for (int i = 1; i < enemyFlags[index].length; i++) {
				enemyFlags[index][i] = 0;
			}
			enemyStatusSprites[index].setVisible(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Heal skill. At hero frame 2 it launches effect copies, and on the listed frame it restores
	 * 20 percent of max HP to each living hero, capped at max: with 300 max and 280 HP the hero
	 * gains 60 and ends at 300. Afterwards it goes to subState 3, skipping the damage step.
	 */
	private void paintHealSkill(Graphics g) {
		switch (skillStep) {
		case 0:
			heroSprites[activeHero].frameDelay = 1;
			heroSprites[activeHero].setAction(GameTables.skillAnims[currentSkill][1]);
			skillStep = 1;
			return;
		case 1:
			if (heroSprites[activeHero].frame == 2) {
				projectileSprites = new Sprite[heroSprites.length];
				for (int i = 0; i < projectileSprites.length; i++) {
					if (heroFlags[ActorList.party[i]][0] != -1) {
						projectileSprites[i] = Sprite.copy(effectSprites[2]);
						projectileSprites[i].frameDelay = 2;
						projectileSprites[i].setVisible(true);
						projectileSprites[i].setAction(0);
						projectileIndex = i;
					}
				}
				skillStep = 2;
				attackStep = 1;
				return;
			}
			break;
		case 2:
			heroSprites[activeHero].holdFrame();
			for (int i = 0; i < projectileSprites.length; i++) {
				if (heroFlags[ActorList.party[i]][0] != -1) {
					projectileSprites[i].setPosition(heroPositions[i][0], heroPositions[i][1]);
					projectileSprites[i].paint(g);
					projectileSprites[i].advance();
					if (projectileSprites[i].isAnimationEnded()) {
						projectileSprites[i].setVisible(false);
						animFrame = 0;
						effectCount = 0;
						skillStep = 3;
					}
				}
			}
			if (attackStep <= skillSequences[currentSkill][0]
					&& projectileSprites[projectileIndex].frame == skillSequences[currentSkill][attackStep]) {
				animFrame = 0;
				effectCount = 0;
				// Heal amounts per party slot, drawn as type-3 markers.
				int[] heal = new int[3];
				for (int i = 0; i < heroSprites.length; i++) {
					if (heroFlags[i][0] != -1) {
						byte hero = ActorList.party[i];
						if (hero == 0) {
							heal[i] = ActorList.baseStat(0, hero, 1) * 20 / 100;
							addEffect(3, heal[i], heroPositions[i][0], heroPositions[i][1]);
							ActorList.hp[hero] += heal[i];
							if (ActorList.hp[hero] >= ActorList.baseStat(0, hero, 1)) {
								ActorList.hp[hero] = ActorList.baseStat(0, hero, 1);
							}
						} else {
							heal[i] = ActorList.companionStat(hero - 1, 1) * 20 / 100;
							addEffect(3, heal[i], heroPositions[i][0], heroPositions[i][1]);
							ActorList.hp[hero] += heal[i];
							if (ActorList.hp[hero] >= ActorList.companionStat(hero - 1, 1)) {
								ActorList.hp[hero] = ActorList.companionStat(hero - 1, 1);
							}
						}
					}
					// attackStep rises once per party slot, which pushes it past the sequence
					// length so the heal lands once.
					attackStep++;
				}
			}
			if (attackStep > 1) {
				drawEffects(g, 0, moveOffsets[animFrame]);
				animFrame++;
				animFrame = animFrame > (byte) (moveOffsets.length - 1) ? (byte) (moveOffsets.length - 1) : animFrame;
				return;
			}
			break;
		case 3:
			if (heroSprites[activeHero].isActionComplete()) {
				subState = 3;
				skillStep = 0;
				heroSprites[activeHero].setAction(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Ultimate command. With a charge left it sets 99999 damage on every living enemy, queues big
	 * labels and runs skill 12 through step 6. With none left the music stops and the wipeout
	 * event fires. actionCode 1 waits for key 144 before returning to the command menu.
	 */
	private void useUltimate() {
		switch (GameScreen.resultCode) {
		case 0:
			if (ultimateCharges > 0) {
				damageList = new int[enemySprites.length];
				currentSkill = 12;
				targetMode = 1;
				for (int i = 0; i < enemySprites.length; i++) {
					if (enemyFlags[i][0] != -1) {
						damageList[i] = 99999;
						addEffect(4, damageList[i], enemySprites[i].x, enemySprites[i].y);
					}
				}
				ultimateCharges--;
				subPhase = 6;
				return;
			}
			Sound.stop();
			GameScreen3.getInstance().setState(7);
			Shop.getInstance().open(Shop.getInstance().killOption, 2);
			return;
		case 1:
			if (GameCanvas.consumeKey(144)) {
				GameScreen.resultCode = 0;
				GameScreen3.dialogOpen = false;
				subPhase = 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Poses every party sprite from HP: down heroes take action 3 (hero id 2 is hidden instead),
	 * heroes below 20 percent of max HP take action 2, and the rest take action 0. With 250 max HP
	 * the threshold is 50, so 49 HP uses action 2.
	 */
	private void updateHeroPoses() {
		if (heroSprites != null) {
			for (int i = 0; i < heroSprites.length; i++) {
				byte hero = ActorList.party[i];
				if (ActorList.hp[hero] <= 0) {
					if (hero == 2) {
						heroSprites[i].setVisible(false);
					} else {
						heroSprites[i].setAction(3);
					}
				} else {
					int threshold;
					if (hero == 0) {
						threshold = ActorList.baseStat(0, hero, 1) * 20 / 100;
					} else {
						threshold = ActorList.companionStat(hero - 1, 1) * 20 / 100;
					}
					if (ActorList.hp[hero] < threshold) {
						heroSprites[i].setAction(2);
					} else {
						heroSprites[i].setAction(0);
					}
				}
			}
		}
	}

	/**
	 * Same HP rule for one slot, without the down case; the second argument is not read.
	 */
	private void updateHeroPose(int index, int unused) {
		int threshold;
		if (ActorList.party[index] == 0) {
			threshold = ActorList.baseStat(0, ActorList.party[index], 1) * 20 / 100;
		} else {
			threshold = ActorList.companionStat(ActorList.party[index] - 1, 1) * 20 / 100;
		}
		if (ActorList.hp[ActorList.party[index]] < threshold) {
			heroSprites[index].setAction(2);
			return;
		}
		heroSprites[index].setAction(0);
	}

	/**
	 * Draws the battle field: background, then any flash, then recoil offsets, then units sorted
	 * by y, then the banner, status icons and pointer. The plain recoil modes place x at home plus
	 * or minus shakeOffset each frame, while modes 2 and 4 add to the current x, so their offsets
	 * build up until positions are reset.
	 */
	private void paintField(Graphics g) {
		Painter.drawImage(g, backgroundImage, 0, 0, backgroundFrame, 0);
		if (screenFlash) {
			paintFlash(g);
		}
		if (heroAttacking) {
			switch (shakeType) {
			case 0:
				enemySprites[activeEnemy].x = enemySprites[activeEnemy].homeX - shakeOffset;
				break;
			case 2:
				shakeTimer++;
				enemySprites[activeEnemy].x = enemySprites[activeEnemy].x + bounceOffsets[shakeOffset];
				if (shakeTimer % 2 == 0) {
					shakeOffset = ++shakeOffset > bounceOffsets.length - 1 ? (byte) 0 : shakeOffset;
				}
				break;
			case 7:
				for (int i = 0; i < enemySprites.length; i++) {
					enemySprites[i].x = enemySprites[i].homeX - shakeOffset;
				}
				break;
			case 9:
				shakeTimer++;
				for (int i = 0; i < enemySprites.length; i++) {
					enemySprites[i].x = enemySprites[i].homeX + bounceOffsets[shakeOffset];
				}
				if (shakeTimer % 2 == 0) {
					shakeOffset = ++shakeOffset > bounceOffsets.length - 1 ? (byte) 0 : shakeOffset;
				}
				break;
			default:
				break;
			}
		}
		if (enemyAttacking) {
			switch (shakeType) {
			case 0:
				heroSprites[activeHero].x = heroSprites[activeHero].homeX + shakeOffset;
				break;
			case 4:
				shakeTimer++;
				heroSprites[activeHero].x = heroSprites[activeHero].x + bounceOffsets[shakeOffset];
				if (shakeTimer % 2 == 0) {
					shakeOffset = ++shakeOffset > bounceOffsets.length - 1 ? (byte) 0 : shakeOffset;
				}
				break;
			case 5:
				for (int i = 0; i < heroSprites.length; i++) {
					if (heroFlags[ActorList.party[i]][0] != -1) {
						heroSprites[i].x = heroSprites[i].homeX + shakeOffset;
					}
				}
				break;
			default:
				break;
			}
		}
		sortSprites();
		for (int i = 0; i < sprites.length; i++) {
			switch (sprites[i].renderMode) {
			// Mode 65 (heroes) advances frames here: the tick counts up to frameDelay, an
			// out-of-range frame forces an advance, and the frame wraps to 0 at the end of the
			// action.
			case 65: {
				Sprite sprite = sprites[i];
				sprite.frameTick++;
				if (sprite.frame >= sprite.animations[sprite.action].length) {
					sprite.frameTick = sprite.frameDelay;
				}
				if (sprite.frameTick >= sprite.frameDelay) {
					sprite.frameTick = 0;
					sprite.frame = ++sprite.frame >= sprite.animations[sprite.action].length ? 0 : sprite.frame;
				}
				sprites[i].paint(g);
				break;
			}
			// Mode 66 (enemies) uses the sprite's own advance before painting; mode 0 is not
			// drawn.
			case 66:
				sprites[i].advance();
				sprites[i].paint(g);
				break;
			default:
				break;
			}
		}
		Painter.drawText(g, banner, 120, 5 + Fonts.lineHeight, 33, 16777215);
		for (int i = 0; i < heroSprites.length; i++) {
			byte hero = ActorList.party[i];
			// A status icon is drawn and advanced once for each set flag, so two active statuses
			// animate it twice a frame.
			for (int j = 1; j < heroFlags[hero].length; j++) {
				if (heroFlags[hero][j] == -1) {
					heroStatusSprites[hero].setPosition(heroSprites[i].x + 30, heroSprites[i].y - 70);
					heroStatusSprites[hero].paint(g);
					heroStatusSprites[hero].advance();
				}
			}
		}
		for (int i = 0; i < enemySprites.length; i++) {
			for (int j = 1; j < enemyFlags[i].length; j++) {
				if (enemyFlags[i][j] == -1) {
					enemyStatusSprites[i].setPosition(enemySprites[i].x - 20, enemySprites[i].y - 70);
					enemyStatusSprites[i].paint(g);
					enemyStatusSprites[i].advance();
				}
			}
		}
		GameCanvas.getInstance().paintPointer(g);
	}

	/**
	 * Portrait at the bottom left: the item target's portrait while using items, otherwise the
	 * acting hero's; menuState 1 shows avatarImages[3] for an enemy.
	 */
	private void paintPortrait(Graphics g) {
		switch (menuState) {
		case 0: {
			byte hero;
			if (subPhase == 5) {
				hero = ActorList.party[targetIndex];
			} else {
				hero = ActorList.party[activeHero];
			}
			Painter.drawImage(g, GameScreen.getInstance().avatarImages[hero], 0, 5, 300, 36);
			return;
		}
		case 1:
			Painter.drawImage(g, GameScreen.getInstance().avatarImages[3], 0, 30, 300, 36);
			break;
		default:
			break;
		}
	}

	/**
	 * Name plus HP and MP bars 90 pixels wide. Width is current * 90 / max, so 150 of 300 HP gives
	 * 45; the enemy panel reloads HP through selectEnemy every frame.
	 */
	private void paintStatus(Graphics g) {
		switch (menuState) {
		case 0: {
			byte hero;
			if (subPhase == 5) {
				hero = ActorList.party[targetIndex];
			} else {
				hero = ActorList.party[activeHero];
			}
			Painter.drawText(g, ActorList.names[hero], 11458768, 120, 20, 33, 0, 0, 0, 0, false);
			Painter.drawText(g, GameTables.labels[17], 11458768, 150, 280, 33, 0, 0, 0, 0, false);
			Painter.drawText(g, GameTables.labels[18], 11458768, 150, 295, 33, 0, 0, 0, 0, false);
			if (hero == 0) {
				GameScreen.drawStatBar(g, 2, ActorList.hp[hero], ActorList.baseStat(0, hero, 1), 185, 272, true, 24);
				int barWidth = ActorList.hp[hero] * 90 / ActorList.baseStat(0, hero, 1);
				GameScreen.getInstance();
				GameScreen.drawBar(g, 140, 280, 0, barWidth);
				GameScreen.drawStatBar(g, 2, ActorList.mp[hero], ActorList.baseStat(0, hero, 2), 185, 286, true, 24);
				int mpWidth = ActorList.mp[hero] * 90 / ActorList.baseStat(0, hero, 2);
				GameScreen.getInstance();
				GameScreen.drawBar(g, 140, 295, 1, mpWidth);
				return;
			}
			GameScreen.drawStatBar(g, 2, ActorList.hp[hero], ActorList.companionStat(hero - 1, 1), 185, 272, true, 24);
			int barWidth = ActorList.hp[hero] * 90 / ActorList.companionStat(hero - 1, 1);
			GameScreen.getInstance();
			GameScreen.drawBar(g, 140, 280, 0, barWidth);
			GameScreen.drawStatBar(g, 2, ActorList.mp[hero], ActorList.companionStat(hero - 1, 2), 185, 286, true, 24);
			int mpWidth = ActorList.mp[hero] * 90 / ActorList.companionStat(hero - 1, 2);
			GameScreen.getInstance();
			GameScreen.drawBar(g, 140, 295, 1, mpWidth);
			return;
		}
		case 1: {
			selectEnemy(activeEnemy);
			Painter.drawText(g, currentEnemyName, 11458768, 120, 20, 33, 0, 0, 0, 0, false);
			Painter.drawText(g, GameTables.labels[17], 11458768, 150, 280, 33, 0, 0, 0, 0, false);
			GameScreen.drawStatBar(g, 2, currentEnemyHp, enemyMaxHp[activeEnemy], 185, 275, true, 24);
			int barWidth = currentEnemyHp * 90 / enemyMaxHp[activeEnemy];
			GameScreen.getInstance();
			GameScreen.drawBar(g, 140, 282, 0, barWidth);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Stops all recoil and clears its counters so the next attack starts from home positions.
	 */
	private void resetShake() {
		shakeType = 0;
		heroAttacking = false;
		enemyAttacking = false;
		shakeTimer = 0;
		shakeOffset = 0;
	}

	private void resetEnemyPositions() {
		for (int i = 0; i < enemySprites.length; i++) {
			enemySprites[i].x = enemySprites[i].homeX;
			enemySprites[i].y = enemySprites[i].homeY;
		}
	}

	/**
	 * Returns living heroes home with HP-based poses and the default frame delay of 2.
	 */
	private void resetHeroPositions() {
		for (int i = 0; i < heroSprites.length; i++) {
			if (heroFlags[ActorList.party[i]][0] != -1) {
				updateHeroPose(i, 0);
				heroSprites[i].setPosition(heroSprites[i].homeX, heroSprites[i].homeY);
				heroSprites[i].frameDelay = 2;
			}
		}
	}

	/**
	 * Advances the logic for the current phase. Loading does one step per call (5 heroes, 6
	 * effects, 7 enemies, 8 UI, 9 draw list, 10 start) and then increments subPhase. Step 8 needs
	 * the enemies from step 7 to size the enemy status icons.
	 */
	public final void update() {
		switch (phase) {
		case 0:
			switch (subPhase) {
			case 0:
				GameScreen3.inputLocked = true;
				GameCanvas.getInstance().setSkipSleep(true);
				GameCanvas.getInstance().effectActive = false;
				GameScreen3.dialogOpen = false;
				break;
			case 1:
				Sound.prepareMusic();
				break;
			case 4:
				if (GameScreen3.getInstance().fading) {
					GameScreen3.getInstance().fadeSuspended = true;
					GameScreen3.getInstance().fading = false;
				}
				break;
			case 5: {
				activeEnemy = 0;
				activeHero = 0;
				stageCleared = false;
				int count = ActorList.party.length;
				heroSprites = new Sprite[count];
				heroPositions = new short[count][2];
				// Status arrays are indexed by hero id, so they are sized for three heroes
				// whatever the party size.
				heroStatusTurns = new byte[3][4];
				heroFlags = new byte[3][5];
				for (int i = 0; i < count; i++) {
					byte hero = ActorList.party[i];
					heroPositions[i][0] = (short) (heroLayouts[heroSprites.length - 1][i][0] + 120);
					heroPositions[i][1] = (short) (heroLayouts[heroSprites.length - 1][i][1] + 150);
					heroSprites[i] = SpriteAsset.loadCached(new StringBuffer().append("/u/hero").append(hero).toString());
					heroSprites[i].setPosition(heroPositions[i][0], heroPositions[i][1]);
					heroSprites[i].setHome(heroPositions[i][0], heroPositions[i][1]);
					heroSprites[i].frameDelay = 2;
					heroSprites[i].renderMode = 65;
				}
				introStep = 0;
				int layout = 0;
				if (layout != 0) {
					menuTransitions = new byte[][] { { 0, 2, 3, 1, 4 }, { 1, 2, 3, 4, 0 }, { 2, 3, 0, 1, 4 },
							{ 3, 0, 2, 1, 4 }, { 4, 2, 3, 0, 1 } };
				} else {
					// The table used here has six positions, with position 5 (the ultimate)
					// reached from 2 and 3 and leading back to 5 from itself on most keys. From 2,
					// key 4 moves to 5.
					menuTransitions = new byte[][] { { 0, 2, 3, 1, 4 }, { 1, 2, 3, 4, 0 }, { 2, 5, 0, 1, 4 },
							{ 3, 0, 5, 1, 4 }, { 4, 2, 3, 0, 1 }, { 5, 3, 2, 5, 5 } };
				}
				updateHeroPoses();
				break;
			}
			case 6:
				loadEffects();
				break;
			case 7:
				createEnemies();
				break;
			case 8:
				loadUi();
				break;
			case 9: {
				// Builds the draw list enemies first, then heroes; paintField re-sorts it every
				// frame.
				sprites = new Sprite[enemySprites.length + heroSprites.length];
				byte index = 0;
				for (int i = 0; i < enemySprites.length; i++) {
					sprites[index] = enemySprites[i];
					index++;
				}
				for (int i = 0; i < heroSprites.length; i++) {
					sprites[index] = heroSprites[i];
					index++;
				}
				sortSprites();
				System.gc();
				break;
			}
			case 10:
				GameCanvas.getInstance().setSkipSleep(false);
				Sound.play(musicId);
				banner = "";
				pointerPos = 0;
				// Returns early so subPhase is not incremented; setState(1) resets it for the hero
				// phase.
				setState((byte) 1);
				GameScreen3.inputLocked = false;
				return;
			default:
				break;
			}
			subPhase++;
			return;
		case 1:
			updateSelectHero();
			return;
		case 2:
			switch (subPhase) {
			case 1:
				if (GameScreen3.dialogOpen) {
					if (GameCanvas.consumeKey(144)) {
						GameScreen3.dialogOpen = false;
					}
					break;
				}
				if (GameCanvas.consumeKey(8)) {
					pointerPos = menuTransitions[pointerPos][1];
					updateCursorFrame(pointerPos);
					break;
				}
				if (GameCanvas.consumeKey(4)) {
					pointerPos = menuTransitions[pointerPos][2];
					updateCursorFrame(pointerPos);
					break;
				}
				if (GameCanvas.consumeKey(2)) {
					pointerPos = menuTransitions[pointerPos][3];
					updateCursorFrame(pointerPos);
					break;
				}
				if (GameCanvas.consumeKey(1)) {
					pointerPos = menuTransitions[pointerPos][4];
					updateCursorFrame(pointerPos);
					break;
				}
				// Confirms the highlighted command: 0 attack, 1 skill list, 2 slot grid, 3 escape,
				// 4 items, 5 ultimate.
				if (GameCanvas.consumeKey(144)) {
					switch (pointerPos) {
					case 0:
						skillMode = false;
						setBattleStep(2);
						break;
					case 1:
						subState = 0;
						skillMode = true;
						GameScreen.getInstance().state = 1;
						GameScreen.getInstance();
						GameScreen.initSlotList(ActorList.party[activeHero], 1);
						setBattleStep(3);
						break;
					case 2:
						subState = 0;
						GameScreen.getInstance();
						GameScreen.resetState();
						GameScreen.getInstance().initSlotsFromTable();
						setBattleStep(7);
						break;
					case 3:
						// Escape is allowed only in random encounters. actionCode 2, rolled 30
						// percent of the time, ends the battle; 1 hands the turn to the enemies.
						// Fixed battles show message 66.
						if (battleMode == 0) {
							if (RandomUtil.between(0, 99) < 30) {
								GameScreen.resultCode = 2;
							} else {
								GameScreen.resultCode = 1;
							}
							setBattleStep(8);
							break;
						}
						DialogBox.getInstance().setMenuItem(0, 66, 0, 0, 0);
						break;
					case 4:
						subState = 0;
						GameScreen.getInstance();
						GameScreen.resetState();
						GameScreen.getInstance().loadInventory();
						setBattleStep(5);
						GameScreen.getInstance().state = 2;
						break;
					case 5: {
						byte option = Shop.purchases[0];
						GameScreen.resultCode = 0;
						setBattleStep(9);
						break;
					}
					default:
						break;
					}
				}
				break;
			case 2:
				updateSelectEnemy();
				break;
			case 3:
				updateSkillMenu();
				break;
			case 5:
				updateItemMenu();
				break;
			case 7:
				switch (subState) {
				case 0:
					GameScreen.getInstance().updateSlotSelect(1);
					break;
				case 1:
					GameScreen.getInstance().updateBuy(1);
					break;
				case 2:
					GameScreen.getInstance().updateResult(1);
					break;
				default:
					break;
				}
				break;
			case 8:
				updateEscape();
				break;
			case 9:
				useUltimate();
				break;
			default:
				break;
			}
			return;
		case 3:
			updateEnemyTurn();
			break;
		default:
			break;
		}
	}

	/**
	 * Keys 8 and 4 move to the previous or next living hero and then past stunned ones; key 16
	 * opens that hero's command menu.
	 */
	private void updateSelectHero() {
		if (GameCanvas.consumeKey(8)) {
			for (byte i = 0; i < heroSprites.length; i++) {
				activeHero = --activeHero < 0 ? (byte) (heroSprites.length - 1) : activeHero;
				if (heroFlags[ActorList.party[activeHero]][0] != -1) {
					break;
				}
			}
			skipStunned(0, 1);
			return;
		}
		if (GameCanvas.consumeKey(4)) {
			for (byte i = 0; i < heroSprites.length; i++) {
				activeHero = ++activeHero > (byte) (heroSprites.length - 1) ? (byte) 0 : activeHero;
				if (heroFlags[ActorList.party[activeHero]][0] != -1) {
					break;
				}
			}
			skipStunned(0, 1);
			return;
		}
		if (GameCanvas.consumeKey(16)) {
			setState((byte) 2);
		}
	}

	/**
	 * Single-target attacks let keys 8 and 4 cycle through living enemies; key 144 commits through
	 * chooseAction, and key 768 returns to the command menu or the skill list.
	 */
	private void updateSelectEnemy() {
		if (targetMode == 0) {
			if (GameCanvas.consumeKey(8)) {
				for (byte i = 0; i < enemySprites.length; i++) {
					activeEnemy = ++activeEnemy > (byte) (enemySprites.length - 1) ? (byte) 0 : activeEnemy;
					if (enemyFlags[activeEnemy][0] != -1) {
						selectEnemy(activeEnemy);
						break;
					}
				}
			} else if (GameCanvas.consumeKey(4)) {
				for (byte i = 0; i < enemySprites.length; i++) {
					activeEnemy = --activeEnemy < 0 ? (byte) (enemySprites.length - 1) : activeEnemy;
					if (enemyFlags[activeEnemy][0] != -1) {
						selectEnemy(activeEnemy);
						break;
					}
				}
			}
		}
		if (GameCanvas.consumeKey(144)) {
			chooseAction(0);
			return;
		}
		if (GameCanvas.consumeKey(768)) {
			if (!skillMode) {
				setBattleStep(1);
			} else {
				setBattleStep(3);
			}
			menuState = 0;
		}
	}

	private void updateSkillMenu() {
		if (GameScreen3.dialogOpen) {
			if (GameCanvas.consumeKey(144)) {
				GameScreen3.dialogOpen = false;
			}
			return;
		}
		switch (subState) {
		case 0:
			GameScreen.getInstance().handleScroll(1);
			if (GameCanvas.consumeKey(768)) {
				setBattleStep(1);
				return;
			}
			// A skill is accepted only when its slot is filled (column 1 non-zero) and the hero
			// has at least its MP cost (column 7); otherwise a message is shown.
			if (GameCanvas.consumeKey(144)
					&& ActorList.skillSlots[ActorList.party[activeHero]][GameScreen.slot][1] != 0) {
				currentSkill = (byte) GameScreen.selectedId;
				if (ActorList.mp[ActorList.party[activeHero]] < GameTables.skills[currentSkill][7]) {
					DialogBox.getInstance().open(-6,
							"Mana kh\u00f4ng \u0111u\u0309\uff0ckh\u00f4ng th\u00ea\u0309 s\u01b0\u0309 du\u0323ng!"
									.toCharArray());
					break;
				}
				byte target = (byte) GameTables.skills[currentSkill][2];
				targetMode = (byte) GameTables.skills[currentSkill][5];
				statusEffect = (byte) GameTables.skills[currentSkill][6];
				// The status slot takes the skill's level (its learnt column) and, as its chance,
				// the skill's cost.
				if (statusEffect != 0) {
					slotLevels[statusEffect - 1] = ActorList.skillSlots[ActorList.party[activeHero]][GameScreen.slot][1];
					slotCosts[statusEffect - 1] = GameTables.skills[currentSkill][7];
				}
				// Skill column 2 picks the target side: 0 opens enemy targeting, and 1 opens ally
				// targeting starting from the acting hero.
				switch (target) {
				case 0:
					setBattleStep(2);
					return;
				case 1:
					subState = 1;
					targetIndex = activeHero;
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 1:
			switch (targetMode) {
			case 0:
				if (GameCanvas.consumeKey(4)) {
					for (byte i = 0; i < ActorList.party.length; i++) {
						targetIndex = ++targetIndex > (byte) (ActorList.party.length - 1) ? (byte) 0 : targetIndex;
						if (heroFlags[ActorList.party[targetIndex]][0] != -1) {
							break;
						}
					}
					break;
				}
				if (GameCanvas.consumeKey(8)) {
					for (byte i = 0; i < ActorList.party.length; i++) {
						targetIndex = --targetIndex < 0 ? (byte) (ActorList.party.length - 1) : targetIndex;
						if (heroFlags[ActorList.party[targetIndex]][0] != -1) {
							break;
						}
					}
				}
				break;
			default:
				break;
			}
			if (GameCanvas.consumeKey(768)) {
				subState = 0;
				return;
			}
			if (GameCanvas.consumeKey(144)) {
				// Confirming an ally target goes to subState 2, where paint plays the heal.
				subState = 2;
				ActorList.mp[ActorList.party[activeHero]] -= GameTables.skills[currentSkill][7];
				System.out.println("\u8ba1\u7b97\u52a0\u8840\u7684\u6570\u503c");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Item flow: 0 lets GameScreen run the item list, 1 picks a living ally, and 2 heals
	 * gradually, consumes the item and may end the turn.
	 */
	private void updateItemMenu() {
		switch (subState) {
		case 0:
			GameScreen.getInstance().handleMenuInput(1);
			return;
		case 1:
			switch (GameScreen.targetMode) {
			case 0:
				if (GameCanvas.consumeKey(4)) {
					for (byte i = 0; i < ActorList.party.length; i++) {
						targetIndex = ++targetIndex > (byte) (ActorList.party.length - 1) ? (byte) 0 : targetIndex;
						if (heroFlags[ActorList.party[targetIndex]][0] != -1) {
							break;
						}
					}
					break;
				}
				if (GameCanvas.consumeKey(8)) {
					for (byte i = 0; i < ActorList.party.length; i++) {
						targetIndex = --targetIndex < 0 ? (byte) (ActorList.party.length - 1) : targetIndex;
						if (heroFlags[ActorList.party[targetIndex]][0] != -1) {
							break;
						}
					}
				}
				break;
			default:
				break;
			}
			if (GameCanvas.consumeKey(144)) {
				GameScreen.getInstance();
				// After applying the item it queues heal markers: item column 2 for each living
				// hero when the item targets all, the same value for one target, or the target's
				// full max HP when actionCode is 7.
				GameScreen.useItem(GameScreen.targetMode, targetIndex);
				if (GameScreen.targetMode != 0) {
					int[] heal = new int[3];
					for (int i = 0; i < heroSprites.length; i++) {
						if (heroFlags[i][0] != -1) {
							heal[i] = GameTables.itemInfo[GameScreen.selectedId][2];
							addEffect(3, heal[i], heroPositions[i][0], heroPositions[i][1]);
						}
					}
				} else if (GameScreen.resultCode != 7) {
					addEffect(3, GameTables.itemInfo[GameScreen.selectedId][2], heroPositions[targetIndex][0],
							heroPositions[targetIndex][1]);
				} else if (ActorList.party[targetIndex] == 0) {
					addEffect(3, ActorList.baseStat(0, ActorList.party[targetIndex], 1), heroPositions[targetIndex][0],
							heroPositions[targetIndex][1]);
				} else {
					addEffect(3, ActorList.companionStat(ActorList.party[targetIndex] - 1, 1),
							heroPositions[targetIndex][0], heroPositions[targetIndex][1]);
				}
				subState = 2;
				return;
			}
			if (GameCanvas.consumeKey(768)) {
				subState = 0;
				return;
			}
			break;
		case 2:
			GameScreen.frameTimer++;
			// Heals in tenths over at most 25 frames while the float runs. A total of 95 gives
			// steps of 9: ten frames heal 90, the eleventh raises the counter to 99, overshoots,
			// and heals the remaining 5.
			if (animFrame <= (byte) (moveOffsets.length - 1) && GameScreen.frameTimer <= 25) {
				if (GameScreen.resultCode != 1) {
					short total;
					if (GameScreen.resultCode == 7) {
						if (ActorList.party[targetIndex] == 0) {
							total = ActorList.baseStat(0, ActorList.party[targetIndex], 1);
						} else {
							total = ActorList.companionStat(ActorList.party[targetIndex] - 1, 1);
						}
					} else {
						total = GameTables.itemInfo[GameScreen.selectedId][2];
					}
					int step = total / (moveOffsets.length - 1);
					if (GameScreen.pendingCount >= total) {
						return;
					}
					if ((GameScreen.pendingCount += step) <= total) {
						GameScreen.getInstance();
						GameScreen.applyItemEffect(targetIndex, step);
						return;
					}
					GameScreen.getInstance();
					GameScreen.applyItemEffect(targetIndex, total - (GameScreen.pendingCount - step));
				}
				break;
			}
			GameScreen.frameTimer = 0;
			animFrame = 0;
			effectCount = 0;
			subState = 0;
			GameScreen3.dialogOpen = false;
			switch (GameScreen.resultCode) {
			case 1:
				break;
			default:
				ActorList.getInstance().useItem(ActorList.inventory, GameScreen.selectedId, 1, 0, true);
				resetHeroPositions();
				// Items whose column 5 is 1 use up the hero's turn: the active hero moves on as in
				// endHeroTurn, and the enemies act once everyone has gone.
				if (GameTables.itemInfo[GameScreen.selectedId][5] == 1) {
					for (byte i = 0; i < heroSprites.length; i++) {
						if (heroFlags[ActorList.party[i]][4] == -1) {
							heroStatusTurns[ActorList.party[i]][3]++;
							if (heroStatusTurns[ActorList.party[i]][3] == 3) {
								heroFlags[ActorList.party[i]][4] = 0;
								heroStatusTurns[ActorList.party[i]][3] = 0;
							}
						}
						activeHero = ++activeHero > (byte) (heroSprites.length - 1) ? (byte) 0 : activeHero;
						if (heroFlags[ActorList.party[activeHero]][0] != -1) {
							break;
						}
						turnsSkipped++;
					}
					turnsSkipped++;
					if (turnsSkipped >= ActorList.party.length) {
						turnsSkipped = 0;
						setState((byte) 3);
					}
					menuState = 0;
					setBattleStep(1);
				}
				break;
			}
			GameScreen.resultCode = 0;
			GameScreen.pendingCount = 0;
			setBattleStep(1);
			return;
		default:
			break;
		}
	}

	/**
	 * Shows the escape message for 24 frames, then acts on actionCode: 1 passes the turn to the
	 * enemies, 2 revives downed heroes at 10 HP and closes the battle.
	 */
	private void updateEscape() {
		if (++GameScreen.frameTimer < 25) {
			int message = 0;
			switch (GameScreen.resultCode) {
			case 1:
				message = 60;
				break;
			case 2:
				message = 59;
				break;
			default:
				break;
			}
			DialogBox.getInstance().setMenuItem(0, message, 0, 0, 0);
			return;
		}
		switch (GameScreen.resultCode) {
		case 1:
			setState((byte) 3);
			setSubPhase(0);
			break;
		case 2:
			for (int i = 0; i < ActorList.party.length; i++) {
				if (heroFlags[ActorList.party[i]][0] == -1) {
					heroFlags[ActorList.party[i]][0] = 0;
					ActorList.hp[ActorList.party[i]] = 10;
				}
			}
			release();
			finishBattle();
			break;
		default:
			break;
		}
		GameScreen.frameTimer = 0;
		turnsSkipped = 0;
		GameScreen3.dialogOpen = false;
	}

	/**
	 * Caches the enemy's name and current HP for the status panel.
	 */
	private void selectEnemy(int index) {
		currentEnemyName = enemyNames[index];
		currentEnemyHp = enemyHp[index];
	}

	private void setSubPhase(int value) {
		banner = "";
		subPhase = (byte) value;
	}

	/**
	 * Enemy turn logic. 0 picks a random starting enemy, 1 moves to the next living, non-stunned
	 * one, 2 chooses an action, and 3 rolls the hit against activeHero. The hit is then played by
	 * paint in subPhase 4.
	 */
	private void updateEnemyTurn() {
		switch (subPhase) {
		case 0:
			activeEnemy = (byte) RandomUtil.between(0, enemySprites.length - 1);
			setSubPhase(1);
			return;
		case 1:
			for (byte i = 0; i < enemySprites.length; i++) {
				activeEnemy = ++activeEnemy > (byte) (enemySprites.length - 1) ? (byte) 0 : activeEnemy;
				if (enemyFlags[activeEnemy][0] != -1) {
					break;
				}
			}
			skipStunned(1, 0);
			setSubPhase(2);
			return;
		case 2:
			chooseAction(1);
			return;
		case 3: {
			statusEffect = (byte) GameTables.enemies[enemyTypeIds[activeEnemy]][10];
			byte enemy = activeEnemy;
			byte hero = activeHero;
			int attack = GameTables.enemies[enemyTypeIds[enemy]][6];
			byte heroId = ActorList.party[hero];
			short evasion;
			if (heroId == 0) {
				evasion = ActorList.baseStat(0, heroId, 6);
			} else {
				evasion = ActorList.companionStat(heroId - 1, 6);
			}
			int result;
			// The hit lands when random(0, 99) exceeds the hero's evasion (stat 6), so an evasion
			// of 10 lets 89 of the 100 values land.
			if (RandomUtil.between(0, 99) > evasion) {
				dodged = false;
				int defense;
				if (heroId == 0) {
					defense = ActorList.baseStat(0, heroId, 4);
				} else {
					defense = ActorList.companionStat(heroId - 1, 4);
				}
				if (heroFlags[heroId][1] == -1) {
					defense -= defenseBreak(0, defense, heroId);
				}
				// Damage is k * attack * attack / (attack + defence), with k from
				// ActorList.constants[16][0]. With k of 1, attack 40 and defence 20, that is 1600
				// / 60 = 26.
				damage = ActorList.constants[16][0] * attack * attack / (attack + defense);
				critical = false;
				// A 5 percent critical doubles the damage, and any result below 1 becomes 1.
				if (RandomUtil.between(0, 99) < 5) {
					critical = true;
					dodgeCritSprite.setAction(1);
					dodgeCritSprite.setVisible(true);
					damage <<= 1;
				}
				result = 1;
				damage = damage <= 0 ? 1 : damage;
			} else {
				dodged = true;
				dodgeCritSprite.setAction(0);
				dodgeCritSprite.setVisible(true);
				result = 2;
			}
			addEffect(result, damage, heroSprites[hero].x, heroSprites[hero].y);
			setSubPhase(4);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Loads the battle UI. Enemy status icons are sized from enemySprites, so this must run after
	 * createEnemies.
	 */
	private void loadUi() {
		commandCursor = SpriteAsset.load("/u/ui_battle03");
		menuSprites = new Sprite[3];
		for (int i = 0; i < menuSprites.length; i++) {
			menuSprites[i] = Sprite.copy(commandCursor);
		}
		backgroundImage = ImageLoader.load("/u/fBack0");
		statusTemplate = SpriteAsset.load("/u/gx_06");
		heroStatusSprites = new Sprite[3];
		for (int i = 0; i < 3; i++) {
			heroStatusSprites[i] = Sprite.copy(statusTemplate);
		}
		enemyStatusSprites = new Sprite[enemySprites.length];
		for (int i = 0; i < enemySprites.length; i++) {
			enemyStatusSprites[i] = Sprite.copy(statusTemplate);
		}
		labelBackImage = ImageLoader.load("/u/n3Back");
		arrowImage = ImageLoader.load("/u/zhibiao");
		dodgeCritSprite = SpriteAsset.load("/u/shanbibaoji");
		menuImages = new Image[2];
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = ImageLoader.load(new StringBuffer().append("/u/ui").append(i).toString());
		}
		attackEffect = SpriteAsset.load("/u/gx_05");
	}

	/**
	 * Loads effect sprites 0 to 5, where slot 5 comes from a different file name, plus the
	 * ultimate's effect.
	 */
	private void loadEffects() {
		effectSprites = new Sprite[6];
		for (int i = 0; i < effectSprites.length; i++) {
			if (i == 5) {
				effectSprites[i] = SpriteAsset.load("/u/gx_07");
			} else {
				effectSprites[i] = SpriteAsset.load(new StringBuffer().append("/u/gx_0").append(i).toString());
			}
		}
		ultimateEffect = SpriteAsset.load("/n/40");
	}

	public final void setPendingAction(byte action, byte param1, byte param2) {
		this.pendingAction = action;
		this.pendingArg = param1;
		this.pendingArg2 = param2;
	}

	/**
	 * Sets a fixed formation before loading: a non-zero mode uses bossType, baseType and
	 * forceCount instead of the random rolls.
	 */
	public final void setBattleMode(byte mode, byte bossType, byte baseType, byte forceCount) {
		this.battleMode = mode;
		this.bossType = bossType;
		this.baseEnemyType = baseType;
		this.enemyCount = forceCount;
	}

	/**
	 * Builds the enemies. A random encounter rolls the count from the party size: with two heroes
	 * a roll under 10 gives one enemy, under 60 two, otherwise three. Each type is rolled within
	 * one of difficulty and floored at 0. Fixed battles place the boss first, or in the middle of
	 * three, and raise a lone boss by 30 pixels.
	 */
	private void createEnemies() {
		if (battleMode == 0) {
			byte roll = (byte) RandomUtil.between(0, 100);
			switch (ActorList.party.length) {
			case 1:
				if (roll < 70) {
					enemyCount = 1;
					break;
				}
				enemyCount = 2;
				break;
			case 2:
				if (roll < 10) {
					enemyCount = 1;
					break;
				}
				if (roll < 60) {
					enemyCount = 2;
					break;
				}
				enemyCount = 3;
				break;
			case 3:
				if (roll < 5) {
					enemyCount = 1;
					break;
				}
				if (roll < 25) {
					enemyCount = 2;
					break;
				}
				enemyCount = 3;
				break;
			default:
				break;
			}
			baseEnemyType = difficulty;
		}
		// All per-enemy arrays are sized to enemyCount, which must be 1 to 3 to match
		// enemyLayouts.
		enemySprites = new Sprite[enemyCount];
		enemyPositions = new short[enemyCount][2];
		enemyFlags = new byte[enemyCount][5];
		enemyStatusTurns = new byte[enemyCount][4];
		enemyHp = new int[enemyCount];
		enemyTypeIds = new byte[enemyCount];
		enemyNames = new short[enemyCount][];
		enemyMaxHp = new int[enemyCount];
		for (byte i = 0; i < enemyCount; i++) {
			enemyPositions[i][0] = (short) (enemyLayouts[enemyCount - 1][i][0] + 120);
			enemyPositions[i][1] = (short) (enemyLayouts[enemyCount - 1][i][1] + 150);
			int shared = 0;
			byte type = 0;
			if (battleMode == 0) {
				byte rolled = (byte) RandomUtil.between(baseEnemyType - 1, baseEnemyType + 1);
				type = rolled < 0 ? (byte) 0 : rolled;
				enemyTypeIds[i] = type;
			} else {
				enemyTypes = new byte[enemyCount];
				switch (enemyCount) {
				case 1:
					enemyTypes[0] = bossType;
					enemyPositions[i][1] -= 30;
					break;
				case 2:
					enemyTypes[0] = bossType;
					enemyTypes[1] = baseEnemyType;
					break;
				case 3:
					enemyTypes[0] = baseEnemyType;
					enemyTypes[1] = bossType;
					enemyTypes[2] = baseEnemyType;
					break;
				default:
					break;
				}
				enemyTypeIds = enemyTypes;
			}
			if (battleMode != 0) {
				enemyHp[i] = GameTables.enemies[enemyTypes[i]][4];
				enemyMaxHp[i] = GameTables.enemies[enemyTypes[i]][4];
				musicId = 2;
			} else {
				enemyHp[i] = GameTables.enemies[type][4];
				enemyMaxHp[i] = GameTables.enemies[type][4];
				musicId = 1;
			}
			// enemies of the same type share one loaded sprite
			for (byte j = 0; j < i; j++) {
				if (enemyTypeIds[i] == enemyTypeIds[j]) {
					enemySprites[i] = Sprite.copy(enemySprites[j]);
					enemySprites[i].renderMode = 0;
					shared = 1;
					break;
				}
			}
			// A type not seen in an earlier slot loads its sprite by the name in enemy column 11.
			if (shared == 0) {
				enemySprites[i] = SpriteAsset.load(new StringBuffer().append("/u/battle_")
						.append(GameTables.enemies[enemyTypeIds[i]][11]).toString());
				enemySprites[i].renderMode = 0;
			}
			enemySprites[i].setPosition(enemyPositions[i][0], enemyPositions[i][1]);
			enemySprites[i].setHome(enemyPositions[i][0], enemyPositions[i][1]);
			if (battleMode == 0) {
				enemyNames[i] = GameTables.enemyNames[type];
			} else {
				enemyNames[i] = GameTables.enemyNames[enemyTypes[i]];
			}
			enemySprites[i].setAction(0);
			enemySprites[i].frameDelay = 3;
			// Mode 66 makes paintField animate the enemy with the sprite's own advance.
			enemySprites[i].renderMode = 66;
		}
		shadowSprites = new Sprite[enemySprites.length];
		for (int i = 0; i < shadowSprites.length; i++) {
			shadowSprites[i] = Sprite.copy(enemySprites[i]);
		}
		enemyDefeated = new byte[enemyCount];
	}

	/**
	 * Sets the phase and runs its setup. Phase 1 starts a hero round on the first living,
	 * non-stunned hero. Phase 2 opens the command menu. Phase 5 hides the panels and, after a win,
	 * credits the rewards and queues a message for each.
	 */
	public final void setState(byte state) {
		this.phase = state;
		switch (state) {
		case 1:
			subPhase = 0;
			commandCursor.setAction(0);
			activeHero = 0;
			skipStunned(0, 0);
			updateHeroPoses();
			menuState = 0;
			return;
		case 2:
			setBattleStep(1);
			pointerPos = 0;
			return;
		case 5:
			setBattleStep(1);
			if (ActorList.canGainExp()) {
				outcome = 0;
			} else {
				outcome = 2;
			}
			menuState = 2;
			if (playerWon) {
				banner = "Chi\u00ea\u0301n th\u0103\u0301ng";
				actionQueue = new byte[20][4];
				if (ActorList.canGainExp()) {
					actionCount = 0;
					expGained = 0;
					// Experience per enemy is exp * (1 + (enemy level - lead hero level) * 25 /
					// 100) in integer maths: a level gap of 4 doubles it, a gap of 3 adds nothing,
					// and a negative total is raised to 1.
					for (byte i = 0; i < enemySprites.length; i++) {
						int exp = GameTables.enemies[enemyTypeIds[i]][3];
						expGained += exp * (1 + (GameTables.enemies[enemyTypeIds[i]][1] - ActorList.levels[0]) * 25 / 100);
						if (expGained <= 0) {
							expGained = 1;
						}
					}
					if (Shop.purchases[4] < 0) {
						expGained = 2 * expGained;
					}
					int slot = 0;
					byte hero = ActorList.party[0];
					// The lead hero gains the experience: a downed lead queues a zero entry, and a
					// hero at level 99 has its experience reset to 0.
					if (heroFlags[hero][0] == -1) {
						actionQueue[actionCount][0] = 0;
						actionQueue[actionCount][1] = hero;
						actionQueue[actionCount][2] = 0;
						actionQueue[actionCount][3] = 0;
						actionCount++;
					} else {
						if (ActorList.levels[hero] < 99) {
							actionQueue[actionCount][0] = 0;
							actionQueue[actionCount][1] = hero;
							actionQueue[actionCount][2] = (byte) (expGained >> 8);
							actionQueue[actionCount][3] = (byte) expGained;
							actionCount++;
							ActorList.exp[hero] += expGained;
						} else {
							ActorList.exp[hero] = 0;
						}
						if (heroFlags[hero][0] != -1) {
							if (ActorList.levels[hero] < 99) {
								// Spends the experience on as many levels as it covers, up to
								// level 99, refreshing stats on each level below 99, and queues
								// one level-up message with the final level.
								for (int i = 0; i < 99; i++) {
									int needed = ActorList.expToNext((int) hero);
									if (ActorList.exp[hero] < needed) {
										break;
									}
									ActorList.exp[hero] -= needed;
									ActorList.levels[hero]++;
									if (ActorList.levels[hero] >= 99) {
										ActorList.levels[hero] = 99;
									}
									if (ActorList.levels[hero] < 99) {
										ActorList.refreshHero(hero);
										ActorList.refreshCompanion(0);
										ActorList.refreshCompanion(1);
									}
									if (slot == 0) {
										updateHeroPoses();
									}
									levelUpPending = true;
								}
								if (levelUpPending) {
									actionQueue[actionCount][0] = 1;
									actionQueue[actionCount][1] = hero;
									actionQueue[actionCount][2] = (byte) ActorList.levels[hero];
									actionCount++;
									levelUpPending = false;
								}
							}
						}
					}
				} else {
					actionCount = 2;
				}
				// Gold, crystals and score are summed as shorts and stored as high and low bytes
				// for the result dialogs.
				short gold = 0;
				for (int i = 0; i < enemySprites.length; i++) {
					gold += GameTables.enemies[enemyTypeIds[i]][9];
				}
				if (gold > 0) {
					ActorList.getInstance();
					ActorList.addMoney(gold);
					actionQueue[actionCount][0] = 2;
					actionQueue[actionCount][1] = (byte) (gold >> 8);
					actionQueue[actionCount][2] = (byte) gold;
					actionCount++;
				}
				short crystals = 0;
				for (int i = 0; i < enemySprites.length; i++) {
					crystals += GameTables.enemies[enemyTypeIds[i]][8];
				}
				if (crystals > 0) {
					ActorList.getInstance();
					ActorList.addCrystals(crystals);
					actionQueue[actionCount][0] = 3;
					actionQueue[actionCount][1] = (byte) (crystals >> 8);
					actionQueue[actionCount][2] = (byte) crystals;
					actionCount++;
				}
				short score = 0;
				for (int i = 0; i < enemySprites.length; i++) {
					score += GameTables.enemies[enemyTypeIds[i]][2];
				}
				ActorList.getInstance();
				ActorList.addSoul(score);
				actionQueue[actionCount][0] = 5;
				actionQueue[actionCount][1] = (byte) (score >> 8);
				actionQueue[actionCount][2] = (byte) score;
				actionCount++;
				dropMode = (byte) RandomUtil.between(0, 1);
				if (dropMode > 0) {
					rollDrops((byte) 0);
				}
				if (killCount != -1) {
					// Kill-count titles: more than 10, at least 100, and at least 500. Granting
					// the last one sets killCount to -1, which stops counting.
					if (killCount > 10 && killCount < 100 && !ActorList.hasTitle((byte) 0)) {
						ActorList.grantTitle((byte) 0);
						actionQueue[actionCount][0] = 7;
						actionQueue[actionCount][1] = 0;
						actionCount++;
					} else if (killCount >= 100 && killCount < 500 && !ActorList.hasTitle((byte) 1)) {
						ActorList.grantTitle((byte) 1);
						actionQueue[actionCount][0] = 7;
						actionQueue[actionCount][1] = 1;
						actionCount++;
					} else if (killCount >= 500 && !ActorList.hasTitle((byte) 2)) {
						ActorList.grantTitle((byte) 2);
						actionQueue[actionCount][0] = 7;
						actionQueue[actionCount][1] = 2;
						actionCount++;
						killCount = -1;
					}
				}
				switch (pendingAction) {
				case 0:
					return;
				case 1:
					// An item-tied battle forces dropMode 1 so the required item is actually
					// added.
					dropMode = 1;
					addItemReward(pendingArg, 1);
					break;
				default:
					break;
				}
				return;
			}
			banner = "Th\u00e2\u0301t ba\u0323i";
			break;
		default:
			break;
		}
	}

	/**
	 * Records the command step. Step 2 also switches to the enemy panel and moves activeEnemy
	 * forward to a living enemy.
	 */
	public final void setBattleStep(int step) {
		switch (step) {
		case 2:
			menuState = 1;
			for (byte i = 0; i < enemySprites.length; i++) {
				if (activeEnemy < enemySprites.length) {
					if (enemyFlags[activeEnemy][0] != -1) {
						selectEnemy(activeEnemy);
					} else {
						activeEnemy = ++activeEnemy > (byte) (enemySprites.length - 1) ? (byte) 0 : activeEnemy;
						if (enemyFlags[activeEnemy][0] != -1) {
							selectEnemy(activeEnemy);
							break;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		this.subPhase = (byte) step;
	}

	/**
	 * Uses the last drop table whose column 0 lists the enemy type (the boss type when battleMode
	 * is 1), picks one item from list dropMode, and grants 1 to 5 of it in boss battles or 1 to 2
	 * otherwise. The item tied to the battle is skipped, because it is added separately.
	 */
	private void rollDrops(byte kind) {
		byte enemyType;
		if (battleMode == 1) {
			enemyType = bossType;
		} else {
			enemyType = baseEnemyType;
		}
		int table = 0;
		for (int i = 0; i < GameTables.dropTables.length; i++) {
			for (int j = 0; j < GameTables.dropTables[i][0].length; j++) {
				if (GameTables.dropTables[i][0][j] == enemyType) {
					table = i;
					break;
				}
			}
		}
		int[] ids = new int[1];
		for (int i = 0; i < 1; i++) {
			int pick = RandomUtil.between(0, GameTables.dropTables[table][dropMode].length - 1);
			ids[i] = GameTables.dropTables[table][dropMode][pick];
		}
		for (int i = 0; i < ids.length; i++) {
			if (kind == 0) {
				int amount;
				if (battleMode == 1) {
					amount = RandomUtil.between(1, 5);
				} else {
					amount = RandomUtil.between(1, 2);
				}
				if (pendingAction != 0) {
					if (ids[i] != pendingArg) {
						addItemReward(ids[i], amount);
					}
				} else {
					addItemReward(ids[i], amount);
				}
			} else {
				int amount = RandomUtil.between(1, 2);
				addItemReward(ids[i], amount);
			}
		}
	}

	/**
	 * Queues the item message whatever dropMode is, but adds to the inventory only when dropMode
	 * is 1.
	 */
	private void addItemReward(int itemId, int amount) {
		switch (dropMode) {
		case 1:
			ActorList.getInstance();
			ActorList.addItem(ActorList.inventory, itemId, amount, 0);
			break;
		default:
			break;
		}
		actionQueue[actionCount][0] = 4;
		actionQueue[actionCount][1] = (byte) itemId;
		actionQueue[actionCount][2] = (byte) amount;
		actionCount++;
	}

	/**
	 * Revives every party hero, clears statuses, refreshes stats, and shows hero id 2 again, since
	 * that sprite is hidden rather than posed when down.
	 */
	public final void restoreHeroes() {
		menuState = 0;
		for (byte i = 0; i < ActorList.party.length; i++) {
			byte hero = ActorList.party[i];
			heroFlags[hero][0] = 0;
			clearStatus(0, i);
			heroSprites[i].setAction(0);
			if (hero == 0) {
				ActorList.refreshHero(hero);
			} else if (hero == 1) {
				ActorList.refreshCompanion(hero - 1);
			} else if (hero == 2) {
				ActorList.refreshCompanion(hero - 1);
				heroSprites[i].setVisible(true);
			}
		}
	}

	/**
	 * Runs the first event of kind 102 matching stageCode and stageIndex for a record with that
	 * code that has not been used, marks the record done, and flags the stage as cleared. Without
	 * records it runs the event script directly.
	 */
	private static void applyStageSelection() {
		if (stageRecords != null) {
			for (int i = 0; i < stageRecords.length; i++) {
				if (stageRecords[i][0] == stageCode && stageRecords[i][1] == 0) {
					for (int j = 0; j < Effects.getInstance().events.length; j++) {
						if (Effects.getInstance().events[j][0] == 102 && Effects.getInstance().events[j][1] == stageCode
								&& Effects.getInstance().events[j][2] == stageIndex) {
							Effects.getInstance().eventIndex = j;
							stageRecords[i][1] = 1;
							GameScreen3.getInstance().eventInBattle = 1;
							stageCleared = true;
							Effects.getInstance().run();
							return;
						}
					}
				}
			}
			return;
		}
		Effects.getInstance().run();
	}

	/**
	 * The cursor uses action 1 on the ultimate position and action 0 elsewhere.
	 */
	private void updateCursorFrame(int index) {
		switch (index) {
		case 5:
			commandCursor.setAction(1);
			return;
		default:
			commandCursor.setAction(0);
			return;
		}
	}

	/**
	 * Computes a hero's damage into damage or damageList and queues markers. A normal attack (kind
	 * 0) can miss against enemy evasion (column 5) and can crit on the hero's stat 5. Skills (kind
	 * 1) cannot miss or crit and scale by skill power (column 8).
	 */
	private void calcHeroDamage(int hero, int target, int kind, int mode) {
		byte heroId = ActorList.party[hero];
		short attack;
		if (heroId == 0) {
			attack = ActorList.baseStat(0, heroId, 3);
		} else {
			attack = ActorList.companionStat(heroId - 1, 3);
		}
		switch (kind) {
		case 0: {
			dodged = false;
			int evasion = GameTables.enemies[enemyTypeIds[target]][5];
			int result;
			if (RandomUtil.between(0, 99) > evasion) {
				int defense = GameTables.enemies[enemyTypeIds[target]][7];
				if (enemyFlags[target][1] == -1) {
					defense -= defenseBreak(1, defense, target);
				}
				// With k of 1, attack 60 and defence 40, base damage is 3600 / 100 = 36; over
				// three hits each hit deals 12 plus or minus 5.
				damage = ActorList.constants[16][0] * attack * attack / (attack + defense);
				damage = damage / attackSequences[heroId][0] + RandomUtil.between(-5, 5);
				int critRoll = RandomUtil.between(0, 99);
				short critChance;
				if (heroId == 0) {
					critChance = ActorList.baseStat(0, heroId, 5);
				} else {
					critChance = ActorList.companionStat(heroId - 1, 5);
				}
				if (critRoll < critChance) {
					critical = true;
					dodgeCritSprite.setAction(1);
					dodgeCritSprite.setVisible(true);
					damage <<= 1;
				}
				damage = damage <= 0 ? 1 : damage;
				result = 1;
			} else {
				dodged = true;
				dodgeCritSprite.setAction(0);
				dodgeCritSprite.setVisible(true);
				result = 2;
			}
			addEffect(result, damage, enemySprites[activeEnemy].x, enemySprites[activeEnemy].y);
			return;
		}
		case 1:
			switch (mode) {
			case 0: {
				int defense = GameTables.enemies[enemyTypeIds[target]][7];
				short power = GameTables.skills[currentSkill][8];
				if (enemyFlags[target][1] == -1) {
					defense -= defenseBreak(1, defense, target);
				}
				// Power is a percentage: 150 turns a base of 36 into 54, which is then split
				// across the skill's hit count.
				damage = ActorList.constants[16][0] * attack * attack / (attack + defense) * power / 100;
				damage = damage / skillSequences[currentSkill][0] + RandomUtil.between(-5, 5);
				damage = damage <= 0 ? 1 : damage;
				addEffect(1, damage, enemySprites[activeEnemy].x, enemySprites[activeEnemy].y);
				return;
			}
			case 1: {
				// Every living enemy gets its own damage, with its own defence and break, stored
				// by slot for the apply step.
				damageList = new int[enemySprites.length];
				short power = GameTables.skills[currentSkill][8];
				for (int i = 0; i < enemySprites.length; i++) {
					if (enemyFlags[i][0] != -1) {
						int defense = GameTables.enemies[enemyTypeIds[i]][7];
						if (enemyFlags[i][1] == -1) {
							defense -= defenseBreak(1, defense, i);
						}
						damageList[i] = ActorList.constants[16][0] * attack * attack / (attack + defense) * power / 100;
						damageList[i] = damageList[i] / skillSequences[currentSkill][0] + RandomUtil.between(-5, 5);
						damageList[i] = damageList[i] <= 0 ? 1 : damageList[i];
						addEffect(1, damageList[i], enemySprites[i].x, enemySprites[i].y);
					}
				}
				return;
			}
			default:
				return;
			}
		default:
			break;
		}
	}
}
