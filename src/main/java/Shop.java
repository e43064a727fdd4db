/*
 * Runs an in-game shop as a small state machine on a singleton: open sets the offered item ids and
 * the mode, update reads keys each frame and moves between states, and paint draws whatever the
 * current state shows. The instance methods share static fields: menuItems, cursor, lines,
 * bodyChars and purchases. Static fields set by loadConfig (channel, codes, SMS address and text)
 * feed the menu layout and the send step. In state 5 a text message is sent. If it succeeds, the
 * selected item's reward is granted, state 3 is set and the game tables are saved; if it fails,
 * state 4 is set. Mode 0 starts on the item list; any other mode goes straight to the detail state
 * and a payment canvas for the first offered id.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javay.microedition.io.Connector;

public final class Shop {

	// per item: negative once a permanent item has been bought
	public static byte[] purchases = new byte[10];
	/**
	 * Filled by initOrder; state 3 in mode 0 reopens the list with this array, so initOrder must
	 * have run first or open fails on a null length.
	 */
	public static byte[] defaultOrder;
	/**
	 * Single-id option arrays that callers can pass to open to offer one item directly in a
	 * non-list mode.
	 */
	public byte[] goldOption = { 2 };
	public byte[] mainOption = { 0 };
	public byte[] killOption = { 6 };
	public byte[] reviveOption = { 8 };
	private String[] itemNames;
	private String[] ownedLines;
	/**
	 * Set by setChoice; after a purchase of item 2, value 1 or 2 decides which game screen is
	 * resumed, and any other value resumes nothing.
	 */
	public byte choice;
	/**
	 * Both codes keep this literal until loadConfig reads them; after that, an empty code removes
	 * its entry from the menu.
	 */
	public static String codeA = "null";
	public static String codeB = "null";
	/**
	 * Multiplier for the weights built in the static initializer.
	 */
	private static byte unit = 1;
	private static Shop instance;
	private static String smsAddress;
	private static String smsText;
	/**
	 * Result of the last sendSMS call; cleared on entering state 5.
	 */
	private boolean sent;
	private static String detailText;
	/**
	 * Header lines chosen by setLines for the selected id. Their count sets where the scrolling
	 * body begins in drawTextPanel.
	 */
	private static String[] lines;
	/**
	 * Body text kept as single chars so drawTextPanel can place one char per fixed-width cell and
	 * wrap by count.
	 */
	private static char[] bodyChars;
	/**
	 * Ids currently offered. cursor indexes this array, and each id also indexes itemNames,
	 * purchases and the switches in update.
	 */
	public static byte[] menuItems;
	/**
	 * priceId and priceCode are always set together by setCode and passed on to the payment
	 * canvas.
	 */
	private String priceCode;
	private int priceId;
	/**
	 * Parsed as an integer in loadConfig when both codes are present.
	 */
	public static String channel;
	private static boolean smsEnabled;
	/**
	 * 0 list, 1 detail, 2 already owned, 3 success, 4 send failed, 5 sending, 6 detail with a
	 * different back action.
	 */
	public byte state;
	public static byte cursor;
	private byte itemCount;
	public byte mode;
	private boolean pending;
	private String statusText;
	/**
	 * scrollRow is changed by update, while visibleRows and totalRows are recomputed on each
	 * drawTextPanel call. Scroll limits therefore use the values from the last paint.
	 */
	private int scrollRow;
	private int visibleRows;
	private int totalRows;
	private int blinkTick;

	static {
		int[] weights = { 2 * unit, 1 * unit, 1 * unit, 1 * unit, 1 * unit, 1 * unit, 1 * unit, 1 * unit,
				1 * unit, 1 * unit, 1 * unit, 1 * unit, 1 * unit, 1 * unit, 1 * unit, 1 * unit, 1 * unit,
				1 * unit };
		// Default used until loadConfig reads a value from the resource file.
		channel = "test";
		smsEnabled = false;
		bodyChars = "Th\u1ebb n\u00e0y ch\u1ec9 l\u00e0 $ 20 , d\u1ecbch v\u1ee5 \u0111i\u1ec7n tho\u1ea1i : 010 -55501234-100 x\u00e1c nh\u1eadn g\u01b0\u0309i d\u01b0\u0303 li\u1ec7u g\u1eedi"
				.toCharArray();
	}

	/**
	 * Stored as a byte; only 1 and 2 have an effect when item 2's purchase is resolved.
	 */
	public final void setChoice(int id)
	{
		choice = (byte) id;
	}
	public static void initOrder() {
		defaultOrder = (new byte[] { 1, 7, 2, 4, 3, 5, 9 });
	}

	/**
	 * Private so the only instance comes from getInstance.
	 */
	private Shop() {
		// Indexed by item id, not by list position (paint uses itemNames[menuItems[ix]]), so
		// offered ids must stay within 0 to 9.
		itemNames = new String[] { "M\u01a1\u0309 ra ba\u0309n chi\u0301nh", "C\u01b0\u0309a ha\u0300ng tu\u0300y th\u00e2n",
				"Tu\u0301i kim ti\u00ea\u0300n", "Tu\u0301i long tinh",
				"Nh\u00e2n \u0111\u00f4i kinh nghi\u00ea\u0323m", "Tu\u0301i \u00e2m h\u00f4\u0300n",
				"Gi\u00ea\u0301t ke\u0309 \u0111i\u0323ch trong nha\u0301y m\u0103\u0301t",
				"\u00c2m binh m\u01b0\u01a1\u0323n \u0111\u01b0\u01a1\u0300ng",
				"H\u00f4\u0300i sinh toa\u0300n b\u00f4\u0323", "Chi\u0300a kho\u0301a ba\u0309o r\u01b0\u01a1ng" };
		// Drawn in state 2 for permanent items already bought.
		ownedLines = (new String[] { "D\u1ecbch v\u1ee5 n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c m\u01a1\u0309",
				"Kh\u00f4ng c\u00e2\u0300n mua la\u0323i" });
		pending = false;
		statusText = null;
		scrollRow = 0;
		visibleRows = 0;
		totalRows = 0;
		blinkTick = 0;
	}

	/**
	 * Lazy creation without synchronization; the first call builds the instance and later calls
	 * return the same one.
	 */
	public static Shop getInstance() {
		if (instance == null) {
			instance = new Shop();
		}
		return instance;

	}
	/**
	 * Returns true only if the send call on tempConn completes without throwing; any exception
	 * gives false.
	 */
	public static boolean sewingSMS()
	{
		try
		{
			MessageConnection tempConn = null;
			tempConn.send(null);
		}catch(Exception e)
		{
			return false;
		}
		return true;
		
	}
	/**
	 * Synchronized, so two sends cannot overlap on this instance.
	 */
	private synchronized boolean sendSMS(String address, String message) {
		address = "sms://" + address;
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open(address);
			TextMessage sms = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			sms.setAddress(address);
			sms.setPayloadText(message);
			conn.send(sms);
			conn.close();
			sent = true;
		} catch (Exception e) {
			sent = false;
		}
		// Runs whether or not the send worked, before the result is returned.
		GameCanvas.getInstance().showNotify();
		return sent;
	}

	/**
	 * Maps an item id to a price id and its two-digit code. For example, id 6 gives 12 and "12".
	 * The default branch covers id 1 and any id without a case, giving 1 and "01"; its place among
	 * the cases does not change matching.
	 */
	private void setCode(byte code) {
		switch (code) {
		case 0:
			this.priceId = 2;
			this.priceCode = "02";
			break;
		default:
			this.priceId = 1;
			this.priceCode = "01";
			break;
		case 2:
			this.priceId = 6;
			this.priceCode = "06";
			break;
		case 3:
			this.priceId = 8;
			this.priceCode = "08";
			break;
		case 4:
			this.priceId = 7;
			this.priceCode = "07";
			break;
		case 5:
			this.priceId = 9;
			this.priceCode = "09";
			break;
		case 6:
			this.priceId = 12;
			this.priceCode = "12";
			break;
		case 7:
			this.priceId = 5;
			this.priceCode = "05";
			break;
		case 8:
			this.priceId = 11;
			this.priceCode = "11";
			break;
		case 9:
			this.priceId = 10;
			this.priceCode = "10";
			break;
		}
	}

	/**
	 * Fields must be read in the file's exact order: UTF channel, one skipped UTF, codeA, codeB,
	 * int background colour, overlay flag, one skipped byte, SMS flag, and then, only when that
	 * flag is set, address, text and one more discarded UTF.
	 */
	public static void loadConfig() {
		// Cleared first, so a read that fails early leaves empty SMS strings.
		smsAddress = "";
		smsText = "";
		// Fallback menu kept when reading stops before the code checks below.
		MenuScreen.getInstance().entries = new byte[] { 0, 1, 3, 2, 5 };
		DataInputStream in = new DataInputStream(Midlet.instance.getClass()
				.getResourceAsStream("/config.hy"));
		// Any exception ends loading quietly. Fields already read keep their new values and later
		// ones keep defaults.
		try {
			channel = in.readUTF();
			in.readUTF();
			codeA = in.readUTF();
			codeB = in.readUTF();
			GameScreen2.bgColor = in.readInt();

			// With both codes present the menu has 8 entries and the sixth depends on channel: 97
			// gives entry 13, anything else gives 11. A non-numeric channel throws
			// NumberFormatException here, which leaves the fallback menu and skips the remaining
			// reads.
			if (!codeA.equals("") && !codeB.equals("")) {
				if (Integer.parseInt(channel) == 97) {
					MenuScreen.getInstance().entries = new byte[] { 0, 1, 4,
							3, 2, 13, 12, 5 };
				} else {
					MenuScreen.getInstance().entries = new byte[] { 0, 1, 4,
							3, 2, 11, 12, 5 };
				}
			} else if (!codeA.equals("")) {
				MenuScreen.getInstance().entries = new byte[] { 0, 1, 4, 3,
						2, 11, 5 };
			} else if (!codeB.equals("")) {
				MenuScreen.getInstance().entries = new byte[] { 0, 1, 4, 3,
						2, 12, 5 };
			} else {
				MenuScreen.getInstance().entries = new byte[] { 0, 1, 4, 3,
						2, 5 };
			}
			// The flag picks overlay on with GameScreen2 state 0, or overlay off with state 1.
			if (in.readBoolean()) {
				GameScreen2.showOverlay = true;
				GameScreen2.setState((byte) 0);
			} else {
				GameScreen2.showOverlay = false;
				GameScreen2.setState((byte) 1);
			}
			in.readByte();
			smsEnabled = in.readBoolean();
			if (smsEnabled) {
				smsAddress = in.readUTF();
				smsText = in.readUTF();
				in.readUTF().toCharArray();
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the cursor and takes options as the offered ids. itemCount is a byte, so lists longer
	 * than 127 would wrap.
	 */
	public final void open(byte[] options, int mode) {
		this.mode = (byte) mode;
		cursor = 0;
		menuItems = options;
		itemCount = (byte) menuItems.length;
		switch (mode) {
		case 0:
			setState((byte) 0);
			break;

		default: {
			// Entering state 1 runs setCode and setLines for options[0] (cursor is 0). The
			// configure calls below depend on that, because they use the priceId and priceCode it
			// sets.
			setState((byte) 1);

			// Only first ids 0, 2, 6 and 8 reconfigure the payment canvas. For any other id, the
			// canvas is shown with its previous settings.
			if (options[0] == 0) {
				GameCanvas.getInstance().payCanvas
						.configure(false, priceId, "M\u01a1\u0309 ra ba\u0309n chi\u0301nh",
								"L\u01b0\u0303 ng\u0103\u0301m co\u0301 th\u00ea\u0309 hay kh\u00f4ng b\u0103\u0300ng quy\u0309 tu\u0300y hi\u00ea\u0323u l\u00ea\u0323nh 10 va\u0323n \u00e2m binh,bi\u0300nh pha\u0309n b\u00f4\u0323i phu\u0323c qu\u00f4\u0301c ,tr\u01a1\u0309 tha\u0300nh m\u00f4\u0323t thay m\u0103\u0323t thi\u00ean ki\u00eau?xin m\u01a1\u0309 ra tro\u0300 ch\u01a1i, cu\u0300ng nhau hoa\u0300n tha\u0300nh nghi\u00ea\u0323p l\u01a1\u0301n phu\u0323c qu\u00f4\u0301c\n",
								4, 16777215, 2111039, '\n', priceCode, "28", false,
								null);
			} else if (options[0] == 2) {
				GameCanvas
						.getInstance()
						.payCanvas
						.configure(false, priceId, "Tu\u0301i kim ti\u00ea\u0300n",
								"L\u00e2\u0323p t\u01b0\u0301c \u0111a\u0323t \u0111\u01b0\u01a1\u0323c 10000 va\u0300ng\uff0cth\u01b0\u01a1\u0309ng 2000 va\u0300ng\u3002",
								2, 16777215, 2111039, '\n', priceCode, "28", false,
								null);
			} else if (options[0] == 6) {
				GameCanvas.getInstance().payCanvas
						.configure(false, priceId, "Gi\u00ea\u0301t ke\u0309 \u0111i\u0323ch trong nha\u0301y m\u0103\u0301t",
								"G\u01a1\u0309i tin nh\u0103\u0301n,co\u0301 th\u00ea\u0309 l\u00e2\u0323p t\u01b0\u0301c chi\u00ea\u0301n th\u0103\u0301ng \uff01th\u01b0\u01a1\u0309ng 2000 va\u0300ng\u3002",
								2, 16777215, 2111039, '\n', priceCode, "28", false, null);
			} else {
				if (options[0] == 8) {
					GameCanvas
							.getInstance()
							.payCanvas
							.configure(false, priceId, "H\u00f4\u0300i sinh toa\u0300n b\u00f4\u0323",
									"H\u00f4\u0300i sinh\u3002th\u01b0\u01a1\u0309ng 2000 va\u0300ng\u3002", 2, 16777215,
									2111039, '\n', priceCode, "28", false, null);
				}
			}
			Display.getDisplay(Midlet.instance).setCurrent(
					GameCanvas.getInstance().payCanvas);
			break;
		}
		}

	}

	/**
	 * Returns false only when states 2 or 6 are dismissed outside mode 0; every other path returns
	 * true.
	 */
	public final boolean update() {
		switch (state) {
		case 0: {
			if (GameCanvas.consumeKey(8)) {
				// Moves the cursor back with wrap-around. With 3 items, moving back from 0 lands
				// on 2.
				cursor = (--cursor < 0 ? ((byte) (itemCount - 1)) : cursor);
			}

			else if (GameCanvas.consumeKey(4)) {
				// Moves forward with wrap-around. From itemCount - 1 it returns to 0.
				cursor = ++cursor >= itemCount ? 0 : cursor;
			} else if (GameCanvas.consumeKey(144)) {
				// setCode runs first so the configure calls below receive the selected item's
				// price. Ids 0, 6 and 8 chosen here do nothing beyond that.
				setCode(menuItems[cursor]);

				switch (menuItems[cursor]) {
				// Item 1 opens no payment screen; it sets difficulty, fills slots and switches
				// game screens directly.
				case 1: {
					GameScreen.getInstance().setDifficulty((byte) 1);
					GameScreen.getInstance().initSlotsFromTable();
					GameScreen3.getInstance().setState((byte) 5);
					GameScreen.getInstance().setSubStateValue((byte) 0);
					break;
				}
				case 2: {
					// Choice 0 means neither resume branch runs after a gold purchase made from
					// the list.
					getInstance().setChoice(0);
					GameCanvas
							.getInstance()
							.payCanvas
							.configure(false, priceId, "Tu\u0301i kim ti\u00ea\u0300n",
									"L\u00e2\u0323p t\u01b0\u0301c \u0111a\u0323t \u0111\u01b0\u01a1\u0323c 10000 va\u0300ng\uff0cth\u01b0\u01a1\u0309ng 2000 va\u0300ng\u3002",
									2, 16777215, 2111039, '\n', priceCode, "28", false,
									null);
					Display.getDisplay(Midlet.instance).setCurrent(
							GameCanvas.getInstance().payCanvas);
					break;
				}
				case 3: {
					GameCanvas.getInstance().payCanvas
							.configure(false, priceId, "Tu\u0301i long tinh",
									"L\u00e2\u0323p t\u01b0\u0301c \u0111a\u0323t \u0111\u01b0\u01a1\u0323c 300 ca\u0301 long tinh,th\u01b0\u01a1\u0309ng 2000 va\u0300ng",
									2, 16777215, 2111039, '\n', priceCode, "28", false,
									null);
					Display.getDisplay(Midlet.instance).setCurrent(
							GameCanvas.getInstance().payCanvas);
					break;
				}
				case 4: {
					// A negative entry marks a permanent item as already bought, so the owned
					// screen (state 2) is shown instead of the payment canvas.
					if (purchases[4] >= 0) {
						GameCanvas
								.getInstance()
								.payCanvas
								.configure(false, priceId, "Nh\u00e2n \u0111\u00f4i kinh nghi\u00ea\u0323m",
										"M\u01a1\u0309 nh\u00e2n \u0111\u00f4i kinh nghi\u00ea\u0323m,giu\u0301p t\u0103ng c\u00e2\u0301p nhanh h\u01a1n.Th\u01b0\u01a1\u0309ng 2000 va\u0300ng.",
										2, 16777215, 2111039, '\n', priceCode, "28",
										false, null);
						Display.getDisplay(Midlet.instance).setCurrent(
								GameCanvas.getInstance().payCanvas);
					} else
						setState((byte) 2);
					break;
				}
				case 5: {
					GameCanvas.getInstance().payCanvas
							.configure(false, priceId, "Tu\u0301i \u00e2m h\u00f4\u0300n",
									"L\u00e2\u0323p t\u01b0\u0301c \u0111a\u0323t \u0111\u01b0\u01a1\u0323c 200 ca\u0301 \u00e2m h\u00f4\u0300n,th\u01b0\u01a1\u0309ng 2000 va\u0300ng",
									2, 16777215, 2111039, '\n', priceCode, "28", false,
									null);
					Display.getDisplay(Midlet.instance).setCurrent(
							GameCanvas.getInstance().payCanvas);
					break;
				}
				case 7: {
					if (purchases[7] >= 0) {
						GameCanvas.getInstance().payCanvas
								.configure(false, priceId, "\u00c2m binh m\u01b0\u01a1\u0323n \u0111\u01b0\u01a1\u0300ng",
										"Cho go\u0323i \u00e2m binh h\u00f4\u0323 gia\u0301 m\u01b0\u01a1\u0323n \u0111\u01b0\u01a1\u0300ng,ti\u00eau di\u00ea\u0323t ke\u0309 \u0111i\u0323ch,th\u01b0\u01a1\u0309ng 2000 va\u0300ng",
										2, 16777215, 2111039, '\n', priceCode, "28",
										false, null);
						Display.getDisplay(Midlet.instance).setCurrent(
								GameCanvas.getInstance().payCanvas);
					} else
						setState((byte) 2);
					break;
				}
				case 9: {
					GameCanvas.getInstance().payCanvas
							.configure(false, priceId, "Chi\u0300a kho\u0301a ba\u0309o r\u01b0\u01a1ng",
									"\u0110a\u0323t \u0111\u01b0\u01a1\u0323c 30 chi\u0300a kho\u0301a \u0111\u00f4\u0300ng,th\u01b0\u01a1\u0309ng 2000 va\u0300ng,va\u0300 ba\u0309o r\u01b0\u01a1ng ba\u0323n co\u0301 th\u00ea\u0309 m\u01a1\u0309.",
									2, 16777215, 2111039, '\n', priceCode, "28", false,
									null);
					Display.getDisplay(Midlet.instance).setCurrent(
							GameCanvas.getInstance().payCanvas);
					break;
				}
				}
			} else if (GameCanvas.consumeKey(256)) {
				GameScreen3.getInstance().setState((byte) 1);
			}
			break;
		}
		case 1: {
			// Key 128 confirms and moves to state 5, which sends on the next update.
			if (GameCanvas.consumeKey(128)) {
				setState((byte) 5);
			} else if (GameCanvas.consumeKey(8)) {
				// Scrolling applies only when the body has more rows than fit. scrollRow stays
				// within 0 to totalRows - visibleRows; for example, 9 rows with 6 visible allows 0
				// to 3.
				if (totalRows - visibleRows > 0) {
					scrollRow = --scrollRow < 0 ? 0 : scrollRow;
				}
			} else if (GameCanvas.consumeKey(4)) {
				if (totalRows - visibleRows > 0) {
					scrollRow = ++scrollRow > totalRows - visibleRows ? totalRows - visibleRows : scrollRow;
				}
			} else if (GameCanvas.consumeKey(256))
			{
				// Releases the input lock that setState(1) set.
				GameScreen3.inputLocked = (false);

				// In mode 0, cancelling returns to the item list rather than the game.
				if (this.mode == 0) {
					this.setState((byte) 0);
					Sound.play(Sound.currentTrack);
					return true;
				}

				// Outside mode 0, cancelling resumes the game in a way that depends on the item
				// being offered.
				switch (menuItems[cursor]) {
				case 0: {
					GameScreen3.getInstance().setState((byte) 6);
					DialogBox.visible = true;
					Effects.getInstance().onCancelled();
					break;
				}

				case 2: {
					// Choice 1 resumes GameScreen3 state 5, with a sub-state taken from difficulty
					// (1 or 2 gives 1, 3 gives 0). Choice 2 returns to battle at step 7.
					switch (choice) {
						case 1:
							GameScreen3.getInstance().setState((byte) 5);
							switch (GameScreen.getInstance().difficulty) {
								case 1:
								case 2:
									GameScreen.getInstance().setSubStateValue(
											(byte) 1);
									break;
								case 3:
									GameScreen.getInstance().setSubStateValue(
											(byte) 0);
									break;
							}
							break;

						case 2:

							BattleScreen.getInstance().setState(((byte) 2));
							GameScreen3.getInstance().setState((byte) 3);

							BattleScreen.getInstance().setBattleStep(7);

							break;
					}
					Sound.play(Sound.currentTrack);
					break;
				}

				case 6: {
					BattleScreen.getInstance().setState(((byte) 2));
					GameScreen3.getInstance().setState((byte) 3);
					break;
				}

				case 7: {
					GameScreen3.getInstance().setState((byte) 1);
					this.setState((byte) 0);
					Sound.play(Sound.currentTrack);
					break;
				}

				case 8: {
					BattleScreen.getInstance().reset();
					break;
				}
				}
				// Cleared after any cancel outside mode 0, undoing the flag set on entering state
				// 5.
				GameCanvas.interrupted = false;

			}
			break;
		}
		// Owned screen: it waits only for key 400 and changes no purchase data.
		case 2: {
			if (GameCanvas.consumeKey(400)) {

				GameScreen3.inputLocked = (false);

				if (this.mode == 0) {
					this.setState((byte) 0);
					Sound.play(Sound.currentTrack);
					return true;
				} else {
					return false;
				}
			}
			break;
		}
		// Success screen, reached after a sent message has been recorded and saved.
		case 3: {
			if (GameCanvas.consumeKey(400)) {
				GameScreen3.inputLocked = (false);

				if (this.mode == 0) {
					// Reopens the list with defaultOrder, which resets the cursor; keyState is
					// cleared so the same press does not also act on the list.
					open(defaultOrder, 0);

					this.setState((byte) 0);
					GameCanvas.keyState = 0;
					return true;
				} else {
					switch (menuItems[cursor]) {
					case 0: {
						// Item 0 uses the paid callback here, while state 1 uses the cancel
						// callback.
						Effects.getInstance().onPaid();
						break;
					}

				case 2: {
					switch (choice) {
						case 1:
							GameScreen3.getInstance().setState((byte) 5);
							switch (GameScreen.getInstance().difficulty) {
								case 1:
								case 2:
									GameScreen.getInstance().setSubStateValue(
											(byte) 1);
									break;
								case 3:
									GameScreen.getInstance().setSubStateValue(
											(byte) 0);
									break;
							}
							break;

						case 2:
							BattleScreen.getInstance().setState(((byte) 2));
							GameScreen3.getInstance().setState((byte) 3);

							BattleScreen.getInstance().setBattleStep(7);

							break;
					}
					break;
				}

					case 6: {
						BattleScreen.getInstance().setState(((byte) 2));
						GameScreen3.getInstance().setState((byte) 3);

						// Item 6 resumes battle at step 9, unlike the cancel path, which sets no
						// step.
						BattleScreen.getInstance().setBattleStep(9);
						Sound.play(Sound.currentTrack);
						
						break;
					}

					case 7: {
						GameScreen3.getInstance().setState((byte) 1);
						this.setState((byte) 0);
						break;
					}

					case 8: {
						GameScreen3.getInstance().setState((byte) 3);

						BattleScreen.getInstance().setState(((byte) 2));
						// Item 8 resumes battle with subPhase 1 instead of resetting it as the
						// cancel paths do.
						BattleScreen.getInstance().subPhase = 1;
						break;
					}
					}

				}

			}
			break;
		}
		// Failure screen: key 128 retries the send, and key 256 gives up and resumes like a
		// cancel.
		case 4: {
			if (GameCanvas.consumeKey(128)) {
				setState((byte) 5);
			} else if (GameCanvas.consumeKey(256))
			{

				GameScreen3.inputLocked = (false);

				if (this.mode == 0) {
					this.setState((byte) 0);
					Sound.play(Sound.currentTrack);
					return true;
				}
				switch (menuItems[cursor]) {
				case 0: {
					GameScreen3.getInstance().setState((byte) 1);
					// After a failed send of item 0, GameScreen3 returns to state 1 and its help
					// is hidden.
					GameScreen3.helpVisible = (false);
					break;
				}

			case 2: {
				switch (choice) {
					case 1:
						GameScreen3.getInstance().setState((byte) 5);
						switch (GameScreen.getInstance().difficulty) {
							case 1:
							case 2:
								GameScreen.getInstance().setSubStateValue(
										(byte) 1);
								break;
							case 3:
								GameScreen.getInstance().setSubStateValue(
										(byte) 0);
								break;
						}
						Sound.play(Sound.currentTrack);
						break;

					case 2:

						BattleScreen.getInstance().setState(((byte) 2));
						GameScreen3.getInstance().setState((byte) 3);

						BattleScreen.getInstance().setBattleStep(7);
						Sound.play(Sound.currentTrack);

						break;
				}
				Sound.play(Sound.currentTrack);
				break;
			}

				case 6: {
					BattleScreen.getInstance().setState(((byte) 2));
					GameScreen3.getInstance().setState((byte) 3);
					Sound.play(Sound.currentTrack);
					break;
				}

				case 7: {
					GameScreen3.getInstance().setState((byte) 1);
					this.setState((byte) 0);
					Sound.play(Sound.currentTrack);
					break;
				}

				case 8: {
					BattleScreen.getInstance().reset();
					break;
				}
				}
				GameCanvas.interrupted = false;
			}
			break;
		}
			case 5: {
				// Runs on the first update after entering state 5 without waiting for a key, so
				// the frame blocks until the send returns.
				if (sendSMS(smsAddress, smsText)) {
					switch (menuItems[cursor]) {

						case 0: {
							// Permanent items (0, 4 and 7) store -100, so the later purchases[id]
							// < 0 checks treat them as owned; consumables store 0.
							Shop.purchases[0] = -100;
							break;
						}

						case 2: {
							// The gold bag adds 12000 in a single call, while the other items add
							// their 2000 money bonus separately.
							ActorList.getInstance().addMoney(12000);
							Shop.purchases[2] = (0);
							break;
						}

						case 3: {
							ActorList.getInstance().addCrystals(300);
							ActorList.getInstance().addMoney(2000);
							Shop.purchases[3] = 0;
							break;
						}

						case 4: {
							Shop.purchases[4] = -100;
							ActorList.getInstance().addMoney(2000);

							break;
						}

						case 5: {
							ActorList.getInstance().addSoul(200);
							ActorList.getInstance().addMoney(2000);
							Shop.purchases[5] = (0);
							break;
						}

						case 6: {
							BattleScreen.ultimateCharges = 1;
							Shop.purchases[6] = (0);
							ActorList.getInstance().addMoney(2000);
							break;
						}

						case 7: {
							// Refills when item 0 is owned or when ActorList.full is false. The
							// only case that skips the refill is a full list without item 0.
							if (purchases[0] < 0) {
								ActorList.getInstance().refill();
							} else if (!ActorList.full) {
								ActorList.getInstance().refill();
							}
							Shop.purchases[7] = -100;
							ActorList.getInstance().addMoney(2000);
							break;
						}

						case 8: {
							Shop.purchases[8] = (0);
							BattleScreen.getInstance().restoreHeroes();
							ActorList.getInstance().addMoney(2000);
							break;
						}

						case 9: {
							ActorList.getInstance().addItem(
									ActorList.otherItems, 11, 30,
									1);
							ActorList.getInstance().addMoney(2000);
							Shop.purchases[9] = (0);
							break;
						}
					}
					// State 3 is set before saving, so the success screen shows even if saving has
					// further effects.
					setState((byte) 3);

					// save runs before commit so the new purchase and reward values are included.
					GameTables.save();
					GameTables.commit();
				} else {

					setState((byte) 4);
				}
				break;
			}
		// Same detail screen as state 1, but without scrolling. Cancel in mode 0 goes to state 1
		// instead of the list.
		case 6: {
			if (GameCanvas.consumeKey(128)) {
				setState((byte) 5);
			} else if (GameCanvas.consumeKey(256))
			{
				if (this.mode == 0) {
					this.setState((byte) 1);
				} else {
					return false;
				}
			}
			break;
		}
		}

		return true;
	}

	/**
	 * Runs the side effects for the new state first, then stores it. States 4 and 6 have no side
	 * effects.
	 */
	public final void setState(int state) {
		switch (state) {
		case 0: {
			GameCanvas.interrupted = (false);
			break;
		}

		// Reads menuItems[cursor], so open must have set menuItems before this state is entered.
		case 1: {
			detailText = null;

			GameScreen3.inputLocked = (true);

			this.setCode(menuItems[cursor]);
			this.setLines(menuItems[cursor]);

			break;
		}

		case 3: {
			GameCanvas.interrupted = (false);
			GameCanvas.keyState = 0;
			Sound.play(Sound.currentTrack);
			break;
		}

		// Sound stops and the canvas is marked interrupted until a later state or a cancel clears
		// the flag.
		case 5: {
			sent = false;
			Sound.stop();
			GameCanvas.interrupted = true;
			break;
		}
		case 2: {
			GameScreen3.inputLocked = true;

			this.setLines(menuItems[cursor]);

			break;
		}

		}
		this.state = (byte) state;

	}

	/**
	 * Fills the 240 by 300 area and stops sound. Every screen that uses it therefore keeps sound
	 * stopped on each paint.
	 */
	private static void drawBackground(Graphics g) {
		Painter.fillRect(g, 2111039, (byte) 0, (byte) 0,
		        240, 300);
		Sound.stop();
	}

	/**
	 * Draws the shared backdrop and soft keys first, then draws the current state on top.
	 */
	public final void paint(Graphics g) {
		GameScreen.getInstance().drawBackdrop(g);

		MenuScreen.drawSoftKeys(g, true, true);
		switch (state) {
		case 0: {
			// Rows are 35 pixels apart. With cursor 2, the panel top is at 110, that row's text
			// bottom at 135 and the arrow at 123.
			GameScreen
					.getInstance()
					.drawPanel(g, 0, 50, 40 + cursor * 35, 140, 30, 100, true);

			for (byte ix = 0; ix < itemCount; ++ix) {
				final int textColor = (ix == cursor) ? 11458768 : 9802889;
				Painter.drawText(g, itemNames[menuItems[ix]], 120, 65 + ix * 35,
						Graphics.HCENTER | Graphics.BOTTOM, textColor);
			}
			Painter.drawImage(g, GameScreen.getInstance().cursorArrow, 0, 72,
					53 + cursor * 35, 0);
			break;
		}

		case 1: {
			drawTextPanel(g);
			break;
		}

		case 2: {
			drawBackground(g);
			// Owned lines are spaced 25 pixels apart, starting from a baseline near the middle of
			// the screen.
			for (byte ix = 0; ix < ownedLines.length; ++ix) {
				Painter.drawText(g, ownedLines[ix], 120, 150 - Fonts.textOffset + ix * 25,
						Graphics.HCENTER | Graphics.BASELINE, 16776960);
			}

			Painter.drawText(g, "Tr\u01a1\u0309 v\u00ea\u0300", 2,
					294 - Fonts.lineHeight,
					Graphics.TOP | Graphics.LEFT, 65280);
			break;
		}

		case 3: {
			drawBackground(g);
			Painter.drawText(g, "Mua tha\u0300nh c\u00f4ng!", 120, 150 - 8 - Fonts.textOffset,
					Graphics.HCENTER | Graphics.TOP, 16776960);
			Painter.drawText(g, "Xin chu\u0301 y\u0301", 120, 150 + 17 - Fonts.textOffset,
					Graphics.HCENTER | Graphics.TOP, 16711680);

			Painter.drawText(g, "Tr\u01a1\u0309 v\u00ea\u0300", 5,
					294 - Fonts.lineHeight,
					Graphics.TOP | Graphics.LEFT, 65280);
			break;
		}

		case 4: {
			drawBackground(g);
			Painter.drawText(g, "G\u01a1\u0309i th\u00e2\u0301t ba\u0323i", 120,
					150 - Fonts.lineHeight,
					Graphics.HCENTER | Graphics.BOTTOM, 16776960);

			Painter.drawText(g, "Co\u0301 g\u01a1\u0309i l\u00e2\u0300n n\u01b0\u0303a hay kh\u00f4ng\uff1f", 120,
					150 + Fonts.textOffset, Graphics.HCENTER
							| Graphics.BOTTOM, 16711680);

			// Shown only on the failure screen, matching state 4's confirm and cancel keys.
			Painter.drawYesNo(g, 4, 4);
			break;
		}

		case 5: {
			drawBackground(g);
			Painter.drawText(g, "G\u01b0\u0309i...", 120, 142 - Fonts.textOffset,
					Graphics.HCENTER | Graphics.TOP, 16711680);
			break;
		}

		case 6: {
			drawTextPanel(g);
			break;
		}
		}
	}

	/**
	 * Lays out header lines, then the body text one char per cell in fixed-width rows, scrolled by
	 * scrollRow. lines must already be set by setLines, which leaves it unchanged for ids it has
	 * no case for.
	 */
	private void drawTextPanel(final Graphics g) {
		drawBackground(g);
		if (bodyChars != null) {
			// characters per text row
			byte n = (byte) (230 / Fonts.charWidth);

			// n is the number of chars per row. For example, a char width of 12 gives 230 / 12 =
			// 19.
			for (int i = 0; i < lines.length; ++i) {
				Painter.drawText(g, lines[i], 120, 10 + Fonts.lineHeight + i
						* Fonts.lineHeight, Graphics.HCENTER | Graphics.TOP,
						0x00FF0000 /* red */);
			}

			// Rows of body that fit between the header and the bottom line. With a line height of
			// 16 and 2 header lines: (300 - 16 - (15 + 16 + 32)) / 16 = 221 / 16 = 13.
			visibleRows = (300 - Fonts.lineHeight - (15 + Fonts.lineHeight + lines.length
					* Fonts.lineHeight))
					/ Fonts.lineHeight;
			// Ceiling of length / n. For example, 95 chars at 19 per row gives (94 / 19) + 1 = 5
			// rows.
			totalRows = ((bodyChars.length - 1) / n) + 1;

			// Draws only chars from row scrollRow through row scrollRow + visibleRows - 1,
			// stopping early at the end of the text. Each char goes to column i % n and screen row
			// i / n - scrollRow.
			for (int i = scrollRow * n; i < ((visibleRows + scrollRow) * n <= bodyChars.length
					? (visibleRows + scrollRow) * n : bodyChars.length); i++) {
				g.setColor(0x00FFFFFF);
				g.drawChar(bodyChars[i], 5 + Fonts.charWidth * (i % n), 15
						+ Fonts.lineHeight + lines.length * Fonts.lineHeight
						+ Fonts.lineHeight * ((i / n) - scrollRow), Graphics.TOP
						| Graphics.LEFT);
			}
			// Arrows appear only when the text overflows. blinkTick rises once per paint, so they
			// show for 10 of every 20 paints.
			if (totalRows > visibleRows) {
				g.setColor(11458768);
				blinkTick++;

				// scroll arrows blink
				if (blinkTick % 20 < 10) {
					// The up arrow sits just above the first body row while rows are hidden above;
					// the down arrow sits below the last visible row while more rows remain.
					if (scrollRow > 0)
						g.fillTriangle(120, 15 + Fonts.lineHeight + lines.length
								* Fonts.lineHeight - 3, 115, 15 + Fonts.lineHeight
								+ lines.length * Fonts.lineHeight, 125, 15 + Fonts.lineHeight
								+ lines.length * Fonts.lineHeight);
					if (scrollRow < totalRows - visibleRows)
						g.fillTriangle(120, 15 + Fonts.lineHeight + lines.length
								* Fonts.lineHeight + visibleRows * Fonts.lineHeight + 3, 115,
								15 + Fonts.lineHeight + lines.length * Fonts.lineHeight
										+ visibleRows * Fonts.lineHeight, 125, 15 + Fonts.lineHeight
										+ lines.length * Fonts.lineHeight + visibleRows
										* Fonts.lineHeight);
				}
			}

		}Painter.drawConfirmBack(g, 2, 2, 0);
	}

	/**
	 * Chooses the header lines for an item id. Id 1, or any id without a case, leaves the previous
	 * lines in place.
	 */
	private static void setLines(final int option) {
		switch (option) {
		case 0: {
			lines = (new String[] { "L\u01b0\u0303 ng\u0103\u0301m co\u0301 hay kh\u00f4ng b\u0103\u0300ng quy\u0309 tu\u0300y hi\u00ea\u0323u l\u00ea\u0323nh m\u01b0\u01a1\u0300i",
					"Va\u0323n \u00e2m binh\uff0cbi\u0300nh phu\u0323c qu\u00f4\u0301c\uff0ctha\u0300nh",
					"\u0110\u1ed1i v\u1edbi Th\u00e0nh C\u00e1t T\u01b0 H\u00e3n ?  Xin h\u00e3y \u0111\u0103ng k\u00fd",
					"Tro\u0300 ch\u01a1i,cu\u0300ng nhau hoa\u0300n tha\u0300nh s\u01b0\u0323 nghi\u00ea\u0323p phu\u0323c qu\u00f4\u0301c\u3002" });
			break;
		}

		case 8: {
			lines = new String[] { "H\u00f4\u0300i sinh\u3002",
					" Th\u01b0\u01a1\u0309ng 2000 va\u0300ng\u3002" };
			break;
		}

		case 2: {
			lines = new String[] { "L\u00e2\u0323p t\u01b0\u0301c \u0111a\u0323t \u0111\u01b0\u01a1\u0323c 10000 va\u0300ng\uff0c",
					" Th\u01b0\u01a1\u0309ng 2000 va\u0300ng\u3002" };
			break;
		}

		case 3: {
			lines = new String[] { "L\u00e2\u0323p t\u01b0\u0301c \u0111a\u0323t \u0111\u01b0\u01a1\u0323c 300 ca\u0301 long tinh",
					" T\u0103\u0323ng 2000 va\u0300ng" };
			break;
		}

		case 4: {
			lines = new String[] { "Tha\u0300nh c\u00f4ng m\u01a1\u0309 ra g\u00e2\u0301p \u0111\u00f4i kinh nghi\u00ea\u0323m\uff0c",
					"H\u01b0\u01a1\u0309ng thu\u0323 t\u00f4\u0301c \u0111\u00f4\u0323 th\u0103ng c\u00e2\u0301p nhanh h\u01a1n!",
					" Th\u01b0\u01a1\u0309ng 2000 va\u0300ng\u3002" };
			break;
		}

		case 5: {
			lines = new String[] { "L\u00e2\u0323p t\u01b0\u0301c \u0111a\u0323t \u0111\u01b0\u01a1\u0323c 200 ca\u0301 \u00e2m h\u00f4\u0300n\u3002",
					" T\u0103\u0323ng 2000 va\u0300ng" };
			break;
		}

		case 6: {
			lines = new String[] { "G\u01a1\u0309i tin nh\u0103\u0301n\uff0c",
					"Nhanh cho\u0301ng gia\u0300nh chi\u00ea\u0301n th\u0103\u0301ng\uff01",
					" Th\u01b0\u01a1\u0309ng 2000 va\u0300ng\u3002" };
			break;
		}

		case 7: {
			lines = new String[] { "Cho go\u0323i \u00e2m binh h\u00f4\u0323 gia\u0301 m\u01b0\u01a1\u0323n \u0111\u01b0\u01a1\u0300ng\uff0c",
					"G\u0103\u0323p \u0111i\u0323ch va\u0300 \u0111\u00e2\u0309y lu\u0300i ke\u0309 \u0111i\u0323ch\u3002",
					" Th\u01b0\u01a1\u0309ng 2000 va\u0300ng\u3002" };
			break;
		}

		case 9: {
			lines = new String[] { "\u0110a\u0323t \u0111\u01b0\u01a1\u0323c 30 chi\u0300a kho\u0301a \u0111\u00f4\u0300ng,",
					" T\u0103\u0323ng 2000 va\u0300ng",
					"Ba\u0309o r\u01b0\u01a1ng \u0111\u0103\u0323t thu\u0300 co\u0301 th\u00ea\u0309 m\u01a1\u0309\u3002" };
			break;
		}

		}
	}
}
