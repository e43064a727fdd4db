import java.io.DataInputStream;

/**
 * The event script engine. A scene's events ("/e/<sceneId>") are rows of shorts: a header
 * ({100} on load, {101, tile} an event tile, {102, stageCode, stageIndex} a battle stage)
 * followed by command rows up to END {0} or the next header. Text operands index the scene's
 * texts, targets index rows. A command that waits returns from run(); whoever sees the wait end
 * calls run() again, which goes on with the next row.
 */
public final class Effects {
	// The waits update() ends; 0 is a wait that another class ends by calling run().
	private static final byte DIALOG = 1, STORY = 2, HELP = 3;

	public static Effects instance;
	// NPC names (dialog kind k is titled names[k-1]) and scene names, from "/e/n".
	public static String[] names = new String[0];
	public static String[] sceneNames = { "" };
	public static Sprite[] partyBubbles = new Sprite[0];
	// Row of the scene's load event, run when the load ends.
	public static int loadEvent = -1;
	public short[][] events = new short[0][];
	public int eventIndex = -1;
	// Copy of the running command row; GameScreen3 counts values[3] down while shaking.
	public short[] values = new short[4];
	private String[] texts = new String[0];
	private byte wait;
	private int menuIndex;

	private Effects() {
	}

	public static Effects getInstance() {
		if (instance == null) {
			instance = new Effects();
		}
		return instance;
	}

	// "/e/n": u8 count, names (readUTF); u8 count, scene names.
	public static void loadNames() {
		try {
			DataInputStream in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/e/n"));
			names = new String[in.readUnsignedByte()];
			for (int i = 0; i < names.length; i++) {
				names[i] = in.readUTF();
			}
			sceneNames = new String[in.readUnsignedByte()];
			for (int i = 0; i < sceneNames.length; i++) {
				sceneNames[i] = in.readUTF();
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Load step 0: drops the running event and every wait that would later resume it, and the
	 * screen effects it left on.
	 */
	public static void reset() {
		Effects e = getInstance();
		e.eventIndex = -1;
		e.wait = 0;
		loadEvent = -1;
		GameScreen3 gs = GameScreen3.getInstance();
		GameScreen3.dialogOpen = false;
		DialogBox.visible = false;
		GameScreen3.animationPlaying = false;
		gs.animation = null;
		gs.fading = false;
		GameScreen3.fadeMode = 0;
		GameScreen3.scrolling = false;
		GameScreen3.draining = false;
		gs.typing = false;
		GameScreen3.helpVisible = false;
		GameScreen3.subSceneActive = false;
		gs.flashEffect = false;
	}

	public static void run(int headerIndex) {
		if (headerIndex >= 0) {
			getInstance().eventIndex = headerIndex;
			getInstance().run();
		}
	}

	/**
	 * Load step 6. "/e/<sceneId>": u16 rows, each u8 length and that many s16; u16 texts, each
	 * readUTF. A scene without the file has no events.
	 */
	public void init() {
		events = new short[0][];
		try {
			DataInputStream in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/e/" + World.getInstance().sceneId));
			events = new short[in.readUnsignedShort()][];
			for (int i = 0; i < events.length; i++) {
				events[i] = new short[in.readUnsignedByte()];
				for (int j = 0; j < events[i].length; j++) {
					events[i][j] = in.readShort();
				}
			}
			texts = new String[in.readUnsignedShort()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = in.readUTF();
			}
			in.close();
		} catch (Exception e) {
		}
		loadEvent = -1;
		for (int i = 0; i < events.length && loadEvent < 0; i++) {
			if (events[i][0] == 100) {
				loadEvent = i;
			}
		}
		eventIndex = -1;
	}

	// Each frame in GameScreen3 state 6: serves the wait, or gives control back once no event runs.
	public void update() {
		GameScreen3 gs = GameScreen3.getInstance();
		if (eventIndex < 0) {
			if (gs.state == 6) {
				gs.setState(1);
			}
			return;
		}
		switch (wait) {
		case DIALOG:
			if (!GameScreen3.dialogOpen) {
				run();
			}
			break;
		case STORY:
			// Fire or a tap shows the whole page, then goes on.
			if (GameCanvas.isInRect(GameCanvas.screenRect) || GameCanvas.consumeKey(16)) {
				if (gs.charsShown < gs.textChars.length) {
					gs.charsShown = (short) gs.textChars.length;
				} else {
					gs.typing = false;
					run();
				}
			}
			break;
		case HELP:
			if (GameCanvas.consumeKey(256)) {
				GameScreen3.helpVisible = false;
				run();
			}
		}
	}

	/**
	 * Goes on with the row after eventIndex until a command waits or the event ends. Events run in
	 * GameScreen3 state 6; a battle stage event (GameScreen3.eventInBattle 1) hands back to the battle.
	 */
	public void run() {
		if (eventIndex < 0) {
			return;
		}
		GameScreen3 gs = GameScreen3.getInstance();
		if (gs.state != 6) {
			gs.setState(6);
		}
		wait = 0;
		while (++eventIndex < events.length && events[eventIndex][0] != 0 && events[eventIndex][0] < 100) {
			values = new short[events[eventIndex].length];
			System.arraycopy(events[eventIndex], 0, values, 0, events[eventIndex].length);
			if (execute(values, gs)) {
				return;
			}
		}
		eventIndex = -1;
		if (gs.state == 6) {
			gs.setState(gs.eventInBattle == 1 ? 3 : 1);
		}
	}

	// Runs one command row; true when the event has to wait.
	private boolean execute(short[] v, GameScreen3 gs) {
		switch (v[0]) {
		case 1: // SAY kind, text
			DialogBox.getInstance().open(v[1], texts[v[2]].toCharArray());
			wait = DIALOG;
			return true;
		case 2: // TITLE text, text: two centred lines
			DialogBox.getInstance().showSubtitled(texts[v[1]], texts[v[2]]);
			wait = DIALOG;
			return true;
		case 3: // REWARD item, count: shown as "obtained" (label 56) and put in the inventory
			DialogBox.getInstance().setMenuItem(2, 56, 1, v[1], v[2]);
			ActorList.addItem(ActorList.inventory, v[1], v[2], 0);
			wait = DIALOG;
			return true;
		case 4: // TOAST text, ticks
			DialogBox.getInstance().setToast(texts[v[1]].toCharArray(), v[2]);
			return false;
		case 5: { // MENU type, kind, prompt, then per choice its text and target row
			String[] options = new String[(v.length - 2) / 2];
			options[0] = texts[v[3]];
			for (int i = 1; i < options.length; i++) {
				options[i] = texts[v[2 + 2 * i]];
			}
			DialogBox.getInstance().showMenu((byte) v[1], (byte) v[2], options);
			menuIndex = eventIndex;
			return true;
		}
		case 7: // IF_LEVEL min, target
			if (GameScreen3.storyLevel >= v[1]) {
				eventIndex = v[2] - 1;
			}
			return false;
		case 8: // SET_LEVEL level: the story's progress
			GameScreen3.storyLevel = (byte) v[1];
			return false;
		case 10: // ANIM id: "/n/<id>" played once over black, centred
			gs.animation = SpriteAsset.load("/n/" + v[1]);
			gs.animation.setPosition(120, 150);
			GameScreen3.animationPlaying = true;
			return true;
		case 11: { // EMOTE kind, action: the bubble over the first actor of that kind
			Sprite[] actors = World.getInstance().actors;
			int i = 0;
			while (actors[i].kind != v[1]) {
				i++;
			}
			bubble().setPosition(actors[i].x, actors[i].y);
			World.bubbleSprite.setAction(v[2]);
			GameScreen3.subState = 0;
			GameScreen3.subSceneActive = true;
			return false;
		}
		case 12: // ICONS action: the bubble over each party member
			partyBubbles = new Sprite[ActorList.party.length];
			for (int i = 0; i < partyBubbles.length; i++) {
				partyBubbles[i] = Sprite.copy(bubble());
				partyBubbles[i].setAction(v[1]);
				partyBubbles[i].setPosition(Party.members[ActorList.party[i]].x, Party.members[ActorList.party[i]].y);
			}
			GameScreen3.subState = 1;
			GameScreen3.subSceneActive = true;
			return false;
		case 13: // TINT colourHi, colourLo, alpha (0 = off)
			gs.fading = v[3] > 0;
			GameScreen3.fadeMode = 1;
			gs.fadeColor = v[1] << 16 | v[2] & 0xFFFF;
			gs.fadeStep = v[3];
			return false;
		case 14: // BLINK colourHi, colourLo, step: the screen fills with the colour, then clears
			gs.fading = true;
			GameScreen3.fadeMode = 2;
			gs.fadeAlpha = 0;
			gs.cycleCount = 0;
			gs.fadeColor = v[1] << 16 | v[2] & 0xFFFF;
			gs.fadeStep = v[3];
			return true;
		case 15: // SHAKE 0, 0, frames
			GameScreen3.scrolling = true;
			GameScreen3.draining = true;
			return true;
		case 16: // SCREEN mode: 0 off, 1 black, 2 blinking red border
			gs.flashEffect = v[1] != 0;
			gs.flashMode = (byte) v[1];
			return false;
		case 17: // WEATHER type (-1 off)
			gs.setEffect((byte) v[1]);
			return false;
		case 18: // STORY from, to: that part of the story text typed out
			gs.textChars = gs.storyText.substring(v[1], v[2]).toCharArray();
			gs.charsShown = 0;
			gs.typing = true;
			wait = STORY;
			return true;
		case 19: // HELP: the help page until the right soft key
			gs.textChars = GameScreen3.helpText.toCharArray();
			GameScreen3.helpVisible = true;
			wait = HELP;
			return true;
		case 21: { // GOTO scene, x, y, direction: loads that scene
			World w = World.getInstance();
			w.sceneId = v[1];
			w.startX = v[2];
			w.startY = v[3];
			w.startDirection = v[4];
			eventIndex = -1;
			gs.setState(0);
			return true;
		}
		case 26: { // STAGES stageIndex, codes: the battle stages that run {102, code, stageIndex}
			BattleScreen.stageRecords = new byte[v.length - 2][2];
			for (int i = 2; i < v.length; i++) {
				BattleScreen.stageRecords[i - 2][0] = (byte) v[i];
			}
			BattleScreen.stageIndex = (byte) v[1];
			return false;
		}
		case 28: // BATTLE mode, battleMode, bossType, baseType, count
			BattleScreen.mode = (byte) v[1];
			BattleScreen.getInstance().setBattleMode((byte) v[2], (byte) v[3], (byte) v[4], (byte) v[5]);
			gs.enterMenu();
			return true;
		case 29: // FLASH: the battle's white and red flash
			BattleScreen.getInstance().startFlash(1, 1);
			return true;
		case 30: // PAY: the full-version offer (item 0), answered by onPaid or onCancelled
			if (Shop.purchases[0] < 0) {
				return false;
			}
			GameScreen3.inputLocked = true;
			Shop.getInstance().open(Shop.getInstance().mainOption, 2);
			gs.setState(7);
			return true;
		case 31: // IF_FLAG type, target
			if (GameTables.typeFlags[v[1]]) {
				eventIndex = v[2] - 1;
			}
			return false;
		case 32: { // FLAG type: the world objects of that type turn to their used look
			GameTables.typeFlags[v[1]] = true;
			Sprite[] actors = World.getInstance().actors;
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] instanceof TileSprite && actors[i].kind == v[1]) {
					actors[i].setAction(1);
				}
			}
			return false;
		}
		case 33: { // JOIN hero: a companion joins the party and walks with it
			byte[] party = new byte[ActorList.party.length + 1];
			System.arraycopy(ActorList.party, 0, party, 0, ActorList.party.length);
			party[party.length - 1] = (byte) v[1];
			ActorList.party = party;
			ActorList.refreshCompanion(v[1] - 1);
			Party.getInstance().reset();
			return false;
		}
		case 34: // QUEST id, status: -1 hidden, 0 open, 1 done (its reward can be claimed)
			for (int i = 0; i < ActorList.quests.length; i++) {
				if (ActorList.quests[i][0] == v[1]) {
					ActorList.quests[i][1] = (byte) v[2];
				}
			}
			return false;
		case 35: // FORGE: the in-game menu's forge page opens
			GameScreen.getInstance().forgeOpen = true;
			return false;
		}
		return false;
	}

	// The speech bubbles "/n/1", loaded once per scene.
	private static Sprite bubble() {
		if (World.bubbleSprite == null) {
			World.bubbleSprite = SpriteAsset.load("/n/1");
		}
		return World.bubbleSprite;
	}

	// The choice made in the menu of the MENU row: go on at its target.
	public void select(int option) {
		eventIndex = events[menuIndex][3 + 2 * option] - 1;
		run();
	}

	// Tank bumped into event tile id: its {101, id} event starts, unless one runs already.
	public void trigger(int id) {
		if (GameScreen3.getInstance().state != 1) {
			return;
		}
		for (int i = 0; i < events.length; i++) {
			if (events[i][0] == 101 && events[i][1] == id) {
				eventIndex = i;
				run();
				return;
			}
		}
	}

	// The full version was bought: the event goes on after PAY.
	public void onPaid() {
		GameScreen3.inputLocked = false;
		Sound.play(Sound.currentTrack);
		run();
	}

	// The offer was turned down: the caller shows the PAY's menu again; the music comes back.
	public void onCancelled() {
		Sound.play(Sound.currentTrack);
	}
}
